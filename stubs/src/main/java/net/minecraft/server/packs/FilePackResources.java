/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.FilePackResources: a pack read from a
 * zip file (entries assets|data/<namespace>/<path>), opened on first use and closed with the pack.
 */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path file;
    @Nullable
    private ZipFile zip;

    public FilePackResources(PackLocationInfo location, Path file) {
        this.location = location;
        this.file = file;
    }

    private synchronized ZipFile zip() {
        if (zip == null) {
            try {
                zip = new ZipFile(file.toFile());
            } catch (IOException e) {
                // An archive that cannot be opened throws here on every lookup, unlike Minecraft,
                // which logs the failure once, remembers it and then treats the pack as holding
                // nothing.
                throw new UncheckedIOException(e);
            }
        }
        return zip;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return entry(String.join("/", elements));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return entry(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Nullable
    private IoSupplier<InputStream> entry(String name) {
        ZipFile archive = zip();
        ZipEntry entry = archive.getEntry(name);
        return entry == null || entry.isDirectory() ? null : IoSupplier.create(archive, entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile archive = zip();
        String base = type.getDirectory() + "/" + namespace + "/";
        String prefix = base + path + "/";
        List<ZipEntry> found = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) found.add(entry);
        }
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (ZipEntry entry : found) {
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + entry.getName().substring(base.length()));
            if (id != null) output.accept(id, IoSupplier.create(archive, entry));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        String prefix = type.getDirectory() + "/";
        for (Enumeration<? extends ZipEntry> entries = zip().entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(prefix)) continue;
            int end = name.indexOf('/', prefix.length());
            if (end > prefix.length()) {
                String namespace = name.substring(prefix.length(), end);
                if (namespace.matches("[a-z0-9_.-]+")) namespaces.add(namespace);
            }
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
    public synchronized void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // closing a read-only archive has nothing left to lose
            }
            zip = null;
        }
    }

    /** Opens a zip pack. */
    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public FileResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(location, content);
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
