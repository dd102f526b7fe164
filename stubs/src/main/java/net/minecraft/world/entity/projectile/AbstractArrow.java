/* Stand-in skeleton for net.minecraft.world.entity.projectile.AbstractArrow: not yet written. */
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow {
}
