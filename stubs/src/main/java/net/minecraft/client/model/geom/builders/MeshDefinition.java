/* Stand-in skeleton for net.minecraft.client.model.geom.builders.MeshDefinition: not yet written. */
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
