/* Stand-in skeleton for net.minecraft.world.damagesource.DamageType: not yet written. */
package net.minecraft.world.damagesource;

public class DamageType {
}
