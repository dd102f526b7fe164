/* Stand-in skeleton for net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext: not yet written. */
package net.neoforged.neoforge.client.model.geometry;

public interface IGeometryBakingContext {
}
