/* Stand-in skeleton for net.minecraft.client.resources.sounds.TickableSoundInstance: not yet written. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance {
}
