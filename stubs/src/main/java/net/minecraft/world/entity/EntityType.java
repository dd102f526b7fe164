/* Stand-in skeleton for net.minecraft.world.entity.EntityType: not yet written. */
package net.minecraft.world.entity;

public class EntityType {
}
