/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType: a factory with a mob
   category and dimensions, built with EntityType.Builder; the vanilla types the mod names are
   registered in BuiltInRegistries.ENTITY_TYPE under minecraft:<name>. */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    /**
     * Every vanilla type here keeps the builder's default tracking range 5 and update interval 3,
     * whereas Minecraft sets its own values per type, such as 10 for cows and 32 for players.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<Cow> COW = register("cow",
            Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<Pig> PIG = register("pig",
            Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident",
            Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable
    private String descriptionId;

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? Optional.empty()
                : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }

    /** A new entity of the type named by the tag's "id", loaded from the tag. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An unknown or missing id only gives an empty result here, while Minecraft also logs a
        // warning that names the skipped id.
        return byString(tag.getString("id")).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    /** Loads an entity and, recursively, its saved passengers, which are put back on it. */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // Minecraft loads through a helper that catches a RuntimeException thrown while loading,
        // logs it and treats it as an empty result; here such an exception propagates out of the
        // whole recursive load.
        return create(tag, level).map(onLoad).map(entity -> {
            if (tag.contains("Passengers", Tag.TAG_LIST)) {
                ListTag riders = tag.getList("Passengers", Tag.TAG_COMPOUND);
                for (int i = 0; i < riders.size(); i++) {
                    Entity rider = loadEntityRecursive(riders.getCompound(i), level, onLoad);
                    if (rider != null) rider.startRiding(entity, true);
                }
            }
            return entity;
        }).orElse(null);
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean canSummon() {
        return summon;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key == null ? "entity.unknown" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    /** Makes a new entity of a type. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /**
         * The id is ignored here, while Minecraft's build uses it, for types that save, to look up
         * the data-fixer type of their saved data.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, summon, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
