/* Stand-in skeleton for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: not yet written. */
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider {
}
