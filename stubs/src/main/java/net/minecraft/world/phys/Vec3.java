/* Stand-in skeleton for net.minecraft.world.phys.Vec3: not yet written. */
package net.minecraft.world.phys;

public class Vec3 {
}
