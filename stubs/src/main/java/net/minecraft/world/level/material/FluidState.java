/* Stand-in skeleton for net.minecraft.world.level.material.FluidState: not yet written. */
package net.minecraft.world.level.material;

public class FluidState {
}
