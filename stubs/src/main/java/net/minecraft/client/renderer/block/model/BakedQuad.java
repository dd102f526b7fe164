/* Stand-in skeleton for net.minecraft.client.renderer.block.model.BakedQuad: not yet written. */
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
