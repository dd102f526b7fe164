/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.MultiPackResourceManager: a
 * resource manager over an ordered list of packs of one pack type (later packs on top), built by a
 * launcher. Closing it closes the packs.
 */
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * No pack.mcmeta filter section is read here. The game's manager uses each pack's filter block to
 * hide matching resources of the packs below it, but here every pack's files stay visible as they
 * are.
 */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (PackResources pack : packs) namespaces.addAll(pack.getNamespaces(type));
        return namespaces;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> stream = packs.get(i).getResource(type, location);
            if (stream != null) return Optional.of(new Resource(packs.get(i), stream));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> stream = pack.getResource(type, location);
            if (stream != null) stack.add(new Resource(pack, stream));
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, stream) -> {
                    if (filter.test(id)) found.put(id, new Resource(pack, stream));
                });
            }
        }
        return found;
    }

    @Override
    public void close() {
        for (PackResources pack : packs) pack.close();
    }
}
