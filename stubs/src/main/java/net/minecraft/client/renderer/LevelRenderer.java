/* Stand-in skeleton for net.minecraft.client.renderer.LevelRenderer: not yet written. */
package net.minecraft.client.renderer;

public class LevelRenderer {
}
