/* Stand-in skeleton for net.minecraft.server.packs.resources.ResourceManagerReloadListener: not yet written. */
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
