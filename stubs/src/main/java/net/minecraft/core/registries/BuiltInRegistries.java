/* Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries: the static game registries, all listed in REGISTRY; the core vanilla sounds, particles and components register on first use, other entries when their stand-ins load. */
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = simple(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);

    static {
        // Like the game's bootstrap: the vanilla entries the stand-in declares are in place as soon
        // as any registry is used.
        for (final Class<?> c : new Class<?>[] {SoundEvents.class, ParticleTypes.class, DataComponents.class}) {
            // Unlike the game, where vanilla entries are added by the bootstrap step rather than
            // when this class loads, here touching any field runs this block. It must stay below
            // the registry fields, since the static setup of SoundEvents, ParticleTypes and
            // DataComponents registers into those fields, which are still null above them.
            try {
                MethodHandles.lookup().ensureInitialized(c);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> simple(final ResourceKey<Registry<T>> key) {
        return add(new MappedRegistry<>(key));
    }

    private static <T> DefaultedRegistry<T> defaulted(final ResourceKey<Registry<T>> key, final String defaultId) {
        return add(new MappedRegistry<>(key, ResourceLocation.withDefaultNamespace(defaultId)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends Registry<T>> R add(final R registry) {
        ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), registry.key().location()), registry);
        return registry;
    }
}
