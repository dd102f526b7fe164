/* Stand-in skeleton for net.minecraft.world.entity.EntityDimensions: not yet written. */
package net.minecraft.world.entity;

public class EntityDimensions {
}
