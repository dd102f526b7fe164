/*
 * Identifies a refuelling target either by block position or by entity, and stores that choice in
 * a tag. A block opening has a position and entityId -1, while an entity opening has no position,
 * so pos == null marks the entity case. entityIn resolves the entity, and fillEntity narrows it to
 * the filler interface.
 */
package com.ixrebex.vettura.vehicle.fuel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Where fuel is poured: either a block position, or an entity named by its id and UUID.
 */
public record FuelOpening(@Nullable BlockPos pos, int entityId, @Nullable UUID uuid) {

    public static FuelOpening block(BlockPos pos) {
        return new FuelOpening(pos.immutable(), -1, null);
    }

    public static FuelOpening entity(Entity entity) {
        return new FuelOpening(null, entity.getId(), entity.getUUID());
    }

    public boolean isEntity() { return pos == null; }

    /** The entity, if it is present, not removed and has a fuel filler. */
    @Nullable
    public Entity entityIn(Level level) {
        // A block opening never resolves to an entity.
        if (pos != null) return null;
        // On the server with a UUID the lookup uses the UUID; otherwise, including on the client,
        // it uses the numeric id.
        Entity entity = level instanceof ServerLevel server && uuid != null ? server.getEntity(uuid) : level.getEntity(entityId);
        return entity == null || entity.isRemoved() || !(entity instanceof FuelFillEntity) ? null : entity;
    }

    /** The entity as a fuel filler; looked up by UUID on the server, otherwise by id. */
    @Nullable
    public FuelFillEntity fillEntity(Level level) {
        return entityIn(level) instanceof FuelFillEntity fill ? fill : null;
    }

    /** The same opening with another entity id. */
    public FuelOpening withId(int id) { return new FuelOpening(pos, id, uuid); }

    public void save(CompoundTag tag, String key) {
        // A block opening is a single long under key; an entity uses key+Entity and, when known,
        // key+Uuid.
        if (pos != null) tag.putLong(key, pos.asLong());
        else {
            tag.putInt(key + "Entity", entityId);
            if (uuid != null) tag.putUUID(key + "Uuid", uuid);
        }
    }

    @Nullable
    public static FuelOpening load(CompoundTag tag, String key) {
        // The block key is checked first; with neither key present the result is null.
        if (tag.contains(key)) return block(BlockPos.of(tag.getLong(key)));
        if (tag.contains(key + "Entity")) {
            return new FuelOpening(null, tag.getInt(key + "Entity"), tag.hasUUID(key + "Uuid") ? tag.getUUID(key + "Uuid") : null);
        }
        return null;
    }
}
