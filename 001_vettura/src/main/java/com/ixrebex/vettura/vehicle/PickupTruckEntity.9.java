/*
 * Models a drivable vehicle entity, covering where riders can get off, whether an entity is inside
 * the body or under the roof, and which doors and lids are open. Cargo lives in an array of
 * VehicleStorage rebuilt from the layout, and stacks that fit nowhere collect in storageLeft.
 * Every storage change on the server runs showStored, which syncs the first stack of each
 * nine-slot row through STORED and lays out cartons from it; clients rebuild stored and their
 * cartons from that tag. While missingType is set, the saved storage tag is kept raw and written
 * back unchanged. Damage, crush, stuck-projectile and hole state reach clients through their own
 * synced tags.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.cargo.GridLayout;
import com.ixrebex.vettura.vehicle.cargo.GridStorage;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity,
        SeatedRiderHost {

    /**
     * Holds a resource location string that clients resolve with VehicleType.byId when it changes.
     */
    private static final EntityDataAccessor<String> TYPE =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.STRING);
    /**
     * A tag whose "S" list holds, per storage, one compound per row: an empty compound for an
     * empty row, else the row's first stack. Only showStored writes it.
     */
    private static final EntityDataAccessor<CompoundTag> STORED =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * DAMAGE, CRUSH, STUCK and HOLES are set by the matching *Changed methods and read back on
     * clients in onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<CompoundTag> DAMAGE =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> CRUSH =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> STUCK =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> HOLES =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Nine by seven grid used only to read the old single "Cargo" list when a save has no
     * "Storage" key.
     */
    public static final GridLayout CARGO_LAYOUT = GridLayout.of(9, 7);

    private final Part front;

    private final Quaterniond orient = new Quaterniond();
    private VehicleType vehicleType;

    /**
     * When non-null, storage is never built: loadStorage and saveStorage pass the raw tag through,
     * storageReachable refuses and stepCartons does nothing.
     */
    @Nullable
    private String missingType;
    /**
     * Null until the first storages() call, so saveStorage and dropStorage must handle the unbuilt
     * case.
     */
    @Nullable
    private VehicleStorage[] storages;
    /** Raw saved storage, held untouched while the vehicle type is missing. */
    @Nullable
    private ListTag storageKept;

    /** The lowest valid floor under the passenger's footprint at {@code at} where they fit, if any. */
    @Nullable
    private Vec3 ground(LivingEntity passenger, Vec3 at) {
        // Probes the four corners of the passenger's footprint. For width 0.6, half is 0.3, giving
        // corners at plus or minus 0.3 in x and z.
        double half = passenger.getBbWidth() / 2.0F;
        TreeSet<Double> floors = new TreeSet<>();
        for (double dx : new double[]{-half, half}) {
            for (double dz : new double[]{-half, half}) {
                // Each corner checks its own block plus the blocks below and above, so up to
                // twelve floors one block either way are candidates; the TreeSet drops duplicates
                // and keeps them ascending.
                BlockPos column = BlockPos.containing(at.x + dx, at.y + 0.5, at.z + dz);
                for (BlockPos pos : new BlockPos[]{column, column.below(), column.above()}) {
                    double floor = level().getBlockFloorHeight(pos);
                    if (DismountHelper.isBlockFloorValid(floor)) {
                        // Turns a block-relative floor into world height. A floor of 0.5 in the
                        // block at y 64 gives 64.5.
                        floors.add(pos.getY() + floor);
                    }
                }
            }
        }
        // Ascending order means the lowest floor where the passenger fits wins; null when none
        // does.
        for (double y : floors) {
            Vec3 spot = new Vec3(at.x, y, at.z);
            if (free(passenger, spot)) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Tests the given spot as-is, with no floor search.
     */
    @Nullable
    private Vec3 onTruck(LivingEntity passenger, Vec3 spot) {
        return free(passenger, spot) ? spot : null;
    }

    private boolean free(LivingEntity passenger, Vec3 spot) {
        return free(passenger, spot, 0.0001);
    }

    /** Whether the passenger fits at {@code spot} in any dismount pose, clear of vehicle colliders. */
    private boolean free(LivingEntity passenger, Vec3 spot, double slack) {
        for (Pose pose : passenger.getDismountPoses()) {
            AABB box = passenger.getLocalBoundsForPose(pose).move(spot);
            if (DismountHelper.canDismountTo(level(), passenger, box)
                    && !VehicleColliders.blocked(level(), box.deflate(slack, 0.0001, slack), passenger)) {
                return true;
            }
        }
        return false;
    }

    public boolean insideBody(Entity entity) {
        // The three local coordinates are compared in order against the f, r and y extents of the
        // body boxes.
        double[] l = local(entity.position());
        double f0 = Double.POSITIVE_INFINITY;
        double f1 = Double.NEGATIVE_INFINITY;
        double r0 = Double.POSITIVE_INFINITY;
        double r1 = Double.NEGATIVE_INFINITY;
        double y0 = Double.POSITIVE_INFINITY;
        // Takes the union of all body boxes. With no boxes the bounds stay infinite the wrong way
        // round, and the test below fails.
        for (VehicleLayout.Box b : layout().body) {
            f0 = Math.min(f0, b.f0());
            f1 = Math.max(f1, b.f1());
            r0 = Math.min(r0, b.r0());
            r1 = Math.max(r1, b.r1());
            y0 = Math.min(y0, b.y0());
        }
        // The lower height bound never exceeds 0.25. If the body starts at 0.6, an entity at 0.4
        // still counts as inside.
        return l[0] > f0 && l[0] < f1 && l[1] > r0 && l[1] < r1 && l[2] > Math.min(y0, 0.25);
    }

    public boolean underRoof(Entity entity) {
        // A layout without doors never has anything under its roof.
        if (!layout().hasDoors()) {
            return false;
        }
        // A rider is covered only when its seat index is in range and that seat is marked as cab.
        if (entity.getVehicle() == this) {
            int seat = seatOf(entity);
            return seat >= 0 && seat < layout().seats.length && layout().seats[seat].cab();
        }
        // Someone on foot counts only if the layout has walls. Entities riding something else fall
        // through to false.
        if (!entity.isPassenger() && !layout().walls.isEmpty()) {
            double[] l = local(entity.position());
            double f0 = Double.POSITIVE_INFINITY;
            double f1 = Double.NEGATIVE_INFINITY;
            double r0 = Double.POSITIVE_INFINITY;
            double r1 = Double.NEGATIVE_INFINITY;
            double y0 = Double.POSITIVE_INFINITY;
            double top = Double.NEGATIVE_INFINITY;
            for (VehicleLayout.Box b : layout().body) {
                f0 = Math.min(f0, b.f0());
                f1 = Math.max(f1, b.f1());
                r0 = Math.min(r0, b.r0());
                r1 = Math.max(r1, b.r1());
                y0 = Math.min(y0, b.y0());
                top = Math.max(top, b.y1());
            }
            // Also needs the feet at least one block below the highest box top. A top of 2.0
            // requires a height under 1.0.
            return l[0] > f0 && l[0] < f1 && l[1] > r0 && l[1] < r1 && l[2] > Math.min(y0, 0.25) && l[2] < top - 1.0;
        }
        return false;
    }

    public boolean anyDoorOpen() {
        // Either door, or any indexed opening of the layout, being open is enough.
        if (!doorOpen(false) && !doorOpen(true)) {
            for (int i = 0; i < layout().openings.size(); i++) {
                if (partOpen(i)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** The layout's stand scale for an entity standing within (or just around) the body, else 1. */
    public double standScale(Entity entity) {
        // Riders always get 1, as does any layout scale of 1 or more.
        double s = layout().standScale;
        if (!(s >= 1.0) && !entity.isPassenger()) {
            double[] l = local(entity.position());
            double f0 = Double.POSITIVE_INFINITY;
            double f1 = Double.NEGATIVE_INFINITY;
            double r0 = Double.POSITIVE_INFINITY;
            double r1 = Double.NEGATIVE_INFINITY;
            double y0 = Double.POSITIVE_INFINITY;
            double top = Double.NEGATIVE_INFINITY;
            for (VehicleLayout.Box b : layout().body) {
                f0 = Math.min(f0, b.f0());
                f1 = Math.max(f1, b.f1());
                r0 = Math.min(r0, b.r0());
                r1 = Math.max(r1, b.r1());
                y0 = Math.min(y0, b.y0());
                top = Math.max(top, b.y1());
            }
            // A 0.3 margin widens the footprint along f and r, not in height. With f1 at 2.0, an
            // entity at 2.2 still gets the scale.
            double m = 0.3;
            boolean over = l[0] > f0 - m && l[0] < f1 + m && l[1] > r0 - m && l[1] < r1 + m;
            return over && l[2] > Math.min(y0, 0.25) && l[2] < top - 1.0 ? s : 1.0;
        }
        return 1.0;
    }

    public boolean shouldRiderSit() {
        return true;
    }

    /** Stacks that found no room in any storage. */
    private final List<ItemStack> storageLeft = new ArrayList<>();
    /**
     * Set while loadStorage refills the storages, so each slot change does not call showStored.
     * loadStorage syncs once at the end.
     */
    private boolean storageLoading;
    private static final double STORAGE_STAY = 5.0;

    /** The storages for the current layout, rebuilt when their count or sizes change. */
    public VehicleStorage[] storages() {
        List<VehicleLayout.Storage> kinds = layout().storage;
        // The storages are reused only if the count matches and every one has the same row count
        // as its layout entry.
        boolean same = storages != null && storages.length == kinds.size();
        for (int i = 0; same && i < kinds.size(); i++) {
            same = storages[i].rows() == kinds.get(i).rows();
        }
        if (!same) {
            // The new array is assigned before the old contents are moved. The storages() call
            // inside storeOrLeave then sees matching sizes and does not rebuild again. For
            // example, going from one three-row storage to two two-row ones redistributes every
            // stack, and the overflow lands in storageLeft.
            VehicleStorage[] old = storages;
            storages = new VehicleStorage[kinds.size()];
            for (int i = 0; i < kinds.size(); i++) {
                storages[i] = new VehicleStorage(this, i, kinds.get(i).rows());
            }
            if (old != null) {
                for (VehicleStorage s : old) {
                    for (ItemStack stack : s.takeAll()) {
                        storeOrLeave(stack);
                    }
                }
            }
        }
        return storages;
    }

    private void storeOrLeave(ItemStack stack) {
        // Offers what remains of the stack to each storage in order, since addItem returns the
        // part that did not fit. Anything still left is appended to storageLeft.
        for (VehicleStorage s : storages()) {
            if (!stack.isEmpty()) {
                stack = s.addItem(stack);
            }
        }
        if (!stack.isEmpty()) {
            storageLeft.add(stack);
        }
    }

    /** Stores as much of the stack as fits, shrinking it; true when anything went in. */
    public boolean store(ItemStack stack) {
        // A copy goes to addItem, so the caller's stack changes only through setCount. If 64 go in
        // and 40 fit, the count becomes 24 and this returns true. An empty stack returns false.
        int before = stack.getCount();
        for (VehicleStorage s : storages()) {
            if (stack.isEmpty()) {
                break;
            }
            ItemStack rest = s.addItem(stack.copy());
            stack.setCount(rest.getCount());
        }
        return stack.getCount() < before;
    }

    public void clearStorage() {
        for (VehicleStorage s : storages()) {
            s.clearContent();
        }
    }

    public int storedStacks() {
        int n = 0;
        for (VehicleStorage s : storages()) {
            n += s.stacks().size();
        }
        return n;
    }

    public boolean storageOpen(int i) {
        List<VehicleLayout.Storage> kinds = layout().storage;
        // An index out of range counts as closed.
        if (i >= 0 && i < kinds.size()) {
            String lid = kinds.get(i).lid();
            // A storage with no lid is always open. "hood" and "tailgate" map to those parts, and
            // any other name is looked up as an opening; an unknown name yields -1, which counts
            // as closed.
            if (lid == null) {
                return true;
            }
            if (lid.equals("hood")) {
                return hoodOpen();
            }
            if (lid.equals("tailgate")) {
                return tailgateOpen();
            }
            int k = layout().opening(lid);
            return k >= 0 && partOpen(k);
        }
        return false;
    }

    public int storageBits() {
        int bits = 0;
        for (int i = 0; i < layout().storage.size(); i++) {
            if (storageOpen(i)) {
                // Sets bit i for each open storage. With storages 0 and 2 open, the result is
                // 0b101, which is 5.
                bits |= 1 << i;
            }
        }
        return bits;
    }

    boolean storageReachable(int i, Player player) {
        // The player must be within 5 blocks of the storage anchor after it passes through
        // point(), since 25.0 is 5 squared.
        if (!isRemoved() && missingType == null && storageOpen(i) && !player.isSpectator()) {
            Vec3 at = point(layout().storage.get(i).anchor());
            return player.distanceToSqr(at) <= 25.0;
        }
        return false;
    }

    void storageChanged(int i) {
        // Skipped on clients, which get contents only through STORED, and during loading.
        if (!storageLoading && !level().isClientSide) {
            showStored();
        }
    }

    /** Syncs the first stack of every storage row to clients and lays the cartons out. */
    private void showStored() {
        List<VehicleLayout.Storage> kinds = layout().storage;
        VehicleStorage[] all = storages();
        ListTag list = new ListTag();
        List<List<ItemStack>> firsts = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            ListTag rows = new ListTag();
            List<ItemStack> one = new ArrayList<>();
            for (int row = 0; row < all[i].rows(); row++) {
                ItemStack first = ItemStack.EMPTY;
                // A row spans nine slots, so row 1 covers slots 9 to 17. The loop stops at the
                // first filled slot: if 9 and 10 are empty and 11 holds an item, 11 is shown.
                for (int k = row * 9; k < row * 9 + 9 && first.isEmpty(); k++) {
                    first = all[i].getItem(k);
                }
                // An empty row still writes an empty compound, so row positions stay aligned on
                // the client.
                rows.add(first.isEmpty() ? new CompoundTag() : StackTags.save(shown(first)));
                one.add(first);
            }
            list.add(rows);
            firsts.add(one);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("S", list);
        entityData.set(STORED, tag);
        // The server lays cartons from the same row stacks the clients receive.
        cartons.lay(layout(), firsts);
    }

    private final StoredCartons cartons = new StoredCartons();
    /**
     * Running maximum of cartons.highest() across steps, cleared by takeCartonPeak.
     */
    private double cartonPeak;

    public StoredCartons cartons() {
        return cartons;
    }

    /** The highest carton lift since the last call, then resets it. */
    public double takeCartonPeak() {
        double peak = cartonPeak;
        cartonPeak = 0.0;
        return peak;
    }

    private void stepCartons() {
        if (missingType != null) {
            return;
        }
        // The last argument is true only on the server. Every carton step returns is thrown.
        List<StoredCartons.Carton> out = cartons.step(new Vector3d(getX(), getY(), getZ()), orient(), layout(),
                this::storageSides, !level().isClientSide);
        cartonPeak = Math.max(cartonPeak, cartons.highest());
        for (StoredCartons.Carton c : out) {
            throwCarton(c);
        }
    }

    /** Bit mask of the sides a storage is open on (1 top, 2 back, then the lid's nearest side). */
    int storageSides(int i) {
        List<VehicleLayout.Storage> kinds = layout().storage;
        if (i >= 0 && i < kinds.size()) {
            VehicleLayout.Storage s = kinds.get(i);
            String lid = s.lid();
            int sides = 0;
            // A lidless storage is open on the top only. A lidded one adds its lid's side only
            // while open.
            if (lid == null) {
                sides |= 1;
            } else if (storageOpen(i)) {
                sides |= lidSide(s, lid);
            }
            // A bed also opens at the back whenever the tailgate is open, whatever its own lid is.
            if (s.kind().equals("bed") && tailgateOpen()) {
                sides |= 2;
            }
            return sides;
        }
        return 0;
    }

    /** The side of the storage box nearest the centre of its lid's closed pose. */
    private int lidSide(VehicleLayout.Storage s, String lid) {
        if (lid.equals("hood")) {
            return 1;
        }
        if (lid.equals("tailgate")) {
            return 2;
        }
        int k = layout().opening(lid);
        // An unknown opening name falls back to the top side.
        if (k < 0) {
            return 1;
        }
        VehicleLayout.Box shut = layout().openings.get(k).shut();
        VehicleLayout.Box b = s.box();
        // Centre of the opening's shut box, measured against the storage box faces.
        double f = (shut.f0() + shut.f1()) / 2.0;
        double r = (shut.r0() + shut.r1()) / 2.0;
        double y = (shut.y0() + shut.y1()) / 2.0;
        // Distances to the top face and the two f and two r faces, paired in order with bits 1, 2,
        // 4, 8 and 16.
        double[] away = {Math.abs(y - b.y1()), Math.abs(f - b.f0()), Math.abs(f - b.f1()), Math.abs(r - b.r0()),
                Math.abs(r - b.r1())};
        int[] side = {1, 2, 4, 8, 16};
        int best = 0;
        // The comparison is strict, so ties keep the earlier side and the top wins a tie with
        // anything.
        for (int n = 1; n < away.length; n++) {
            if (away[n] < away[best]) {
                best = n;
            }
        }
        return side[best];
    }

    /** Empties the carton's storage row into a thrown carton entity. */
    private void throwCarton(StoredCartons.Carton c) {
        VehicleStorage[] all = storages();
        // A carton whose storage index is beyond the current array is ignored.
        if (c.storage >= all.length) {
            return;
        }
        VehicleStorage s = all[c.storage];
        List<ItemStack> items = new ArrayList<>();
        // Only that carton's row is emptied, capped at the container size.
        for (int k = c.row * 9; k < c.row * 9 + 9 && k < s.getContainerSize(); k++) {
            if (!s.getItem(k).isEmpty()) {
                items.add(s.removeItemNoUpdate(k));
            }
        }
        // Slots are emptied with removeItemNoUpdate, so one setChanged afterwards reports the
        // whole batch.
        s.setChanged();
        if (!items.isEmpty() && level() instanceof ServerLevel server) {
            Quaterniond q = orient();
            // The carton's local centre, raised by half its height, is rotated by the vehicle
            // orientation and then moved to the entity position.
            Vector3d mid = q.transform(new Vector3d(c.x, c.y + c.high / 2.0F, c.z)).add(getX(), getY(), getZ());
            // Combines the vehicle orientation with the carton's yaw, pitch and roll, which are in
            // degrees.
            Quaternionf turn = new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w)
                    .rotateY((float) Math.toRadians(c.yaw(1.0F))).rotateX((float) Math.toRadians(c.pitch))
                    .rotateZ((float) Math.toRadians(c.roll));
            Vector3d v = c.velocity();
            CartonEntity.throwOut(server, getUUID(), new Vec3(mid.x, mid.y, mid.z), new Vec3(v.x, v.y, v.z), turn,
                    c.across, c.high, c.along, items);
            // Logs only when that system property is true.
            if (Boolean.getBoolean("vettura.dev.flatout")) {
                Vettura.LOGGER.info("cartons: storage {} row {} thrown out at {} km/h, {} m/s up, {} stacks, sides open {}",
                        c.storage, c.row, Math.round(speed() * 3.6), String.format("%.1f", v.y),
                        items.size(), storageSides(c.storage));
            }
        }
    }

    /** A copy for display, without the contents that could make the synced tag large. */
    private static ItemStack shown(ItemStack stack) {
        // Works on a copy so the stored stack keeps its contents.
        ItemStack copy = stack.copy();
        copy.remove(DataComponents.CONTAINER);
        copy.remove(DataComponents.BLOCK_ENTITY_DATA);
        copy.remove(DataComponents.BUNDLE_CONTENTS);
        copy.remove(DataComponents.WRITABLE_BOOK_CONTENT);
        copy.remove(DataComponents.WRITTEN_BOOK_CONTENT);
        return copy;
    }

    /**
     * Client-side view filled from STORED. storedVersion goes up on every update so readers can
     * tell when it changed.
     */
    private List<List<ItemStack>> stored = List.of();
    private int storedVersion;
    /** Removed into storage rather than destroyed, so its contents are kept. */
    private boolean garaged;

    public List<List<ItemStack>> stored() {
        return stored;
    }

    public int storedVersion() {
        return storedVersion;
    }

    private void dropStorage() {
        // Copied before clearing so the overflow is dropped exactly once.
        List<ItemStack> out = new ArrayList<>(storageLeft);
        storageLeft.clear();
        if (storages != null) {
            for (VehicleStorage s : storages) {
                out.addAll(s.takeAll());
            }
        }
        // Raw kept entries are read by their "Items" lists whatever their index, including the -1
        // overflow entry. The field is nulled afterwards so a second call drops nothing from it.
        if (storageKept != null) {
            for (int i = 0; i < storageKept.size(); i++) {
                ListTag items = storageKept.getCompound(i).getList("Items", 10);
                for (int k = 0; k < items.size(); k++) {
                    out.add(StackTags.load(items.getCompound(k)));
                }
            }
            storageKept = null;
        }
        for (ItemStack stack : out) {
            if (!stack.isEmpty()) {
                spawnAtLocation(stack, 1.0F);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Drops contents only on the server, only for removal reasons that destroy, and never
        // after removeStored.
        if (!level().isClientSide && reason.shouldDestroy() && !garaged) {
            dropStorage();
        }
        super.remove(reason);
    }

    public void removeStored() {
        // Set before discard so remove skips dropStorage.
        garaged = true;
        discard();
    }

    private ListTag saveStorage() {
        // With the type missing, the kept tag is written back unchanged, or an empty list if there
        // is none.
        if (missingType != null) {
            return storageKept != null ? storageKept.copy() : new ListTag();
        }
        ListTag list = new ListTag();
        if (storages == null) {
            return list;
        }
        for (int i = 0; i < storages.length; i++) {
            ListTag items = storages[i].save();
            // Empty storages are left out, and each written entry records its position as a byte.
            if (!items.isEmpty()) {
                CompoundTag one = new CompoundTag();
                one.putByte("Index", (byte) i);
                one.put("Items", items);
                list.add(one);
            }
        }
        if (!storageLeft.isEmpty()) {
            ListTag items = new ListTag();
            for (ItemStack stack : storageLeft) {
                if (!stack.isEmpty()) {
                    items.add(StackTags.save(stack));
                }
            }
            // Index -1 holds the stacks that fit nowhere.
            CompoundTag one = new CompoundTag();
            one.putByte("Index", (byte) -1);
            one.put("Items", items);
            list.add(one);
        }
        return list;
    }

    private void loadStorage(CompoundTag tag) {
        if (missingType != null) {
            // Copied so the kept tag does not share state with the tag being read.
            storageKept = tag.getList("Storage", 10).copy();
            return;
        }
        storageLoading = true;
        try {
            VehicleStorage[] all = storages();
            // Cleared first so loading replaces the contents instead of adding to them.
            for (VehicleStorage s : all) {
                s.clearContent();
            }
            ListTag list = tag.getList("Storage", 10);
            List<ItemStack> homeless = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.getCompound(i);
                int index = one.getByte("Index");
                ListTag items = one.getList("Items", 10);
                // Whatever a storage's load returns goes back to homeless. Entries with an index
                // out of range, including the -1 overflow entry, are read as loose stacks.
                if (index >= 0 && index < all.length) {
                    homeless.addAll(all[index].load(items));
                } else {
                    for (int k = 0; k < items.size(); k++) {
                        homeless.add(StackTags.load(items.getCompound(k)));
                    }
                }
            }
            // Older saves kept a single cargo grid instead.
            if (!tag.contains("Storage")) {
                homeless.addAll(GridStorage.load(CARGO_LAYOUT, tag.getList("Cargo", 10), false).stacks());
            }
            // Every homeless stack is offered to all storages again. What still fits nowhere
            // returns to storageLeft.
            for (ItemStack stack : homeless) {
                if (!stack.isEmpty()) {
                    storeOrLeave(stack);
                }
            }
        } finally {
            // Cleared in finally so a failing load cannot leave later changes unsynced.
            storageLoading = false;
        }
        // A single sync for the whole load.
        showStored();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients apply a new type only once front is set, and only when the id parses to a known
        // type that differs from the current one.
        if (key == TYPE && level().isClientSide && front != null) {
            VehicleType t = VehicleType.byId(ResourceLocation.tryParse(entityData.get(TYPE)));
            if (t != null && t != vehicleType) {
                vehicleType = t;
                applyType();
            }
        }
        if (key == DAMAGE && level().isClientSide) {
            damage.load(entityData.get(DAMAGE));
        }
        if (key == CRUSH && level().isClientSide) {
            damage.loadCrush(entityData.get(CRUSH));
        }
        if (key == STUCK && level().isClientSide) {
            stuck.load(entityData.get(STUCK));
        }
        if (key == HOLES && level().isClientSide) {
            holes.sync(this, entityData.get(HOLES));
        }
        if (key == STORED && level().isClientSide) {
            // Type 9 reads the entries as lists, one per storage, each holding one compound per
            // row.
            ListTag list = entityData.get(STORED).getList("S", 9);
            List<List<ItemStack>> all = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                ListTag items = list.getList(i);
                List<ItemStack> one = new ArrayList<>(items.size());
                for (int k = 0; k < items.size(); k++) {
                    one.add(StackTags.load(items.getCompound(k)));
                }
                all.add(one);
            }
            stored = all;
            storedVersion++;
            // Bumping the version and relaying the cartons keeps client displays in step with the
            // server's layout.
            cartons.lay(layout(), all);
        }
    }

    /** A sneaking creative player removes the vehicle outright; anything else is damage. */
    boolean hurtFrom(DamageSource source, float amount) {
        if (isRemoved()) {
            return false;
        }
        // Only a creative player, hitting directly while sneaking, removes the vehicle.
        boolean remove = source.getDirectEntity() instanceof Player hand && hand.isCreative() && hand.isShiftKeyDown();
        if (!remove) {
            // Damage is applied only on the server, so clients always get false here.
            return !level().isClientSide && damage.hurt(source, amount);
        }
        // Clients report the hit as taken, while only the server discards. discard goes through
        // remove, so a discarded vehicle that was not removed with removeStored still drops its
        // storage.
        if (!level().isClientSide) {
            discard();
        }
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerability is checked before any damage or removal logic runs.
        return !isInvulnerableTo(source) && hurtFrom(source, amount);
    }

    private final VehicleDamage damage = new VehicleDamage(this);

    public VehicleDamage damage() {
        return damage;
    }

    void damageChanged(CompoundTag tag) {
        // Pushes the damage state to clients, which load it in onSyncedDataUpdated. The same
        // pattern holds for crush, holes and stuck projectiles.
        entityData.set(DAMAGE, tag);
    }

    void crushChanged(CompoundTag tag) {
        entityData.set(CRUSH, tag);
    }

    private final StuckProjectiles stuck = new StuckProjectiles();

    public StuckProjectiles stuck() {
        return stuck;
    }

    private final BulletHoles holes = new BulletHoles();
    private static final double STUCK_LOOK = 0.28;

    public BulletHoles holes() {
        return holes;
    }

    void holesChanged() {
        // Saves the whole hole set each time, so every change resends everything.
        entityData.set(HOLES, holes.save());
    }

    void stuckChanged() {
        // Like holesChanged, resends the full stuck-projectile state on every change.
        entityData.set(STUCK, stuck.save());
    }
}
