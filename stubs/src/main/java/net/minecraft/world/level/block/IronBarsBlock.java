/* Stand-in skeleton for net.minecraft.world.level.block.IronBarsBlock: not yet written. */
package net.minecraft.world.level.block;

public class IronBarsBlock {
}
