/* Stand-in skeleton for net.minecraft.world.phys.HitResult: not yet written. */
package net.minecraft.world.phys;

public class HitResult {
}
