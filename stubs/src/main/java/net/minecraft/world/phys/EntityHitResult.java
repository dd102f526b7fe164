/* Stand-in skeleton for net.minecraft.world.phys.EntityHitResult: not yet written. */
package net.minecraft.world.phys;

public class EntityHitResult {
}
