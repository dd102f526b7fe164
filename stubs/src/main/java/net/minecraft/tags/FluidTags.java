/* Stand-in skeleton for net.minecraft.tags.FluidTags: not yet written. */
package net.minecraft.tags;

public class FluidTags {
}
