/* Stand-in skeleton for net.minecraft.client.renderer.RenderStateShard: not yet written. */
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
}
