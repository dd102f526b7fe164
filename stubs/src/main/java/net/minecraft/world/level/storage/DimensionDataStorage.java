/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DimensionDataStorage: named SavedData kept in memory and, given a folder, read from and saved to <folder>/<name>.dat. */
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    /** A null folder keeps the data in memory only. */
    public DimensionDataStorage(@Nullable final File dataFolder, final HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(final SavedData.Factory<T> factory, final String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(final SavedData.Factory<T> factory, final String name) {
        final SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        final File file = file(name);
        if (file == null || !file.isFile()) return null;
        // The file is read without any data fixing by version, and an IOException gives null
        // silently; Minecraft's storage upgrades old data through its DataFixer and logs read
        // errors.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            final CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            final T data = factory.deserializer().apply(root.getCompound("data"), registries);
            if (data != null) cache.put(name, data);
            return data;
        } catch (final IOException e) {
            return null;
        }
    }

    public void set(final String name, final SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry as {data: ...} and marks it clean. */
    public void save() {
        for (final Map.Entry<String, SavedData> e : cache.entrySet()) {
            final SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            final File file = file(e.getKey());
            if (file != null) {
                // Only the data compound is written here; Minecraft also stores the current data
                // version beside it.
                final CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                try {
                    Files.createDirectories(file.toPath().getParent());
                    try (OutputStream out = Files.newOutputStream(file.toPath())) {
                        NbtIo.writeCompressed(root, out);
                    }
                } catch (final IOException ignored) {
                    continue;
                }
            }
            data.setDirty(false);
        }
    }

    private @Nullable File file(final String name) { return dataFolder == null ? null : new File(dataFolder, name + ".dat"); }
}
