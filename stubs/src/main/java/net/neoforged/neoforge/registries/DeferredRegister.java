/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredRegister: collects named
 * suppliers for one registry and, when RegisterEvent is posted for that registry on the bus it was
 * registered to, makes each value in order, puts it into the Minecraft registry and binds its
 * holder. registryKeys() lists every registry key a DeferredRegister was created for, in creation
 * order, so a launcher knows which RegisterEvents to post.
 */
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<ResourceKey<? extends Registry<?>>> KEYS = new CopyOnWriteArrayList<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private final Set<String> names = new HashSet<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        if (!KEYS.contains(registryKey)) KEYS.add(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /** Every registry key some DeferredRegister was created for, in creation order. */
    public static List<ResourceKey<? extends Registry<?>>> registryKeys() {
        return List.copyOf(KEYS);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add entries after the register has run: " + name);
        if (!names.add(name)) throw new IllegalArgumentException("Duplicate registration " + name);
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (Entry<T> entry : entries) {
            T value = entry.supplier().get();
            if (registry != null) Registry.register(registry, entry.holder().getId(), value);
            ((DeferredHolder<T, T>) entry.holder()).bind(value);
        }
    }

    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> supplier) {
    }
}
