/* Stand-in skeleton for net.minecraft.world.phys.shapes.CollisionContext: not yet written. */
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
