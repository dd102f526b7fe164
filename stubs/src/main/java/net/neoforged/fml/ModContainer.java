/*
 * Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer: one mod's id, its own event bus,
 * its registered config files and extension points. A launcher calls loadConfigs to read (or
 * create) each config file as TOML and post ModConfigEvent.Loading, or Reloading the next time;
 * and reloadChangedConfigs, as NeoForge's config file watcher does, to read again only the files
 * changed on disk since (by hand or by a save) and post Reloading for each.
 */
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();
    /** Each loaded config file's modification time as last read. */
    private final Map<ModConfig, FileTime> readAt = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public <T> void registerExtensionPoint(Class<? super T> point, T extension) {
        extensions.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable((T) extensions.get(point));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /**
     * Loads every registered config file from the folder, writing any missing file with its
     * defaults, then posts Loading (first time) or Reloading (later calls) on the mod bus.
     */
    public void loadConfigs(Path configDir) throws IOException {
        for (ModConfig config : configs) {
            boolean again = config.getSpec().isLoaded();
            Path path = configDir.resolve(config.getFileName());
            config.getSpec().load(path);
            readAt.put(config, Files.getLastModifiedTime(path));
            eventBus.post(again ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    /** Reads again each loaded config file whose modification time changed, posting Reloading. */
    public void reloadChangedConfigs(Path configDir) throws IOException {
        for (ModConfig config : configs) {
            Path path = configDir.resolve(config.getFileName());
            FileTime was = readAt.get(config);
            if (was == null || !Files.exists(path) || was.equals(Files.getLastModifiedTime(path))) continue;
            config.getSpec().load(path);
            readAt.put(config, Files.getLastModifiedTime(path));
            eventBus.post(new ModConfigEvent.Reloading(config));
        }
    }
}
