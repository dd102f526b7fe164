/* Stand-in skeleton for net.minecraft.client.renderer.texture.TextureAtlasSprite: not yet written. */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
