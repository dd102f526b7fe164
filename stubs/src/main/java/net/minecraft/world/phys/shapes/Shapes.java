/* Stand-in skeleton for net.minecraft.world.phys.shapes.Shapes: not yet written. */
package net.minecraft.world.phys.shapes;

public class Shapes {
}
