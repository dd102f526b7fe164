/* Stand-in skeleton for net.minecraft.client.renderer.texture.OverlayTexture: not yet written. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
