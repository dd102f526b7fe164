/* Stand-in skeleton for net.minecraft.resources.ResourceKey: not yet written. */
package net.minecraft.resources;

public class ResourceKey {
}
