/* Stand-in skeleton for net.minecraft.client.model.geom.ModelPart: not yet written. */
package net.minecraft.client.model.geom;

public class ModelPart {
}
