/* Stand-in skeleton for net.minecraft.server.packs.resources.ResourceMetadata: not yet written. */
package net.minecraft.server.packs.resources;

public class ResourceMetadata {
}
