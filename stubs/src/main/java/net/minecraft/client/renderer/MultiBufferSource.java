/* Stand-in skeleton for net.minecraft.client.renderer.MultiBufferSource: not yet written. */
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
