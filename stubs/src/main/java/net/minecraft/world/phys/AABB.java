/* Stand-in skeleton for net.minecraft.world.phys.AABB: not yet written. */
package net.minecraft.world.phys;

public class AABB {
}
