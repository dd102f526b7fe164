/* Stand-in skeleton for net.minecraft.client.renderer.FogRenderer: not yet written. */
package net.minecraft.client.renderer;

public class FogRenderer {
}
