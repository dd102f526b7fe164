/* Stand-in skeleton for net.minecraft.world.effect.MobEffects: not yet written. */
package net.minecraft.world.effect;

public class MobEffects {
}
