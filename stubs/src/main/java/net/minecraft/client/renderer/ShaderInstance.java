/* Stand-in skeleton for net.minecraft.client.renderer.ShaderInstance: not yet written. */
package net.minecraft.client.renderer;

public class ShaderInstance {
}
