/* Stand-in skeleton for net.minecraft.server.packs.resources.ResourceManager: not yet written. */
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
