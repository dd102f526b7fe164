/* Stand-in skeleton for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: not yet written. */
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
