/* Stand-in skeleton for net.minecraft.world.entity.Mob: not yet written. */
package net.minecraft.world.entity;

public abstract class Mob {
}
