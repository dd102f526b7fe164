/* Stand-in skeleton for net.minecraft.client.renderer.texture.DynamicTexture: not yet written. */
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
