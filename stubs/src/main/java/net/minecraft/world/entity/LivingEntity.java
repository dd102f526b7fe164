/* Stand-in skeleton for net.minecraft.world.entity.LivingEntity: not yet written. */
package net.minecraft.world.entity;

public abstract class LivingEntity {
}
