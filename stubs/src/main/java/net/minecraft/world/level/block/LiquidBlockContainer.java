/* Stand-in skeleton for net.minecraft.world.level.block.LiquidBlockContainer: not yet written. */
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
