/* Stand-in skeleton for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: not yet written. */
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance {
}
