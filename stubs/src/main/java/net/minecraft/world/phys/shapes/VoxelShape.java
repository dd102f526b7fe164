/* Stand-in skeleton for net.minecraft.world.phys.shapes.VoxelShape: not yet written. */
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
