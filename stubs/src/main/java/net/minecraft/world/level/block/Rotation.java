/* Stand-in skeleton for net.minecraft.world.level.block.Rotation: not yet written. */
package net.minecraft.world.level.block;

public enum Rotation {
}
