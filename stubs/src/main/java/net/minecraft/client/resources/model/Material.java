/* Stand-in skeleton for net.minecraft.client.resources.model.Material: not yet written. */
package net.minecraft.client.resources.model;

public class Material {
}
