/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredHolder: a named registry
 * entry that is filled when its DeferredRegister runs. T is left unbounded (NeoForge has T extends
 * R) because the mod writes DeferredHolder<?, ? extends FlowingFluid>, which javac rejects
 * against that bound.
 */
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private volatile T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** The value; throws when the register has not run yet, as NeoForge does. */
    @Override
    public T get() {
        T bound = value;
        if (bound == null) throw new IllegalStateException("Registry entry not present yet: " + id);
        return bound;
    }

    @Override
    @SuppressWarnings("unchecked")
    public R value() {
        return (R) get();
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceKey<R> getKey() {
        return ResourceKey.create(registryKey, id);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(getKey());
    }

    @Override
    public boolean isBound() {
        return value != null;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
