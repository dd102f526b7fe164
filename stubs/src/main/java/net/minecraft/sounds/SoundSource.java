/* Stand-in skeleton for net.minecraft.sounds.SoundSource: not yet written. */
package net.minecraft.sounds;

public enum SoundSource {
}
