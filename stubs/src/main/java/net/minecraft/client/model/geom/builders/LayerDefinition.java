/* Stand-in skeleton for net.minecraft.client.model.geom.builders.LayerDefinition: not yet written. */
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
