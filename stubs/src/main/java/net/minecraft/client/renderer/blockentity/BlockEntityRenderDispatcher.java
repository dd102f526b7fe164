/* Stand-in skeleton for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: not yet written. */
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
