/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: keeps the
   registered key mappings and appends each to Options.keyMappings, as the controls list does. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        mappings.add(key);
        KeyMapping[] all = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        all[all.length - 1] = key;
        options.keyMappings = all;
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
