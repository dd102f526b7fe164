/* Stand-in skeleton for net.minecraft.client.renderer.entity.LivingEntityRenderer: not yet written. */
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer {
}
