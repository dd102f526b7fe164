/* Stand-in skeleton for net.minecraft.world.entity.projectile.ThrownTrident: not yet written. */
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
