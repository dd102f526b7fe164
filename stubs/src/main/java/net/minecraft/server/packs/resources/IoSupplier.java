/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.IoSupplier: opens something on demand, which may fail with an IOException. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@FunctionalInterface
public interface IoSupplier<T> {
    static IoSupplier<InputStream> create(Path path) {
        return () -> Files.newInputStream(path);
    }

    static IoSupplier<InputStream> create(ZipFile zip, ZipEntry entry) {
        return () -> zip.getInputStream(entry);
    }

    T get() throws IOException;
}
