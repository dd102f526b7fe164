/* Stand-in skeleton for net.minecraft.world.phys.shapes.BooleanOp: not yet written. */
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
}
