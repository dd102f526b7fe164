/* Stand-in skeleton for net.minecraft.client.renderer.block.BlockRenderDispatcher: not yet written. */
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
