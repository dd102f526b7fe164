/* Stand-in skeleton for net.minecraft.client.resources.sounds.WeighedSoundEvents: not yet written. */
package net.minecraft.client.resources.sounds;

public class WeighedSoundEvents {
}
