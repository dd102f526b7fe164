/*
 * Keeps a capped, ordered record of bullet holes on a truck and works out where each one sits in
 * the world. The add method appends a hole, trims from the front past MAX and raises a running
 * sequence number. The save and load methods write the list and that number to NBT. The sync
 * method replaces the list with the server's copy and uses the rise in the number to tell the
 * static made listener which holes are new. The world method resolves a hole through its part's
 * hinge, then through the truck's orientation and position.
 */
package com.ixrebex.vettura.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The bullet holes in a truck. Each names the bone of the part it is on, an offset, a point
 * and a normal in that part's frame, what kind of hole it is, its look and a spin. The point
 * and normal are turned with the part's hinge, so a hole moves with its part.
 */
public final class BulletHoles {
    /** How many a truck remembers. The oldest go first. */
    public static final int MAX = 48;

    /**
     * Kind and look are saved as single bytes, so only values from -128 to 127 come back unchanged
     * after a save and load.
     */
    public record Hole(String bone, float px, float py, float pz, float x, float y, float z,
                       float nx, float ny, float nz, int kind, int look, float spin) {
        /** 0 is a hole in the body, any other kind is in glass. */
        public boolean glass() {
            return kind != 0;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("Bone", bone);
            t.putByte("Kind", (byte) kind);
            t.putByte("Look", (byte) look);
            // The ten floats go into one list in this fixed order, and load reads them back by the
            // same indices, so the two must change together.
            float[] v = {px, py, pz, x, y, z, nx, ny, nz, spin};
            ListTag list = new ListTag();
            for (float f : v) list.add(FloatTag.valueOf(f));
            t.put("P", list);
            return t;
        }

        static Hole load(CompoundTag t) {
            ListTag p = t.getList("P", Tag.TAG_FLOAT);
            return new Hole(t.getString("Bone"),
                    p.getFloat(0), p.getFloat(1), p.getFloat(2),
                    p.getFloat(3), p.getFloat(4), p.getFloat(5),
                    p.getFloat(6), p.getFloat(7), p.getFloat(8),
                    t.getByte("Kind"), t.getByte("Look"), p.getFloat(9));
        }
    }

    private final List<Hole> list = new ArrayList<>();
    /**
     * Counts every add ever made, not the holes held. Trimming, removeKind and clear leave it
     * alone, so it keeps rising past MAX and sync can still count new holes.
     */
    private int seq;

    /** Told of each hole that is new in a sync, with the truck it is in. */
    @Nullable
    public static BiConsumer<PickupTruckEntity, Hole> made;

    public List<Hole> all() {
        return Collections.unmodifiableList(list);
    }

    void add(Hole h) {
        // Appending keeps the list oldest first, so the trim below drops index 0; with MAX at 48,
        // the 49th add removes the first hole.
        list.add(h);
        seq++;
        while (list.size() > MAX) list.remove(0);
    }

    /** Drops every hole of the given kind; true if any went. */
    boolean removeKind(int kind) {
        return list.removeIf(h -> h.kind() == kind);
    }

    boolean clear() {
        boolean any = !list.isEmpty();
        list.clear();
        return any;
    }

    CompoundTag save() {
        ListTag l = new ListTag();
        for (Hole h : list) l.add(h.save());
        CompoundTag t = new CompoundTag();
        t.put("List", l);
        t.putInt("Seq", seq);
        return t;
    }

    void load(CompoundTag t) {
        seq = t.getInt("Seq");
        list.clear();
        for (Tag e : t.getList("List", Tag.TAG_COMPOUND)) {
            try {
                list.add(Hole.load((CompoundTag) e));
            } catch (RuntimeException ignored) {
                // a hole that will not read is skipped rather than stopping the truck loading
            }
        }
    }

    /**
     * Takes the server's copy and reports the holes added since the last one, counted by the
     * sequence number. Nothing is reported on the truck's first tick.
     */
    void sync(PickupTruckEntity truck, CompoundTag t) {
        int before = seq;
        load(t);
        if (made == null || truck.tickCount == 0) return;
        // The rise in seq is the number of holes added since the last copy, capped at the list
        // size because trimmed holes are gone. For example, before 10 and seq 13 with 48 held
        // reports the last 3. A lower seq gives a negative count, which the max below turns into
        // none.
        int fresh = Math.min(seq - before, list.size());
        for (int i = list.size() - Math.max(fresh, 0); i < list.size(); i++) {
            made.accept(truck, list.get(i));
        }
    }

    /**
     * Where a hole sits in the world, and the way it faces. The point is turned by the part's
     * hinge, the offset added, and the whole turned by the truck's orientation.
     * [0] is that point, [1] the normal.
     */
    public static Vec3[] world(PickupTruckEntity truck, Hole h) {
        Vector3d p = new Vector3d(h.x(), h.y(), h.z());
        Vector3d n = new Vector3d(h.nx(), h.ny(), h.nz());
        VehicleHull.Hinge g = VehicleHull.hinge(truck, h.bone());
        if (g != null) {
            g.place(p);
            g.turn(n);
        }
        // The offset is added after the hinge, so the hinge swings the point but not the offset.
        // The normal is a direction, so it gets neither the offset nor the truck's position.
        p.add(h.px(), h.py(), h.pz());
        Quaterniond q = truck.orient();
        q.transform(p);
        q.transform(n);
        return new Vec3[]{
                new Vec3(truck.getX() + p.x, truck.getY() + p.y, truck.getZ() + p.z),
                new Vec3(n.x, n.y, n.z)
        };
    }
}
