/* Stand-in skeleton for net.minecraft.client.model.geom.PartPose: not yet written. */
package net.minecraft.client.model.geom;

public class PartPose {
}
