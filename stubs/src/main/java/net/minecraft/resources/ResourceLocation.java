/* Stand-in skeleton for net.minecraft.resources.ResourceLocation: not yet written. */
package net.minecraft.resources;

public class ResourceLocation {
}
