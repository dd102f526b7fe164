/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager: finds resources across the loaded packs, the top pack winning. */
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of the resource, bottom pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The resources under the folder whose location passes the filter, the top pack's copy of each. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
