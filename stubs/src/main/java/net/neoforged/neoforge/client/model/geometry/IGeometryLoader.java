/* Stand-in skeleton for net.neoforged.neoforge.client.model.geometry.IGeometryLoader: not yet written. */
package net.neoforged.neoforge.client.model.geometry;

public interface IGeometryLoader {
}
