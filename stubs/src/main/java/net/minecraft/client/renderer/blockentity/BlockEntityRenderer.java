/* Stand-in skeleton for net.minecraft.client.renderer.blockentity.BlockEntityRenderer: not yet written. */
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer {
}
