/* Stand-in skeleton for net.minecraft.world.entity.Entity: not yet written. */
package net.minecraft.world.entity;

public abstract class Entity {
}
