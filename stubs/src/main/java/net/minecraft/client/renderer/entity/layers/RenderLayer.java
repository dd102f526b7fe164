/* Stand-in skeleton for net.minecraft.client.renderer.entity.layers.RenderLayer: not yet written. */
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer {
}
