/* Stand-in skeleton for net.minecraft.client.model.geom.builders.CubeListBuilder: not yet written. */
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
