/* Stand-in skeleton for net.minecraft.client.renderer.texture.TextureManager: not yet written. */
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
