/* Stand-in skeleton for net.minecraft.client.renderer.texture.TextureAtlas: not yet written. */
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
