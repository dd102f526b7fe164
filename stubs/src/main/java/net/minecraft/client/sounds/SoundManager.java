/* Stand-in skeleton for net.minecraft.client.sounds.SoundManager: not yet written. */
package net.minecraft.client.sounds;

public class SoundManager {
}
