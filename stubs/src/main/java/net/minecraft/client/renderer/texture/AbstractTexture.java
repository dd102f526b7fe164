/* Stand-in skeleton for net.minecraft.client.renderer.texture.AbstractTexture: not yet written. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
