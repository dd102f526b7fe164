/* Stand-in skeleton for net.minecraft.world.level.block.state.BlockState: not yet written. */
package net.minecraft.world.level.block.state;

public class BlockState {
}
