/* Stand-in skeleton for net.minecraft.client.resources.sounds.AbstractSoundInstance: not yet written. */
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance {
}
