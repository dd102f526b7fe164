/* Stand-in skeleton for net.minecraft.world.entity.projectile.Projectile: not yet written. */
package net.minecraft.world.entity.projectile;

public abstract class Projectile {
}
