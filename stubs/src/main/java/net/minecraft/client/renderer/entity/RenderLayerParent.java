/* Stand-in skeleton for net.minecraft.client.renderer.entity.RenderLayerParent: not yet written. */
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent {
}
