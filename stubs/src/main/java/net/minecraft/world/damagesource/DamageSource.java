/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource: a damage type
   with the entity that caused it, the entity that dealt it and where it came from. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        @Nullable Vec3 damageSourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    /** The entity behind the damage (the shooter of an arrow, the driver of a truck). */
    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that touched the victim (the arrow, the truck). */
    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    public DamageType type() {
        return type.value();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
