/* Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager: keeps the registered sound
   events and the set of playing instances as plain bookkeeping. play resolves the instance, lets
   NeoForge's PlaySoundEvent replace or cancel it, then marks it active; no audio is produced.
   tick() ticks tickable sounds and drops the stopped ones. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.fromNamespaceAndPath("minecraft", "empty"),
            ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public SoundManager(Options options) {
    }

    /** Adds a sound event definition, as a sounds.json entry would (launcher/test hook). */
    public void register(WeighedSoundEvents events) {
        registry.put(events.getResourceLocation(), events);
    }

    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    public void play(SoundInstance sound) {
        sound.resolve(this);
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        SoundInstance chosen = event.getSound();
        if (chosen == null || !chosen.canPlaySound()) return;
        if (chosen != sound) chosen.resolve(this);
        if (chosen.getVolume() <= 0.0F && !chosen.canStartSilent()) return;
        active.add(chosen);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    /** Stops the sounds with this id (any if null) in this category (any if null). */
    public void stop(@Nullable ResourceLocation id, @Nullable SoundSource category) {
        active.removeIf(s -> (id == null || id.equals(s.getLocation())) && (category == null || category == s.getSource()));
    }

    public void stop() {
        active.clear();
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : List.copyOf(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(s);
            }
        }
    }
}
