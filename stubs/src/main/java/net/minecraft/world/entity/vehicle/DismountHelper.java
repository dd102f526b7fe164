/* Stand-in skeleton for net.minecraft.world.entity.vehicle.DismountHelper: not yet written. */
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
