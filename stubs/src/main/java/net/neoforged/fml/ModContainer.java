/*
 * Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer: one mod's id, its own event bus,
 * its registered config files and extension points. A launcher calls loadConfigs to read (or
 * create) each config file as TOML and post ModConfigEvent.Loading, or Reloading the next time.
 */
package net.neoforged.fml;

import java.io.IOException;
import java.nio.file.Path;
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
            config.getSpec().load(configDir.resolve(config.getFileName()));
            eventBus.post(again ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }
}
