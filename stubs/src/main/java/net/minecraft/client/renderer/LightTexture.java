/* Stand-in skeleton for net.minecraft.client.renderer.LightTexture: not yet written. */
package net.minecraft.client.renderer;

public class LightTexture {
}
