/* Stand-in skeleton for net.minecraft.client.renderer.entity.EntityRendererProvider: not yet written. */
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
}
