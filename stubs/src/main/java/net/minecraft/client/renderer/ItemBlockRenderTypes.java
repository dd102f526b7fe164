/* Stand-in skeleton for net.minecraft.client.renderer.ItemBlockRenderTypes: not yet written. */
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
