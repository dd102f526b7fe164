/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.WeighedSoundEvents: the variants of one
   sound event, picked at random by weight. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    /**
     * The subtitle key is dropped here; Minecraft keeps it as a translatable subtitle and returns
     * it from getSubtitle.
     */
    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitleKey) {
        this.location = location;
    }

    public ResourceLocation getResourceLocation() {
        return location;
    }

    public int getWeight() {
        int total = 0;
        for (Sound s : list) total += s.getWeight();
        return total;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total <= 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound s : list) {
            pick -= s.getWeight();
            if (pick < 0) return s;
        }
        return list.get(list.size() - 1);
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }
}
