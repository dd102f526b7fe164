/* Stand-in skeleton for net.minecraft.world.level.block.RenderShape: not yet written. */
package net.minecraft.world.level.block;

public enum RenderShape {
}
