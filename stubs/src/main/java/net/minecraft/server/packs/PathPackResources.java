/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PathPackResources: a pack read from a
 * folder (root/assets|data/<namespace>/<path>), with real file lookups and listings.
 */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return file(root, elements);
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        Path base = root.resolve(type.getDirectory()).resolve(location.getNamespace());
        return file(base, location.getPath().split("/"));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(path);
        if (!safe(path) || !Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
                if (id != null) output.accept(id, IoSupplier.create(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path base = root.resolve(type.getDirectory());
        if (!Files.isDirectory(base)) return namespaces;
        try (Stream<Path> dirs = Files.list(base)) {
            dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString())
                    .filter(name -> name.matches("[a-z0-9_.-]+")).forEach(namespaces::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
        return PackResources.readMetadataSection(serializer, getRootResource(PACK_META));
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }

    @Nullable
    private static IoSupplier<InputStream> file(Path base, String... elements) {
        Path file = base;
        for (String element : elements) {
            if (!safe(element)) return null;
            file = file.resolve(element);
        }
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    /** Rejects paths that would leave the pack folder. */
    private static boolean safe(String path) {
        for (String part : path.split("/")) {
            if (part.equals("..") || part.contains("\\") || part.contains(":")) return false;
        }
        return true;
    }

    /** Opens a folder pack. */
    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            // The metadata is ignored, so overlay folders it names are never layered over this
            // pack, unlike Minecraft, whose openFull stacks the listed overlays on top of the
            // primary pack.
            return openPrimary(location);
        }
    }
}
