/* Stand-in skeleton for net.minecraft.client.renderer.culling.Frustum: not yet written. */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
