/* Stand-in skeleton for net.minecraft.client.renderer.texture.atlas.SpriteSourceType: not yet written. */
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSourceType {
}
