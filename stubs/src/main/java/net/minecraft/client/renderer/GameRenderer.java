/* Stand-in skeleton for net.minecraft.client.renderer.GameRenderer: not yet written. */
package net.minecraft.client.renderer;

public class GameRenderer {
}
