/* Stand-in skeleton for net.minecraft.world.entity.Pose: not yet written. */
package net.minecraft.world.entity;

public enum Pose {
}
