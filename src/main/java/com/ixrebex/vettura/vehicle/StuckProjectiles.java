/*
 * Keeps the projectiles lodged in a truck as a list capped at MAX, dropping the oldest first.
 * Entries come in through add(), go out by index, by kind or all at once, and persist as NBT
 * through save() and load(). Whenever an entry's item is dropped, its world position is worked out
 * from the current pose of the bone it hangs on, so the item appears where the projectile is
 * drawn.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Projectiles stuck in the truck, oldest first, capped at {@link #MAX}. Each can drop the
 * item it carries when it comes free.
 */
public final class StuckProjectiles {
    /**
     * Cap enforced by add(). load() restores whatever the saved list holds.
     */
    public static final int MAX = 24;

    /**
     * One stuck projectile: its entity type, the item it drops, the bone it hangs from, an
     * offset added after the bone's pose, its position on the bone, its direction, and the
     * kind of part it is stuck in.
     */
    public record Stuck(ResourceLocation type, ItemStack item, String bone,
                        float px, float py, float pz, float x, float y, float z,
                        float dx, float dy, float dz, int kind) {

        /**
         * The nine floats are saved as one list in a fixed order (offset, bone position,
         * direction), which load() reads back by index. An empty item is left out.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("Type", type.toString());
            if (!item.isEmpty()) t.put("Item", StackTags.save(item));
            t.putString("Bone", bone);
            t.putByte("Kind", (byte) kind);
            float[] v = {px, py, pz, x, y, z, dx, dy, dz};
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (float f : v) list.add(net.minecraft.nbt.FloatTag.valueOf(f));
            t.put("P", list);
            return t;
        }

        static Stuck load(CompoundTag t) {
            net.minecraft.nbt.ListTag p = t.getList("P", net.minecraft.nbt.Tag.TAG_FLOAT);
            // A missing Item key loads as the empty stack, matching how save() skips empty items.
            ItemStack item = t.contains("Item") ? StackTags.load(t.getCompound("Item")) : ItemStack.EMPTY;
            return new Stuck(ResourceLocation.parse(t.getString("Type")), item, t.getString("Bone"),
                    p.getFloat(0), p.getFloat(1), p.getFloat(2), p.getFloat(3), p.getFloat(4),
                    p.getFloat(5), p.getFloat(6), p.getFloat(7), p.getFloat(8), t.getByte("Kind"));
        }

        /** World position of the projectile, following the bone's current pose. */
        public Vec3 world(PickupTruckEntity truck) {
            // Without a hinge for the bone, the position is used unposed. The offset is added
            // after posing, and the axes are passed to truck.point as (-z, x, y).
            Vector3d v = new Vector3d(x, y, z);
            VehicleHull.Hinge h = VehicleHull.hinge(truck, bone);
            if (h != null) h.place(v);
            v.add(px, py, pz);
            return truck.point(-v.z, v.x, v.y);
        }
    }

    /**
     * Oldest first, so index 0 is the next to be evicted.
     */
    private final List<Stuck> list = new ArrayList<>();

    public List<Stuck> all() {
        // A read-only view of the live list, which reflects later changes.
        return Collections.unmodifiableList(list);
    }

    void add(Stuck s) {
        list.add(s);
        while (list.size() > MAX) list.remove(0); // the oldest go first
    }

    /** Removes and returns the entry at {@code i}, or null if there is none. */
    @Nullable
    Stuck remove(int i) {
        // An out-of-range index, negative included, returns null and leaves the list unchanged.
        return i >= 0 && i < list.size() ? list.remove(i) : null;
    }

    /** Removes every entry of the given kind and drops its item. */
    void dropFrom(PickupTruckEntity truck, int kind) {
        // Walks backwards so removing an entry does not shift the ones still to visit.
        for (int i = list.size() - 1; i >= 0; i--) {
            Stuck s = list.get(i);
            if (s.kind() == kind) {
                list.remove(i);
                drop(truck, s);
            }
        }
    }

    /** Drops the item of every entry and clears the list. */
    void dropAll(PickupTruckEntity truck) {
        // Drops every item before clearing, so nothing is lost between the two.
        for (Stuck s : list) drop(truck, s);
        list.clear();
    }

    private static void drop(PickupTruckEntity truck, Stuck s) {
        // Spawns a copy, so the item entity does not share the stack held by the record.
        if (s.item().isEmpty()) return;
        Vec3 at = s.world(truck);
        truck.level().addFreshEntity(new ItemEntity(truck.level(), at.x, at.y, at.z, s.item().copy()));
    }

    // ===== persistence =====

    CompoundTag save() {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (Stuck s : list) l.add(s.save());
        CompoundTag t = new CompoundTag();
        t.put("List", l);
        return t;
    }

    /**
     * Replaces the current contents. An entry whose parsing throws is skipped, and the rest still
     * load.
     */
    void load(CompoundTag t) {
        list.clear();
        for (net.minecraft.nbt.Tag e : t.getList("List", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            try {
                list.add(Stuck.load((CompoundTag) e));
            } catch (RuntimeException ignored) {
                // an unreadable entry is skipped
            }
        }
    }
}
