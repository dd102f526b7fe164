/* Stand-in skeleton for net.minecraft.world.entity.MoverType: not yet written. */
package net.minecraft.world.entity;

public enum MoverType {
}
