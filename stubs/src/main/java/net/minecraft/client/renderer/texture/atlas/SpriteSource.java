/* Stand-in skeleton for net.minecraft.client.renderer.texture.atlas.SpriteSource: not yet written. */
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
}
