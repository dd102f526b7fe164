/* Stand-in skeleton for net.minecraft.sounds.SoundEvents: not yet written. */
package net.minecraft.sounds;

public class SoundEvents {
}
