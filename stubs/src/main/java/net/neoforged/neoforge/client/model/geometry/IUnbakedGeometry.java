/* Stand-in skeleton for net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry: not yet written. */
package net.neoforged.neoforge.client.model.geometry;

public interface IUnbakedGeometry {
}
