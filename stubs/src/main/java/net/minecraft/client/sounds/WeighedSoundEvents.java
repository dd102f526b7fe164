/* Stand-in skeleton for net.minecraft.client.sounds.WeighedSoundEvents: not yet written. */
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
