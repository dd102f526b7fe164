/* Stand-in skeleton for net.minecraft.world.effect.MobEffectInstance: not yet written. */
package net.minecraft.world.effect;

public class MobEffectInstance {
}
