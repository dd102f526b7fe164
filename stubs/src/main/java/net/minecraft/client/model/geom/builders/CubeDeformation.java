/* Stand-in skeleton for net.minecraft.client.model.geom.builders.CubeDeformation: not yet written. */
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
