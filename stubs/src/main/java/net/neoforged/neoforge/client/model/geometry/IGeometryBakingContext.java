/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext: what a
   geometry is baked against; here only its named materials. */
package net.neoforged.neoforge.client.model.geometry;

import net.minecraft.client.resources.model.Material;

public interface IGeometryBakingContext {
    Material getMaterial(String name);
}
