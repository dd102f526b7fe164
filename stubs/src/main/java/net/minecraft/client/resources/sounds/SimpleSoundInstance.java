/* Stand-in skeleton for net.minecraft.client.resources.sounds.SimpleSoundInstance: not yet written. */
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
