/* Stand-in for Minecraft 1.21.1's net.minecraft.resources.FileToIdConverter: maps between resource files under a folder with an extension and the ids they name. */
package net.minecraft.resources;

import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(final String prefix, final String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(final String prefix) { return new FileToIdConverter(prefix, ".json"); }

    public ResourceLocation idToFile(final ResourceLocation id) { return id.withPath(prefix + "/" + id.getPath() + extension); }

    public ResourceLocation fileToId(final ResourceLocation file) {
        final String p = file.getPath();
        return file.withPath(p.substring(prefix.length() + 1, p.length() - extension.length()));
    }

    public Map<ResourceLocation, Resource> listMatchingResources(final ResourceManager manager) {
        return manager.listResources(prefix, file -> file.getPath().endsWith(extension));
    }
}
