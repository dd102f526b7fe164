/* Stand-in skeleton for net.minecraft.world.entity.projectile.Arrow: not yet written. */
package net.minecraft.world.entity.projectile;

public class Arrow {
}
