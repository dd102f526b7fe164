/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.TickableSoundInstance: a sound
   that is ticked each client tick until it reports itself stopped. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
