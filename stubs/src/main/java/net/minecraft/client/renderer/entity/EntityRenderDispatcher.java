/* Stand-in skeleton for net.minecraft.client.renderer.entity.EntityRenderDispatcher: not yet written. */
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
