/* Stand-in skeleton for net.minecraft.client.renderer.texture.SpriteContents: not yet written. */
package net.minecraft.client.renderer.texture;

public class SpriteContents {
}
