/* Stand-in skeleton for net.minecraft.client.resources.model.ModelBaker: not yet written. */
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
