/* Stand-in skeleton for net.minecraft.world.damagesource.DamageSource: not yet written. */
package net.minecraft.world.damagesource;

public class DamageSource {
}
