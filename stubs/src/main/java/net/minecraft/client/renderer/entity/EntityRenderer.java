/* Stand-in skeleton for net.minecraft.client.renderer.entity.EntityRenderer: not yet written. */
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer {
}
