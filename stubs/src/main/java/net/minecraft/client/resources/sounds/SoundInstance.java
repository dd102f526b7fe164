/* Stand-in skeleton for net.minecraft.client.resources.sounds.SoundInstance: not yet written. */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
