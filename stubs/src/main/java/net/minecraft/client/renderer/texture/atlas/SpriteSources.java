/* Stand-in skeleton for net.minecraft.client.renderer.texture.atlas.SpriteSources: not yet written. */
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSources {
}
