/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.EntityCapability: a capability
 * looked up on entities. Providers are registered per entity type through
 * RegisterCapabilitiesEvent; getCapability asks them in registration order.
 */
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new ConcurrentHashMap<>();

    private EntityCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> EntityCapability<T, @Nullable Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new EntityCapability<>(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }

    /** The first non-null answer of the providers registered for the entity's type. */
    @Nullable
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers.getOrDefault(entity.getType(), List.of())) {
            T found = provider.getCapability(entity, context);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <E extends Entity> void addProvider(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>())
                .add((ICapabilityProvider<Entity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }
}
