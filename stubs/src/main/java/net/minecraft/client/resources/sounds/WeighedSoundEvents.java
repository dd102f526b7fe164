/* Stand-in for the name net.minecraft.client.resources.sounds.WeighedSoundEvents, which the mod uses
   although Minecraft 1.21.1 keeps the class in net.minecraft.client.sounds: a plain subclass of that
   class so the mod's SoundInstance.resolve override type-checks. */
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents extends net.minecraft.client.sounds.WeighedSoundEvents {
    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitleKey) {
        super(location, subtitleKey);
    }
}
