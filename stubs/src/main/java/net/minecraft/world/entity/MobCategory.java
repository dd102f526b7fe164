/* Stand-in skeleton for net.minecraft.world.entity.MobCategory: not yet written. */
package net.minecraft.world.entity;

public enum MobCategory {
}
