/* Stand-in skeleton for net.minecraft.client.resources.model.BakedModel: not yet written. */
package net.minecraft.client.resources.model;

public interface BakedModel {
}
