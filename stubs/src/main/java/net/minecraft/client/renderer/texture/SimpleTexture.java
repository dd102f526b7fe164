/* Stand-in skeleton for net.minecraft.client.renderer.texture.SimpleTexture: not yet written. */
package net.minecraft.client.renderer.texture;

public class SimpleTexture {
}
