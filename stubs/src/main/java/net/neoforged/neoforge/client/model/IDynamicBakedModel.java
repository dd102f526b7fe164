/* Stand-in skeleton for net.neoforged.neoforge.client.model.IDynamicBakedModel: not yet written. */
package net.neoforged.neoforge.client.model;

public interface IDynamicBakedModel {
}
