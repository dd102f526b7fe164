/* Stand-in skeleton for net.minecraft.world.level.block.state.BlockBehaviour: not yet written. */
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
