/* Stand-in skeleton for net.minecraft.client.renderer.RenderType: not yet written. */
package net.minecraft.client.renderer;

public class RenderType {
}
