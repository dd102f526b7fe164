/* Stand-in skeleton for net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: not yet written. */
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
