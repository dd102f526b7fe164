/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.PlaySoundEvent: posted when a
   sound is about to play; a handler may replace the sound or set it to null to cancel it. */
package net.neoforged.neoforge.client.event.sound;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    @Nullable
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.originalSound = sound;
        this.sound = sound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance newSound) {
        this.sound = newSound;
    }
}
