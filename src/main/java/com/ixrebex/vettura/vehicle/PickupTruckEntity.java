/*
 * Holds a drivable pickup truck's state and behaviour. Paint, wear, fuel or charge, key and wheel
 * state, and the open states and swing of the hood, tailgate, doors and flaps are kept in synced
 * entity data, so both sides read the same values. The setters write that data and make a noise
 * whenever a part's state changes. partsPhysics takes a server level and acts on open parts: it
 * narrows door swings against the airflow, knocks off the hood or doors, and pushes leaves back
 * from blocks and moving creatures found by meets. The battery port counts 288 energy units per Wh
 * and pays through VehicleApiHooks before any charge is added. Float pairs hold this and last
 * tick's animation values for the interpolating getters.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.road.RoadMarkingBlock;
import com.ixrebex.vettura.vehicle.cargo.GridLayout;
import com.ixrebex.vettura.vehicle.cargo.GridStorage;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.fuel.Refuelling;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vettura.vehicle.physics.VehicleState;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.ixrebex.vettura.vehicle.seat.RiderSeat;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A drivable pickup truck.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {


    /** Wear, clamped to 0..1. */
    private static final EntityDataAccessor<Float> WEAR =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.FLOAT);

    /** Open states of the hood, the tailgate and the left and right doors. */
    private static final EntityDataAccessor<Boolean> HOOD;
    /**
     * Like HOOD, these are assigned in the static block below, after WEAR has been defined by its
     * own initializer.
     */
    private static final EntityDataAccessor<Boolean> TAILGATE;
    private static final EntityDataAccessor<Boolean> DOOR_L;
    private static final EntityDataAccessor<Boolean> DOOR_R;

    /** Fuel filler flap is open. */
    private static final EntityDataAccessor<Boolean> FILLER;

    /** Charger flap is open. */
    private static final EntityDataAccessor<Boolean> CHARGER;
    /** Fuel in the tank, or the charge in Wh for an electric truck. */
    private static final EntityDataAccessor<Integer> FUEL;
    /** Battery Wh remaining for hybrids. */
    private static final EntityDataAccessor<Float> BATTERY;

    /**
     * Swing of the left and right doors, packed as {@code left | right << 8}, 0..255 each.
     */
    private static final EntityDataAccessor<Integer> DOOR_SWING;

    /** Where the key is: an ordinal of {@code CabStowage.KeySpot}. */
    private static final EntityDataAccessor<Byte> KEY;

    /** The driver's hands are on the wheel. */
    private static final EntityDataAccessor<Boolean> WHEEL;

    /** Synced key hand mode; {@code 0} when no hand holds the key. */
    private static final EntityDataAccessor<Byte> KEY_HAND;

    static {
        // The defineId calls run in textual order, so the synced ids follow this order on both
        // client and server; reordering these lines changes which id each accessor gets.
        HOOD = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        TAILGATE = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        DOOR_L = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        DOOR_R = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        FILLER = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        CHARGER = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        FUEL = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.INT);
        BATTERY = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.FLOAT);
        DOOR_SWING = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.INT);
        KEY = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
        WHEEL = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
        KEY_HAND = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    }

    /** The fuel tank; it takes only the type's fuel, and an electric truck's holds nothing. */
    public final Refuelling.FuelTank tank;

    public PickupTruckEntity(EntityType<? extends PickupTruckEntity> type, Level level) {
        super(type, level);
        front = new Part(this, "front", 1f, 1f, 0);
        bed = new Part(this, "bed", 1f, 1f, 0);
        parts = new Part[] {front, bed};
        tank = new Refuelling.FuelTank(0, () -> vehicleType.fuel) {
            // what is poured in or burnt shows on the synced gauge
            @Override protected void onContentsChanged() { entityData.set(FUEL, getFluidAmount()); }
            // what would go in is put to VehicleEvent.Refuel first, as the battery port's charge is
            @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                int in = super.fill(resource, IFluidHandler.FluidAction.SIMULATE);
                if (in > 0 && !VehicleApiHooks.refuel(PickupTruckEntity.this, in, false, action.simulate())) return 0;
                return super.fill(resource, action);
            }
        };
        setVehicleType(VehicleType.of(type));
    }

    /** A T15 at {@code at} facing {@code yaw}, not yet added to the level. */
    public static PickupTruckEntity create(ServerLevel level, Vec3 at, float yaw) {
        return create(VetturaEntities.PICKUP_T15.get(), level, at, yaw);
    }

    /** A vehicle of the given entity type at {@code at} facing {@code yaw}, not yet added to the level. */
    public static PickupTruckEntity create(EntityType<? extends PickupTruckEntity> type, ServerLevel level, Vec3 at,
            float yaw) {
        PickupTruckEntity truck = new PickupTruckEntity(type, level);
        truck.moveTo(at.x, at.y, at.z, yaw, 0f);
        truck.setYHeadRot(yaw);
        return truck;
    }

    public int paint() { return entityData.get(PAINT); }

    public int secondPaint() { return entityData.get(PAINT2); }

    public float wear() { return entityData.get(WEAR); }

    public boolean hoodOpen() { return entityData.get(HOOD); }

    public boolean tailgateOpen() { return entityData.get(TAILGATE); }

    public boolean fillerOpen() { return entityData.get(FILLER); }

    public boolean chargerOpen() { return entityData.get(CHARGER); }

    public boolean doorOpen(boolean right) { return entityData.get(right ? DOOR_R : DOOR_L); }

    /** Whether the part has been knocked off the body. */
    public boolean gone(VehicleDamage.Part part) { return damage.lost(part); }

    /** The open layout openings, bit i for opening i. */
    public int openBits() { return entityData.get(OPENINGS) & 0xFF; }

    public boolean partOpen(int i) { return i >= 0 && i < 8 && (openBits() >> i & 1) != 0; }

    /** Opens or shuts layout opening {@code i}; an opening always opens to its full swing. */
    public void setPartOpen(int i, boolean open) {
        if (i < 0 || i >= Math.min(8, layout().openings.size())) return;
        if (open != partOpen(i)) {
            double[] h = layout().openings.get(i).handle();
            partNoise(point(h[0], h[1], h[2]), 8);
        }
        entityData.set(OPENINGS, (byte) (open ? openBits() | 1 << i : openBits() & ~(1 << i)));
        setPartSwing(i, 1);
    }

    /** Opening {@code i}'s swing 0 (shut) .. 1 (open), one byte of the synced packing each. */
    public float partSwing(int i) {
        return i < 0 || i >= 8 ? 0 : (entityData.get(PART_SWING) >> (i * 8) & 0xFF) / 255f;
    }

    public void setPartSwing(int i, double s) {
        if (i < 0 || i >= 8) return;
        long v = Mth.clamp(Math.round(s * 255), 0, 255);
        long p = entityData.get(PART_SWING);
        entityData.set(PART_SWING, p & ~(0xFFL << (i * 8)) | v << (i * 8));
    }

    /** Opening {@code i}'s drawn angle, signed like the layout's angle. */
    public float partAngle(int i, float partialTick) {
        if (i < 0 || i >= layout().openings.size() || i >= part.length) return 0f;
        return Math.signum(layout().openings.get(i).angle()) * Mth.lerp(partialTick, partO[i], part[i]);
    }

    /**
     * The opening to open first so that opening {@code i} can open: a shut opening it needs, followed
     * down that one's own needs, or {@code i} itself once nothing it needs is shut.
     */
    public int partFirst(int i, int depth) {
        if (depth > layout().openings.size()) return i;
        for (String need : layout().openings.get(i).needs()) {
            int n = layout().opening(need);
            if (n >= 0 && !partOpen(n)) return partFirst(n, depth + 1);
        }
        return i;
    }

    public boolean electric() { return spec().electric; }

    public boolean hybrid() { return spec().hybrid != null; }

    /** A battery that takes charge from outside: an electric truck's, or a plug-in hybrid's. */
    public boolean takesCharge() { return electric() || hybrid() && spec().hybrid.plugIn; }

    /** Fuel in litres, or an electric truck's charge in Wh, as synced. */
    public int fuel() { return entityData.get(FUEL); }

    /** Litres per second the engine burns now. */
    public double fuelFlowNow() {
        Drivetrain d = drivetrain();
        return d != null && d.running ? d.fuelFlow : 0;
    }

    /** The battery's size in Wh; 0 for a truck without one. */
    public double batteryWh() {
        return electric() ? spec().battery * 1000 : hybrid() ? spec().hybrid.wattHours() : 0;
    }

    /** The battery's charge in Wh: exact on the server, the synced whole Wh on a client. */
    public double batteryCharge() {
        if (!level().isClientSide) return charge;
        return electric() ? entityData.get(FUEL) : hybrid() ? entityData.get(BATTERY) : 0;
    }

    /** Electrical kW drawn from the battery now; negative while it regenerates. */
    public double batteryPower() {
        Drivetrain d = drivetrain();
        return d != null ? d.power : 0;
    }

    public float chargingKw() { return entityData.get(CHARGING); }

    public boolean hybridEngineOn() {
        Drivetrain d = drivetrain();
        return d != null && d.engineOn;
    }

    /** The hybrid's drive mode, an index into its spec's modes. */
    public int hybridMode() {
        Drivetrain d = drivetrain();
        return d != null ? d.mode : savedMode;
    }

    public void setHybridMode(int mode) {
        if (!hybrid()) return;
        savedMode = Math.floorMod(mode, spec().hybrid.modes.length);
        Drivetrain d = drivetrain();
        if (d != null) d.mode = savedMode;
    }

    public String hybridModeName() {
        return hybrid() ? spec().hybrid.modes[Math.floorMod(hybridMode(), spec().hybrid.modes.length)].name() : "";
    }

    public double hybridMotorKw() {
        Drivetrain d = drivetrain();
        return d != null ? d.motorKw : 0;
    }

    /** A list of float tags, for saving. */
    private static ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    /**
     * Only the low 24 bits are kept, so any alpha byte is dropped: 0xFF112233 is stored as
     * 0x112233.
     */
    public void setPaint(int main, int second) {
        entityData.set(PAINT, main & 0xFFFFFF);
        entityData.set(PAINT2, second & 0xFFFFFF);
    }

    /** Sets the wear in {@code [0, 1]}; values outside that range are clamped. */
    public void setWear(float wear) { entityData.set(WEAR, Mth.clamp(wear, 0f, 1f)); }

    /**
     * Opens or closes the hood; a locked hood stays shut.
     */
    public void setHoodOpen(boolean open) {
        // A locked hood is forced to false before the change test, so trying to open it while shut
        // makes no noise and leaves HOOD false.
        if (open && layout().hoodLocked) open = false;
        if (open != hoodOpen()) partNoise(point(pts().hood()), 10);
        entityData.set(HOOD, open);
    }

    public void setTailgateOpen(boolean open) {
        // The noise needs a tailgate point in the layout, but the synced flag is written either
        // way.
        if (open != tailgateOpen() && pts().tailgate() != null) partNoise(point(pts().tailgate()), 10);
        entityData.set(TAILGATE, open);
    }

    /**
     * Opens or closes the fuel filler flap.
     */
    public void setFillerOpen(boolean open) {
        // A flap noise has a radius of 3, against 10 for the hood and tailgate and 8 for a door.
        if (open != fillerOpen()) partNoise(point(pts().filler()), 3);
        entityData.set(FILLER, open);
    }

    /**
     * Opens or closes the charger flap; a layout without a charger keeps it shut.
     */
    public void setChargerOpen(boolean open) {
        // With no charger box the flag is forced to false, and no noise is made even if it was
        // open.
        if (layout().charger == null) open = false; // no charger flap in this layout
        else if (open != chargerOpen()) partNoise(chargerPoint(), 3);
        entityData.set(CHARGER, open);
    }

    /** The centre of the charger box, or the filler point when the layout has no charger. */
    public Vec3 chargerPoint() {
        // The centre is the midpoint of each pair of box bounds, passed as an {f, r, y} array in
        // the same form as pts().filler().
        VehicleLayout.Box b = layout().charger;
        return b == null ? point(pts().filler())
                : point(new double[]{(b.f0() + b.f1()) / 2, (b.r0() + b.r1()) / 2, (b.y0() + b.y1()) / 2});
    }

    /**
     * Opens or closes the given door.
     */
    public void setDoorOpen(boolean right, boolean open) {
        // The noise comes from a point 0.8 to the right or left of the centre line; closing makes
        // it too, when the state actually changes.
        if (open != doorOpen(right)) partNoise(point(0.3, right ? 0.8 : -0.8, 1.0), 8);
        entityData.set(right ? DOOR_R : DOOR_L, open);
        // Full swing is written even when closing, so a reopened door always starts wide and
        // partsPhysics narrows it from there.
        setDoorSwing(right, 1); // full swing; partsPhysics narrows it from there
    }

    /** This door's swing 0 (shut) .. 1 (open), read from the synced packing. */
    public float doorSwing(boolean right) {
        // Example: p = 0x80FF gives a left swing of 0xFF/255 = 1.0 and a right swing of 0x80/255,
        // about 0.502.
        int p = entityData.get(DOOR_SWING);
        return (right ? (p >> 8 & 0xFF) : (p & 0xFF)) / 255f;
    }

    private void setDoorSwing(boolean right, double s) {
        int p = entityData.get(DOOR_SWING);
        // The swing is rounded to a byte and clamped: s = 0.5 gives 127.5, which rounds to 128.
        int v = Mth.clamp((int) Math.round(s * 255), 0, 255);
        // Only this side's byte is replaced; the other door's byte is masked out of p and kept.
        entityData.set(DOOR_SWING, right ? ((p & 0xFF) | (v << 8)) : ((p & 0xFF00) | v));
    }

    /**
     * Moves open doors, the hood and swinging openings against airflow, blocks and entities: the hood
     * blows off at speed, the airflow pushes doors shut, a door that hits something is pushed back and
     * one that hits a block wide open at speed is torn off.
     */
    private void partsPhysics(ServerLevel sl) {
        // A door or the hood counts only while its flag is set and the part has not been knocked
        // off.
        boolean dl = entityData.get(DOOR_L) && !gone(VehicleDamage.Part.DOOR_L);
        boolean dr = entityData.get(DOOR_R) && !gone(VehicleDamage.Part.DOOR_R);
        boolean hd = entityData.get(HOOD) && !gone(VehicleDamage.Part.HOOD);
        // Layout openings that swing like doors.
        java.util.List<VehicleLayout.Opening> ops = layout().openings;
        boolean op = false;
        // op becomes true if any layout opening of kind "door" is open, whether it swings or
        // slides; openingsPhysics skips sliding ones.
        for (int i = 0; i < ops.size(); i++) op |= partOpen(i) && "door".equals(ops.get(i).kind());
        // The method returns early when nothing is open or there is no physics yet to give speeds.
        if (!dl && !dr && !hd && !op) return;
        if (physics == null) return;
        double spd = physics.forwardSpeed();
        org.joml.Vector3d v = physics.velocity(new Vector3d());
        // spd is signed forward speed and drives the wind and hood rules; h is horizontal speed
        // regardless of heading and drives tearing.
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // An open hood is blown off at speed.
        if (hd && spd > HOOD_BLOWN) {
            // The hood is thrown with 2.5% of the truck's horizontal velocity and a fixed upward
            // 0.55.
            if (damage.knockOff(VehicleDamage.Part.HOOD, new net.minecraft.world.phys.Vec3(v.x * 0.025, 0.55, v.z * 0.025))) {
                Vec3 at = point(pts().hood());
                sl.playSound(null, at.x, at.y, at.z, VetturaSounds.TRUCK_CRASH_LIGHT.get(), SoundSource.NEUTRAL, 1, 0.8f);
            }
            entityData.set(HOOD, false);
        }
        // Layout openings are handled before the front doors, and also when the layout has no door
        // box.
        if (op) openingsPhysics(sl, spd, v, h);
        VehicleLayout.Box leaf = layout().doorBox();
        if (leaf == null) return;
        // side is -1 for the left door and +1 for the right; it also signs the lateral offsets
        // used below.
        for (int side = -1; side <= 1; side += 2) {
            boolean right = side > 0;
            if (!(right ? dr : dl)) continue;
            double s = doorSwing(right);
            // Driving forward, the airflow pushes the door toward shut unless it is held open.
            long hold = windHeld[right ? 1 : 0];
            // Example: at spd 7.5 the cap is max(1 - 3.5/7, s - 0.08), which for s = 0.9 is 0.82,
            // so the door closes by 0.08 per tick until it reaches 0.5. At spd 11 or more the
            // first term drops to 0 or below, so it closes 0.08 per tick all the way. windHeld
            // exempts the door until its tick.
            if (spd > DOOR_WIND && tickCount >= hold) {
                double cap = Math.max(1 - (spd - DOOR_WIND) / 7.0, s - WIND_SHUT_STEP);
                if (cap < s) s = cap;
            }
            double ang = layout().doorAngle * s;
            // A door at zero swing is not tested.
            int meet = s > 0 ? leafMeets(sl, leaf, side, ang) : 0;
            // A door is torn off only on a block hit (meet 1), with horizontal speed above
            // DOOR_TORN and an angle above DOOR_TORN_ANGLE, in the same unit as
            // layout().doorAngle; hitting a creature only pushes it back.
            if (meet == 1 && h > DOOR_TORN && ang > DOOR_TORN_ANGLE) {
                // Torn off: thrown along the motion and out from the side of the body.
                Vec3 hor = point(0, side * 0.3, 0).subtract(position()); // out through the shell
                if (damage.knockOff(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L,
                        new net.minecraft.world.phys.Vec3(v.x * 0.01 + hor.x, 0.15, v.z * 0.01 + hor.z))) {
                    Vec3 at = point(0.3, side * 0.9, 1.0);
                    sl.playSound(null, at.x, at.y, at.z, VetturaSounds.TRUCK_CRASH_LIGHT.get(), SoundSource.NEUTRAL, 1, 1);
                }
            } else {
                // A block pushes the door back by 0.2 of its swing and a creature by 0.1.
                if (meet == 1) s -= 0.2;
                else if (meet == 2) s -= 0.1;
                // doorHeard is shared by both doors and all openings, so at most one hit sound
                // plays per six ticks across them.
                if (meet != 0 && tickCount - doorHeard > 6) { // limits how often a hit is heard
                    doorHeard = tickCount;
                    Vec3 at = point(0.3, side * 0.9, 1.0);
                    if (meet == 1) sl.playSound(null, at.x, at.y, at.z, VetturaSounds.TRUCK_SCRAPE.get(), SoundSource.NEUTRAL, 0.6f, 1.1f);
                    else sl.playSound(null, at.x, at.y, at.z, VetturaSounds.LATCH.get(), SoundSource.NEUTRAL, 0.6f, 0.8f);
                }
                // Below 0.1 the door is shut through setDoorOpen, which also resets its stored
                // swing to full. Smaller changes than 0.0025 are not written, which saves a sync
                // when wind and hits leave s almost unchanged.
                if (s < 0.1) setDoorOpen(right, false);
                else if (Math.abs(s - doorSwing(right)) > 0.0025) setDoorSwing(right, s);
            }
        }
    }

    /**
     * The layout's swinging door openings, by the same rules as the front doors, except that a leaf
     * hitting a block wide open at speed slams shut instead of being torn off.
     */
    private void openingsPhysics(ServerLevel sl, double spd, org.joml.Vector3d v, double h) {
        // These follow the front door rules but use the opening's own box, pivot, angle and swing.
        java.util.List<VehicleLayout.Opening> ops = layout().openings;
        for (int i = 0; i < ops.size(); i++) {
            VehicleLayout.Opening o = ops.get(i);
            if (!partOpen(i) || !"door".equals(o.kind()) || o.slides()) continue; // sliding doors are skipped
            VehicleLayout.Box b = o.shut();
            // The hinge position is the negated third pivot value, putting it on the same axis as
            // the box's f bounds.
            double hm = -o.pivot()[2]; // hinge position along the body
            double s = partSwing(i);
            double span = Math.abs(o.angle()); // full opening angle
            // only front-hinged leaves catch the airflow
            boolean frontHinged = hm > (b.f0() + b.f1()) / 2;
            long hold = partWindHeld[i];
            if (frontHinged && spd > DOOR_WIND && tickCount >= hold) {
                double cap = Math.max(1 - (spd - DOOR_WIND) / 7.0, s - WIND_SHUT_STEP);
                if (cap < s) s = cap;
            }
            // The swing fraction is turned into an angle carrying the opening's own direction, and
            // that is how leafPoints and swing() receive it.
            double signed = Math.signum(o.angle()) * span * s;
            int meet = s > 0 ? meets(sl, leafPoints(o, signed)) : 0;
            // sounds come from the handle
            double[] hp = o.swing(o.handle(), signed);
            Vec3 at = point(hp[0], hp[1], hp[2]);
            // The tearing conditions match the front doors, but the leaf is only closed with a
            // crash sound; nothing is knocked off.
            if (meet == 1 && h > DOOR_TORN && span * s > DOOR_TORN_ANGLE) {
                sl.playSound(null, at.x, at.y, at.z, VetturaSounds.TRUCK_CRASH_LIGHT.get(), SoundSource.NEUTRAL, 1, 1.1f);
                setPartOpen(i, false);
            } else {
                if (meet == 1) s -= 0.2;
                else if (meet == 2) s -= 0.1;
                if (meet != 0 && tickCount - doorHeard > 6) {
                    doorHeard = tickCount;
                    if (meet == 1) sl.playSound(null, at.x, at.y, at.z, VetturaSounds.TRUCK_SCRAPE.get(), SoundSource.NEUTRAL, 0.6f, 1.1f);
                    else sl.playSound(null, at.x, at.y, at.z, VetturaSounds.LATCH.get(), SoundSource.NEUTRAL, 0.6f, 0.8f);
                }
                // Below 0.1 the opening is closed through setPartOpen; otherwise the swing is
                // written only when it moved by more than 0.0025.
                if (s < 0.1) setPartOpen(i, false);
                else if (Math.abs(s - partSwing(i)) > 0.0025) setPartSwing(i, s);
            }
        }
    }

    /** World points along an opening's leaf, swung to the given angle. */
    private java.util.List<Vec3> leafPoints(VehicleLayout.Opening o, double angle) {
        VehicleLayout.Box b = o.shut();
        double hm = -o.pivot()[2];
        // The far edge is the box end farther from the hinge. Example: f0 0.2, f1 1.0 and hinge
        // 1.1 give 0.2, since 0.9 > 0.1.
        double far = Math.abs(b.f0() - hm) > Math.abs(b.f1() - hm) ? b.f0() : b.f1();
        // Points sit midway across the box and at 25% and 65% of its height.
        double r = (b.r0() + b.r1()) / 2, y0 = b.y0() + (b.y1() - b.y0()) * 0.25, y1 = b.y0() + (b.y1() - b.y0()) * 0.65;
        java.util.ArrayList<Vec3> pts = new java.util.ArrayList<>();
        // Three positions at 100%, 70% and 40% of the way from hinge to far edge, times two
        // heights, give six points. With the example above these lie at f 0.2, 0.47 and 0.74
        // before swinging.
        for (double sFrac : new double[]{1, 0.7, 0.4})
            for (double y : new double[]{y0, y1}) {
                double[] w = o.swing(new double[]{hm + (far - hm) * sFrac, r, y}, angle);
                pts.add(point(w[0], w[1], w[2]));
            }
        return pts;
    }

    /**
     * Tests points along a front door leaf swung to the given angle; see {@link #meets}.
     */
    private int leafMeets(ServerLevel sl, VehicleLayout.Box leaf, int side, double angle) {
        // The same six-point sampling as leafPoints, but using the layout's shared hinge and door
        // box for the front doors.
        double hm = -layout().hingeZ;
        double far = Math.abs(leaf.f0() - hm) > Math.abs(leaf.f1() - hm) ? leaf.f0() : leaf.f1();
        double r = Math.abs(leaf.r0() + leaf.r1()) / 2;
        double y0 = leaf.y0() + (leaf.y1() - leaf.y0()) * 0.25, y1 = leaf.y0() + (leaf.y1() - leaf.y0()) * 0.65;
        java.util.ArrayList<Vec3> pts = new java.util.ArrayList<>();
        for (double s : new double[]{1, 0.7, 0.4})
            for (double y : new double[]{y0, y1}) {
                // layout().door takes points as {r, y, z} with z as the negated f, so the result
                // is mapped back to point's (f, r, y) order below.
                double[] w = layout().door(side, new double[]{r, y, -(hm + (far - hm) * s)}, angle);
                pts.add(point(-w[2], w[0], w[1]));
            }
        return meets(sl, pts);
    }

    /**
     * 1 when a point lies inside a block's collision shape (road markings ignored), 2 when one lies
     * inside a moving living entity that does not ride this truck, 0 otherwise.
     */
    private int meets(ServerLevel sl, java.util.List<Vec3> pts) {
        // Blocks are checked for every point before any creature, so a block hit returns 1 even
        // when a creature is also touched.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Vec3 p : pts) {
            pos.set(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
            BlockState state = sl.getBlockState(pos);
            if (state.isAir() || state.getBlock() instanceof RoadMarkingBlock) continue;
            VoxelShape shape = state.getCollisionShape(sl, pos);
            if (shape.isEmpty()) continue;
            // Points are made block-local, and the strict comparisons mean a point lying exactly
            // on a shape's face does not count.
            double lx = p.x - pos.getX(), ly = p.y - pos.getY(), lz = p.z - pos.getZ();
            for (AABB b : shape.toAabbs())
                if (lx > b.minX && lx < b.maxX && ly > b.minY && ly < b.maxY && lz > b.minZ && lz < b.maxZ) return 1;
        }
        // The search box is the hull of all the points; pts must not be empty, and both callers
        // pass six.
        AABB hull = new AABB(pts.get(0), pts.get(0));
        for (Vec3 p : pts) hull = hull.minmax(new AABB(p, p));
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, hull.inflate(0.4))) {
            // Anyone whose root vehicle is this truck, such as a rider, is skipped, and so are
            // spectators.
            if (e.getRootVehicle() == this || e.isSpectator()) continue;
            double dx = e.getX() - e.xo, dz = e.getZ() - e.zo;
            // 0.0009 is 0.03 squared, so creatures that moved less than 0.03 blocks horizontally
            // since the last tick do not count.
            if (dx * dx + dz * dz < 0.0009) continue; // entities standing still are ignored
            // Each creature's box is widened by 0.12 before the points are tested against it.
            AABB body = e.getBoundingBox().inflate(0.12);
            for (Vec3 p : pts) if (body.contains(p)) return 2;
        }
        return 0;
    }

    /** Noise from a moving part; server side only, and not on the first tick. */
    private void partNoise(Vec3 at, double radius) {
        // The tickCount check keeps state set before the first tick silent, and client-side calls
        // make no noise.
        if (tickCount > 0 && level() instanceof ServerLevel sl) noise(sl, at, radius);
    }

    private void noise(ServerLevel sl, Vec3 at, double radius) {
        // The controlling passenger, which may be null when nobody drives, is passed along with
        // the position and radius.
        VehicleHooks.noise.emit(sl, getControllingPassenger(), at, radius);
    }

    /** Tank size from the spec. */
    public int tank() { return spec().tank; }

    /** Sets the fuel; an electric truck takes the amount as charge in Wh. */
    public void setFuel(int litres) {
        // An electric truck has no fluid tank in use; the amount is read as Wh and clamped to the
        // battery.
        if (electric()) { setCharge(litres); return; }
        // Zero or less empties the tank, and larger amounts are capped at tank(): with a tank of
        // 60, setFuel(80) stores 60.
        tank.setFluid(litres <= 0 ? FluidStack.EMPTY
                : new FluidStack(vehicleType.fuel.fluid(), Math.min(tank(), litres)));
        // FUEL is synced from the tank's own amount, so the gauge shows the capped value.
        entityData.set(FUEL, tank.getFluidAmount());
    }

    private void setCharge(double wh) {
        // charge is clamped to 0..batteryWh(); only electric and hybrid trucks publish it, through
        // FUEL or BATTERY respectively.
        charge = Mth.clamp(wh, 0, batteryWh());
        // The gauges show whole Wh, rounded down.
        if (electric()) entityData.set(FUEL, (int) charge);
        else if (hybrid()) entityData.set(BATTERY, (float) Math.floor(charge));
    }

    /** Sets the battery charge of a hybrid; ignored otherwise. */
    public void setBatteryCharge(double wh) { if (hybrid()) setCharge(wh); }

    /** The energy port of the battery. */
    private final IEnergyStorage batteryPort = new BatteryPort();

    private final class BatteryPort implements IEnergyStorage {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            // Energy is accepted only on the server, while the truck takes charge and for a
            // positive offer.
            if (level().isClientSide || !takesCharge() || maxReceive <= 0) return 0;
            VehicleSpec s = spec();
            // Dividing by at least 1 avoids a division by zero when the battery size is 0.
            double cap = batteryWh(), ratio = charge / Math.max(1, cap);
            // Full rate up to 80% charge, then tapering down to a tenth of it at full.
            double curve = ratio < 0.8 ? 1 : Math.max(0.1, 1 - (ratio - 0.8) / 0.2 * 0.9);
            // A hybrid's own charging rates replace the base spec's, and the faster of AC and DC
            // is used.
            double rate = s.hybrid != null ? Math.max(s.hybrid.chargeAc, s.hybrid.chargeDc) : Math.max(s.chargeAc, s.chargeDc);
            // perTickCap is in energy units. room turns the missing Wh into units at 288 per Wh.
            // chargeIn counts what has already been taken against the cap, so with rate 50, curve
            // 1 and chargeIn 150 at most 50 more units are accepted.
            double perTickCap = rate * 4 * curve;
            double room = (cap - charge) * 288.0;
            int take = (int) Math.min(maxReceive, Math.min(room, perTickCap - chargeIn));
            if (take <= 0) return 0;
            // pay first, for what is taken
            if (!com.ixrebex.vettura.vehicle.VehicleApiHooks.refuel(PickupTruckEntity.this, (int) Math.ceil(take / 288.0), true, simulate)) return 0;
            // chargeIn and the charge change only on a real transfer, and the charge grows by
            // take/288 Wh.
            if (!simulate) { chargeIn += take; setCharge(charge + take / 288.0); }
            return take;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; } // nothing is drawn from the battery
        /**
         * Stored and maximum energy are shown in units, capped at Integer.MAX_VALUE so a large
         * battery cannot overflow the int.
         */
        @Override public int getEnergyStored() { return takesCharge() ? (int) Math.min(Integer.MAX_VALUE, charge * 288.0) : 0; }
        @Override public int getMaxEnergyStored() { return takesCharge() ? (int) Math.min(Integer.MAX_VALUE, batteryWh() * 288.0) : 0; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return takesCharge(); }
    }

    /**
     * The battery's energy port, only while the truck takes charge.
     */
    @Nullable public IEnergyStorage batteryPort() { return takesCharge() ? batteryPort : null; }

    /** Hood opening this and last tick; see {@link #hoodAngle}. */
    private float hood, hoodO;

    /** Tailgate opening this and last tick; see {@link #tailgateAngle}. */
    private float tailgate, tailgateO;

    /** Door openings this and last tick; see {@link #doorAngle}. */
    private float doorL, doorLO;
    /**
     * Each pair is read only through its lerp getter below.
     */
    private float doorR, doorRO;

    /** Fuel filler flap opening this and last tick; see {@link #fillerAngle}. */
    private float filler, fillerO;

    /** Charger flap opening this and last tick; see {@link #chargerAngle}. */
    private float charger, chargerO;

    /** Grip on the wheel, eased in {@link #wheelHold(float)}. */
    private float wheelHold, wheelHoldO;

    /** Reach of the hand toward the key, eased in {@link #keyReach(float)}. */
    private float keyReach, keyReachO;

    /**
     * These are exposed through keyInserting() and keyPulling().
     */
    private boolean keyInserting, keyPulling;

    /**
     * Local override of the synced key hand mode; -1 uses the synced value.
     */
    private int localKeyHand = -1;


    /** Battery charge in Wh. */
    private double charge;
    /** Energy taken in through the battery port, counted against the per-tick rate. */
    private int chargeIn;


    /**
     * The array is indexed by layout opening index in openingsPhysics, so it has one slot for each
     * of up to eight openings.
     */
    private final int[] partWindHeld = new int[8];

    /**
     * Forward speed above which the airflow narrows a door's swing.
     */
    private static final double DOOR_WIND = 4.0;
    private static final double DOOR_WIND_SHUT = 11.0;
    /**
     * Forward speed above which an open hood is knocked off.
     */
    private static final double HOOD_BLOWN = 16.0;
    /**
     * Horizontal speed above which a door hitting a block wide open is torn off.
     */
    private static final double DOOR_TORN = 5.0;
    /**
     * Minimum swung angle for tearing, compared with doorAngle times swing.
     */
    private static final double DOOR_TORN_ANGLE = 20.0;
    /** Tick a door hit was last heard. */
    private int doorHeard;
    private int beaconStart;

    /**
     * Interpolates between last and this tick: hoodO 0.2, hood 0.6 and partialTick 0.5 give 0.4.
     */
    public float hoodAngle(float partialTick) { return Mth.lerp(partialTick, hoodO, hood); }

    public float tailgateAngle(float partialTick) { return Mth.lerp(partialTick, tailgateO, tailgate); }

    public float fillerAngle(float partialTick) { return Mth.lerp(partialTick, fillerO, filler); }

    public float chargerAngle(float partialTick) { return Mth.lerp(partialTick, chargerO, charger); }

    /**
     * This is the animated opening, separate from doorSwing, which is the synced swing limit.
     */
    public float doorAngle(boolean right, float partialTick) {
        return right ? Mth.lerp(partialTick, doorRO, doorR) : Mth.lerp(partialTick, doorLO, doorL);
    }

    /**
     * The synced byte is read back through KeySpot.of; setKeySpot stores the ordinal, so
     * reordering KeySpot changes what saved and synced values mean.
     */
    public CabStowage.KeySpot keySpot() { return CabStowage.KeySpot.of(entityData.get(KEY)); }

    public void setKeySpot(CabStowage.KeySpot spot) { entityData.set(KEY, (byte) spot.ordinal()); }

    public boolean keyInIgnition() { return keySpot() == CabStowage.KeySpot.IGNITION; }

    public boolean wheelHeld() { return entityData.get(WHEEL); }

    public void setWheelHeld(boolean held) { entityData.set(WHEEL, held); }

    /** Grip on the wheel, smoothstep-eased. */
    public float wheelHold(float partialTick) {
        // Smoothstep eases both ends: t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t = 0.5 stays
        // 0.5.
        float t = Mth.lerp(partialTick, wheelHoldO, wheelHold);
        return t * t * (3f - 2f * t);
    }

    public boolean keyHand() { return keyHandMode() != 0; }

    /**
     * A local mode of 0 or more overrides the synced one; setLocalKeyHand(-1) goes back to the
     * synced value.
     */
    public int keyHandMode() { return localKeyHand >= 0 ? localKeyHand : entityData.get(KEY_HAND).byteValue(); }

    public void setLocalKeyHand(int mode) { localKeyHand = mode; }

    /** Reach toward the key, smoothstep-eased. */
    public float keyReach(float partialTick) {
        // The same smoothstep as wheelHold, applied to the reach.
        float t = Mth.lerp(partialTick, keyReachO, keyReach);
        return t * t * (3f - 2f * t);
    }

    public int keyHandTicks() { return keyHandTicks; }

    public boolean keyInserting() { return keyInserting; }

    public boolean keyPulling() { return keyPulling; }

    /** The driver's hand is busy while it holds or reaches for the key. */
    @Override public boolean handBusy(Entity rider) { return seatOf(rider) == 0 && (keyHand() || keyReach > 0f); }


    /*
     * Runs a drivable vehicle entity, split into server-side control and client-visible animation.
     * Each tick it eases the opening angles of the doors, hood, tailgate, fuel and charge flaps,
     * layout openings and cab stowage toward targets read from synced entity data, then on the server
     * runs radio, ghost, damage, seat and exit housekeeping before driving, placing parts and carrying
     * riders. Cab controls arrive as numbered actions in lampSwitch, which edits the synced lamp bit
     * set, siren, air horn, wiper and key-hand values. Renderers read these back through lamps(),
     * turnLit, beaconLit and the angle getters, each interpolating a value with its last-tick copy by
     * partialTick. The key moves between inventory and ignition through giveKey and insertKey, and its
     * hand animation is counted in stowageTick and placed by keyAt.
     */

    /**
     * The charge rate in kW, set on the server in tick() and synced so clients can show it.
     */
    private static final EntityDataAccessor<Float> CHARGING =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.FLOAT);
    /** The siren: 0 off, 1..n the type's tones. */
    private static final EntityDataAccessor<Byte> SIREN =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The air horn. */
    private static final EntityDataAccessor<Boolean> AIR_HORN =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** The wiper mode, 0 (off) to 3. */
    private static final EntityDataAccessor<Byte> WIPER =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The stowage flaps, as a bit set. */
    private static final EntityDataAccessor<Byte> STOWAGE =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /**
     * The radio's state as a compound tag, read and replaced whole through radioTag and
     * setRadioTag.
     */
    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> RADIO =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** The angles of the layout's other openings. */
    private final float[] part = new float[8], partO = new float[8];
    /** The cab stowage: the sun visors flip down to 80°, the glovebox lid drops to 75°, the ashtray slides
     *  out. */
    private float visorL, visorLO, visorR, visorRO;
    private float glovebox, gloveboxO;
    private float ashtray, ashtrayO;
    /** The ignition key's eased turn. */
    private float keyTurn, keyTurnO;
    /** The turn-signal stalk's eased turn. */
    private float stalk, stalkO;
    /** The headlight knob's eased turn. */
    private float knob, knobO;
    /** Ticks into the current reach; negative when idle. */
    private int keyHandTicks = -1;
    /** Whether the hand was reaching on the last tick. */
    private boolean keyHandWas;
    /** The pocket the hand fetches the key from and puts it back into. */
    private static final double[] KEY_POCKET = {-0.27, 0.95, -0.24};

    /**
     * Only meaningful while exitId is 0 or more; tick() uses it once and then resets exitId.
     */
    private Vec3 exitSpot = Vec3.ZERO;

    /**
     * The intake counted on the previous tick, so that tick() can report the larger of two ticks.
     */
    private int chargeInLast;


    /** Whether the beacons were on when last checked, and the tick they came on. */
    private boolean beaconsSeen;

    /** The driver's ghost toggle, and a debug switch that forces the brake lamps on. */
    private boolean ghostWish;
    public static boolean devBrake;



    /** The ignition key's position now: at the ignition, or easing between the pocket and the ignition
     *  while the hand carries it. */
    private double[] keyAt(float partialTick) {
        // Positions are offsets in the layout's frame; approach is a point 0.07 out from the
        // ignition along keyOut, where the key lines up before sliding in or out.
        double[] k = layout().ignition, out = layout().keyOut();
        // With no travel underway, or before a reach starts, the key sits at the ignition; a fresh
        // array is returned so callers can't alter the layout's array.
        if ((!keyInserting && !keyPulling) || keyHandTicks < 0) return new double[]{k[0], k[1], k[2]};
        // partialTick is added only while the hand is shown, so a frozen count after the hand goes
        // away doesn't jitter between frames.
        double t = keyHandTicks + (keyHand() ? partialTick : 0f);
        double[] approach = {k[0] + out[0] * 0.07, k[1] + out[1] * 0.07, k[2] + out[2] * 0.07};
        if (keyPulling) {
            // Pulling: ticks 0 to 8 the key stays in, 8 to 12 it backs out to approach, 12 to 20
            // it travels to the pocket and then stays there.
            if (t <= 8) return new double[]{k[0], k[1], k[2]};
            if (t <= 12) return lerp(new double[]{k[0], k[1], k[2]}, approach, GetInMove.smooth(
                    (float) ((t - 8) / 4)));
            return lerp(approach, KEY_POCKET, GetInMove.smooth((float) Math.min(1, (t - 12) / 8)));
        }
        // Inserting runs the same path in reverse: pocket to approach over ticks 0 to 8, into the
        // ignition over ticks 8 to 12, at the ignition from 12 on. For example, t = 10 gives
        // smooth(0.5) between approach and ignition.
        if (t >= 12) return new double[]{k[0], k[1], k[2]};
        if (t >= 8) return lerp(approach, new double[]{k[0], k[1], k[2]}, GetInMove.smooth(
                (float) ((t - 8) / 4)));
        return lerp(KEY_POCKET, approach, GetInMove.smooth((float) (t / 8)));
    }

    /**
     * Linear blend of two 3-vectors: w = 0 gives a and w = 1 gives b.
     */
    private static double[] lerp(double[] a, double[] b, double w) {
        return new double[]{a[0] + (b[0] - a[0]) * w, a[1] + (b[1] - a[1]) * w, a[2] + (b[2] - a[2]) * w};
    }

    /** While the hand carries the key, its offset from the ignition; null otherwise. */
    @Nullable
    public float[] keyCarry(float partialTick) {
        // Pulling carries the key from tick 8 on; inserting carries it until it is in, once the reach is
        // halfway.
        boolean carried = keyPulling ? keyHandTicks >= 8
                : keyInserting && !keyInIgnition() && keyReach(partialTick) >= 0.5F;
        // Null also when the hand is gone or no reach has started, so the renderer draws the key
        // at its usual spot.
        if (!carried || !keyHand() || keyHandTicks < 0) return null;
        double[] at = keyAt(partialTick), k = layout().ignition;
        return new float[]{(float) (at[0] - k[0]), (float) (at[1] - k[1]), (float) (at[2] - k[2])};
    }

    public boolean compartmentOpen(CabStowage.Compartment c) {
        // Each compartment owns one bit of the STOWAGE byte, so several flaps can be open at once.
        return (entityData.get(STOWAGE) & c.bit()) != 0;
    }

    /** Open or close one compartment flap. */
    public void setCompartmentOpen(CabStowage.Compartment c, boolean open) {
        // Read-modify-write of the synced byte: other compartments' bits are kept as they are.
        int bits = entityData.get(STOWAGE);
        entityData.set(STOWAGE, (byte) (open ? bits | c.bit() : bits & ~c.bit()));
    }

    /** The sun visor's flip-down angle in degrees. */
    public float visorAngle(boolean right, float partialTick) {
        return right ? Mth.lerp(partialTick, visorRO, visorR) : Mth.lerp(partialTick, visorLO, visorL);
    }

    /** The glovebox lid's angle in degrees. */
    public float gloveboxAngle(float partialTick) {
        return Mth.lerp(partialTick, gloveboxO, glovebox);
    }

    /** How far the ashtray is drawn out, 0 (flush) to 1. */
    public float ashtrayOut(float partialTick) {
        return Mth.lerp(partialTick, ashtrayO, ashtray);
    }

    /** The ignition key's turn in degrees. */
    public float keyTurn(float partialTick) {
        return Mth.lerp(partialTick, keyTurnO, keyTurn);
    }

    /** The turn-signal stalk's angle in degrees. */
    public float stalkTurn(float partialTick) {
        return Mth.lerp(partialTick, stalkO, stalk);
    }

    /** The light knob's angle in degrees. */
    public float knobTurn(float partialTick) {
        return Mth.lerp(partialTick, knobO, knob);
    }

    private void stowageTick() {
        // Last-tick copies are saved before the eased values move, so the getters above
        // interpolate between consecutive ticks.
        visorLO = visorL;
        visorRO = visorR;
        gloveboxO = glovebox;
        ashtrayO = ashtray;
        keyTurnO = keyTurn;
        wheelHoldO = wheelHold;
        // Eases by at most 1/7 per tick, so the grip goes from none to full, or back, in seven
        // ticks.
        wheelHold = wheelHold + Mth.clamp((wheelHeld() ? 1 : 0) - wheelHold, -1f / 7, 1f / 7);
        keyReachO = keyReach;
        // A reach begins when the hand appears: a pull in mode 2, otherwise an insert while the key is out.
        boolean hand = keyHand();
        // Only the tick the hand appears starts a reach; mode 2 means a pull, and an insert is
        // started only if the key is not already in the ignition.
        if (hand && !keyHandWas) {
            keyHandTicks = 0;
            keyPulling = keyHandMode() == 2;
            keyInserting = !keyPulling && !keyInIgnition();
        } else if (hand) keyHandTicks++;
        else if (keyReach <= 0f) keyHandTicks = -1;
        keyHandWas = hand;
        // The reach rises or falls by at most 1/7 per tick, seven ticks end to end; keyCarry
        // starts carrying on an insert once it passes 0.5.
        keyReach = keyReach + Mth.clamp((hand ? 1 : 0) - keyReach, -1f / 7, 1f / 7);
        stalkO = stalk;
        knobO = knob;
        visorL = approach(visorL, compartmentOpen(CabStowage.Compartment.VISOR_L) ? 80f : 0f, 80f);
        visorR = approach(visorR, compartmentOpen(CabStowage.Compartment.VISOR_R) ? 80f : 0f, 80f);
        glovebox = approach(glovebox, compartmentOpen(CabStowage.Compartment.GLOVEBOX) ? 75f : 0f, 75f);
        // The ashtray slides by at most a quarter per tick, so it is fully out in four ticks.
        ashtray = ashtray + Mth.clamp((compartmentOpen(CabStowage.Compartment.ASHTRAY) ? 1 : 0) - ashtray,
                -1f / 4, 1f / 4);
        Drivetrain d = drivetrain();
        // The key turns to -90° at ignition position 2 and to -60° while running or at position 1;
        // with no key or no drivetrain it rests at 0°.
        float key = d == null || !keyInIgnition() ? 0f
                : d.ignition == 2 ? -90f : d.running || d.ignition == 1 ? -60f : 0f;
        // Limited to 20° per tick, so a jump from 0° to -90° takes five ticks.
        keyTurn = keyTurn + Mth.clamp(key - keyTurn, -20f, 20f);
        // The stalk follows the turn signal.
        stalk = stalk + Mth.clamp(turnSignal() * 12f - stalk, -4f, 4f);
        // The knob follows the headlight switch.
        knob = knob + Mth.clamp((headlights() ? 80f : 0f) - knob, -20f, 20f);
    }

    /** Moves the key from the ignition into the player's inventory; returns whether there was room. */
    private boolean giveKey(ServerPlayer player) {
        // On failure the key stays in the ignition and the player gets a hint; the key spot
        // changes only after the item was handed over.
        if (!VehicleKeyItem.give(player, VehicleKeyItem.forVehicle(this))) {
            player.displayClientMessage(Component.translatable("hint.vettura.pickup_t15.key_no_room"), true);
            return false;
        }
        setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        keySound(1.15f);
        return true;
    }

    /** Plays the key sound at the dash, unless the type is keyless. */
    private void keySound(float pitch) {
        var s = vehicleType().keyless ? null : vehicleType().sounds.key();
        // The sound plays at the dash point; a keyless type, or one with no key sound, stays
        // silent.
        if (s != null) cabSound(point(pts().dash()), s.get(), 0.6f, pitch);
    }

    /** The driver leaving the game stops the engine and takes the key along. */
    void leaveGame(ServerPlayer player) {
        // Only the rider in seat 0 stops the engine and takes the key; other riders simply
        // dismount.
        if (seatOf(player) == 0) {
            if (physics != null) physics.drivetrain.running = false;
            if (keyInIgnition()) giveKey(player);
        }
        player.stopRiding();
    }

    /** Takes this vehicle's key from the player and puts it in the ignition. */
    private void insertKey(ServerPlayer player) {
        // Both conditions are needed: a key already in the ignition is not replaced, and nothing
        // happens if the player holds no key for this vehicle.
        if (!keyInIgnition() && VehicleKeyItem.take(player, this)) {
            setKeySpot(CabStowage.KeySpot.IGNITION);
            keySound(1);
        }
    }

    private void cabSound(net.minecraft.world.phys.Vec3 at, net.minecraft.sounds.SoundEvent sound,
                          float volume, float pitch) {
        // A null player plays the sound for everyone nearby, the player who acted included.
        level().playSound(null, at.x, at.y, at.z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    private void toggleCompartment(CabStowage.Compartment c) {
        // Flips the synced bit; the angle itself eases in stowageTick over the following ticks.
        boolean open = !compartmentOpen(c);
        setCompartmentOpen(c, open);
        boolean visor = c == CabStowage.Compartment.VISOR_L || c == CabStowage.Compartment.VISOR_R;
        net.minecraft.world.phys.Vec3 at = switch (c) {
            case VISOR_L -> point(0.30, -0.4, 1.78);
            case VISOR_R -> point(0.30, 0.4, 1.78);
            case GLOVEBOX -> point(0.58, 0.41, 0.9);
            case ASHTRAY -> point(0.58, 0f, 0.81);
        };
        // Visors latch quietly at low pitch; the other flaps sound louder, higher when opening
        // (1.25) than when closing (1.1).
        cabSound(at, VetturaSounds.LATCH.get(), visor ? 0.25f : 0.5f, visor ? 0.8f : open ? 1.25f : 1.1f);
    }

    @Override
    public void tick() {
        super.tick();
        // Server-only housekeeping runs before the angles update, so the rest of the tick sees
        // this tick's radio and ghost state.
        if (!level().isClientSide) VehicleRadio.tick(this);
        // Ghost decisions are looked at every fifth tick.
        if (!level().isClientSide) ghostTick(tickCount % 5 == 0);
        // Last-tick angles are saved in one step before any of them moves.
        hoodO = hood; tailgateO = tailgate; doorLO = doorL; doorRO = doorR; fillerO = filler; chargerO = charger;
        hood = approach(hood, hoodOpen() ? 58f : 0f, 58f);
        tailgate = approach(tailgate, tailgateOpen() ? 90f : 0f, 90f);
        // A door that is gone swings the full span; otherwise as far as doorSwing allows.
        float doorSpan = layout().doorAngle;
        // The target is doorSpan scaled by doorSwing when the door is present, or the full span
        // when it is gone; a closed door eases back to 0.
        doorL = approach(doorL, doorOpen(false) ? doorSpan * (gone(VehicleDamage.Part.DOOR_L) ? 1f : doorSwing(false)) : 0f, doorSpan);
        doorR = approach(doorR, doorOpen(true) ? doorSpan * (gone(VehicleDamage.Part.DOOR_R) ? 1f : doorSwing(true)) : 0f, doorSpan);
        filler = approach(filler, fillerOpen() ? 80f : 0f, 80f);
        charger = approach(charger, chargerOpen() ? 80f : 0f, 80f);
        var openings = layout().openings;
        // Each layout opening eases toward its own span times partSwing, using the absolute angle
        // so the span is positive whichever way the part swings.
        for (int i = 0; i < openings.size(); i++) {
            float span = Math.abs(openings.get(i).angle());
            partO[i] = part[i];
            part[i] = approach(part[i], partOpen(i) ? span * partSwing(i) : 0f, span);
        }
        stowageTick();
        // Stacks queued elsewhere are dropped here on the server and the list cleared, so each is
        // dropped once; empty stacks are skipped.
        if (!level().isClientSide && !storageLeft.isEmpty()) {
            for (ItemStack left : storageLeft) if (!left.isEmpty()) spawnAtLocation(left, 1f);
            storageLeft.clear();
        }
        // Ground damage is checked every ten ticks, crushing every tick.
        if (!level().isClientSide && tickCount % 10 == 0) damage.groundTick();
        if (!level().isClientSide) damage.crushTick();
        if (!level().isClientSide) {
            shutTick();
            leaveTick();
            bailTick();
        }
        // The order matters: part physics, then driving, then part placement and impacts, and
        // riders are carried only after the vehicle has moved.
        if (level() instanceof ServerLevel sl1) partsPhysics(sl1);
        drive();
        placeParts();
        if (!level().isClientSide && physics != null) VehicleImpact.tick(this, physics);
        // Riders are carried after the vehicle has moved.
        carry();
        if (level() instanceof ServerLevel sl) flattenPlants(sl);
        if (!level().isClientSide) {
            // The charge rate takes the larger of this and last tick's intake.
            if (takesCharge()) {
                // Taking the larger of two ticks keeps the reported rate steady when intake
                // arrives every other tick. For example, 40 units gives 10 kW.
                int in = Math.max(chargeIn, chargeInLast);
                chargeInLast = chargeIn;
                chargeIn = 0;
                float kw = in / 4f;
                // The synced value is written only when it moves by more than 0.05 kW, which
                // avoids re-sending near-identical floats every tick.
                if (Math.abs(kw - chargingKw()) > 0.05f) entityData.set(CHARGING, kw);
            }
            long now = level().getGameTime();
            // Set a dismounted player down at the exit spot, if still close by.
            if (exitId >= 0) {
                // The teleport happens only if the player has fully dismounted and is within 8
                // blocks (64 squared) of the spot; either way exitId is cleared, so it is tried
                // once.
                if (level().getEntity(exitId) instanceof ServerPlayer rider && !rider.isPassenger()
                        && rider.distanceToSqr(exitSpot) < 64) {
                    rider.connection.teleport(exitSpot.x, exitSpot.y, exitSpot.z, rider.getYRot(), rider.getXRot());
                }
                exitId = -1;
            }
            // Clear seats whose riders are no longer passengers.
            int[] riders = seatArray("r");
            for (int i = 0; i < riders.length; i++) {
                int id = riders[i];
                // A seat whose recorded id matches no current passenger is reset to -1, which
                // frees it for the next rider.
                if (id >= 0 && getPassengers().stream().noneMatch(p -> p.getId() == id)) setRider(i, -1);
            }
            LivingEntity driver = getControllingPassenger();
            // The brake lamps follow the driver's brake input; reversing with an automatic gearbox, the
            // forward input brakes.
            Drivetrain dt = drivetrain();
            // With an automatic gearbox in reverse, pushing forward (zza > 0) counts as braking
            // instead of pulling back.
            boolean swapped = dt != null && dt.autoShift && reversing();
            boolean braking = devBrake || (driver != null &&
                    (swapped ? driver.zza > 0.01f : driver.zza < -0.01f));
            int lamps = lamps();
            // Bit 4 is set or cleared from the driver's input each tick; LAMPS is written only on
            // a change, to avoid needless syncs.
            int next = braking ? lamps | 4 : lamps & ~4;
            if (driver == null) next &= ~8; // no horn without a driver
            if (next != lamps) entityData.set(LAMPS, (byte) next);
            // The air horn is turned off as soon as nobody drives.
            if (driver == null && entityData.get(AIR_HORN)) entityData.set(AIR_HORN, false);
            // A running engine and a sounding horn make noise.
            ServerLevel sl = (ServerLevel) level();
            Vec3 engine = point(vehicleType.sounds.at());
            // Engine noise fires every 40 ticks, offset by the entity id so that many vehicles
            // don't all fire on the same tick; it uses 48 instead of 32 above 1800 rpm or over
            // half throttle.
            if (engineRunning() && Math.floorMod(now + getId(), 40) == 0)
                noise(sl, engine, (tachometer(1f) > 1800f || throttlePedal() > 0.5f) ? 48 : 32);
            // The horn and air horn repeat noise every 10 ticks while sounding.
            if ((horn() || airHorn()) && Math.floorMod(now, 10) == 0) noise(sl, engine, 64);
        }
    }

    /**
     * The stored tag is returned as is; setRadioTag replaces it whole, which is what makes the
     * change sync.
     */
    public CompoundTag radioTag() { return entityData.get(RADIO); }
    void setRadioTag(CompoundTag t) { entityData.set(RADIO, t); }

    /** The lamp bits, with those the type has no hardware for cleared. */
    public int lamps() {
        // A wreck shows no lamps at all, whatever bits are stored.
        if (dead()) return 0;
        int l = entityData.get(LAMPS);
        VehicleType t = vehicleType();
        // Without lamp hardware, headlights, high beam, signals and hazard (0x73) read as off; the
        // brake bit is kept.
        if (!t.hasLamps) l &= ~0x73;
        if (!t.hasHorn) l &= ~8;
        if (t.layout.beacons.isEmpty()) l &= ~0x80;
        return l & 0xFF; // the byte copy sign-extends its high bits: the beacons bit reads as -128
    }

    public boolean beacons() {
        return (lamps() & 0x80) != 0;
    }

    /** The siren tone (1..n), 0 when off. */
    public int siren() {
        int s = entityData.get(SIREN);
        // A tone the type no longer has counts as off.
        return dead() || s < 0 || s > vehicleType().sirenTones.size() ? 0 : s;
    }

    /** Whether the air horn is sounding. */
    public boolean airHorn() {
        return entityData.get(AIR_HORN) && !dead() && vehicleType().hasSiren()
                && vehicleType().sirenHorn != null;
    }

    /** Debug: a fixed beacon time in milliseconds; NaN uses the live clock. */
    public static double devBeaconMs = Double.NaN;

    /** Whether a beacon of the given phase is lit now, from the layout's pattern and the time since the
     *  beacons came on. */
    public boolean beaconLit(boolean phaseB, float partialTick) {
        // The clock restarts on every on/off change, so a flash pattern always begins at its
        // start. This state is kept per instance, which makes it local to each client.
        boolean on = beacons();
        if (on != beaconsSeen) {
            beaconsSeen = on;
            beaconStart = tickCount;
        }
        if (!on) return false;
        // Ticks become milliseconds at 50 ms each; for example, 3 ticks and a partial of 0.5 since
        // switch-on give 175 ms.
        double ms = Double.isNaN(devBeaconMs)
                ? (tickCount + partialTick - beaconStart) * 50.0 : devBeaconMs;
        return layout().beaconPattern.lit(phaseB, ms);
    }

    public boolean brakeLit() {
        return braking() && vehicleType().hasLamps;
    }

    public boolean reverseLit() {
        return reversing() && vehicleType().hasLamps;
    }

    public boolean dead() {
        // The null check covers calls that arrive before the field initializer has run.
        return damage != null && damage.wrecked();
    }

    public boolean headlights() {
        return (lamps() & 1) != 0;
    }

    public boolean highBeam() {
        // High beam counts only together with the headlights bit: 3 reads as high beam, 2 alone
        // does not.
        return (lamps() & 3) == 3;
    }

    public boolean braking() {
        return (lamps() & 4) != 0;
    }

    public boolean horn() {
        return (lamps() & 8) != 0;
    }

    /** In reverse gear or shifting into it; a wreck never reverses. */
    public boolean reversing() {
        // A negative gear, or a shift aimed at one, counts as reversing, so the reverse lamp
        // lights while the shift is still underway.
        return !dead() && (gear() < 0 || shiftTarget() < 0);
    }

    /** -1 left, 1 right, 0 off. */
    public int turnSignal() {
        int l = lamps();
        // Left wins if both bits are set, although lampSwitch never sets both.
        return (l & 0x10) != 0 ? -1 : (l & 0x20) != 0 ? 1 : 0;
    }

    public boolean hazard() {
        return (lamps() & 0x40) != 0;
    }

    // The flasher's phase restarts whenever the signal bits change.
    private int flasherBits = -1, flasherStart;

    /** Whether a turn lamp is lit now: on for the first half of each 13.3-tick cycle. */
    public boolean turnLit(boolean right, float partialTick) {
        int bits = lamps() & 0x70;
        // Changing any signal or hazard bit restarts the phase, so a new signal begins with its
        // lamp lit.
        if (bits != flasherBits) { flasherBits = bits; flasherStart = tickCount; }
        // Hazard lights both sides; otherwise only the side whose bit is set (0x20 right, 0x10
        // left) flashes.
        if ((bits & 0x40) == 0 && (bits & (right ? 32 : 16)) == 0) return false;
        // A 13.33-tick cycle is 0.67 s at 20 ticks per second, lit for its first 6.67 ticks, which
        // gives 90 flashes a minute.
        float t = (tickCount + partialTick - flasherStart) % 13.333333F;
        return t >= 0f && t < 6.6666665F;
    }

    /** A cab control from the driver, applied server-side. */
    void lampSwitch(int action, ServerPlayer driver) {
        // Seat, door, ghost, key and hand actions are handled first, because they still work on a
        // wreck.
        if (action == 16) { openOwnDoor(driver); return; }
        if (action == 18) { exitByKey(driver); return; }
        if (action == 20) { standUp(driver); return; }
        if (action == 19) { bail(driver); return; }
        // The ghost toggle, only when the config leaves the choice to the driver.
        if (action == 26) {
            // When the config forces ghosting on or off, the toggle is ignored without a message.
            if (VetturaConfig.ghosts() != VetturaConfig.Ghosts.CHOICE) return;
            ghostWish = !ghostWish;
            // Re-evaluates at once rather than waiting for the five-tick check; the message says
            // "wait" if ghosting is still on after a switch-off.
            ghostTick(true);
            driver.displayClientMessage(Component.translatable(ghostWish
                    ? "hint.vettura.vehicle.ghost_on"
                    : ghost() ? "hint.vettura.vehicle.ghost_wait" : "hint.vettura.vehicle.ghost_off"), true);
            return;
        }
        if (action == 9) { insertKey(driver); return; }
        if (action == 15) { setWheelHeld(true); return; }
        if (action == 10) { setWheelHeld(false); return; }
        // The key comes out only with the engine off.
        if (action == 14) {
            if (keyInIgnition() && !engineRunning()) giveKey(driver);
            return;
        }
        // The hand at the ignition: 11 key in, 13 key out, 12 none.
        if (action == 11 || action == 13 || action == 12) {
            // Only the synced hand mode is set here; stowageTick on each side counts the reach
            // from it.
            entityData.set(KEY_HAND, action == 11 ? (byte) 1 : action == 13 ? (byte) 2 : (byte) 0);
            return;
        }
        if (dead()) {
            // A wreck still accepts the two switch-offs, horn off (3) and air horn off (24),
            // silently; every other action gets the wrecked hint.
            if (action != 3 && action != 24)
                driver.displayClientMessage(Component.translatable("hint.vettura.vehicle.wrecked"), true);
            return;
        }
        VehicleType type = vehicleType();
        // Switches for hardware the type lacks do nothing.
        if (!type.hasLamps && (action == 0 || action == 1 || action == 4 || action == 5 || action == 6)) return;
        if (!type.hasHorn && (action == 2 || action == 3)) return;
        if (!type.hasWipers && action == 7) return;
        int lamps = lamps();
        if (action == 0) {
            // Headlights: off takes the high beam with them, on comes up dipped.
            lamps = (lamps & 1) != 0
                    ? (lamps & ~3)
                    : ((lamps | 1) & ~2);
        } else if (action == 1) {
            // High beam: turns the headlights on if they are off.
            lamps = (lamps & 1) == 0
                    ? (lamps | 1 | 2)
                    : (lamps ^ 2);
        }
        else if (action == 2) lamps |= 8;
        else if (action == 3) lamps &= ~8;
        else if (action == 4) // one signal at a time
            lamps = (lamps & 0x10) != 0
                    ? lamps & ~0x10 : (lamps | 0x10) & ~0x20;
        else if (action == 5)
            lamps = (lamps & 0x20) != 0
                    ? lamps & ~0x20 : (lamps | 0x20) & ~0x10;
        else if (action == 6) lamps ^= 0x40;
        else if (action == 21) {
            // Beacons only on a layout that has them.
            if (layout().beacons.isEmpty()) return;
            // Action 21 flips the beacons bit; it falls through to the LAMPS write at the end.
            lamps ^= 0x80;
        }
        else if (action == 22) {
            // The siren cycles through off and each tone.
            VehicleType st = vehicleType();
            if (!st.hasSiren()) return;
            // floorMod folds a negative stored byte into range first. With two tones the cycle
            // runs 0, 1, 2, 0.
            entityData.set(SIREN, (byte) ((Math.floorMod(entityData.get(SIREN), st.sirenTones.size() + 1) + 1)
                    % (st.sirenTones.size() + 1)));
            return;
        } else if (action == 23 || action == 24) {
            // 23 sounds the air horn, 24 silences it.
            entityData.set(AIR_HORN, action == 23 && type.hasSiren()
                    && type.sirenHorn != null);
            return;
        } else if (action == 7) {
            // The wipers cycle through their four modes.
            entityData.set(WIPER, (byte) ((wiperMode() + 1) % 4));
            return;
        } else return;
        // Only the lamp actions (0 to 6 and 21) reach this write; every other branch has already
        // returned.
        entityData.set(LAMPS, (byte) lamps);
    }

    /** The wiper mode 0-3; 0 for a wreck or a type without wipers. */
    public int wiperMode() {
        // floorMod keeps a stored value outside 0 to 3 in range, for example 5 reads as mode 1.
        return dead() || !vehicleType().hasWipers ? 0 : Math.floorMod(entityData.get(WIPER), 4);
    }

    /*
     * Drives a vehicle entity whose vehicle type supplies a layout and a physics spec that size the
     * entity, its two parts and its fuel tank, while the type id, ghost flag and access record travel
     * as synced entity data. Collision boxes are cached from the layout's walls or body, openings,
     * tailgate and crush state, rebuilt lazily whenever a query finds the pose or state changed, and
     * shared through VehicleColliders between onAddedToLevel and onRemovedFromLevel. Conversions
     * between world space and body axes {forward, right, up} run through orient(), which follows the
     * yaw alone until the body is oriented. Items lying on the body are tracked each tick and pinned
     * to their spots while it moves. Contact hits become shoves that the server relays to a driven
     * vehicle's client. layout() and spec() read the vehicle type, so setVehicleType must run before
     * them.
     */
    /**
     * A drivable vehicle: synced type, access and ghost state, layout-driven collision boxes and
     * items carried on its body.
     */

    /** Synced access record (see [VehicleAccess]). */
    private static final EntityDataAccessor<CompoundTag> ACCESS =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Optional client hook that may reshape a body-frame point or direction before it is drawn. */
    public interface DrawnFrame {
        /**
         * The point arrives as a mutable body-frame vector {right, up, -forward}; framePoint uses
         * the reshaped vector only when this returns true, while frameDirection always uses
         * whatever is left in the vector.
         */
        boolean apply(PickupTruckEntity vehicle, float partialTick, Vector3f eyeBody, boolean direction);
    }

    /** The installed hook, or null. */
    public static volatile @Nullable DrawnFrame drawn;

    /**
     * When non-zero, orientation() adds a roll of this many radians about the body's Z axis to the
     * drawn orientation; orient(), point() and the collision math do not see it.
     */
    public static float devLean;

    /**
     * The two parts are resized from the layout's front and rear points in applyType, so a type
     * change moves them too.
     */
    private final Part front;
    private final Part bed;
    /**
     * Iterated by placeParts, which places each part by its own forward offset.
     */
    private final Part[] parts;

    /**
     * On the client a type change re-lays the stored cargo into the new layout's holds through
     * this.
     */
    private final StoredCartons cartons = new StoredCartons();

    /**
     * The damage state may reshape the body, so its boxes are preferred; the layout's undamaged
     * body is the fallback.
     */
    private List<VehicleLayout.Box> body() {
        return damage != null ? damage.bodyBoxes() : layout().body;
    }
    /** Crush version of the body — a change means the boxes must be rebuilt. */
    private int bending() {
        // Compared with boxBent in refreshBoxes; without damage it stays 0, so bending alone never
        // triggers a rebuild.
        return damage != null ? damage.crushVersion() : 0;
    }

    /** Open bits the cached boxes were built for. */
    private int boxOpen = -1;
    /** Crush version the cached boxes reflect. */
    private int boxBent = -1;

    /**
     * Cached world boxes from the last refreshBoxes; the list is an immutable copy, so callers
     * cannot alter the cache.
     */
    private List<net.minecraft.world.phys.AABB> boxes = List.of();
    /**
     * Union of all cached boxes, handed out by collisionBounds.
     */
    private net.minecraft.world.phys.AABB bounds = new net.minecraft.world.phys.AABB(0, 0, 0, 0, 0, 0);
    /**
     * boxX starts as NaN, and NaN never equals getX(), so the first refreshBoxes call always
     * builds the boxes.
     */
    private double boxX = Double.NaN, boxY, boxZ;
    private float boxYaw;
    private boolean boxTailgate;
    /**
     * Guards against a second registration with VehicleColliders when the entity is added again
     * without being removed.
     */
    private boolean registered;

    /**
     * orient is the current body rotation and orientO the previous tick's, which orientation()
     * slerps between for smooth drawing.
     */
    private final Quaterniond orient = new Quaterniond(), orientO = new Quaterniond();
    private boolean oriented;           // until set, orient() follows the yaw alone

    // Vehicle position and yaw the carried items were last placed against; NaN = none yet.
    private double carryX = Double.NaN, carryY, carryZ;
    /**
     * Yaw of the pose the carried items were last placed against, read by carryItems only while
     * carryX holds a number.
     */
    private float carryYaw;
    /** Hybrid drive mode, seeded from the spec. */
    private int savedMode;

    /**
     * Null until setVehicleType runs; layout(), spec() and applyType dereference it.
     */
    private VehicleType vehicleType;




    /** The vehicle's access record. */
    public CompoundTag accessTag() { return entityData.get(ACCESS); }

    /** Replaces the access record. */
    public void setAccessTag(CompoundTag t) { entityData.set(ACCESS, t); }

    /** The access record's key generation. */
    public int keyGen() { return VehicleAccess.keyGen(accessTag()); }

    /** Whether the electrics are on: not dead, and the engine running or the ignition on. */
    public boolean electricsOn() {
        // With no drivetrain the electrics count as off, whatever the ignition state.
        Drivetrain d = drivetrain();
        return d != null && !dead() && (d.running || d.ignition == 1);
    }


    /**
     * One shared instance, advanced by each wipers(partialTick) call.
     */
    private final WiperSystem wipers = new WiperSystem();

    public WiperSystem wipers(float partialTick) {
        // Time goes to the wipers in seconds at 20 ticks per second: tickCount 40 with partialTick
        // 0.5 gives 2.025.
        wipers.update((tickCount + partialTick) / 20.0, wiperMode(), electricsOn());
        return wipers;
    }


    /** A body-frame point at this frame, reshaped by the drawn hook when it applies. */
    public Vec3 framePoint(double f, double r, double y, float partialTick) {
        // The volatile hook is read once into a local, so the null check and the call see the same
        // hook.
        DrawnFrame d = drawn;
        if (d != null && level().isClientSide) {
            // Body axes map to vector axes as right to x, up to y and forward to -z, matching
            // point().
            Vector3f v = new Vector3f((float) r, (float) y, (float) -f);
            // Only when the hook reports a change is the reshaped vector placed; otherwise the
            // untouched coordinates below are used.
            if (d.apply(this, partialTick, v, false))
                return model(renderPosition(this, partialTick), orientation(partialTick, new Quaternionf()), v.x, v.y, v.z);
        }
        return model(renderPosition(this, partialTick), orientation(partialTick, new Quaternionf()), r, y, -f);
    }

    /** The entity's position interpolated for this frame. */
    public static Vec3 renderPosition(Entity e, float partialTick) {
        // Blends the previous tick's position with the current one: partialTick 0 gives xOld, 1
        // gives getX().
        return new Vec3(net.minecraft.util.Mth.lerp(partialTick, e.xOld, e.getX()),
                net.minecraft.util.Mth.lerp(partialTick, e.yOld, e.getY()),
                net.minecraft.util.Mth.lerp(partialTick, e.zOld, e.getZ()));
    }

    /**
     * A direction gets only the rotation, never the translation; the hook's return value is
     * ignored and its edit of v always applies.
     */
    public Vec3 frameDirection(double f, double r, double y, float partialTick) {
        Vector3f v = new Vector3f((float) r, (float) y, (float) -f);
        DrawnFrame d = drawn;
        if (d != null && level().isClientSide) d.apply(this, partialTick, v, true);
        orientation(partialTick, new Quaternionf()).transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Steps an angle toward its target: fastest mid-span, slower near either end. */
    private static float approach(float angle, float target, float span) {
        // Within 0.05 of the target the angle snaps onto it, which keeps it from oscillating
        // around the target.
        float d = target - angle;
        if (Math.abs(d) < 0.05F) return target;
        // The step follows a sine over angle/span: with span 90, angle 0 gives 1.5, angle 45 gives
        // 1.5 + 5.5 = 7.0, and angle 90 again gives 1.5.
        float step = 1.5F + 5.5F * Mth.sin(3.1415927F * Mth.clamp(angle / span, 0.0F, 1.0F));
        // The step never passes the target, and copySign keeps it heading the way d points.
        return angle + Math.copySign(Math.min(Math.abs(d), step), d);
    }

    /** Moves the parts to their spots along the body, keeping their previous positions for interpolation. */
    private void placeParts() {
        for (Part p : parts) {
            float h = p.getBbHeight();
            // The centre is found at half height along the body's up axis, then dropped h/2
            // straight down in world space, so a part's feet sit under its rotated centre.
            Vec3 c = point(p.forward, 0, h / 2);
            Vec3 pos = new Vec3(c.x, c.y - h / 2, c.z);
            // Current positions become the old ones before moving, so the renderer interpolates
            // from last tick's spot rather than jumping.
            p.xo = p.xOld = p.getX(); p.yo = p.yOld = p.getY(); p.zo = p.zOld = p.getZ();
            p.setPos(pos);
        }
    }

    // Once oriented, the axis box is centred on the rotated body's mid point.
    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        // orient is tested for null because this override can run during superclass construction,
        // before this class's fields are assigned; until oriented, Entity's own box is used.
        if (orient == null || !oriented) return super.makeBoundingBox();
        double w = getBbWidth() / 2.0, h = getBbHeight() / 2.0;
        // The box centre is the body's mid point along its rotated up axis; the box itself stays
        // axis-aligned, bbWidth wide on both horizontal axes.
        Vec3 c = point(0, 0, h);
        return new net.minecraft.world.phys.AABB(c.x - w, c.y - h, c.z - w, c.x + w, c.y + h, c.z + w);
    }

    // --------- shared collision (see VehicleColliders) ---------

    @Override public void onAddedToLevel() {
        super.onAddedToLevel();
        // Registration lets other bodies find this one's collision boxes through VehicleColliders.
        if (!registered) { VehicleColliders.add(level(), this); registered = true; }
    }

    @Override public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        VehicleColliders.remove(level(), this);
        registered = false;
    }

    /**
     * Both queries refresh first, so callers always get boxes that match the current pose and
     * state.
     */
    @Override public List<net.minecraft.world.phys.AABB> collisionBoxes() { refreshBoxes(); return boxes; }
    @Override public net.minecraft.world.phys.AABB collisionBounds() { refreshBoxes(); return bounds; }

    @Override
    public boolean passesThrough(net.minecraft.world.entity.Entity entity) {
        // itself, its parts, its riders, XP orbs and items it is not carrying
        return entity == this
                || (entity instanceof Part p && p.getParent() == this)
                || entity.getRootVehicle() == this
                || entity instanceof net.minecraft.world.entity.ExperienceOrb
                || (entity instanceof ItemEntity && !loose.containsKey(entity.getId()));
    }

    /** An item tracked while it lies on the vehicle; `at` is the body-local spot it rests at. */
    private static final class Loose {
        /**
         * The tracked item itself; the entry is dropped once the item is removed or changes level.
         */
        final ItemEntity item;
        double[] at;                        // body-local {forward, right, up}
        /** Item position at the end of the last afterTick. */
        double endX = Double.NaN, endY, endZ;
        /** Ticks it has held a single spot. */
        int rest;
        /**
         * The starting spot is where the item sat when it was caught.
         */
        Loose(ItemEntity item, double[] at) { this.item = item; this.at = at; }
    }

    /** Items lying on the vehicle, keyed by entity id. */
    private final Map<Integer, Loose> loose = new java.util.HashMap<>();

    /** Speed above which new items are not picked up (the client still takes items older than 25 ticks). */
    private static final double CATCH_SPEED = 3;
    /** Whether the vehicle moved fast enough this tick for resting items to be held in place;
     * read by holdsStill(). */
    private boolean carrying;
    /** Ticks a tracked item must hold still before it is pinned to its spot. */
    private static final int REST = 3;
    /** Cap on a shove impulse, per unit of the shover's mass. */
    private static final double MOST_SHOVE = 80;

    /** Velocity at the last crash check. */
    private double lastVx, lastVz;

    private static final double TUCK_SPEED = 35.0;
    private static final float TUCK_DOWN = 0.16f, TUCK_AHEAD = 0.1f;
    @Nullable
    public static BiFunction<ResourceLocation, Integer, float[]> viewTrim;
    public static final float EYE_MIN = -0.2f, EYE_MAX = 0.3f;

    public static float devSteer;

    /** Keeps items lying on the vehicle moving with it and picks up new ones. */
    private void carryItems() {
        // A layout without holds neither tracks nor catches items.
        if (!layout().holdsItems()) return;
        // Until a carry pose has been recorded, the current position and yaw stand in, which gives
        // a sampled speed of zero.
        boolean moved = !Double.isNaN(carryX);
        Vec3 before = moved ? new Vec3(carryX, carryY, carryZ) : position();
        float yaw = moved ? carryYaw : getYRot();
        // sampled speed, or the physics speed when that is larger
        double speed = Math.hypot(getX() - before.x, getZ() - before.z) * 20.0;
        if (physics != null) {
            speed = Math.max(speed, Math.hypot(physics.v.x, physics.v.z));
        }
        boolean client = level().isClientSide;
        // Above 0.5 blocks per second, resting items are pinned and holdsStill can report true.
        carrying = speed > 0.5;
        var it = loose.values().iterator();
        while (it.hasNext()) {
            Loose l = it.next();
            if (l.item.isRemoved() || l.item.level() != level()) { it.remove(); continue; }
            // The item's spot is measured against the previous pose, so it says where the item
            // sits relative to the body before this tick's move.
            double[] at = VehicleLayout.local(before, yaw, l.item.position());
            if (carrying && l.rest >= REST) {                     // a resting item stays pinned
                at = l.at;                                        // to where it settled
                l.item.setDeltaMovement(Vec3.ZERO);
            } else {                                              // count ticks without movement
                // The three axis changes are summed; under 0.03 the rest count grows by one,
                // otherwise it restarts at 0, so REST quiet ticks in a row are needed before
                // pinning.
                l.rest = Math.abs(at[0] - l.at[0])
                    + Math.abs(at[1] - l.at[1]) + Math.abs(at[2] - l.at[2]) < 0.03 ? l.rest + 1 : 0;
            }
            if (client && carrying) {                             // client: small sideways jumps
                double off = Math.hypot(at[0] - l.at[0], at[1] - l.at[1]);
                // With speed 5, a jump between 0.3 and 6 blocks is undone; jumps beyond 1 + speed
                // are treated as real and kept.
                if (off > 0.3 && off < 1.0 + speed) at = l.at;    // while moving are jitter
            }
            // Keeping uses a 0.3 margin while catching uses 0, so an item must lie fully over a
            // hold to be caught but may drift slightly before it is let go.
            if (!layout().holdsItem(at[0], at[1], at[2], 0.3)) { it.remove(); continue; }
            l.at = at;
            // Re-placing the item against the current pose carries it through the body's move and
            // turn since the previous pose.
            Vec3 p = VehicleLayout.world(position(), getYRot(), at[0], at[1], at[2]);
            l.item.setPos(p.x, p.y, p.z);
        }
        // The search covers the collision bounds grown by half a block.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, collisionBounds().inflate(0.5))) {
            if (!loose.containsKey(item.getId())
                    && (!(speed > CATCH_SPEED) || (client && item.tickCount > 25))) {
                double[] at = VehicleLayout.local(position(), getYRot(), item.position());
                if (layout().holdsItem(at[0], at[1], at[2], 0)) loose.put(item.getId(), new Loose(item, at));
            }
        }
    }

    @Override public boolean holdsStill(net.minecraft.world.entity.Entity item) {
        // Outside carrying no item is reported as held still, even a long-resting one.
        Loose l = carrying ? loose.get(item.getId()) : null;
        return l != null && l.rest >= REST;
    }

    @Override
    public void afterTick() {
        for (Loose l : loose.values()) {
            ItemEntity e = l.item;
            // Interpolate from where the item was placed last tick, unless it moved far since.
            if (!Double.isNaN(l.endX) && e.distanceToSqr(l.endX, l.endY, l.endZ) < 64) {
                // Setting the old positions to last tick's placement makes the renderer
                // interpolate from where carryItems put the item.
                e.xo = e.xOld = l.endX; e.yo = e.yOld = l.endY; e.zo = e.zOld = l.endZ;
            }
            // Recorded after every tick, so the next afterTick can compare against it.
            l.endX = e.getX(); l.endY = e.getY(); l.endZ = e.getZ();
        }
    }

    /** Rebuilds the collision boxes when pose, tailgate, open doors or crush state changed. */
    private void refreshBoxes() {
        boolean tail = tailgateOpen();
        List<VehicleLayout.Box> walls = layout().walls;
        // Open bits matter only when the layout has walls; a layout without walls always records
        // 0.
        int open = walls.isEmpty() ? 0 : openBits();
        // Any change in position, yaw, tailgate, crush version or open bits forces a rebuild;
        // otherwise the cached boxes stand.
        if (getX() == boxX && getY() == boxY && getZ() == boxZ && getYRot() == boxYaw && tail == boxTailgate
                && boxBent == bending() && open == boxOpen) return;
        boxOpen = open;
        boxBent = bending();
        boxX = getX(); boxY = getY(); boxZ = getZ();
        boxYaw = getYRot();
        boxTailgate = tail;
        List<AABB> out = new ArrayList<>();
        if (!walls.isEmpty()) {
            // Each wall goes through the damage state's bending before being turned into world
            // strips.
            for (VehicleLayout.Box b : walls) strip(damage != null ? damage.bent(b) : b, out);
            // shut openings block, open ones leave a gap
            for (int i = 0; i < layout().openings.size(); i++)
                if ((open >> i & 1) == 0) strip(layout().openings.get(i).shut(), out);
        } else {
            for (VehicleLayout.Box b : body()) strip(b, out);
        }
        // A tailgate that is gone adds nothing; otherwise the lowered or shut box follows the
        // tailgate state.
        VehicleLayout.Box gate = gone(VehicleDamage.Part.TAILGATE) ? null
                : tail ? layout().tailgateDown : layout().tailgateShut;
        if (gate != null) strip(damage != null ? damage.bent(gate) : gate, out);
        // If nothing was produced, the undamaged layout body is tried, and failing that a
        // one-block cube at the vehicle's position, so boxes and bounds are never empty.
        if (out.isEmpty()) for (VehicleLayout.Box b : layout().body) strip(b, out);
        if (out.isEmpty()) out.add(new AABB(boxX - 0.5, boxY, boxZ - 0.5, boxX + 0.5, boxY + 1.0, boxZ + 0.5));
        AABB all = out.get(0);
        // minmax grows the first box into the union of all boxes.
        for (AABB b : out) all = all.minmax(b);
        boxes = List.copyOf(out);
        bounds = all;
    }

    private void strip(VehicleLayout.Box b, List<AABB> out) {
        // The box is passed with the cached pose, so strips always match the pose recorded in
        // boxX, boxY, boxZ and boxYaw; the layout's heights are offset by boxY.
        VehicleColliders.strips(boxX, boxZ, boxYaw, b.f0(), b.f1(), b.r0(), b.r1(), boxY + b.y0(), boxY + b.y1(), out);
    }

    /** Finds the way out of the body (or tailgate) for a point inside it, with this body's motion. */
    @Override
    public boolean pushOut(double x, double y, double z, VehicleWorld.Push out) {
        // The point is converted with the yaw alone, the same conversion the layout boxes use.
        double[] l = VehicleLayout.local(position(), getYRot(), new Vec3(x, y, z));
        // Exit depths are measured to the overall hull extents rather than to a single box, so a
        // point is pushed clear of the whole body and not into a neighbouring box.
        double f0 = Double.POSITIVE_INFINITY, f1 = Double.NEGATIVE_INFINITY;
        double r0 = Double.POSITIVE_INFINITY, r1 = Double.NEGATIVE_INFINITY;
        List<VehicleLayout.Box> body = body();
        for (VehicleLayout.Box b : body) {
            f0 = Math.min(f0, b.f0());
            f1 = Math.max(f1, b.f1());
            r0 = Math.min(r0, b.r0());
            r1 = Math.max(r1, b.r1());
        }
        boolean in = false;
        for (VehicleLayout.Box b : body) {
            // The first body box holding the point decides the push.
            if (outOf(b, l, out, f0, f1, r0, r1)) { in = true; break; }
        }
        // The tailgate is tried only for points outside the body, and its forward extent widens
        // the hull limits.
        if (!in) {
            VehicleLayout.Box gate = gone(VehicleDamage.Part.TAILGATE) ? null
                    : tailgateOpen() ? layout().tailgateDown : layout().tailgateShut;
            if (gate != null && damage != null) gate = damage.bent(gate);
            in = gate != null && outOf(gate, l, out, Math.min(f0, gate.f0()), Math.max(f1, gate.f1()), r0, r1);
        }
        // A hit carries this body's mass and velocity, so whatever is pushed can take on the
        // vehicle's motion.
        if (in && physics != null) {
            Vector3d v = physics.velocity(new Vector3d());
            out.other = this;
            out.mass = spec().mass;
            out.vx = v.x; out.vy = v.y; out.vz = v.z;
        }
        return in;
    }

    public void devWake() {
        if (physics != null) physics.wake();
    }

    public boolean devTouched(Entity other) {
        return physics != null && physics.touched(other);
    }

    @Override public boolean ghost() { return entityData.get(GHOST); }

    /** Follows the config's ghost rule; turning solid waits until no other vehicle overlaps. */
    private void ghostTick(boolean look) {
        VetturaConfig.Ghosts rule = VetturaConfig.ghosts();
        boolean want = rule == VetturaConfig.Ghosts.ALL || rule == VetturaConfig.Ghosts.CHOICE && ghostWish;
        // Becoming a ghost is immediate, but turning solid needs look to be true and no other
        // vehicle overlapping, which keeps two vehicles from turning solid inside each other.
        if (want != ghost() && (want || look && !VehicleColliders.overlaps(level(), this))) {
            entityData.set(GHOST, want);
            // Waking the physics lets it react to the collision change at once.
            if (physics != null) physics.wake();
        }
    }

    void shove(PickupTruckEntity from, double x, double y, double z, double jx, double jy, double jz) {
        // Ghosts neither give nor take shoves.
        if (ghost() || from.ghost()) return;
        if (physics == null || from == this || from.level() != level()) return;
        double j = Math.sqrt(jx * jx + jy * jy + jz * jz);
        // reject non-finite, empty or far-off shoves
        if (!Double.isFinite(j) || !Double.isFinite(x + y + z)) return;
        // The contact point must lie within 16 blocks (256 squared) of this vehicle and the two
        // vehicles within 24 blocks (576 squared).
        if (j <= 0 || distanceToSqr(x, y, z) > 256 || from.distanceToSqr(this) > 576) return;
        double cap = from.spec().mass * MOST_SHOVE;
        // Scaling keeps the direction and limits the size: a shover of mass 1500 gets a cap of
        // 120000, so a 240000 impulse is halved on every axis.
        if (j > cap) { double s = cap / j; jx *= s; jy *= s; jz *= s; }
        // A driven vehicle gets the shove through its driver's client; otherwise it is applied
        // here unless the two bodies already touched.
        if (getControllingPassenger() instanceof net.minecraft.server.level.ServerPlayer driver) {
            VetturaNetwork.vehicleTo(driver,
                new VehiclePackets.Shoved(getId(), from.getId(),
                    (float) x, (float) y, (float) z, (float) jx, (float) jy, (float) jz));
        } else if (!physics.touched(from)) {
            physics.shove(x, y, z, jx, jy, jz);
        }
    }

    /** Client: applies a relayed shove to the locally controlled body, unless the two already touched. */
    public void shoved(@org.jetbrains.annotations.Nullable net.minecraft.world.entity.Entity from,
                       double x, double y, double z, double jx, double jy, double jz) {
        // Only the client that controls this body applies a relayed shove.
        if (physics == null || !level().isClientSide || !isControlledByLocalInstance()) return;
        if (from != null && physics.touched(from)) return;
        if (!Double.isFinite(x + y + z + jx + jy + jz)) return;
        physics.shove(x, y, z, jx, jy, jz);
    }

    /** Passes contact hits on to the other vehicles: clients send them to the server, the server
     * shoves directly. */
    private void passHits() {
        // Hits against anything other than a live vehicle of this class are skipped.
        for (VehiclePhysics.Hit h : physics.hits) {
            if (!(h.other instanceof PickupTruckEntity o) || o.isRemoved()) continue;
            if (level().isClientSide) {
                // A client cannot move another vehicle directly, so it asks the server, which runs
                // the same shove checks.
                VetturaNetwork.vehicleToServer(
                    new VehiclePackets.Shove(o.getId(),
                        (float) h.x, (float) h.y, (float) h.z,
                        (float) h.jx, (float) h.jy, (float) h.jz));
            } else {
                o.shove(this, h.x, h.y, h.z, h.jx, h.jy, h.jz);
            }
        }
    }

    /** Server: a large change in horizontal velocity since the last check counts as a crash. */
    private void crashCheck(ServerLevel level) {
        Vector3d v = physics.velocity(new Vector3d());
        double dx = v.x - lastVx, dz = v.z - lastVz;
        double jump = Math.sqrt(dx * dx + dz * dz);
        // The first check only records the velocity, because there is nothing yet to compare it
        // with.
        boolean known = lastVKnown;
        lastVx = v.x; lastVz = v.z; lastVKnown = true;
        // Changes of 2.5 or less are ignored: slowing from 10 to 8 along one axis is a jump of 2
        // and causes no damage.
        if (!known || jump <= 2.5) return;

        // Damage from the size of the change and its direction relative to the heading.
        noise(level, position().add(0, 0.8, 0), jump > 6 ? 48 : 24);
        Vector3d fwd = orient().transform(new Vector3d(0, 0, -1));
        Vector3d right = orient().transform(new Vector3d(1, 0, 0));
        damage.thrown = lastStep;
        // The angle is taken from the reversed velocity change in body axes: losing 8 of forward
        // speed gives atan2(0, 8) = 0, while a change pointing toward the body's left gives +π/2.
        damage.crash(jump, Math.atan2(-(dx * right.x + dz * right.z), -(dx * fwd.x + dz * fwd.z)));
    }

    private boolean outOf(VehicleLayout.Box b, double[] l, VehicleWorld.Push out,
                          double f0, double f1, double r0, double r1) {
        final double f = l[0], r = l[1], u = l[2];
        // Points outside the box on any axis give no push, and out stays untouched.
        if (f < b.f0() || f > b.f1() || r < b.r0() || r > b.r1() || u < b.y0() || u > b.y1()) return false;
        double a = Math.toRadians(getYRot());
        double s = Math.sin(a), c = Math.cos(a);
        // Push up only when the point is near the top of the box; otherwise take the nearest side.
        double best = out.low && b.y1() - u <= 0.05 + 2 * out.sink ? b.y1() - u : Double.POSITIVE_INFINITY;
        out.set(0, 1, 0, best);           // local up => world up (rotation is yaw-only)
        // Each side replaces the current choice only when its depth is smaller, so the shallowest
        // exit wins: with f = 1.0, f0 = -2 and f1 = 1.2, the 0.2 exit beats the 3.0 one.
        if (f - f0 < best) out.set(s, 0, -c, best = f - f0);          // out the back
        if (f1 - f < best) out.set(-s, 0, c, best = f1 - f);          // out the front
        if (r - r0 < best) out.set(c, 0, s, best = r - r0);           // out one flank
        if (r1 - r < best) out.set(-c, 0, -s, r1 - r);                // out the other flank
        return true;
    }

    @Nullable @Override
    public LivingEntity getControllingPassenger() {       // seat 0 drives
        // A negative rider id means seat 0 is empty.
        int id = rider(0);
        if (id < 0) return null;
        for (net.minecraft.world.entity.Entity p : getPassengers())
            if (p.getId() == id && p instanceof net.minecraft.world.entity.player.Player pl) return pl;
        return null;
    }

    // ----- vehicle type -----

    public VehicleType vehicleType() { return vehicleType; }

    /** Sets the type and re-applies it. */
    public void setVehicleType(VehicleType type) {
        // A null type is ignored and the current type stays.
        if (type == null) return;
        vehicleType = type;
        // The id travels as a string in the synced data.
        entityData.set(TYPE, type.id.toString());
        applyType();
    }

    private void applyType() {
        // Element 0 of each point array goes to resize as its third argument, elements 1 and 2 as
        // floats.
        double[] fp = vehicleType.layout.points.frontPart();
        double[] rp = vehicleType.layout.points.rearPart();
        front.resize((float) fp[1], (float) fp[2], fp[0]);
        bed.resize((float) rp[1], (float) rp[2], rp[0]);
        // electric types have no tank
        tank.setCapacity(vehicleType.spec.electric ? 0 : vehicleType.spec.tank);
        // Only the server seeds a hybrid's charge, at batteryWh times the spec's socHold fraction.
        if (vehicleType.spec.hybrid != null && level() != null && !level().isClientSide)
            setCharge(batteryWh() * vehicleType.spec.hybrid.socHold);
        if (vehicleType.spec.hybrid != null) savedMode = vehicleType.spec.hybrid.mode;
        // Clearing physics keeps a body built for the old spec from being reused; the methods here
        // that need physics skip their work while it is null.
        physics = null;
        // Refreshing the dimensions runs getDimensions again, which reads the new layout.
        refreshDimensions();                       // size follows the new layout
        // the client lays the stored cargo into the new layout's holds
        if (cartons != null && level() != null && level().isClientSide) cartons.lay(layout(), stored);
    }

    public EntityDimensions getDimensions(Pose pose) {
        // only the plain vehicle entity type sizes itself from the layout, capped
        if (vehicleType != null && getType() == VetturaEntities.VEHICLE.get()) {
            VehicleLayout l = vehicleType.layout;
            // Width and height are capped: a half-width of 1.5 gives 3.0, cut to 2.6, while a top
            // of 2.0 stays 2.0.
            return EntityDimensions.scalable((float) Math.min(2.0 * l.halfWidth, 2.6), (float) Math.min(l.top, 2.5));
        }
        return super.getDimensions(pose);
    }

    public VehicleLayout layout() { return vehicleType.layout; }

    public VehicleSpec spec() { return vehicleType.spec; }

    Quaterniond orient() {
        // Before orientation is set, the rotation is rebuilt from the yaw on every call; yaw 0
        // gives 180 degrees about Y, turning body forward (-z) toward +z.
        if (!oriented) orient.rotationY(Math.toRadians(180 - getYRot()));
        return orient;
    }

    /** The body's orientation at this frame. */
    public Quaternionf orientation(float partialTick, Quaternionf out) {
        // interpolate from last tick's orientation
        Quaterniond q = new Quaterniond(orientO).slerp(orient(), partialTick);
        // debug lean
        if (devLean != 0) q.rotateZ(devLean);
        // With partialTick 0 this is the previous tick's orientation, with 1 the current one.
        return out.set((float) q.x, (float) q.y, (float) q.z, (float) q.w);
    }

    public Vec3 eyeLift(Entity rider, float partialTick) {
        return eyeLift(rider, partialTick, false);
    }

    /** A body-frame point {forward, right, up} in world space. */
    public Vec3 point(double f, double r, double y) {
        // Body axes become (right, up, -forward) before rotating: at yaw 0, point(1, 0, 0) maps
        // (0, 0, -1) to (0, 0, 1), one block toward +z.
        Vector3d p = orient().transform(new Vector3d(r, y, -f));
        return new Vec3(getX() + p.x, getY() + p.y, getZ() + p.z);
    }

    /** A world point in the body axes: {forward, right, up}. */
    public double[] local(Vec3 p) {
        // Undoes point(): the inverse rotation and the axis swap mean local(point(f, r, y))
        // returns {f, r, y}.
        Vector3d l = orient().transformInverse(new Vector3d(p.x - getX(), p.y - getY(), p.z - getZ()));
        return new double[] {-l.z, l.x, l.y};
    }

    /** A world direction in the body axes {forward, right, up}, without translation. */
    public double[] localDir(Vec3 v) {
        // Same axis swap as local, but without subtracting the position, so it suits velocities
        // and directions.
        Vector3d l = orient().transformInverse(new Vector3d(v.x, v.y, v.z));
        return new double[] {-l.z, l.x, l.y};
    }

    /*
     * Drives a vehicle entity from a VehiclePhysics simulation and copies the simulated pose, steering
     * and wheel state into the entity every tick through drive(). The client whose player steers steps
     * the physics with clientInput and sends each captured state to the server. The server checks that
     * state in acceptDrive, applies it and rebroadcasts it. Other clients play back received states
     * with StatePlayback. When nobody drives, the server simulates the vehicle idling or parked. Every
     * value that is rendered keeps a copy from the previous tick, so partial-tick reads can
     * interpolate between the two.
     */
  /**
   * Synced bytes. devWipers stores a mode from 0 to 3, and devLamps stores raw bits.
   */
  private static final EntityDataAccessor<Byte> LAMPS =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

  /**
   * Read once per tick by drive(), and only on the client that controls the vehicle. Until it is
   * replaced, it yields parked input.
   */
  public static volatile Supplier<VehicleInput> clientInput = () -> VehicleInput.PARKED;
  /// Periodic server-side logging of an unattended vehicle's state.
  private static final boolean CREEP_PROBE = Boolean.getBoolean("vettura.dev.creep");



  /**
   * Per-wheel arrays. Loops only touch the first spec().wheels or physics.travel.length entries.
   */
  private final float[] travel = new float[12];
  private final float[] travelO = new float[12];
  private final float[] spin = new float[12];
  private final float[] spinO = new float[12];
  /**
   * spin advances by spinRate × 0.05 each tick and wraps at 2π. wheelSpin therefore extrapolates
   * from spinO with the rate instead of lerping, which would sweep backwards when the angle wraps.
   */
  private final float[] spinRate = new float[12];

  private float steer, steerO;
  private float wheelTurn, wheelTurnO; // the steering wheel itself
  /**
   * Caps the change in steering-wheel angle at 720° × 0.05 = 36° per tick.
   */
  private static final float WHEEL_RATE = (float) Math.toRadians(720);
  /// The most lock the handlebars of a single-track vehicle are shown at.
  private static final double BARS_SHOWN = Math.toRadians(22);

  /**
   * Stays NaN until the first placement, and any comparison against NaN reads as a move.
   */
  private double placedX = Double.NaN, placedY, placedZ;
  private float placedYaw;
  private boolean wasLocal;

  /**
   * Fractional litres burnt that have not yet been drained from the tank.
   */
  private double fuelBurnt;

  private float rpm, rpmO;
  private float speedo, speedoO;
  /**
   * -1 marks a gauge that has never been set. gauges() snaps it into place on the first tick
   * instead of sweeping it.
   */
  private float fuelShown = -1, fuelShownO; // the tank gauge
  private float coolantShown = 40, coolantShownO = 40;




  public Vec3 cameraEyeLift(Entity rider, float partialTick) {
    return eyeLift(rider, partialTick, true);
  }

  /**
   * Returns zero for anyone not in a valid seat of this vehicle. Example: a seat lift of 0.1 plus
   * a trim of 0.3 clamps to 0.3.
   */
  private Vec3 eyeLift(Entity rider, float partialTick, boolean trimmed) {
    int seat = rider.getVehicle() == this ? seatOf(rider) : -1;
    if (seat < 0 || seat >= layout().seats.length) return Vec3.ZERO;
    var s = layout().seats[seat];
    float lift = s.eyeLift();
    float ahead = s.eyeForward();
    var trim = trimmed && viewTrim != null ? viewTrim.apply(vehicleType().id, seat) : null;
    if (trim != null) {
      lift = Mth.clamp(lift + trim[0], EYE_MIN, EYE_MAX);
      ahead = Mth.clamp(ahead + trim[1], EYE_MIN, EYE_MAX);
    }
    // The rider of a single-track vehicle tucks lower and forward with speed.
    if (seat == 0 && spec().singleTrack) {
      // A speed of 17.5 m/s gives a tuck of 0.5, which lowers the eye by 0.08 and moves it 0.05
      // forward. Speeds of 35 m/s and above give the full tuck.
      float tuck = (float) Mth.clamp(speed() / TUCK_SPEED, 0, 1);
      lift -= TUCK_DOWN * tuck;
      ahead += TUCK_AHEAD * tuck;
    }
    // Skips the rotation work when there is no offset.
    if (lift == 0 && ahead == 0) return Vec3.ZERO;
    // At a seat yaw of 0 the offset is (0, lift, -ahead), so forward is -z in the vehicle frame.
    // It is then rotated by the interpolated orientation.
    var yaw = Math.toRadians(s.yaw());
    var by = orientation(partialTick, new Quaternionf())
        .transform(new Vector3f((float) (Math.sin(yaw) * ahead), lift, (float) (-Math.cos(yaw) * ahead)));
    return new Vec3(by.x, by.y, by.z);
  }

  public Vec3 viewEye(Player player) {
    // Uses partial tick 1, so it reads the pose for the current tick.
    return player.getEyePosition().add(eyeLift(player, 1.0F));
  }

  public float wheelTravel(int wheel, float partialTick) {
    return Mth.lerp(partialTick, travelO[wheel], travel[wheel]);
  }

  public float wheelSpin(int wheel, float partialTick) {
    return spinO[wheel] + spinRate[wheel] * 0.05F * partialTick;
  }

  public float steerAngle(float partialTick) {
    // A nonzero devSteer overrides the simulated steer on every read.
    if (devSteer != 0.0F) return devSteer;
    return Mth.lerp(partialTick, steerO, steer);
  }

  public float wheelTurn(float partialTick) {
    if (devSteer != 0.0F) return devSteer * (float) layout().steeringRatio;
    return Mth.lerp(partialTick, wheelTurnO, wheelTurn);
  }

  private void drive() {
    // Compares by identity. Capturing the state and applying it to the new physics keeps the pose
    // and motion when the spec is swapped.
    if (physics != null && physics.spec != spec()) {
      // The spec changed under a running vehicle: rebuild the physics and keep its state.
      var state = physics.capture();
      physics = new VehiclePhysics(spec());
      physics.apply(state);
    }
    // The previous-tick copies must be taken before anything below mutates the current values.
    orientO.set(orient());
    System.arraycopy(travel, 0, travelO, 0, travel.length);
    System.arraycopy(spin, 0, spinO, 0, spin.length);
    steerO = steer;
    wheelTurnO = wheelTurn;
    // While a steering key is held locally, the wheel shows whichever is
    // further: the steered wheels' lock or the lock the key asks for.
    float wheelTarget = steer * (float) layout().steeringRatio;
    if (physics != null && physics.steerKey != 0f && isControlledByLocalInstance()
        && spec().singleTrack) {
      double v = Math.abs(physics.forwardSpeed());
      // Example: at 28 m/s the share 14/28 = 0.5 is raised to the 0.55 floor, and at 14 m/s or
      // slower the full bar lock is shown.
      float shown = (float) (physics.steerKey * Math.min(spec().maxSteer, BARS_SHOWN)
          * Mth.clamp(14.0 / Math.max(v, 1e-3), 0.55, 1));
      if (Math.abs(shown) > Math.abs(wheelTarget)) wheelTarget = shown;
    }
    if (physics != null && physics.steerKey != 0 && isControlledByLocalInstance()
        && !spec().singleTrack) {
      double lock = spec().maxSteer * layout().steeringRatio;
      // The share is 1 up to 6 m/s, 0.5 at 12 m/s, and reaches the 0.15 floor from 40 m/s.
      double share = Mth.clamp(6 / Math.max(Math.abs(physics.forwardSpeed()), 1e-3), 0.15, 1);
      float shown = (float) (physics.steerKey * lock * share);
      if (Math.abs(shown) > Math.abs(wheelTarget)) wheelTarget = shown;
    }
    wheelTurn += Mth.clamp(wheelTarget - wheelTurn, -WHEEL_RATE * 0.05F, WHEEL_RATE * 0.05F);
    // Setting the previous value as well removes interpolation, so the wheel is pinned.
    if (devBars != 0.0F) wheelTurn = wheelTurnO = devBars;
    if (physics == null) {
      // The first tick only builds the physics and does not step it.
      startPhysics();
    } else if (!level().isClientSide
        && (getX() != placedX || getY() != placedY || getZ() != placedZ || getYRot() != placedYaw)) {
      // Moved from outside the physics: restart it where the entity now is.
      physics.reset(getX(), getY(), getZ(), getYRot());
      lastVKnown = false;
      place();
      cartons.reset();
      VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), physics.capture(), false));
    }
    // On the client this means this player drives. On the server it means no player controls the
    // vehicle.
    boolean local = isControlledByLocalInstance();
    if (level().isClientSide) {
      if (local) {
        // Taken over: start from where the entity is.
        if (!wasLocal && !synced) physics.reset(getX(), getY(), getZ(), orient());
        // Drops remote states queued before this client took over.
        if (!wasLocal) playback.clear();
        if (damage.wrecked()) physics.drivetrain.running = false;
        tyres();
        physics.steerAid = VetturaClientConfig.drivingStyle() == VetturaClientConfig.DrivingStyle.ASSISTED;
        physics.counterSteer = VetturaClientConfig.counterSteer();
        physics.drivetrain.autoShift = VetturaClientConfig.autoShift();
        physics.arcade = WorldRules.gtaHandling(level());
        hybridSoc();
        // The order matters: step, resolve hits, place the entity, then send the placed state with
        // the round-trip time, rounded and floored at 0 ms.
        physics.tick(clientInput.get(), world);
        passHits();
        place();
        stepCartons();
        VetturaNetwork.vehicleToServer(
            new VehiclePackets.Drive(getId(), physics.capture(), (int) Math.round(Math.max(0.0, VehiclePackets.rttMs))));
      } else {
        // Clients that do not drive follow the played-back stream.
        ease();
        stepCartons();
      }
    } else if (local) {
      // Simulated on the server when no player drives it.
      boolean idling = physics.drivetrain.running && fuel() > 0 && !damage.wrecked();
      if (damage.wrecked()) physics.drivetrain.running = false;
      // A sleeping vehicle wakes when idling, or when a check every 10 ticks finds the ground
      // under it changed.
      if (physics.asleep && (idling || tickCount % 10 == 0 && physics.groundChanged(world))) {
        physics.wake();
      }
      if (CREEP_PROBE && tickCount % 20 == 0) {
        Vettura.LOGGER.info("creep: {} at {} {} {} asleep {} wheels {} drive {} speed {} turn {} body {} contact {}",
            getId(), String.format("%.3f", getX()), String.format("%.3f", getY()), String.format("%.3f", getZ()),
            physics.asleep, physics.devGrounded,
            String.format("%.1f", physics.devDrive), String.format("%.3f", physics.devHs), String.format("%.3f", physics.devTurn),
            damage.wrecked() ? "wrecked" : "hurt", Arrays.toString(physics.contact));
      }
      if (!physics.asleep) {
        tyres();
        var was = position();
        physics.hitLag = 1;
        physics.arcade = WorldRules.gtaHandling(level());
        hybridSoc();
        physics.tick(idling ? VehicleInput.IDLING : VehicleInput.PARKED, world);
        passHits();
        place();
        crashCheck((ServerLevel) level());
        // The displacement over this server step, exposed through lastStep().
        lastStep = position().subtract(was);
        var state = physics.capture();
        // Fuel burns here only while idling. Driven vehicles burn in acceptDrive instead.
        if (idling) burn(state.drive());
        VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false));
      }
      stepCartons();
    }
    // Updated last, so the next tick can detect a change of control.
    wasLocal = local;
    gauges();
    if (level().isClientSide) actuators();
  }

  /// Per-instance actuator state. The latches give each rule a speed
  /// hysteresis: on at speedOn, off below speedOff.
  private float[] act = new float[0], actO = new float[0];
  /**
   * One latch per rule of each actuator.
   */
  private boolean[][] actLatch = new boolean[0][];

  private void actuators() {
    var list = layout().actuators;
    // Rebuilt whenever the layout's actuator count changes, which resets every actuator to 0.
    if (act.length != list.size()) {
      act = new float[list.size()];
      actO = new float[list.size()];
      actLatch = new boolean[list.size()][];
      for (int i = 0; i < list.size(); i++) actLatch[i] = new boolean[list.get(i).rules().size()];
    }
    // devSpeedo, when it is zero or more, replaces the real speed in km/h.
    double kmh = devSpeedo >= 0 ? devSpeedo : speed() * 3.6;
    boolean brake = braking() || devBrake;
    boolean lights = headlights();
    boolean reverse = reversing();
    boolean engine = engineRunning();
    for (int i = 0; i < list.size(); i++) {
      var x = list.get(i);
      actO[i] = act[i];
      float to = 0, rate = x.rate();
      boolean found = false;
      // Every rule updates its latch, even after a match. Between speedOff and speedOn a latch
      // keeps its last state.
      for (int j = 0; j < x.rules().size(); j++) {
        var r = x.rules().get(j);
        if (kmh >= r.speedOn()) actLatch[i][j] = true;
        else if (kmh < r.speedOff()) actLatch[i][j] = false;
        if (!found && actLatch[i][j]) {
          boolean ok = true;
          // Every condition must hold. An empty list passes, and an unknown name fails the rule.
          for (var c : r.when())
            ok &= switch (c) {
              case "brake" -> brake;
              case "lights" -> lights;
              case "reverse" -> reverse;
              case "engine" -> engine;
              default -> false;
            };
          if (ok) {
            found = true;
            to = r.to();
            if (r.rate() > 0) rate = r.rate();
          }
        }
      }
      // If no rule matches, the actuator returns toward 0. Example: at rate 2 the step is 0.1, so
      // it reaches a target of 1 in 10 ticks.
      float step = rate / 20f;
      act[i] += Mth.clamp(to - act[i], -step, step);
    }
  }

  public float actuatorValue(int i, float partialTick) {
    // Indices out of range read as 0.
    return i >= 0 && i < act.length ? Mth.lerp(partialTick, actO[i], act[i]) : 0;
  }

  private void gauges() {
    rpmO = rpm;
    speedoO = speedo;
    fuelShownO = fuelShown;
    coolantShownO = coolantShown;
    var d = physics.drivetrain;
    // The displayed rpm closes 60% of the gap to the engine rpm each tick.
    rpm += (float) ((d.rpm() - rpm) * 0.6);
    // The speedometer reads the fastest axle's mean wheel surface speed.
    var spec = spec();
    var axle = new double[spec.axles.length];
    // Example: two wheels of radius 0.4 spinning at 25 rad/s average 10 m/s, which reads 36 km/h.
    // Dividing by at least 1 avoids a zero for an axle with no wheels.
    for (int i = 0; i < spec.wheels; i++) axle[spec.axleOf[i]] += Math.abs(spinRate[i]) * spec.wheelRadius[i];
    double fastest = 0;
    for (int k = 0; k < axle.length; k++)
      fastest = Math.max(fastest, axle[k] / Math.max(1, spec.axles[k].wheels));
    speedo = (float) (fastest * 3.6);
    if (devSpeedo >= 0) speedo = devSpeedo;

    // With the ignition off, the fuel needle targets 0.
    boolean on = d.running || d.ignition != 0;
    float fuel = on ? (float) fuel() / tank() : 0;
    if (electric()) {
      // The charge gauge shows the level directly.
      fuelShown = (float) fuel() / Math.max(1, tank());
      if (fuelShownO < 0) fuelShownO = fuelShown;
    } else {
      // The fuel needle moves toward the level at a limited rate per tick.
      if (fuelShown < 0) {
        fuelShownO = fuelShown = 0;
      }
      // The needle moves at most 0.004 per tick, so a full sweep takes 250 ticks.
      fuelShown += Math.copySign(Math.min(Math.abs(fuel - fuelShown), 0.004f), fuel - fuelShown);
    }
    // With the ignition off the coolant gauge settles back to 40.
    coolantShown += (float) (((on ? d.coolant : 40.0) - coolantShown) * 0.1);
  }

  private void place() {
    // Logs the fault and clears it, so each fault is reported once.
    if (physics.fault != null) {
      Vettura.LOGGER.warn("Vehicle physics: {} ({}) went to no numbers in a step, the step undone: {}",
          getId(), vehicleType.id, physics.fault);
      physics.fault = null;
    }
    var o = physics.origin(new Vector3d());
    float yaw = physics.yaw();
    // A non-finite result leaves the entity at its last pose and also skips placed().
    if (!Double.isFinite(o.x + o.y + o.z) || !Float.isFinite(yaw)) return;
    orient.set(physics.q);
    oriented = true;
    setPos(o.x, o.y, o.z);
    setYRot(yaw);
    steer = (float) physics.steer;
    for (int i = 0; i < physics.travel.length; i++) {
      travel[i] = (float) physics.travel[i];
      spin[i] = (float) physics.spin[i];
      spinRate[i] = (float) physics.spinRate[i];
    }
    placed();
  }

  /// Remembers where the physics put the entity, so outside moves can be noticed.
  private void placed() {
    placedX = getX();
    placedY = getY();
    placedZ = getZ();
    placedYaw = getYRot();
  }

  private final StatePlayback.Ahead ahead = new StatePlayback.Ahead();

  public double devPlayedX = Double.NaN, devPlayedZ = Double.NaN;

  public double devLead() {
    return ahead.lead();
  }

  /**
   * On a tick with no playback step, the pose holds but the wheels keep spinning at their last
   * rate.
   */
  private void ease() {
    int wheels = spec().wheels;
    var s = playback.step();
    if (s != null) {
      devPlayedX = s.x();
      devPlayedZ = s.z();
      // Extrapolated ahead for how stale the playback is.
      s = ahead.of(s, playback.stale());
      setPos(s.x(), s.y(), s.z());
      orient().set(s.qx(), s.qy(), s.qz(), s.qw()).normalize();
      oriented = true;
      setBoundingBox(makeBoundingBox());
      var f = orient.transform(new Vector3d(0, 0, -1));
      // Yaw is taken from the rotated forward vector (0, 0, -1). Example: f = (0, 0, -1) gives
      // atan2(0, -1) = 180°.
      setYRot((float) Math.toDegrees(Math.atan2(-f.x, f.z)));
      steer = s.steer();
      for (int i = 0; i < Math.min(wheels, s.travel().length); i++) travel[i] = s.travel()[i];
    }
    for (int i = 0; i < wheels; i++) {
      // Asleep states stop the wheels.
      if (s != null && i < s.spinRate().length) spinRate[i] = s.asleep() ? 0 : s.spinRate()[i];
      spin[i] = (float) ((spin[i] + spinRate[i] * 0.05) % (Math.PI * 2));
    }
    placed();
  }

  private int refused;
  private long refusedLogged;
  /**
   * Static, so dropped-state warnings are limited to one every 5 s across all vehicles together.
   */
  private static long droppedLogged;
  public static float devBars;

  /// How far the vehicle moved in its last step.
  Vec3 lastStep() {
    return lastStep;
  }

  static void dropped(ServerPlayer player, int entity) {
    long now = System.currentTimeMillis();
    if (now - droppedLogged < 5000) return;
    droppedLogged = now;
    var e = player.level().getEntity(entity);
    Vettura.LOGGER.warn("Vettura: {}'s state for vehicle {} dropped: {}",
        player.getGameProfile().getName(), entity,
        e == null ? "no such entity here"
            : e instanceof PickupTruckEntity t
                ? "driven here by " + (t.getControllingPassenger() == null ? "nobody" : t.getControllingPassenger().getName().getString())
                    + ", the player riding " + player.getVehicle()
                : "not a vehicle");
  }

  /**
   * Runs on the server for a state sent by the driver. It is ignored until physics exists.
   */
  void acceptDrive(VehicleState state, ServerPlayer driver, int age) {
    if (physics == null) return;
    var o = physics.origin(new Vector3d());
    double dx = state.x() - o.x, dy = state.y() - o.y, dz = state.z() - o.z;
    // Refused: a non-finite state, one more than 8 m from the server's, or one
    // faster than the vehicle's top speed allows.
    if (!state.finite() || dx * dx + dy * dy + dz * dz > 8.0 * 8.0
        || state.speed() > Math.max(45, spec().topSpeed * 1.5)) {
      // Tells only the driver to snap back to the server's state.
      VetturaNetwork.vehicleTo(driver, new VehiclePackets.Sync(getId(), physics.capture(), true));
      refused++;
      long now = System.currentTimeMillis();
      // Logs at most once every 5 s per vehicle, with the number of states refused since the last
      // log.
      if (now - refusedLogged >= 5000) {
        Vettura.LOGGER.warn(
            "Vettura: {}'s vehicle {} refused {} state(s): the last {} m from the server's, {} m/s (most {})",
            driver.getGameProfile().getName(), getId(), refused,
            String.format("%.1f", Math.sqrt(dx * dx + dy * dy + dz * dz)),
            String.format("%.1f", state.speed()), String.format("%.1f", Math.max(45, spec().topSpeed * 1.5)));
        refused = 0;
        refusedLogged = now;
      }
      return;
    }
    physics.apply(state);
    place();
    stepCartons();
    burn(state.drive());
    acceptedSpeed = state.speed();
    VehicleImpact.tick(this, physics,
          lastVKnown ? lastVx : 0, lastVKnown ? lastVz : 0);
    crashCheck(driver.serverLevel());
    // The move from the server's previous origin to the accepted state.
    lastStep = new Vec3(dx, dy, dz);
    // Lets chunk tracking follow the driver to the accepted position.
    driver.serverLevel().getChunkSource().move(driver);
    // Rebroadcast with the driver's age value.
    VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false, age));
  }

  private void burn(Drivetrain.State drive) {
    if (!drive.running()) return;
    if (hybrid()) {
      // Drawing power needs charge; regeneration (negative power) always adds it.
      double wh = drive.power() * 0.05 / 3.6
          * VetturaConfig.fuelConsumption();
      // Drawing is skipped once charge is at or below zero. Negative energy, which is
      // regeneration, is always credited.
      if (!(wh > 0 && charge <= 0)) setCharge(charge - wh);
      // A hybrid burns fuel only while its engine is on.
      if (!drive.engineOn()) return;
    } else if (electric()) {
      double wh = drive.power() * 0.05 / 3.6
          * VetturaConfig.fuelConsumption();
      if (!(wh > 0 && charge <= 0)) setCharge(charge - wh);
      return;
    }
    // Fuel flow never counts below half the idle rate converted by /3600.
    double idle = spec().fuelIdle / 3600.0 * 0.5;
    fuelBurnt += Math.max(drive.fuelFlow(), idle) * 0.05 * VetturaConfig.fuelConsumption();
    if (fuelBurnt >= 1 && fuel() > 0) {
      // Only whole litres are drained. Example: 1.3 drains 1 and carries 0.3 forward. With an
      // empty tank the total keeps accumulating.
      int litres = (int) fuelBurnt;
      fuelBurnt -= litres; // the fraction carries over to later ticks
      tank.drain(litres, IFluidHandler.FluidAction.EXECUTE);
    }
  }

  private Drivetrain drivetrain() {
    return physics != null ? physics.drivetrain : null;
  }

  /// Feeds the hybrid drivetrain its battery's state of charge.
  private void hybridSoc() {
    if (!hybrid() || physics == null) return;
    // State of charge, clamped to 0–1. The divisor is at least 1 Wh.
    physics.drivetrain.soc = Mth.clamp(batteryCharge() / Math.max(1.0, batteryWh()), 0, 1);
  }

  public boolean engineRunning() {
    var d = drivetrain();
    return d != null && d.running;
  }

  public void devWipers(int mode) {
    // floorMod keeps the mode in 0–3 even for negative input, so -1 becomes 3.
    entityData.set(WIPER, (byte) Math.floorMod(mode, 4));
  }

  public static float devSpeedo = -1;

  private static final double FLIPPED = 0.5;
  private static final double RECOVER_SPEED = 3.0;
  private static final int RECOVER_AGAIN = 40;
  private static final int RECOVER_REACH = 5;

  public void devLamps(int bits) {
    entityData.set(LAMPS, (byte) bits);
  }

  /**
   * Starts the engine if needed, then forces gear and coolant. The gear is also stored in
   * savedGear.
   */
  public void devDrive(int gear, double coolant) {
    devRun();
    physics.drivetrain.gear = gear;
    physics.drivetrain.coolant = coolant;
    savedGear = gear;
  }

  public void devRun() {
    if (physics == null) startPhysics();
    physics.drivetrain.running = true;
    // Sets the engine speed to idle, converting rpm to rad/s.
    physics.drivetrain.omega = spec().idleRpm / 9.549296585513721; // rpm to rad/s
  }

  public void devStop() {
    // Does nothing before the physics exists.
    if (physics == null) return;
    physics.drivetrain.running = false;
    physics.drivetrain.omega = 0;
  }

  public void devPlace(double x, double y, double z, float yaw) {
    // Delegates to setDown.
    setDown(x, y, z, yaw);
  }

    /*
     * Wraps a vehicle body as an entity that drives on a lazily built physics simulation and
     * drivetrain. Until that simulation exists, the saved gear, transfer and coolant fields stand in
     * for it, and every readout falls back to them. The server recovers tipped bodies and pushes each
     * new pose to the driver as a correction and to tracking clients as playback. Each tick, carry
     * moves whatever stands on the body with it and shoves aside whatever it hits, and plants under
     * the footprint are pressed. Gauges, levers, hands and feet are eased on the render clock, and the
     * Action and Offer types name what a player can do where.
     */
    /**
     * The pickup truck: a body the player drives, passengers ride and cargo is carried in.
     */

    /** Driver's hands on the wheel and levers, animated on the render clock. */
    private final SteeringHands hands = new SteeringHands();
    /** Driver the hands were last reset for, -1 if none. */
    private int handsDriver = -1;
    /**
     * Follows the shift target and duration, and transferLever follows transferMode; both are
     * advanced only inside driverHands.
     */
    private final ShiftLever lever = new ShiftLever();
    private final TransferLever transferLever = new TransferLever();
    /**
     * Render time in seconds that driverHands last ran for. NaN forces the first call through, and
     * a repeat call in the same frame returns at once.
     */
    private double handsTime = Double.NaN;


    /** The local player on the client; null elsewhere. */
    public static volatile Supplier<Player> localPlayer = () -> null;

    /**
     * Stays null until startPhysics runs or the first sync arrives. Every getter below then falls
     * back to the saved fields or a neutral value.
     */
    @Nullable
    private VehiclePhysics physics;
    @Nullable
    private LevelVehicleWorld world;


    /** Sequenced state playback for the client ghost. */
    private final StatePlayback playback = new StatePlayback();

    /** True once the first authoritative snapshot landed; sync traffic owns the ghost from then on. */
    private boolean synced;

    /**
     * The wrapped yaw change in degrees applied on the last carry tick, zero when the body did not
     * move.
     */
    private float turned;
    /** Resting boxes at the previous carry tick, for shoving whoever walks into them. */
    private List<AABB> carryBoxes = List.of();

    /** Last position and rotation the plant flattener ran for. */
    private double flatX = Double.NaN, flatZ;
    /**
     * NaN in flatX makes the next flattenPlants call always run.
     */
    private float flatYaw;

    /**
     * Drivetrain settings kept while there is no physics; startPhysics copies them into the new
     * drivetrain.
     */
    private int savedGear;
    private boolean savedFour, savedLow;
    private float savedCoolant = 20.0f;


    /** Debug gauge override, -1 when off. */
    public static float devRpm = -1;
    /**
     * Cleared by setDown, so that after a reposition no earlier velocity counts as known.
     */
    private boolean lastVKnown;


    // ---------- simulation ----------

    private void startPhysics() {
        // The order matters: the pose is reset before the saved drivetrain values are copied in,
        // and placed() runs last on the finished state.
        physics = new VehiclePhysics(spec());
        world = new LevelVehicleWorld(level(), this);
        physics.reset(getX(), getY(), getZ(), orient());
        physics.drivetrain.gear = savedGear;
        // Low range implies four-wheel drive, and an all-wheel spec always drives all four.
        physics.drivetrain.fourWheel = spec().allWheel || savedFour || savedLow;
        physics.drivetrain.low = savedLow;
        physics.drivetrain.coolant = savedCoolant;
        // Clamps a saved mode that may be out of range, for example 5 with three hybrid modes
        // becomes 2.
        if (spec().hybrid != null) physics.drivetrain.mode = Mth.clamp(savedMode, 0, spec().hybrid.modes.length - 1);
        placed();
    }

    public int gear() {
        Drivetrain d = drivetrain();
        return d != null ? d.gear : savedGear;
    }

    public boolean fourWheel() {
        Drivetrain d = drivetrain();
        return d != null ? d.fourWheel : savedFour || savedLow;
    }

    public boolean lowRange() {
        Drivetrain d = drivetrain();
        return d != null ? d.low : savedLow;
    }

    /** The transfer case's current stage: 0 = two-wheel, 1 = four-wheel, 2 = low range. */
    public int transferMode() {
        // Low range is tested first because low range also has fourWheel set, so it reports 2
        // rather than 1.
        return lowRange() ? 2 : fourWheel() ? 1 : 0;
    }

    public int ignitionPhase() {
        Drivetrain d = drivetrain();
        return d != null ? d.ignition : 0;
    }

    /** Fraction of the current shift elapsed; 1 without a drivetrain. */
    public float shiftProgress() {
        Drivetrain d = drivetrain();
        return d != null ? (float) d.shiftProgress() : 1;
    }
    /**
     * Reports the current gear when no shift is under way, so the lever rests where the gear
     * already is.
     */
    public int shiftTarget() { Drivetrain d = drivetrain(); return d != null && d.shifting() ? d.shiftTarget : gear(); }
    public double shiftTotal() { Drivetrain d = drivetrain(); return d != null && d.shifting() ? d.shiftTotal : 0; }

    /** The shift lever's stroke, refreshed to the render clock. */
    public float leverFore(float partialTick) {
        // driverHands runs at most once per render time, so several lever getters in one frame
        // share a single update.
        driverHands(partialTick);
        return (float) lever.fore;
    }

    public float leverAcross(float partialTick) {
        driverHands(partialTick);
        return (float) lever.across;
    }

    public float transferFore(float partialTick) {
        driverHands(partialTick);
        return (float) transferLever.fore;
    }

    public static int devLerps, devCorrections;

    public static final double ENTER_REACH = 3.2;

    private static final double DRIVER_FIRST = 0.800;
    private static final int SHUT_AFTER = 18;
    private static final double BAIL_SAFE = 3.0, BAIL_HURT = 0.6;
    private static final int BAIL_DOOR_HELD = 10;
    private static final double WIND_SHUT_STEP = 0.080;

    /** Eased brake-foot position, pedal depth and clutch for the driver's foot, this frame. */
    private double footAt, footDown, clutchDown;
    private double feetTime = Double.NaN;

    private void driverFeet(float partialTick) {
        // Ticks plus partial tick, divided by 20 ticks per second, gives seconds.
        double now = (tickCount + partialTick) / 20.0;
        if (now == feetTime) return;
        // The first call uses a zero step so nothing jumps, and a long pause counts as at most
        // 0.25 s of easing.
        double dt = Double.isNaN(feetTime) ? 0 : Mth.clamp(now - feetTime, 0, 0.25);
        feetTime = now;
        Drivetrain d = drivetrain();
        boolean brake = braking();
        // The target depth is 0.85 while braking, otherwise the throttle pedal clamped to 0..1,
        // and 0 with no drivetrain or when dead().
        double want = brake ? 0.85 : d != null && !dead() ? Mth.clamp(d.pedal, 0, 1) : 0;
        // Exponential easing towards the target, frame-rate independent.
        footAt += ((brake ? 1 : 0) - footAt) * (1 - Math.exp(-dt * 14));
        // At 60 frames per second dt is about 0.0167, so the pedal closes 1-exp(-0.3), about 26
        // percent, of the gap each frame.
        footDown += (want - footDown) * (1 - Math.exp(-dt * 18));
        clutchDown += (clutchPedal() - clutchDown) * (1 - Math.exp(-dt * 18));
    }

    private void driverHands(float partialTick) {
        double now = (tickCount + partialTick) / 20.0;
        if (now == handsTime) return;
        handsTime = now;
        double wheel = Math.toDegrees(wheelTurn(partialTick));
        // An automatic shows its lever at no higher than position 1 whatever gear it selects.
        lever.update(now, spec().automatic ? Math.min(shiftTarget(), 1) : shiftTarget(), shiftTotal());
        transferLever.update(now, transferMode());
        int driver = rider(0);
        // A new driver, or none (-1), resets the hands to the present wheel angle instead of
        // easing them from the last pose.
        if (driver != handsDriver) {
            handsDriver = driver;
            hands.reset(now, wheel);
        }
        // The hands leave the wheel whenever either lever is being worked.
        hands.update(now, wheel, lever.handOff() || transferLever.handOff());
    }

    private Fuel fuelKind() {
        return vehicleType.fuel;
    }

    public boolean shiftsItself() {
        Drivetrain d = drivetrain();
        // Without a drivetrain the spec's automatic flag decides.
        return d != null ? d.shiftsItself() : spec().automatic;
    }

    public float manualHold() {
        Drivetrain d = drivetrain();
        return d != null ? (float) d.manualHold : 0;
    }

    public float clutchPedal() {
        Drivetrain d = drivetrain();
        return d != null ? (float) d.clutchPedal() : 0;
    }

    public float throttlePedal() {
        Drivetrain d = drivetrain();
        return d != null ? (float) d.pedal : 0;
    }

    public float tachometer(float pt) {
        // A non-negative devRpm replaces the interpolated reading on the gauge.
        return devRpm >= 0 ? devRpm : Mth.lerp(pt, rpmO, rpm);
    }

    public float speedometer(float pt) {
        return Mth.lerp(pt, speedoO, speedo);
    }

    public float fuelGauge(float pt) {
        return Math.max(0, Mth.lerp(pt, fuelShownO, fuelShown));
    }

    public float coolantGauge(float pt) {
        return Mth.lerp(pt, coolantShownO, coolantShown);
    }

    public boolean flipped() {
        // Tipped only counts as flipped below a speed of 3.
        return tipped() && speed() < RECOVER_SPEED;
    }

    /** Tipped far enough that the body's up axis points less than halfway up. */
    public boolean tipped() {
        // Rotates world up by the body's orientation. A y below 0.5 means the body leans more than
        // 60 degrees, since cos 60° is 0.5.
        return orient().transform(new Vector3d(0, 1, 0)).y < FLIPPED;
    }

    /**
     * Sets a tipped, slow body back down on its wheels, or tells the player when there is no room
     * for it nearby.
     */
    void recover(ServerPlayer who) {
        // Needs live physics and a 40-tick cooldown; recoveredAt starts at -40 so a call at tick 0
        // already passes.
        if (physics == null || tickCount - recoveredAt < RECOVER_AGAIN) return;
        if (orient().transform(new Vector3d(0, 1, 0)).y >= FLIPPED || physics.capture().speed() > RECOVER_SPEED) return;

        double[] to = standingRoom();
        if (to == null) {
            who.displayClientMessage(Component.translatable("hint.vettura.vehicle.no_room"), true);
            return;
        }

        recoveredAt = tickCount;
        // Lifts the body 0.05 above the found ground and keeps its current yaw.
        setDown(to[0], to[1] + 0.05, to[2], physics.yaw());
    }

    /**
     * A position where the body's footprint rests on ground with clear air above it, searched in
     * rings around its middle, or null when there is none.
     */
    @Nullable
    private double[] standingRoom() {
        // Collects the body boxes' local extents on the f, r and y axes. With no boxes the
        // sentinels leave f1 below f0 and the search gives up.
        double f0 = 1e9, f1 = -1e9, r0 = 1e9, r1 = -1e9, y0 = 1e9, y1 = -1e9;
        for (VehicleLayout.Box b : layout().body) {
            f0 = Math.min(f0, b.f0()); f1 = Math.max(f1, b.f1());
            r0 = Math.min(r0, b.r0()); r1 = Math.max(r1, b.r1());
            y0 = Math.min(y0, b.y0()); y1 = Math.max(y1, b.y1());
        }
        if (f1 < f0) return null;
        double low = 1e9;
        // Each bit of i picks one extent, so the eight values are the corners. low is the lowest
        // world height any corner reaches in the present, possibly tipped, pose.
        for (int i = 0; i < 8; i++) low = Math.min(low, point((i & 1) == 0 ? f0 : f1, (i & 2) == 0 ? r0 : r1, (i & 4) == 0 ? y0 : y1).y);

        double fm = (f0 + f1) / 2;
        double rm = (r0 + r1) / 2;
        Vec3 mid = point(fm, rm, (y0 + y1) / 2);
        double a = Math.toRadians(physics.yaw()), s = Math.sin(a), c = Math.cos(a);
        LevelVehicleWorld about = new LevelVehicleWorld(level(), this);
        // Ring 0 tries the middle once, and rings 1 to 5 try 8 points 45 degrees apart at that
        // radius: 41 candidates, nearest first.
        for (int ring = 0; ring <= RECOVER_REACH; ring++)
            for (int k = 0; k < (ring == 0 ? 1 : 8); k++) {
                double x = mid.x + ring * Math.cos(k * Math.PI / 4);
                double z = mid.z + ring * Math.sin(k * Math.PI / 4);
                // Offsets each sample from the footprint middle to the body origin through the
                // yaw, so the middle, not the origin, lands on the sample.
                double ox = x + s * fm + c * rm, oz = z - c * fm + s * rm;
                double y = standing(about, ox, oz, s, c, low, f0, f1, r0, r1, y1);
                if (!Double.isNaN(y)) return new double[] {ox, y, oz};
            }
        return null;
    }

    /**
     * Samples six ground heights at 80 percent of the front and rear extents and the middle, on
     * both sides. It accepts the spot only if at least four lie within 1.2 of the highest and no
     * solid block sits in a grid through the body's height. It returns that highest ground or NaN.
     */
    private static double standing(LevelVehicleWorld about, double x, double z, double s, double c, double low, double f0, double f1, double r0, double r1, double top) {
        VehicleWorld.Ground g = new VehicleWorld.Ground();
        double[] h = new double[6];
        double y = -1e9;
        for (int i = 0; i < h.length; i++) {
            double f = i % 3 == 0 ? f0 * 0.8 : i % 3 == 1 ? f1 * 0.8 : (f0 + f1) / 2;
            double r = (i < 3 ? r0 : r1) * 0.8;
            // The search span handed to ground is fixed from the body's lowest corner, 1.5 above
            // it down to 3 below it. A miss counts as -1e9.
            boolean got = about.ground(x - s * f - c * r, z + c * f - s * r, low, low + 1.5, low - 3, g) && g.found;
            h[i] = got ? g.height : -1e9;
            y = Math.max(y, h[i]);
        }
        int near = 0;
        // With heights 64, 64, 64, 64, 62.5 and a miss, y is 64 and exactly four are near, so the
        // spot is accepted.
        for (double d : h) if (d > -1e9 && y - d < 1.2) near++;
        if (near < 4) return Double.NaN;

        VehicleWorld.Push p = new VehicleWorld.Push();
        // Grid steps of at most 0.5; a 5-long footprint gives 10 intervals and 11 sample rows.
        int nf = (int) Math.ceil((f1 - f0) / 0.5), nr = (int) Math.ceil((r1 - r0) / 0.5);
        // Starts 0.6 above the ground so low bumps under the body do not block it, and stops below
        // the body's top.
        for (double up = 0.6; up < top; up += 0.4)
            for (int i = 0; i <= nf; i++)
                for (int j = 0; j <= nr; j++) {
                    double f = f0 + (f1 - f0) * i / nf, r = r0 + (r1 - r0) * j / nr;
                    if (about.solid(x - s * f - c * r, y + up, z + c * f - s * r, p)) return Double.NaN;
                }
        return y;
    }

    /**
     * Puts the body down here. A driver moved further than 24 blocks is taken off, teleported along
     * and seated again.
     */
    private void setDown(double x, double y, double z, float yaw) {
        // The driver is dismounted only when the move exceeds 24 blocks, compared squared as 576.
        ServerPlayer far = getControllingPassenger() instanceof ServerPlayer p && position().distanceToSqr(x, y, z) > 24 * 24 ? p : null;
        if (far != null) far.stopRiding();
        if (physics == null) startPhysics();

        physics.reset(x, y, z, yaw);

        // The body state is cleared after the reset so no stale motion or cargo state carries over
        // to the new pose.
        lastVKnown = false;
        place();
        cartons.reset();

        // The driver follows to one block above the new spot and is forced back into the seat.
        if (far != null && level() instanceof ServerLevel server) {
            far.teleportTo(server, x, y + 1, z, yaw, 0);
            far.startRiding(this, true);
        }

        VehicleState state = physics.capture();
        // The driver gets a correcting sync, which acceptSync applies on a locally controlled
        // body. Everyone tracking gets a plain one to play back.
        if (getControllingPassenger() instanceof ServerPlayer driver) VetturaNetwork.vehicleTo(driver, new VehiclePackets.Sync(getId(), state, true));
        VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false));
    }

    public void devTip(double degrees) {
        if (physics == null) startPhysics();
        // Lifts the body 1.8 and rolls it about its Z axis by the given degrees from its present
        // orientation.
        physics.reset(getX(), getY() + 1.8, getZ(), new Quaterniond(physics.q).rotateZ(Math.toRadians(degrees)));
        place();
        VehicleState state = physics.capture();
        if (getControllingPassenger() instanceof ServerPlayer driver) VetturaNetwork.vehicleTo(driver, new VehiclePackets.Sync(getId(), state, true));
        VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false));
    }

    private int recoveredAt = -RECOVER_AGAIN;

    // ---------- synchronisation ----------

    void sendStateTo(ServerPlayer player) {
        // Sends nothing while the physics has not started.
        if (physics != null) VetturaNetwork.vehicleTo(player, new VehiclePackets.Sync(getId(), physics.capture(), false));
    }

    /** Accepts the authoritative physics the server sent (decoded by {@link VehiclePackets}). */
    public void acceptSync(VehicleState state, boolean correct, int age) {
        // A client builds its physics on the first sync without a reset, because the apply calls
        // below set the state.
        if (physics == null) {
            physics = new VehiclePhysics(spec());
            world = new LevelVehicleWorld(level(), this);
        }
        // The client that drives ignores routine states and applies only corrections, then reseats
        // its riders so they do not lag the corrected body.
        if (isControlledByLocalInstance()) {
            if (correct) {
                devCorrections++;
                physics.apply(state);
                place();
                // Move the riders to the corrected seats.
                for (Entity riding : getPassengers()) positionRider(riding);
            }
            return;
        }
        // Other clients play the server's states back.
        physics.apply(state);
        playback.add(state, age / 50.0);
        // From here on lerpTo stops, so entity lerp no longer fights the playback.
        synced = true;
    }

    /** Drops the entity lerp while the body itself is streaming. */
    @Override public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Vanilla position lerping is dropped once state playback owns the body.
        if (synced) return;
        devLerps++;
        super.lerpTo(x, y, z, yaw, pitch, steps);
    }

    /** The horizontal velocity from the synced physics, or null when not played back from sync. */
    @Nullable
    public Vec3 syncedGroundVelocity() {
        // Only tracking clients that receive playback report a velocity; the driving client and
        // unsynced bodies get null.
        if (!synced || physics == null || isControlledByLocalInstance()) return null;
        Vector3d v = physics.velocity(new Vector3d());
        return new Vec3(v.x, 0, v.z);
    }

    public VehiclePhysics devPhysics() { return physics; }

    /** Carries whatever stands on the body along with it, and shoves aside whatever it moves into. */
    private void carry() {
        // after holds the current boxes; carryBoxes still holds those of the previous carry tick.
        carryItems();
        List<AABB> after = collisionBoxes();
        double dx = getX() - carryX, dy = getY() - carryY, dz = getZ() - carryZ;
        // Wrapping keeps the turn short, so yaw going from 350 to 10 counts as +20, not -340.
        float dyaw = Double.isNaN(carryX) ? 0 : Mth.wrapDegrees(getYRot() - carryYaw);
        turned = dyaw;
        // The first call, or a tick without motion, only records the baseline.
        if (Double.isNaN(carryX) || dx == 0 && dy == 0 && dz == 0 && dyaw == 0) {
            carryX = getX(); carryY = getY(); carryZ = getZ(); carryYaw = getYRot(); carryBoxes = after;
            return;
        }

        AABB area = collisionBounds();
        // The search area spans both the old and new boxes plus one block, so riders left behind
        // by a fast move are still found.
        for (AABB b : carryBoxes) area = area.minmax(b);
        area = area.inflate(1);

        List<Entity> near = new ArrayList<>();
        // On the client only the local player is moved. The server moves every other eligible
        // entity, leaving out players, parts, trucks, items, passengers and no-physics entities.
        if (level().isClientSide) {
            Player p = localPlayer.get();
            if (p != null && p.level() == level() && !p.isPassenger() && !p.isSpectator()
                    && !p.getAbilities().flying && area.intersects(p.getBoundingBox())) near.add(p);
        } else {
            near.addAll(level().getEntities(this, area, e -> !(e instanceof Player) && !(e instanceof PartEntity<?>)
                    && !(e instanceof PickupTruckEntity) && !(e instanceof ItemEntity)
                    && !e.isPassenger() && !e.noPhysics && !passesThrough(e)));
        }

        Vec3 before = new Vec3(carryX, carryY, carryZ);
        for (Entity e : near) {
            // Riders on the old boxes are mapped into the old local frame and back out at the new
            // pose, and their facing turns with the body.
            if (standsOn(e, carryBoxes)) {
                double[] l = VehicleLayout.local(before, carryYaw, e.position());
                Vec3 p = VehicleLayout.world(position(), getYRot(), l[0], l[1], l[2]);
                e.setPos(p.x, p.y, p.z);
                e.setYRot(e.getYRot() + dyaw);
                e.setYHeadRot(e.getYHeadRot() + dyaw);
                if (e instanceof LivingEntity living) living.setYBodyRot(living.yBodyRot + dyaw);
            } else {
                // Anything not riding is pushed out of the new boxes along the travel direction.
                pushAside(e, after, dx, dz);
            }
        }

        carryX = getX(); carryY = getY(); carryZ = getZ(); carryYaw = getYRot(); carryBoxes = after;
    }

    private void flattenPlants(ServerLevel server) {
        // Skips when moved under 0.1 (sum of X and Z) and turned under 2 degrees.
        if (!Double.isNaN(flatX) && Math.abs(getX() - flatX) + Math.abs(getZ() - flatZ) < 0.1
                && Math.abs(Mth.wrapDegrees(getYRot() - flatYaw)) < 2) return;
        flatX = getX(); flatZ = getZ(); flatYaw = getYRot();

        // Plants bend in the direction of travel above a horizontal speed of 0.3, otherwise the
        // way the body faces.
        Direction facing = physics != null && Math.hypot(physics.v.x, physics.v.z) > 0.3
                ? Direction.getNearest(physics.v.x, 0, physics.v.z)
                : Direction.fromYRot(getYRot());
        AABB area = collisionBounds();
        int y0 = Mth.floor(getY()) - 1, y1 = Mth.floor(getY()) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos pressed = null;
        for (int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++)
            for (int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
                double[] l = VehicleLayout.local(position(), getYRot(), new Vec3(x + 0.5, getY(), z + 0.5));
                // Keeps only block columns whose centre lies inside the footprint with a 0.2
                // margin.
                if (l[0] < layout().rear - 0.2 || l[0] > layout().front + 0.2 || Math.abs(l[1]) > layout().halfWidth + 0.2) continue;
                for (int y = y0; y <= y1; y++)
                    if (VehicleHooks.plants.press(server, pos.set(x, y, z), facing) && pressed == null) pressed = pos.immutable();
            }
        if (pressed != null) server.playSound(null, pressed, SoundEvents.GRASS_STEP, SoundSource.BLOCKS, 0.4f, 0.8f);
    }

    /**
     * True when the entity overlaps a box horizontally and its feet are between 0.3 below and 0.05
     * above the box top.
     */
    private static boolean standsOn(Entity e, List<AABB> boxes) {
        AABB b = e.getBoundingBox();
        for (AABB box : boxes)
            if (box.maxX > b.minX && box.minX < b.maxX && box.maxZ > b.minZ && box.minZ < b.maxZ
                    && box.maxY <= b.minY + 0.05 && box.maxY >= b.minY - 0.3) return true;
        return false;
    }

    /**
     * Up to four passes, each resolving the first box the slightly shrunk entity box still
     * overlaps. It moves along the shortest of the four axis exits that does not oppose the motion
     * (dx, dz), or else the shortest exit, plus 0.01.
     */
    private static void pushAside(Entity e, List<AABB> boxes, double dx, double dz) {
        for (int k = 0; k < 4; k++) {
            AABB eb = e.getBoundingBox();
            AABB in = eb.deflate(1e-3);
            AABB hit = null;
            for (AABB b : boxes) if (b.intersects(in)) { hit = b; break; }
            if (hit == null) return;
            // The X and Z distances to clear each box face; with entity minX 10.2 and box maxX
            // 10.5 the first way is +0.3.
            double[][] ways = {{hit.maxX - eb.minX, 0}, {hit.minX - eb.maxX, 0}, {0, hit.maxZ - eb.minZ}, {0, hit.minZ - eb.maxZ}};
            double[] best = null, any = null;
            for (double[] w : ways) {
                double len = Math.abs(w[0]) + Math.abs(w[1]);
                if (any == null || len < Math.abs(any[0]) + Math.abs(any[1])) any = w;
                // A negative dot product would push the entity back against the body's travel, so
                // that exit is kept only as a fallback.
                if (w[0] * dx + w[1] * dz < 0) continue;
                if (best == null || len < Math.abs(best[0]) + Math.abs(best[1])) best = w;
            }
            double[] w = best != null ? best : any;
            e.setPos(e.getX() + w[0] + Math.signum(w[0]) * 0.01, e.getY(), e.getZ() + w[1] + Math.signum(w[1]) * 0.01);
        }
    }

    // ---------- control actions ----------

    /** Things a player can do at a part of the truck, each with its hint key. */
    public enum Action {
        /**
         * Several actions share a hint suffix, so key() alone does not tell actions apart.
         */
        OPEN_HOOD("open"), CLOSE_HOOD("close"),
        OPEN_DOOR("open_door"), CLOSE_DOOR("close_door"),
        GET_IN("get_in"),
        OPEN_TAILGATE("lower"), CLOSE_TAILGATE("close"),
        OPEN_FILLER("open"), CLOSE_FILLER("close"), REFUEL("refuel"),
        OPEN_CHARGER("open"), CLOSE_CHARGER("close"),
        OPEN_PART("open"), CLOSE_PART("close"),
        OPEN_PART_DOOR("open_door"), CLOSE_PART_DOOR("close_door"),
        STOP_POUR("stop"),
        SIT("sit"), MOVE_OVER("move_over"),
        OPEN_STORAGE("open_box"),
        VISOR_DOWN("visor_down"), VISOR_UP("visor_up"),
        OPEN_GLOVEBOX("open_glovebox"), CLOSE_GLOVEBOX("close_glovebox"),
        OPEN_ASHTRAY("open_ashtray"), CLOSE_ASHTRAY("close_ashtray"),
        TAKE_KEY("take_key"), PUT_KEY_IN("insert_key"), NO_KEY("no_key"),
        GRIP_WHEEL("grip_wheel"),
        PULL_OUT("pull_out");

        public final String hint;

        Action(String hint) {
            this.hint = hint;
        }

        public String key() {
            // All action hints sit under one translation prefix.
            return "hint.vettura.pickup_t15." + hint;
        }
    }

    /** What the crosshair target would do, and where. The anchor is world space, for the marker;
     *  `compartment` is the stowage the offer opens (null for everything else); `hint` overrides the
     *  Action-keyed tip line. */
    public record Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick, @Nullable CabStowage.Compartment compartment, @Nullable String hint) {
        public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick, @Nullable CabStowage.Compartment compartment) {
            this(action, anchor, pick, compartment, null);
        }

        public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick) {
            this(action, anchor, pick, null, null);
        }

        public String key() {
            // A set hint replaces the action's own key under the same prefix.
            return hint != null ? "hint.vettura.pickup_t15." + hint : action.key();
        }

        @Nullable
        @Override
        public CabStowage.Compartment compartment() {
            return compartment;
        }

        @Nullable
        @Override
        public String hint() {
            return hint;
        }
    }

    /*
     * Works out what a player aiming at or sitting in this truck may do next, and runs the timed
     * get-in and get-out moves of riders who board or leave by key. `actionFor` chooses between offers
     * seen from inside and the layout pick cast from outside, then maps the zone that was hit to an
     * `Action` from the current open or shut and damaged state. `enterByKey` and `exitByKey` record
     * start ticks in `boards` and `leaves` and door ticks in `openAt` and `shutAt`, all measured
     * against `tickCount`. `leaveTick` dismounts a rider once their get-out length has run, and
     * `riderMove` and `moveEye` turn the same clocks into a move moment and a camera eye. Doors are
     * named by a door key: an opening index, -1 or -2 for the cab doors, or `NO_DOOR`.
     */
    /**
     * A truck entity whose boarding, leaving and bail-out clocks are per-rider maps keyed by entity
     * id, so one rider can have only one such move running at a time.
     */




    /**
     * `actionFor` checks these before the layout pick, so a projectile in view wins over any part
     * of the body behind it.
     */
    private final StuckProjectiles stuck = new StuckProjectiles();

    @Nullable
    public VehicleLayout.Pick pick(Player player) {
        // The ray starts at the player's view eye and is turned into the truck's frame, with a
        // reach of 4.5, and the current open state of every part is passed along with it.
        Vec3 eye = viewEye(player);
        return layout().pick(local(eye), localDir(player.getViewVector(1.0F)), 4.5, hoodOpen(), doorOpen(false),
                doorOpen(true), tailgateOpen(), openBits(), storageBits());
    }

    @Nullable
    public Offer actionFor(Player player) {
        if (player.isSpectator()) return null;
        // For a rider, offers come in priority order: closing their own door first, then stowage,
        // opening their own door, and openings in reach. A move-over offer replaces that result
        // when there is none, or when the result is an opening farther off; for example, an
        // opening at 1.5 loses to a move-over at 0.8.
        if (player.getRootVehicle() == this) {
            // From inside: closing one's own door first, then stowage, one's own door, and openings in reach.
            Offer close = ownDoorFor(player, true);
            if (close != null) return close;
            Offer cab = stowageFor(player);
            if (cab == null) cab = ownDoorFor(player, false);
            if (cab == null) cab = openingFromInside(player);
            Offer over = moveOverFor(player);
            if (over != null && (cab == null
                    || cab.pick().zone() == VehicleLayout.Zone.OPENING && over.pick().distance() < cab.pick().distance())) {
                return over;
            }
            return cab;
        }
        int stuckAt = stuckLookedAt(player);
        // The anchor is the projectile's world position, and the offer carries no pick.
        if (stuckAt >= 0) return new Offer(Action.PULL_OUT, stuck.all().get(stuckAt).world(this), null);
        VehicleLayout.Pick pick = pick(player);
        if (pick == null) return null;
        // Only seats and the bed stay reachable while the truck is moving.
        if (speed() > 2.24 && pick.zone() != VehicleLayout.Zone.SEAT && pick.zone() != VehicleLayout.Zone.BED) return null;
        ItemStack held = player.getMainHandItem();
        Action action = switch (pick.zone()) {
            // No hood action is offered when the hood part is gone or the layout locks the hood.
            case HOOD -> !gone(VehicleDamage.Part.HOOD) && !layout().hoodLocked
                    ? hoodOpen() ? Action.CLOSE_HOOD : Action.OPEN_HOOD : null;
            case DOOR_L, DOOR_R -> {
                boolean right = pick.zone() == VehicleLayout.Zone.DOOR_R;
                // With the door gone, the doorway always offers GET_IN unless the seat is taken. A
                // shut door offers OPEN_DOOR. An open door offers GET_IN unless the pick hit the
                // door leaf itself, the player is sneaking or the seat is taken, in which case it
                // offers CLOSE_DOOR.
                yield gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)
                        ? seated(doorSeat(right)) ? null : Action.GET_IN
                        : !doorOpen(right) ? Action.OPEN_DOOR
                        : !pick.leaf() && !player.isShiftKeyDown() && !seated(doorSeat(right)) ? Action.GET_IN
                        : Action.CLOSE_DOOR;
            }
            case FILLER -> {
                // An open filler offers REFUEL only on a non-electric truck when the held stack
                // carries this vehicle type's fuel; otherwise it offers to close.
                boolean fills = !electric() && Refuelling.carriesFuel(held, vehicleType.fuel);
                yield fillerOpen() ? fills ? Action.REFUEL : Action.CLOSE_FILLER : Action.OPEN_FILLER;
            }
            case CHARGER -> chargerOpen() ? Action.CLOSE_CHARGER : Action.OPEN_CHARGER;
            case TAILGATE -> gone(VehicleDamage.Part.TAILGATE) ? null
                    : tailgateOpen() ? Action.CLOSE_TAILGATE : Action.OPEN_TAILGATE;
            case OPENING -> {
                // The pick is rebuilt on the index `partFirst` returns for the hit opening, so the
                // action and its anchor both refer to that part.
                pick = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(), partFirst(pick.seat(), 0));
                yield openingAction(pick.seat());
            }
            case DOORWAY -> {
                // Step through to a free seat behind it, or else work the opening itself.
                int part = pick.seat();
                // Only the first free seat whose door names this opening's bone is used, by seat
                // order and not by distance. Sneaking skips boarding and works the opening
                // instead.
                int seat = freeSeatThrough(layout().openings.get(part).bone());
                if (!player.isShiftKeyDown() && seat >= 0) {
                    pick = new VehicleLayout.Pick(VehicleLayout.Zone.DOORWAY, pick.distance(), seat);
                    yield Action.GET_IN;
                }
                pick = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(), partFirst(part, 0));
                yield openingAction(pick.seat());
            }
            // A seat reached through an aisle can be taken only by a player already inside the
            // body.
            case SEAT -> !seated(pick.seat()) && (layout().aisle(pick.seat()) == null || insideBody(player))
                    ? Action.SIT : null;
            case BED -> null;
            case STORAGE -> Action.OPEN_STORAGE;
        };
        if (action == Action.OPEN_STORAGE) {
            // Storage offers carry the hint "open_" plus the kind of the storage entry at the
            // picked index, so the tip names that kind.
            return new Offer(action, anchor(pick), pick, null, "open_" + layout().storage.get(pick.seat()).kind());
        }
        return action == null ? null : new Offer(action, anchor(pick), pick);
    }

    private Action openingAction(int i) {
        // Openings whose kind is "door" get the door-worded actions, and every other kind gets the
        // generic part actions.
        boolean door = layout().openings.get(i).kind().equals("door");
        return partOpen(i) ? door ? Action.CLOSE_PART_DOOR : Action.CLOSE_PART
                : door ? Action.OPEN_PART_DOOR : Action.OPEN_PART;
    }

    /** The first empty seat entered through the given bone, or -1. */
    private int freeSeatThrough(String bone) {
        VehicleLayout.Seat[] seats = layout().seats;
        for (int i = 0; i < seats.length; i++) {
            // A seat matches when its door names this bone and it is empty; seats without a door
            // never match, since `bone` is the receiver of `equals`.
            if (bone.equals(seats[i].door()) && !seated(i)) return i;
        }
        return -1;
    }

    @Nullable
    private Offer openingFromInside(Player player) {
        // This uses a shorter reach of 2.2, passes no storage bits, and does nothing when the
        // truck moves faster than 2.24. A doorway hit is always turned into the opening itself,
        // because a rider inside is never offered a step through.
        if (layout().openings.isEmpty() || speed() > 2.24) return null;
        VehicleLayout.Pick pick = layout().pick(local(viewEye(player)), localDir(player.getViewVector(1.0F)), 2.2,
                hoodOpen(), doorOpen(false), doorOpen(true), tailgateOpen(), openBits());
        if (pick != null && (pick.zone() == VehicleLayout.Zone.OPENING || pick.zone() == VehicleLayout.Zone.DOORWAY)) {
            VehicleLayout.Pick part = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(),
                    partFirst(pick.seat(), 0));
            return new Offer(openingAction(part.seat()), anchor(part), part);
        }
        return null;
    }

    /** The front-seat rider's own cab door, when looking out toward it: closing it if `open`, else opening it. */
    @Nullable
    private Offer ownDoorFor(Player player, boolean open) {
        if (!layout().hasDoors()) return null;
        int seat = seatOf(player);
        // Only seats 0 and 1 have their own cab door.
        if (seat != 0 && seat != 1) return null;
        boolean right = layout().seats[seat].right();
        if (doorKey(seat) == NO_DOOR) return null;
        if (gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) return null;
        // With `open` true, this asks for the door to be open now, so it can offer to close it;
        // with `open` false, it asks for the door to be shut.
        if (doorOpen(right) != open) return null;
        // Closing is offered at any speed, but opening is not offered above 2.24.
        if (!open && speed() > 2.24) return null;
        double[] d = localDir(player.getViewVector(1.0F));
        // The local direction's index 1 is its sideways part, and the rider must look at least
        // 0.35 toward their door's side. For example, a right seat passes with 0.5, and a left
        // seat needs -0.35 or less.
        if ((right ? d[1] : -d[1]) < 0.35) return null;
        VehicleLayout.Pick pick = new VehicleLayout.Pick(right ? VehicleLayout.Zone.DOOR_R : VehicleLayout.Zone.DOOR_L,
                0.0, seat);
        return new Offer(open ? Action.CLOSE_DOOR : Action.OPEN_DOOR, anchor(pick), pick);
    }

    void openOwnDoor(ServerPlayer rider) {
        // Nothing opens above a speed of 0.55, for a player who isn't this truck's rider, or when
        // `mayGetOut` already holds.
        if (rider.getVehicle() != this || speed() > 0.55 || mayGetOut(rider)) return;
        int seat = seatOf(rider);
        if (seat < 0) return;
        String door = layout().seats[seat].door();
        int i = door != null ? layout().opening(door) : -1;
        if (i >= 0) {
            // Opening a part may need the parts in front of it opened first.
            for (int n = 0; n <= layout().openings.size() && !partOpen(i); n++) {
                setPartOpen(partFirst(i, 0), true);
            }
            return;
        }
        // The cab door is opened only for seats with no named door; a named door that matches no
        // opening opens nothing.
        if (door == null && doorKey(seat) != NO_DOOR) {
            boolean right = layout().seats[seat].right();
            if (!gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) setDoorOpen(right, true);
        }
    }

    /**
     * `leaveTick` sets this to the id of a rider it dismounted while `leftShut` held for their
     * seat; it stays -1 until then.
     */
    private int keyExitId = -1;

    /** The nearest free seat the player could get in by key, or -1. */
    public int enterSeat(Player player) {
        // This mirrors the guard in `enterByKey`: passengers, spectators, removed trucks, an
        // unresolved type or a speed above 2.24 all give -1.
        if (player.isPassenger() || player.isSpectator() || isRemoved() || missingType != null
                || speed() > 2.24) return -1;
        var seats = layout().seats;
        int best = -1;
        double near = Double.MAX_VALUE;
        for (int i = 0; i < seats.length; i++) {
            if (seated(i)) continue;
            // A seat reached through the body needs a door or the player already inside.
            if (layout().aisle(i) != null && doorKey(i) == NO_DOOR && !insideBody(player)) continue;
            // A seat counts within 3.2 horizontally and within 4 vertically. The driver's 0.8
            // bonus means a driver seat at 2.5 (so 1.7) beats a passenger seat at 2.0.
            Vec3 at = point(seats[i].f(), seats[i].r(), 0);
            double dx = at.x - player.getX(), dz = at.z - player.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > ENTER_REACH || Math.abs(at.y - player.getY()) > 4) continue;
            if (i == 0) d -= DRIVER_FIRST;   // favour the driver's seat
            if (d < near) { near = d; best = i; }
        }
        return best;
    }

    void enterByKey(ServerPlayer player) {
        int seat = enterSeat(player); if (seat < 0) return;
        player.setShiftKeyDown(false);
        // A seat reached through the body from inside opens no door.
        int key = layout().aisle(seat) != null && insideBody(player) ? NO_DOOR : doorKey(seat);
        boolean shut = key != NO_DOOR && !doorKeyOpen(key);
        if (!sit(player, seat)) return;
        if (key == NO_DOOR) return;
        GetInMove.Way way = getInWay(seat);
        // For any way other than DOOR, the door opens at once and is set to shut 18 ticks later.
        if (way != GetInMove.Way.DOOR) { openDoorKey(key); shutAt.put(key, tickCount + SHUT_AFTER); return; }
        double pace = paceIn(seat, way);
        // At a pace of 1, a shut door opens after `ticks(0.35)`, which is 7 ticks. The shut time
        // adds 0.55 s to the way's lead-in before the pace is applied.
        if (shut) openAt.put(key, tickCount + ticks(0.35 * pace));
        shutAt.put(key, tickCount + ticks((GetInMove.inLead(way, shut) + 0.55) * pace));
    }

    /** Seconds as ticks, never less than one. */
    private static int ticks(double seconds) { return Math.max(1, (int) Math.round(seconds * 20)); }

    /** Starts a rider's departure: records whether their door was shut, opens it, and starts the leave clock. */
    private void exitByKey(ServerPlayer rider) {
        int seat = seatOf(rider);
        // No departure starts while another leave, board or bail-out is already recorded for this
        // rider, or above a speed of 0.55.
        if (rider.getVehicle() != this || seat < 0 || speed() > 0.55 || leaves.containsKey(rider.getId()) || boards.containsKey(rider.getId()) || bails.containsKey(rider.getId())) return;
        int key = doorKey(seat);
        boolean shut = key != NO_DOOR && !doorKeyOpen(key);
        // The seat's bit in LEAVE_SHUT is set when the door was shut and cleared otherwise; for
        // seat 2 that is the mask 4.
        byte bits = entityData.get(LEAVE_SHUT); entityData.set(LEAVE_SHUT, (byte) (shut ? bits | 1 << seat : bits & ~(1 << seat)));
        openOwnDoor(rider);
        // The departure tick recorded here is what `leaveTick` and `riderMove` measure elapsed
        // time from.
        leaves.put(rider.getId(), tickCount); setLeaving(seat, true);
    }

    /**
     * Index 3 is the start tick and index 4 is positive when the door was shut; `riderMove` and
     * `moveEye` read the other entries as the rider's starting frame position and eye height.
     */
    private final Map<Integer, double[]> boards = new HashMap<>();        // id -> f, r, eye height, start tick, shut flag

    /** Door key -> tick at which that door opens, and at which it shuts again. */
    private final Map<Integer, Integer> openAt = new HashMap<>(), shutAt = new HashMap<>();
    /**
     * Maps rider id to the tick the bail-out began; `riderMove` gives it priority over leaving and
     * boarding.
     */
    private final Map<Integer, Integer> bails = new HashMap<>();
    /**
     * A seat reclined by at least this many degrees is boarded with the COCKPIT way instead of
     * CLIMB.
     */
    private static final float COCKPIT_RECLINE = 20.0F;
    /**
     * How far ahead of the seat, along its yaw, the eye passes during a cockpit move.
     */
    private static final double COCKPIT_STAND_AHEAD = 0.15;
    private static final double STOWAGE_REACH = 1.6;
    private static final double ROW_SPAN = 0.3;

    private static final int NO_DOOR = Integer.MIN_VALUE;  // no door to open

    /** The door a seat is entered through: an opening's index, -1/-2 for the left/right cab door, or NO_DOOR. */
    private int doorKey(int seat) {
        // Example: a seat whose door names an opening found at index 3 gives 3. A right seat 1 in
        // a cab with doors gives -2. A right seat in a layout without a right door gives NO_DOOR,
        // unless it has a named opening, since that check comes first.
        VehicleLayout.Seat s = layout().seats[seat];
        int i = s.door() != null ? layout().opening(s.door()) : -1;
        if (i >= 0) return i;
        if (s.right() && !layout().rightDoor) return NO_DOOR;
        if (s.door() == null && s.cab() && layout().hasDoors() && (seat == 0 || seat == 1)) return s.right() ? -2 : -1;
        return NO_DOOR;
    }

    private boolean doorKeyOpen(int key) {
        // Key -2 means the right cab door and -1 the left one.
        return key >= 0 ? partOpen(key) : key != NO_DOOR && doorOpen(key == -2);
    }

    private void openDoorKey(int key) {
        if (key >= 0) {
            // This uses the same capped loop as `openOwnDoor`, opening the parts in front until
            // the keyed part is open.
            for (int n = 0; n <= layout().openings.size() && !partOpen(key); n++) {
                setPartOpen(partFirst(key, 0), true);
            }
        } else if (key != NO_DOOR && !gone(key == -2 ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) {
            setDoorOpen(key == -2, true);
        }
    }

    public GetInMove.Way getInWay(int seat) {
        // When the world rule turns get-in moves off, every seat is INSTANT. Otherwise the order
        // is: the seat's own boarding way, an instant take for a doorless aisle seat, STRADDLE on
        // single-track specs, DOOR when there is a door key, and COCKPIT or CLIMB by recline.
        if (!WorldRules.getInMove(level())) return GetInMove.Way.INSTANT;
        // A hand-mapped seat brings its own way.
        VehicleLayout.Seat s = layout().seats[seat];
        GetInMove.Way w = s.boarding() != null ? GetInMove.Way.of(s.boarding().way()) : null;
        if (w != null) return w;
        // Seats reached through the body without a door of their own are taken at once.
        if (layout().aisle(seat) != null && doorKey(seat) == NO_DOOR) return GetInMove.Way.INSTANT;
        if (spec().singleTrack) return GetInMove.Way.STRADDLE;
        if (doorKey(seat) != NO_DOOR) return GetInMove.Way.DOOR;
        return s.recline() >= COCKPIT_RECLINE ? GetInMove.Way.COCKPIT : GetInMove.Way.CLIMB;
    }

    private double paceIn(int seat, GetInMove.Way way) {
        VehicleLayout.Boarding b = layout().seats[seat].boarding();
        double d = GetInMove.inLength(way, true);
        // The pace is the ratio of the seat's configured get-in time to the way's default length;
        // for example, 2.0 over a default of 1.6 gives 1.25, stretching every timing by that much.
        // Without a usable setting, the pace is 1.
        return b != null && b.getIn() > 0 && d > 0 ? b.getIn() / d : 1;
    }

    private double paceOut(int seat, GetInMove.Way way) {
        VehicleLayout.Boarding b = layout().seats[seat].boarding();
        double d = GetInMove.outLength(way);
        // This works like `paceIn`, but uses the get-out time and the default length of the way
        // out.
        return b != null && b.getOut() > 0 && d > 0 ? b.getOut() / d : 1;
    }

    /** Which side of the vehicle a rider going to this seat gets in on: +1 right, -1 left. */
    public int getInSide(int seat) {
        double[] at = entrySpot(seat);
        // A lateral offset above 0.05 decides the side; a spot near the centre line falls back to
        // the seat's right flag.
        if (Math.abs(at[1]) > 0.05) return at[1] > 0 ? 1 : -1;
        return layout().seats[seat].right() ? 1 : -1;
    }

    /** Where a rider climbing to this seat stands, in the vehicle's own frame. */
    private double[] entrySpot(int seat) {
        VehicleLayout.Seat s = layout().seats[seat];
        if (s.boarding() != null && s.boarding().entry() != null) return s.boarding().entry();
        int key = doorKey(seat);
        if (key < 0 && key != NO_DOOR) {
            // A cab door: the layout's entry point, mirrored to the seat's side.
            double[] e = layout().entry;
            // The entry point's index 2, negated, becomes the forward offset, and index 0 becomes
            // the sideways offset on the seat's side. For example, {1.0, y, 0.5} for a right seat
            // gives {-0.5, 1.0}.
            return new double[] { -e[2], (s.right() ? 1 : -1) * e[0] };
        }
        return exitSpot(seat);
    }

    /** Lets riders off once their get-out move has played. */
    private void leaveTick() {
        if (leaves.isEmpty()) return;
        // Finished ids are gathered first and removed afterwards, so the map is not changed while
        // it is being iterated. A rider who can't be found gets length 0 and is dropped on the
        // next tick.
        List<Integer> done = new ArrayList<>();
        for (var e : leaves.entrySet()) {
            Entity rider = level().getEntity(e.getKey());
            int seat = rider == null ? -1 : seatOf(rider);
            GetInMove.Way way = seat < 0 ? GetInMove.Way.INSTANT : getInWay(seat);
            // Matches the length `riderMove` plays the departure for.
            int length = seat < 0 ? 0 : (int) Math.ceil(GetInMove.outLength(way) * paceOut(seat, way) * 20);
            if (tickCount >= e.getValue() + length) done.add(e.getKey());
        }
        for (int id : done) {
            leaves.remove(id);
            Entity rider = level().getEntity(id);
            if (rider == null || rider.getVehicle() != this) continue;
            // This checks the seat's leave-shut state before `stopRiding` clears the seat.
            if (leftShut(seatOf(rider))) {
                keyExitId = id;
            }
            rider.stopRiding();
        }
    }

    private double[] exitSpot(int seat) {
        VehicleLayout.Seat s = layout().seats[seat];
        double[] aisle = layout().aisle(seat);
        // An aisle seat without its own door leaves to its aisle point, inside the body.
        if (aisle != null && doorKey(seat) == NO_DOOR) return new double[] {aisle[0], aisle[1]};
        if (s.boarding() != null && s.boarding().entry() != null) return s.boarding().entry();
        double side = s.right() ? 1 : -1;
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            // Stand outside the opening, off whichever face of the body it lies on.
            var b = layout().openings.get(through).shut();
            double cf = (b.f0() + b.f1()) / 2, cr = (b.r0() + b.r1()) / 2;
            // Each offset is divided by the body's half-length or half-width, with floors of 0.5
            // and 0.3, and the larger ratio picks the face. Example: cf -2.0, cr 0.2, front 2.0,
            // rear -2.5, half-width 0.9 gives 0.8 against 0.22, so the end face wins and the spot
            // is {-2.9, 0.2}.
            boolean end = Math.abs(cf) / Math.max(0.5, Math.max(layout().front, -layout().rear))
                    > Math.abs(cr) / Math.max(0.3, layout().halfWidth);
            return end ? new double[] {cf + Math.signum(cf) * 0.9, cr}
                       : new double[] {cf, cr + Math.signum(cr) * 0.9};
        }
        // A cab seat uses the layout's exit point, mirrored to the seat's side.
        if (s.cab()) return new double[] {layout().exitF, side * layout().exitR};
        // An open seat steps out beside itself.
        return new double[] {s.f() - 0.5, side * 1.4};
    }

    /** The rider's get-in, get-out or bail-out moment, or null when none is playing. */
    @Nullable
    public GetInMove.Moment riderMove(Entity rider, float partialTick) {
        int seat = seatOf(rider);
        // Seat indices past the current layout's seat count give no move.
        if (seat < 0 || seat >= layout().seats.length) return null;
        GetInMove.Way way = getInWay(seat);
        if (way == GetInMove.Way.INSTANT) return null;
        Integer bail = bails.get(rider.getId());
        // Elapsed time is taken in seconds with `partialTick` for smooth frames; the bail-out is
        // not scaled by a pace.
        if (bail != null) return GetInMove.bail(Math.max(0, tickCount - bail + partialTick) / 20.0, leftShut(seat));
        Integer out = leaves.get(rider.getId());
        if (out != null) {
            return GetInMove.out(way, Math.max(0, tickCount - out + partialTick) / 20.0 / paceOut(seat, way), leftShut(seat));
        }
        double[] in = boards.get(rider.getId());
        if (in == null) return null;
        boolean shut = in[4] > 0;
        double s = Math.max(0, tickCount - in[3] + partialTick) / 20.0 / paceIn(seat, way);
        // Dividing by the pace maps stretched real time back onto the default move. The board
        // entry stays in the map, but the move ends once its length has passed.
        return s >= GetInMove.inLength(way, shut) ? null : GetInMove.in(way, s, shut);
    }

    /** Where a rider's eye is, on the way in and the way out, for the camera to ease from as the move plays. */
    private double[] moveEye(Entity rider, int seat, GetInMove.Moment m, double[] sat) {
        double[] in = boards.get(rider.getId());
        double[] stand;
        // On the way out, or with no boarding record, the eye stands at the exit spot at the
        // rider's own eye height. On the way in, it walks from the recorded start toward the entry
        // spot at the recorded eye height.
        if (leaves.containsKey(rider.getId()) || in == null) {
            double[] at = exitSpot(seat);
            stand = new double[] {at[0], at[1], rider.getEyeHeight()};
        } else {
            double[] at = entrySpot(seat);
            stand = new double[] {Mth.lerp(m.walk(), in[0], at[0]), Mth.lerp(m.walk(), in[1], at[1]), in[2]};
        }
        // Through a cockpit: pass over the spot just ahead of the seat.
        if (m.cockpit()) {
            VehicleLayout.Seat s = layout().seats[seat];
            double a = Math.toRadians(s.yaw());
            double i = m.inside();
            // The height here is at least the cab floor plus the eye height, so a cockpit pass
            // never dips below the floor.
            double[] over = {s.f() + Math.cos(a) * COCKPIT_STAND_AHEAD, s.r() + Math.sin(a) * COCKPIT_STAND_AHEAD,
                    Math.max(stand[2], layout().cabFloor + rider.getEyeHeight())};
            stand = new double[] {Mth.lerp(i, stand[0], over[0]), Mth.lerp(i, stand[1], over[1]), Mth.lerp(i, stand[2], over[2])};
        }
        double e = m.seated();
        double up = GetInMove.stepUp(getInWay(seat), layout().seats[seat].cab()) * m.lift();
        // Last, the eye blends toward the seated eye by `seated()` and adds the way's step-up
        // scaled by `lift()`; the step-up is added on top of the blend, not inside it.
        return new double[] {Mth.lerp(e, stand[0], sat[0]), Mth.lerp(e, stand[1], sat[1]), Mth.lerp(e, stand[2], sat[2]) + up};
    }




  /**
   * While a driver is aboard, bailSpeed takes the larger of this and the measured speed, so it
   * acts as a floor on the speed used to judge a bail.
   */
  private double acceptedSpeed;
  /**
   * Holds int arrays under the keys R (rider entity id, -1 for none) and L (leaving flag, 0 or 1),
   * indexed by seat. setSeatValue replaces the whole tag on every change.
   */
  private static final EntityDataAccessor<CompoundTag> SEATS =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
  /**
   * Holds one bit per seat index, set when a bailing rider's door was shut before bail opened it.
   * Only seats 0 to 7 fit in the byte.
   */
  private static final EntityDataAccessor<Byte> LEAVE_SHUT =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
  /**
   * Holds one bit per seat whose rider has a delayed throw waiting in bails.
   */
  private static final EntityDataAccessor<Byte> BAILING =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

  /**
   * When the truck is driven, throwOut uses this as the rider's carried-over motion instead of the
   * position delta since the last tick.
   */
  private Vec3 lastStep = Vec3.ZERO;

  /**
   * Deadlines written by bail as a tick count. windHeld index 0 is door key -1 and index 1 is key
   * -2. partWindHeld is indexed by a non-negative opening key.
   */
  private final int[] windHeld = new int[2];

  /**
   * Player id maps to {truck entity id, seat, truck tick when the push began}, as read by
   * pushHand.
   */
  private static final Map<Integer, int[]> PUSHERS = new HashMap<>();
  /**
   * Player id maps to {player tick when the dive began}, as read by dive.
   */
  private static final Map<Integer, int[]> DIVERS = new HashMap<>();

  /** Door handle a pushing player's hand reaches for, the push weight and the door side. */
  public record PushHand(Vec3 handle, float weight, int side) {}


  /**
   * Gives the dive pose from seconds since the start, using partialTick for smoothness. Example:
   * started 10 ticks ago with partialTick 0.5 gives t = 10.5 / 20 = 0.525 s. The entry is dropped,
   * and 0 returned, once the player rides something or t passes 0.9 s.
   */
  public static float dive(Player player, float partialTick) {
    int[] d = DIVERS.get(player.getId());
    if (d == null)
      return 0;
    double t = (player.tickCount - d[0] + partialTick) / 20.0;
    if (!player.isPassenger() && !(t > 0.9))
      return (float) GetInMove.dive(t);
    DIVERS.remove(player.getId());
    return 0;
  }

  /**
   * Keeps an entry only while the player is not riding, the truck id still resolves in the
   * player's level and the seat index is in range. After 0.5 s of truck ticks the entry is
   * removed. A seat without a "door_outer" anchor yields null but keeps the entry.
   */
  @Nullable
  public static PushHand pushHand(Player player, float partialTick) {
    int[] p = PUSHERS.get(player.getId());
    if (p == null)
      return null;
    if (!player.isPassenger() && player.level().getEntity(p[0]) instanceof PickupTruckEntity truck
        && p[1] < truck.layout().seats.length) {
      double t = (truck.tickCount - p[2] + partialTick) / 20.0;
      if (t > 0.5) {
        PUSHERS.remove(player.getId());
        return null;
      }
      RiderSeat seat = truck.riderSeat(p[1], partialTick);
      Vec3 handle = seat == null ? null : seat.anchor("door_outer");
      return handle == null ? null
          : new PushHand(handle, (float) GetInMove.push(t), truck.getInSide(p[1]));
    }
    PUSHERS.remove(player.getId());
    return null;
  }

  public VehicleLayout.Points pts() {
    return layout().points;
  }

  /**
   * p must have at least three entries, read as the same three local coordinates point takes.
   */
  public Vec3 point(double[] p) {
    return point(p[0], p[1], p[2]);
  }

  /**
   * Gives the world point an offer is anchored to. Moving parts switch between open and closed
   * positions, and the right door mirrors the left-door point through VehicleLayout.side.
   * pick.seat() is reused as an index into openings or storage for those zones. Seat and doorway
   * heights are fixed offsets rather than taken from the layout.
   */
  private Vec3 anchor(VehicleLayout.Pick pick) {
    return switch (pick.zone()) {
      case HOOD ->
        point(hoodOpen() ? pts().hoodOpen() : pts().hood());
      case DOOR_L, DOOR_R ->
        point(VehicleLayout.side(pick.leaf() ? pts().doorLeaf() : pts().doorHandle(),
            pick.zone() == VehicleLayout.Zone.DOOR_R));
      case FILLER ->
        point(pts().filler());
      case CHARGER ->
        chargerPoint();
      case TAILGATE ->
        point(tailgateOpen() ? pts().tailgateDown() : pts().tailgate());
      case OPENING -> {
        VehicleLayout.Opening o = layout().openings.get(pick.seat());
        yield point(o.swing(o.handle(), partOpen(pick.seat()) ? o.angle() : 0.0));
      }
      case DOORWAY -> {
        VehicleLayout.Seat s = layout().seats[pick.seat()];
        yield point(s.f(), s.r(), s.cushion() + 0.1);
      }
      case SEAT -> {
        VehicleLayout.Seat s = layout().seats[pick.seat()];
        yield point(s.f(), s.r(), 0.95);
      }
      case BED ->
        point(pts().bed());
      case STORAGE ->
        point(layout().storage.get(pick.seat()).anchor());
    };
  }

  /**
   * Quits early when the rider is not on this truck, has no seat, or already has a bail pending,
   * so a repeated request cannot restart the timer. At 0.55 or less the rider just exits normally.
   * Otherwise pending board or leave entries are cleared, the door is opened and the throw is
   * either done now or left to bailTick.
   */
  private void bail(ServerPlayer rider) {
    int seat = seatOf(rider);
    if (rider.getVehicle() != this || seat < 0 || bails.containsKey(rider.getId()))
      return;
    if (bailSpeed() <= 0.55) {
      exitByKey(rider);
      return;
    }
    leaves.remove(rider.getId());
    boards.remove(rider.getId());
    setLeaving(seat, false);
    int key = doorKey(seat);
    // NO_DOOR means the seat has no door. Its bit is then cleared because nothing was
    // shut.
    boolean shut = key != NO_DOOR && !doorKeyOpen(key);
    byte bits = entityData.get(LEAVE_SHUT);
    entityData.set(LEAVE_SHUT, (byte) (shut ? bits | 1 << seat : bits & ~(1 << seat)));
    openDoorKey(key);
    // The hold lasts 10 ticks past the bail delay of ticks(0.3), so it outlives the pending throw.
    if (key == -1 || key == -2)
      windHeld[key == -2 ? 1 : 0] = tickCount + ticks(0.3) + BAIL_DOOR_HELD;
    else if (key >= 0)
      partWindHeld[key] = tickCount + ticks(0.3) + BAIL_DOOR_HELD;
    if (getInWay(seat) == GetInMove.Way.INSTANT) {
      throwOut(rider);
      return;
    }
    bails.put(rider.getId(), tickCount);
    entityData.set(BAILING, (byte) (entityData.get(BAILING) | 1 << seat));
  }

  /**
   * Gathers due ids first and removes them afterwards, so bails is never changed while its entry
   * set is being iterated. A rider who has gone or already left the truck is only dropped from the
   * map.
   */
  private void bailTick() {
    if (bails.isEmpty())
      return;
    List<Integer> due = new ArrayList<>();
    for (var e : bails.entrySet()) {
      if (tickCount >= e.getValue() + ticks(0.3))
        due.add(e.getKey());
    }
    for (int id : due) {
      bails.remove(id);
      if (level().getEntity(id) instanceof ServerPlayer rider
          && rider.getVehicle() == this)
        throwOut(rider);
    }
  }

  private double bailSpeed() {
    return getControllingPassenger() != null ? Math.max(speed(), acceptedSpeed) : speed();
  }

  /**
   * The launch velocity is the truck's last motion plus 0.3 sideways toward the seat's side plus
   * 0.25 upward. An unknown seat uses side -1. The sideways vector is the world difference between
   * local points (0, side, 0) and the origin, so it turns with the truck. hurtMarked pushes the
   * new velocity to the client.
   */
  private void throwOut(ServerPlayer rider) {
    boolean driven = getControllingPassenger() != null;
    double v = bailSpeed();
    int seat = seatOf(rider);
    double side = seat >= 0 ? getInSide(seat) : -1.0;

    Vec3 way = driven ? lastStep : new Vec3(getX() - xo, getY() - yo, getZ() - zo);
    Vec3 out = point(0, side, 0).subtract(point(0, 0, 0)).normalize().scale(0.3);
    rider.stopRiding();
    rider.setDeltaMovement(way.add(out).add(0, 0.25, 0));
    rider.hurtMarked = true;
    rider.fallDistance = 0;
    // Damage grows past 3 m/s. Example: 8 m/s gives (8 - 3) * 0.6 = 3.0, while 3 m/s or less gives
    // none.
    float hurt = (float) ((v - BAIL_SAFE) * BAIL_HURT);
    if (hurt > 0)
      rider.hurt(damageSources().fall(), hurt);
    Vettura.LOGGER.info("Bail at {} m/s: {} hurt", String.format("%.1f", v), hurt);
  }

  /**
   * Due opens run before due shuts in the same tick. Every due entry is removed, even an opening
   * key that no longer fits the layout and so is skipped.
   */
  private void shutTick() {
    if (!openAt.isEmpty()) {
      var open = openAt.entrySet().iterator();
      while (open.hasNext()) {
        var e = open.next();
        if (tickCount < e.getValue())
          continue;
        openDoorKey(e.getKey());
        open.remove();
      }
    }
    if (shutAt.isEmpty())
      return;
    var it = shutAt.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      if (tickCount < e.getValue())
        continue;
      int k = e.getKey();
      if (k < 0)
        setDoorOpen(k == -2, false);
      else if (k < layout().openings.size())
        setPartOpen(k, false);
      it.remove();
    }
  }

  /**
   * A seat that names its own door may leave if that opening does not exist or is open. Otherwise
   * only seats 0 and 1 with a cab door key depend on the door of their side. A rider with no seat
   * (-1) always passes.
   */
  public boolean mayGetOut(Entity rider) {
    int seat = seatOf(rider);
    String door = seat >= 0 ? layout().seats[seat].door() : null;
    if (door != null)
      return layout().opening(door) < 0 || partOpen(layout().opening(door));
    if (!layout().hasDoors())
      return true;
    if (seat != 0 && seat != 1)
      return true;
    if (doorKey(seat) == NO_DOOR)
      return true;
    return doorOpen(layout().seats[seat].right());
  }

  /**
   * Only seats that have an aisle stand up, and then only while the door for that seat exists and
   * is shut.
   */
  public boolean standsUp(Entity rider) {
    int seat = seatOf(rider);
    if (seat < 0 || layout().aisle(seat) == null)
      return false;
    int key = doorKey(seat);
    return key != NO_DOOR && !doorKeyOpen(key);
  }

  /**
   * Dismounts only at 0.55 or less, and only while no leave, board or bail is pending for the
   * rider, so it cannot cut across those moves.
   */
  private void standUp(ServerPlayer rider) {
    if (rider.getVehicle() != this || !standsUp(rider) || speed() > 0.55
        || leaves.containsKey(rider.getId()) || boards.containsKey(rider.getId())
        || bails.containsKey(rider.getId()))
      return;
    rider.stopRiding();
  }

  /**
   * Only seats 0 and 1 reach cab stowage. The eye ray is taken into truck-local space. near starts
   * at 1.6 and drops to each hit's distance, so compartments, then the wheel, then the loose key
   * box win only when closer. The ignition check uses a fixed 1.6, so when it hits and yields an
   * action it replaces any earlier pick.
   */
  @Nullable
  private Offer stowageFor(Player player) {
    int seat = seatOf(player);
    if (seat != 0 && seat != 1)
      return null;
    Offer best = null;
    double[] o = local(viewEye(player));
    double[] d = localDir(player.getViewVector(1));
    CabStowage.KeySpot key = keySpot();
    double near = STOWAGE_REACH;
    // A layout without stowage loops over an empty array and offers no compartment.
    for (CabStowage.Compartment c : layout().stowage ? CabStowage.Compartment.values()
        : new CabStowage.Compartment[0]) {
      double t = CabStowage.box(c).hit(o, d, near);
      if (t < 0)
        continue;
      boolean open = compartmentOpen(c);
      Action a;
      if (open && key.in == c)
        a = Action.TAKE_KEY;
      else
        a = switch (c) {
          case VISOR_L, VISOR_R -> open ? Action.VISOR_UP : Action.VISOR_DOWN;
          case GLOVEBOX -> open ? Action.CLOSE_GLOVEBOX : Action.OPEN_GLOVEBOX;
          case ASHTRAY -> open ? Action.CLOSE_ASHTRAY : Action.OPEN_ASHTRAY;
        };
      near = t;
      best = new Offer(a, viewEye(player).add(player.getViewVector(1).scale(t)),
          new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), c);
    }
    if (seat == 0 && !wheelHeld()) {
      double t = CabStowage.wheelHit(layout(), o, d, near);
      if (t >= 0) {
        near = t;
        best = new Offer(Action.GRIP_WHEEL,
            viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
      }
    }
    if (key.box != null) {
      double t = key.box.hit(o, d, near);
      if (t >= 0) {
        near = t;
        best = new Offer(Action.TAKE_KEY, viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
      }
    }
    double t = vehicleType().noKey ? -1 : CabStowage.IGNITION_BOX.hit(o, d, STOWAGE_REACH);
    if (t >= 0) {
      // With the key in the ignition and the engine running, no action is made and the earlier
      // best stands.
      Action a = key == CabStowage.KeySpot.IGNITION ? (engineRunning() ? null : Action.TAKE_KEY)
          : (VehicleKeyItem.carries(player, this) ? Action.PUT_KEY_IN : Action.NO_KEY);
      if (a != null)
        best = new Offer(a, viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
    }
    return best;
  }

  /**
   * The passenger side is the right door on left-hand drive and the left door on right-hand drive.
   * Example: rightHandDrive false with the right door gives passengerSide true, which picks seat 1
   * when it exists and is in the cab. Otherwise seat 0 is chosen.
   */
  private int doorSeat(boolean right) {
    VehicleLayout.Seat[] seats = layout().seats;
    boolean passengerSide = right != layout().rightHandDrive();
    return passengerSide && seats.length > 1 && seats[1].cab() ? 1 : 0;
  }

  /**
   * Only a cab rider of this truck at 0.55 or less may move. Targets are empty cab seats within
   * 0.3 fore and aft of the current seat, which keeps them in the same row. The nearest hit within
   * 2.0 along the look ray wins.
   */
  @Nullable
  private Offer moveOverFor(Player player) {
    if (player.getVehicle() != this || speed() > 0.55)
      return null;
    int seat = seatOf(player);
    VehicleLayout.Seat[] seats = layout().seats;
    if (seat < 0 || seat >= seats.length || !seats[seat].cab())
      return null;
    double[] o = local(viewEye(player));
    double[] d = localDir(player.getViewVector(1));
    int best = -1;
    double bestT = Double.MAX_VALUE;
    for (int other = 0; other < seats.length; other++) {
      if (other == seat || !seats[other].cab() || seated(other)
          || Math.abs(seats[other].f() - seats[seat].f()) > ROW_SPAN)
        continue;
      double t = layout().cabSeatHit(other, o, d, 2.0);
      if (t >= 0 && t < bestT) {
        best = other;
        bestT = t;
      }
    }
    if (best < 0)
      return null;
    VehicleLayout.Seat s = seats[best];
    return new Offer(Action.MOVE_OVER, point(s.f(), s.r(), 0.95),
        new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, bestT, best));
  }

  /**
   * Only the main hand acts, and a held repair kit takes priority over any offer. The client
   * returns the same result the server will give: CONSUME for pouring and SUCCESS for everything
   * else. Filler and charger actions skip the access check. A veto from VehicleApiHooks still
   * returns SUCCESS.
   */
  InteractionResult interactPart(Player player, InteractionHand hand) {
    if (hand != InteractionHand.MAIN_HAND)
      return InteractionResult.PASS;
    ItemStack held = player.getMainHandItem();
    if (held.getItem() instanceof RepairKitItem)
      return RepairKitItem.begin(player, hand, this);
    Offer offer = actionFor(player);
    if (offer == null)
      return InteractionResult.PASS;
    if (level().isClientSide)
      return (offer.action() == Action.REFUEL || offer.action() == Action.STOP_POUR)
          ? InteractionResult.CONSUME
          : InteractionResult.SUCCESS;
    boolean filler = switch (offer.action()) {
      case OPEN_FILLER, CLOSE_FILLER, REFUEL, OPEN_CHARGER, CLOSE_CHARGER, STOP_POUR -> true;
      default -> false;
    };
    if (!filler && VehicleAccess.keepsOut(this, player))
      return InteractionResult.SUCCESS;
    if (!VehicleApiHooks.interact(this, player, offer.action(), offer.pick() != null ? offer.pick().seat() : -1))
      return InteractionResult.SUCCESS;
    switch (offer.action()) {
      // The hood, tailgate, filler and charger toggle their current state whether the action says
      // open or close. Doors and openings take their new state from the action.
      case OPEN_HOOD, CLOSE_HOOD -> setHoodOpen(!hoodOpen());
      case OPEN_DOOR, CLOSE_DOOR ->
        setDoorOpen(offer.pick().zone() == VehicleLayout.Zone.DOOR_R,
            offer.action() == Action.OPEN_DOOR);
      // Entering through a doorway uses the picked seat, while entering through a door uses the
      // seat doorSeat assigns to that side.
      case GET_IN -> {
        if (offer.pick().zone() == VehicleLayout.Zone.DOORWAY)
          sit(player, offer.pick().seat());
        else
          sit(player, doorSeat(offer.pick().zone() == VehicleLayout.Zone.DOOR_R));
      }
      case OPEN_TAILGATE, CLOSE_TAILGATE -> setTailgateOpen(!tailgateOpen());
      case OPEN_FILLER, CLOSE_FILLER -> setFillerOpen(!fillerOpen());
      case REFUEL, STOP_POUR ->
        Refuelling.pour(player, InteractionHand.MAIN_HAND, tank, fuelOpening(),
            vehicleType.fuel);
      case OPEN_CHARGER, CLOSE_CHARGER -> setChargerOpen(!chargerOpen());
      case OPEN_PART, CLOSE_PART, OPEN_PART_DOOR, CLOSE_PART_DOOR ->
        setPartOpen(offer.pick().seat(),
            offer.action() == Action.OPEN_PART || offer.action() == Action.OPEN_PART_DOOR);
      case SIT -> sit(player, offer.pick().seat());
      case MOVE_OVER -> moveOver(player, offer.pick().seat());
      case OPEN_STORAGE -> {
        int i = offer.pick().seat();
        if (player instanceof ServerPlayer server && storageReachable(i, player))
          storages()[i].open(server, layout().storage.get(i).kind());
      }
      case VISOR_DOWN, VISOR_UP, OPEN_GLOVEBOX, CLOSE_GLOVEBOX, OPEN_ASHTRAY,
          CLOSE_ASHTRAY ->
        toggleCompartment(offer.compartment());
      case TAKE_KEY -> {
        if (player instanceof ServerPlayer server)
          giveKey(server);
      }
      case PUT_KEY_IN -> {
        if (player instanceof ServerPlayer server)
          insertKey(server);
      }
      case GRIP_WHEEL -> {
        if (getControllingPassenger() == player)
          setWheelHeld(true);
      }
      case PULL_OUT -> pullOut(player);
      default -> {
      }
    }
    return (offer.action() == Action.REFUEL || offer.action() == Action.STOP_POUR)
        ? InteractionResult.CONSUME
        : InteractionResult.SUCCESS;
  }

  public InteractionResult interact(Player player, InteractionHand hand) {
    return interactPart(player, hand);
  }

  @Override
  public boolean fuelOpen() {
    // A removed truck always reports its filler as closed.
    return fillerOpen() && !isRemoved();
  }

  @Override
  public Vec3 fuelOpening() {
    double[] n = layout().fillNeck;
    return point(n[0], n[1], n[2]);
  }

  @Override
  @Nullable
  public IFluidHandler fuelHandler() {
    // Returns null while the filler is shut or the truck is electric, so pouring has no tank to
    // fill.
    return fillerOpen() && !electric() ? tank : null;
  }

  @Override
  public String fuelRefusal() {
    return vehicleType.fuel.refusal();
  }

  /**
   * Keys of the arrays inside the SEATS tag.
   */
  private static final String R = "r", L = "l";

  public boolean seated(int seat) {
    return rider(seat) >= 0;
  }

  private int rider(int seat) {
    return seatValue(R, seat, -1);
  }

  private void setRider(int seat, int id) {
    setSeatValue(R, seat, id, -1);
  }

  private boolean leaving(int seat) {
    return seatValue(L, seat, 0) != 0;
  }

  private void setLeaving(int seat, boolean on) {
    setSeatValue(L, seat, on ? 1 : 0, 0);
  }

  private int[] seatArray(String key) {
    return entityData.get(SEATS).getIntArray(key);
  }

  /**
   * A missing array, a negative seat or a seat past the end all read as none.
   */
  private int seatValue(String key, int seat, int none) {
    int[] a = seatArray(key);
    return seat >= 0 && seat < a.length ? a[seat] : none;
  }

  /**
   * A negative seat is ignored. An unchanged value is skipped so no needless sync is sent. The
   * array grows padded with none; example: [5] with seat 2 and value 7 (none -1) becomes [5, -1,
   * 7]. The stored tag is copied rather than edited so the synced data sees a new value.
   */
  private void setSeatValue(String key, int seat, int value, int none) {
    if (seat < 0)
      return;
    CompoundTag old = entityData.get(SEATS);
    int[] a = old.getIntArray(key);
    // Past the array end, writing none changes nothing because reads already return none there.
    if (seat < a.length ? a[seat] == value : value == none)
      return;
    int[] b = Arrays.copyOf(a, Math.max(a.length, seat + 1));
    for (int i = a.length; i < b.length; i++)
      b[i] = none;
    b[seat] = value;
    CompoundTag t = old.copy();
    t.putIntArray(key, b);
    entityData.set(SEATS, t);
  }

  /**
   * True only for the controlling passenger of a truck, and only while that truck has its wheel
   * held or keyHand is set.
   */
  public static boolean driving(Entity player) {
    return player.getVehicle() instanceof PickupTruckEntity truck
        && truck.getControllingPassenger() == player
        && (truck.wheelHeld() || truck.keyHand());
  }



    /**
     * Set only on the server in removePassenger; dismountSpot compares a passenger's id with
     * leftId, and on a mismatch it falls back to the driver seat's layout and skips the aisle and
     * boarding steps.
     */
    private int leftId = -1;        // the rider who just got off
    private int leftSeat = -1;      // the seat they sat in
    /**
     * Recorded only for server players, in getDismountLocationForPassenger.
     */
    private int exitId = -1;        // the last player given a dismount spot
    /** Each rider's seat as last placed; none means a fresh get-in. */
    private final Map<Integer, Integer> lastSeat = new HashMap<Integer, Integer>();



    /** Client: rider id to the tick their climb-out began. */
    private final Map<Integer, Integer> leaves = new HashMap<Integer, Integer>();

    /**
     * Linear scan of the rider id array, whose index is the seat number; a passenger that rides
     * but holds no slot gets -1.
     */
    public int seatOf(Entity passenger) {
        int[] riders = seatArray("r");
        for (int i = 0; i < riders.length; i++) if (riders[i] == passenger.getId()) return i;
        return -1;
    }
    /**
     * Refuses a taken seat, a player who already rides something, or a sneaking player.
     */
    public boolean sit(Player player, int seat) {
        if (seated(seat) || player.isPassenger() || player.isShiftKeyDown()) return false;
        // Set first, because startRiding places the rider at once by their seat.
        setRider(seat, player.getId());
        if (player.startRiding(this)) return true;
        // Release the claim so a refused mount does not leave the seat marked as taken.
        setRider(seat, -1);
        return false;
    }
    /** Get out exactly as the key does. */
    public void devExitByKey(ServerPlayer rider) { exitByKey(rider); }

    /** Move a riding player into this seat, for checking it without driving. */
    public void devSeat(int seat) {
        // Every seated player is tried in turn, but moveOver stops once the target is taken, so
        // only the first one found moves.
        if (seat < 0 || seat >= layout().seats.length || seated(seat)) return;
        for (Entity e : getPassengers()) if (e instanceof Player p && seatOf(p) >= 0) moveOver(p, seat);
    }

    /** Seat a player and report whether that seat's aisle is clear. */
    public String devSeatCheck(int seat) {
        // A string report for manual checks, so bad input yields a message rather than an
        // exception.
        if (seat < 0 || seat >= layout().seats.length) return "no such seat (" + layout().seats.length + ")";
        devSeat(seat);
        Player rider = null;
        // Keeps the last seated player in passenger order.
        for (Entity e : getPassengers()) if (e instanceof Player p && seatOf(p) >= 0) rider = p;
        if (rider == null) return "no rider";
        // A null aisle means the seat has no inside walkway to test.
        double[] a = layout().aisle(seat);
        String at = "in seat " + seatOf(rider);
        if (a == null) return at + ", no aisle";
        return at + String.format(", aisle [%.2f, %.2f, %.2f] ", a[0], a[1], a[2])
                + (free(rider, point(a[0], a[1], a[2]), INSIDE_SLACK) ? "free" : "BLOCKED");
    }

    /**
     * Frees the old slot before claiming the new one; does nothing when the player has no seat or
     * the target is occupied.
     */
    private void moveOver(Player player, int seat) {
        int from = seatOf(player);
        if (from < 0 || seated(seat)) return;
        setRider(from, -1);
        setRider(seat, player.getId());
    }

    /** One passenger per seat. */
    @Override protected boolean canAddPassenger(Entity passenger) {
        // Counts all passengers, not free slots, so a passenger without a slot still uses up room.
        return getPassengers().size() < layout().seats.length;
    }

    /** Seat index to the rider who last held it. */
    private final Map<Integer, UUID> savedSeats = new HashMap<Integer, UUID>();

    /**
     * Slack handed to free() when testing an aisle point inside the body.
     */
    private static final double INSIDE_SLACK = 0.13;


    /** Give a returning rider their saved seat, else the driver's seat, else the first free one. */
    @Override protected void addPassenger(Entity passenger) {
        // Super runs first so the passenger is listed before a seat is chosen; the client stops
        // here, so seat choice and the entered hook happen only on the server.
        super.addPassenger(passenger);
        if (level().isClientSide) return;
        // A seat already claimed, as sit does before startRiding, is kept.
        if (seatOf(passenger) < 0) {
            int seat = -1;
            // Takes the first saved seat, in map iteration order, that belongs to this rider,
            // still exists in the layout and is empty.
            for (Map.Entry<Integer, UUID> e : savedSeats.entrySet())
                if (seat < 0 && e.getValue().equals(passenger.getUUID()) && e.getKey() < layout().seats.length && !seated(e.getKey())) seat = e.getKey();
            if (seat < 0 && !seated(0)) seat = 0;
            for (int i = 0; i < layout().seats.length && seat < 0; i++) if (!seated(i)) seat = i;
            // Drops the reservation once used; if every seat is full the passenger stays unseated
            // and positionRider leaves them alone.
            if (seat >= 0) { setRider(seat, passenger.getId()); savedSeats.remove(seat); }
        }
        VehicleApiHooks.entered(this, passenger, seatOf(passenger));
    }

    @Override protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        int seat = seatOf(passenger);
        if (seat < 0) return;
        VehicleLayout.Seat s = layout().seats[seat];
        // The previous value is null only on the first placement since removePassenger cleared the
        // entry, which marks a fresh get-in.
        Integer last = lastSeat.put(passenger.getId(), seat);
        double yaw = Math.toRadians(s.yaw());

        if (last == null && passenger instanceof Player) {
            // A fresh get-in: note where the eye started, in the truck's frame.
            double[] from = local(passenger.getEyePosition());
            // Horizontal distance in the truck's frame from the starting eye to the seated eye; a
            // start 3 blocks away is animated, one 0.5 blocks away is not.
            double dx = from[0] - (s.f() + Math.cos(yaw) * s.eyeAheadLying());
            double dy = from[1] - (s.r() + Math.sin(yaw) * s.eyeAheadLying());
            double d = Math.sqrt(dx * dx + dy * dy);
            int key = doorKey(seat);
            // Only a walk of some length from outside the body is animated.
            if (d > 0.8 && d < 8.0 && (layout().aisle(seat) == null || !insideBody(passenger)))
                boards.put(passenger.getId(), new double[]{from[0], from[1], from[2], tickCount,
                        key == NO_DOOR || doorKeyOpen(key) ? 0.0 : 1.0});
        }

        if (level().isClientSide) {
            boolean going = leaving(seat);
            // putIfAbsent keeps the tick the leave began for as long as the synced flag stays set;
            // the entry goes once the flag clears.
            if (going) leaves.putIfAbsent(passenger.getId(), tickCount);
            else leaves.remove(passenger.getId());
            // Same start-tick bookkeeping for the seat's bit in the synced BAILING mask.
            if ((entityData.get(BAILING) & (1 << seat)) != 0) bails.putIfAbsent(passenger.getId(), tickCount);
            else bails.remove(passenger.getId());
        }

        // A null moment means the get-in animation is done, so its record is dropped.
        GetInMove.Moment going = riderMove(passenger, 0.0f);
        if (going == null) boards.remove(passenger.getId());

        // Seated eye point in the frame [ahead, across, up], pushed forward along the seat's yaw
        // by the lying eye offset.
        double[] at = {
                s.f() + Math.cos(yaw) * s.eyeAheadLying(),
                s.r() + Math.sin(yaw) * s.eyeAheadLying(),
                s.cushion() + s.eyeOverLying()
        };
        if (going != null) at = moveEye(passenger, seat, going, at);
        Vec3 eye = point(at[0], at[1], at[2]);
        // Subtracting eye height puts the eye, not the feet, on the computed point.
        move.accept(passenger, eye.x, eye.y - passenger.getEyeHeight(), eye.z);
        // Turn the rider's view with the truck.
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
        clampRotation(passenger, s);
    }

    @Override public int riderSeatIndex(Entity passenger) {
        return seatOf(passenger);
    }

    @Override public @Nullable RiderSeat riderSeat(int index, float partialTick) {
        if (index < 0 || index >= layout().seats.length) return null;
        VehicleLayout.Seat s = layout().seats[index];
        Vec3 origin = renderPosition(this, partialTick);
        Quaternionf q = orientation(partialTick, new Quaternionf());
        boolean cab = s.cab();
        double floor = cab ? layout().cabFloor : layout().bedFloor;
        // model takes [across, up, -ahead], so layout points are reordered on the way in.
        Vec3 cushion = model(origin, q, s.r(), s.cushion(), -s.f());
        // The seat's own frame: the truck's orientation turned by the seat's yaw.
        Quaternionf frame = new Quaternionf(q).rotateY((float) Math.toRadians(-s.yaw()));
        RiderSeat.Kind kind = index == 0 ? RiderSeat.Kind.DRIVER
                : cab ? RiderSeat.Kind.PASSENGER : RiderSeat.Kind.BENCH;
        // Which cab door this seat owns: 1 right, -1 left, 0 none.
        int side = cab ? (s.right() ? 1 : -1) : 0;
        float angle = cab ? doorAngle(s.right(), partialTick) : 0.0f;
        Map<String, Vec3> anchors = new HashMap<String, Vec3>();
        boolean driver = kind == RiderSeat.Kind.DRIVER;
        // The door value is the current angle over the layout's door angle, so 0 is shut; only the
        // driver gets wheel hold and key reach.
        RiderSeat seat = new RiderSeat(kind, cushion, frame, side, angle / layout().doorAngle, anchors,
                driver ? wheelHold(partialTick) : 1.0f, driver ? keyReach(partialTick) : 0.0f,
                s.scale());
        // Feet rest on the floor a little ahead of the cushion.
        double ahead = cab ? 0.4 : 0.3;
        // Feet rest 0.1 either side of centre, at floor height measured from the cushion, a little
        // ahead.
        anchors.put("floor_l", seat.local(-0.1, floor - s.cushion(), -ahead));
        anchors.put("floor_r", seat.local(0.1, floor - s.cushion(), -ahead));
        if (kind == RiderSeat.Kind.DRIVER) {
            driverHands(partialTick);
            if (spec().singleTrack) {
                // Both hands on the handlebars, turned with them.
                double bars = wheelTurn(partialTick);
                anchors.put("grip_l", model(origin, q, layout().grip(false, bars, 0.0)));
                anchors.put("grip_r", model(origin, q, layout().grip(true, bars, 0.0)));
                anchors.put("wheel_hub", model(origin, q, layout().hub));
                anchors.put("wheel_axis", model(origin, q, layout().axis));
                anchors.put("wheel_rim", model(origin, q, layout().grip(true, bars, 0.0)));
                driverFeet(partialTick);
                VehicleLayout l = layout();
                // The press is scaled by footAt, so the pedal sinks only once the foot is on the
                // brake; with travel 0.1, footDown 0.5 and footAt 1 it sinks 0.05 down and 0.05
                // forward.
                double press = l.pedalTravel * footDown * footAt;
                anchors.put("pedal_r", model(origin, q, l.pedalBrake[0],
                        l.pedalBrake[1] - press, l.pedalBrake[2] - press));
                // The left foot flicks up from its rest while the shift hand is moving.
                double flick = Math.sin(Math.PI * Mth.clamp(lever.hand, 0.0, 1.0)) * 0.05;
                anchors.put("pedal_l", model(origin, q, l.footRest[0], l.footRest[1] + flick,
                        l.footRest[2] - flick * 0.5));
                keyAnchors(anchors, origin, q, partialTick);
                return seat;
            }
            // The hand on the driving side stays on the wheel.
            boolean rhd = layout().rightHandDrive();
            // The wheel hand is the right one on a right-hand drive layout.
            anchors.put(rhd ? "grip_r" : "grip_l",
                    model(origin, q, layout().grip(rhd, Math.toRadians(hands.angle[0]), hands.lift[0])));
            // The other hand reaches for the transfer lever only while the shift lever is idle.
            boolean onTransfer = layout().hasTransfer() && lever.hand <= 0.0 && !lever.handGoing
                    && transferLever.hand > 0.0;
            double reach = onTransfer ? transferLever.hand : lever.hand;
            boolean going = onTransfer ? transferLever.handGoing : lever.handGoing;
            // While reaching, the start point is the wheel grip with no lift, at the hand's angle
            // only while it is still moving; rightHand then combines rim and knob by reach.
            double[] rim = reach > 0.0
                    ? layout().grip(!rhd, going ? Math.toRadians(hands.angle[1]) : 0.0, 0.0)
                    : layout().grip(!rhd, Math.toRadians(hands.angle[1]), hands.lift[1]);
            double[] knob = onTransfer ? layout().transferKnob(transferLever.fore)
                    : layout().knob(lever.fore, lever.across);
            anchors.put(rhd ? "grip_l" : "grip_r",
                    model(origin, q, VehicleLayout.rightHand(rim, knob, reach)));
            anchors.put("wheel_hub", model(origin, q, layout().hub));
            anchors.put("wheel_axis", model(origin, q, layout().axis));
            anchors.put("wheel_rim", model(origin, q, layout().grip(true, 0.0, 0.0)));
            // The shift knob anchor always follows the main lever, even while the hand is on the
            // transfer lever.
            anchors.put("shift_knob", model(origin, q, layout().knob(lever.fore, lever.across)));
            if (layout().hasTransfer())
                anchors.put("transfer_knob", model(origin, q, layout().transferKnob(transferLever.fore)));
            driverFeet(partialTick);
            VehicleLayout l = layout();
            // The right foot arcs up a little as it moves between accelerator and brake.
            double over = Math.sin(Math.PI * footAt) * 0.04;
            double down = l.pedalTravel * footDown;
            anchors.put("pedal_r", model(origin, q, Mth.lerp(footAt, l.pedalAccel[0], l.pedalBrake[0]),
                    Mth.lerp(footAt, l.pedalAccel[1], l.pedalBrake[1]) + over - down,
                    Mth.lerp(footAt, l.pedalAccel[2], l.pedalBrake[2]) - down));
            // No clutch on an automatic or electric: the left foot stays on its rest.
            double clutch = spec().automatic || electric() ? 0.0 : Math.min(1.0, clutchDown * 2.5);
            double left = clutch > 0.0 ? l.pedalTravel * 1.2 * clutchDown : 0.0;
            anchors.put("pedal_l", model(origin, q, Mth.lerp(clutch, l.footRest[0], l.pedalClutch[0]),
                    Mth.lerp(clutch, l.footRest[1], l.pedalClutch[1]) + Math.sin(Math.PI * clutch) * 0.03 - left,
                    Mth.lerp(clutch, l.footRest[2], l.pedalClutch[2]) - left));
            keyAnchors(anchors, origin, q, partialTick);
        }
        // Cab door handles; the seat's own opening below overrides these anchors when it exists.
        if (side != 0 && layout().hasDoors()) {
            anchors.put("door_pull", model(origin, q, layout().door(side, layout().pull, angle)));
            anchors.put("door_outer", model(origin, q, layout().door(side, layout().outer, angle)));
        }
        // The seat's own opening: the boarding handle pair when set, the opening's handle otherwise,
        // both swung with the opening. Points go out as [r, y, -f].
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            VehicleLayout.Opening o = layout().openings.get(through);
            VehicleLayout.Boarding b = s.boarding();
            double turn = partAngle(through, partialTick);
            double[] out = b != null && b.handleOut() != null ? b.handleOut() : o.handle();
            double[] in = b != null && b.handleIn() != null ? b.handleIn()
                    : new double[]{out[0], out[1] - getInSide(index) * 0.12, out[2]};
            out = o.swing(out, turn);
            in = o.swing(in, turn);
            anchors.put("door_outer", model(origin, q, out[1], out[2], -out[0]));
            anchors.put("door_pull", model(origin, q, in[1], in[2], -in[0]));
        }
        double[] entry = entrySpot(index);
        // The entry spot is placed at ground height, 0 up.
        anchors.put("entry", model(origin, q, entry[1], 0.0, -entry[0]));
        return seat;
    }

    /** Driver hand targets on the key: the grip point, its axis and its up direction. */
    private void keyAnchors(Map<String, Vec3> anchors, Vec3 origin, Quaternionf q, float partialTick) {
        // Grip sits 0.085 out along the key direction, the axis point 0.1 back along it and the up
        // point 0.1 along the turned up vector.
        double[] key = keyAt(partialTick);
        double[] out = layout().keyOut();
        // A key still being inserted is not turned yet.
        double[] up = layout().keyUp(keyInserting && !keyInIgnition() ? 0 : keyTurn(partialTick));
        // Held a little out along the key from its tip.
        double[] g = {key[0] + out[0] * 0.085, key[1] + out[1] * 0.085, key[2] + out[2] * 0.085};
        anchors.put("key_r", model(origin, q, g));
        anchors.put("key_axis", model(origin,
                q, g[0] - out[0] * 0.1, g[1] - out[1] * 0.1, g[2] - out[2] * 0.1));
        anchors.put("key_up", model(origin,
                q, g[0] + up[0] * 0.1, g[1] + up[1] * 0.1, g[2] + up[2] * 0.1));
    }

    /** A model-space point turned by q and placed at origin. */
    private static Vec3 model(Vec3 origin, Quaternionf q, double x, double y, double z) {
        // Rotates the offset in single precision before adding it to the double-precision origin.
        Vector3f v = q.transform(new Vector3f((float) x, (float) y, (float) z));
        return origin.add(v.x, v.y, v.z);
    }

    private static Vec3 model(Vec3 origin, Quaternionf q, double[] p) {
        return model(origin, q, p[0], p[1], p[2]);
    }

    /** Blocks per second over the last tick. */
    public double speed() {
        // Distance since the last tick times 20 ticks per second; moving 0.5 blocks in a tick
        // gives 10.
        double dx = getX() - xo;
        double dy = getY() - yo;
        double dz = getZ() - zo;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
    }

    /**
     * Reapplies the seat's look limit each time the rider turns.
     */
    @Override public void onPassengerTurned(Entity passenger) {
        int seat = seatOf(passenger);
        if (seat >= 0) clampRotation(passenger, layout().seats[seat]);
    }

    private void clampRotation(Entity passenger, VehicleLayout.Seat s) {
        // The body faces the way the seat does; the view is held within the seat's look cone.
        float facing = getYRot() + s.yaw();
        if (passenger instanceof LivingEntity living) living.setYBodyRot(facing);
        float f = Mth.wrapDegrees(passenger.getYRot() - facing);
        float g = Mth.clamp(f, -s.look(), s.look());
        passenger.yRotO += g - f;
        passenger.setYRot(passenger.getYRot() + g - f);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /** Whether this seat's leave ends with pushing the door shut. */
    private boolean leftShut(int seat) {
        // Each seat owns one bit of the synced byte.
        return seat >= 0 && (entityData.get(LEAVE_SHUT) & (1 << seat)) != 0;
    }

    @Override protected void removePassenger(Entity passenger) {
        // Read before the rider slot is cleared further down.
        int seat = seatOf(passenger);
        // Client: a bailing player is noted as a diver with their own tick count before their
        // records are cleared.
        if (level().isClientSide && passenger instanceof Player && bails.containsKey(passenger.getId()))
            DIVERS.put(passenger.getId(), new int[]{passenger.tickCount});
        // A rider leaving through a door that gets pushed shut behind them.
        if (level().isClientSide && passenger instanceof Player && leaves.containsKey(passenger.getId())) {
            // The seat comes from lastSeat, as last placed, and is checked against the layout
            // before use.
            Integer was = lastSeat.get(passenger.getId());
            if (was != null && was < layout().seats.length && getInWay(was) == GetInMove.Way.DOOR && leftShut(was))
                PUSHERS.put(passenger.getId(), new int[]{getId(), was, tickCount});
        }
        // Clearing these makes the next get-in count as fresh in positionRider.
        lastSeat.remove(passenger.getId());
        boards.remove(passenger.getId());
        leaves.remove(passenger.getId());
        bails.remove(passenger.getId());
        // Server only: the seat's leave and bail bits are cleared so the next rider does not
        // inherit them.
        if (!level().isClientSide && seat >= 0) {
            // This seat's leave is over, and so is any bail out of it.
            setLeaving(seat, false);
            entityData.set(BAILING, (byte) (entityData.get(BAILING) & ~(1 << seat)));
        }
        super.removePassenger(passenger);
        // Runs on both sides, unlike the slot release below.
        if (seat == 0) localKeyHand = -1;
        // The hook also fires with seat -1 for a passenger that never had a slot.
        if (!level().isClientSide) VehicleApiHooks.exited(this, passenger, seat);
        if (!level().isClientSide && seat >= 0) {
            setRider(seat, -1);
            // Out with the key in and the engine off: a living, connected driver takes the key along.
            if (seat == 0 && keyInIgnition() && !engineRunning() && passenger instanceof ServerPlayer player && player.isAlive() && !player.hasDisconnected())
                giveKey(player);
            // The driver's hands leave the wheel and the key.
            if (seat == 0) {
                setWheelHeld(false);
                entityData.set(KEY_HAND, (byte) 0);
            }
            // Read by dismountSpot to recover the seat just left.
            leftId = passenger.getId();
            leftSeat = seat;
        }
    }

    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Only server players have their chosen spot recorded.
        Vec3 spot = dismountSpot(passenger);
        if (passenger instanceof ServerPlayer) {
            exitId = passenger.getId();
            exitSpot = spot;
        }
        return spot;
    }

    /** Whether this passenger's exit was asked for by key; consumes it. */
    private boolean keyExit(LivingEntity passenger) {
        // True at most once per request; the flag is cleared on success.
        if (passenger.getId() != keyExitId) return false;
        keyExitId = -1;
        return true;
    }

    /**
     * Where a leaving rider lands: the aisle, the seat's boarding spot, its opening, the cab doors,
     * then the truck itself.
     */
    private Vec3 dismountSpot(LivingEntity passenger) {
        // The seat is known only when removePassenger has just recorded this passenger; otherwise
        // seat 0 supplies side and layout.
        int seat = passenger.getId() == leftId ? leftSeat : -1;
        VehicleLayout.Seat s = seat >= 0 ? layout().seats[seat] : layout().seats[0];
        double side = s.right() ? 1 : -1;
        double[] aisle = seat >= 0 ? layout().aisle(seat) : null;
        // The aisle is used only when the seat's own door is not open.
        int own = seat >= 0 ? doorKey(seat) : NO_DOOR;
        // A seat with no door has key NO_DOOR and so always tries its aisle.
        if (aisle != null && (own == NO_DOOR || !doorKeyOpen(own))) {
            Vec3 floor = free(passenger, point(aisle[0], aisle[1], aisle[2]), INSIDE_SLACK)
                    ? point(aisle[0], aisle[1], aisle[2]) : null;
            if (floor != null) return floor;
        }
        if (seat >= 0 && s.boarding() != null && s.boarding().entry() != null) {
            double[] e = s.boarding().entry();
            // The boarding entry point is projected to the ground; a null means no room there.
            Vec3 out = ground(passenger, point(e[0], e[1], 0));
            if (out != null) {
                int key = doorKey(seat);
                // A key exit schedules the door shut 0.15 seconds' worth of ticks later.
                if (key != NO_DOOR && keyExit(passenger)) shutAt.put(key, tickCount + ticks(0.15));
                return out;
            }
        }
        // Out through the seat's opening, past its end or its side, whichever it is nearer.
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            VehicleLayout.Box b = layout().openings.get(through).shut();
            double cf = (b.f0() + b.f1()) / 2.0, cr = (b.r0() + b.r1()) / 2.0;
            // Picks end or side by comparing the opening's centre, scaled by length and width:
            // with cf -2.5, cr 0, rear -2.6 and halfWidth 1 the end wins and the rider lands at
            // -3.4.
            boolean end = Math.abs(cf) / Math.max(0.5, Math.max(layout().front, -layout().rear)) > Math.abs(cr) / Math.max(0.3, layout().halfWidth);
            Vec3 out = ground(passenger, end ? point(cf + Math.signum(cf) * 0.9, cr, 0) : point(cf, cr + Math.signum(cr) * 0.9, 0));
            if (out != null) { if (keyExit(passenger)) shutAt.put(through, tickCount + ticks(0.15)); return out; }
        }
        // Their own side first, then the other; the right only when it has a door.
        if (s.cab()) {
            // The rider's own side first; the right side is skipped when the layout has no right
            // door.
            for (double sd : new double[]{side, -side}) {
                if (sd > 0 && !layout().rightDoor) continue;
                Vec3 out = ground(passenger, point(layout().exitF, sd * layout().exitR, 0));
                if (out != null) {
                    // The door is swung open on that side; shutAt uses -2 for the right door and
                    // -1 for the left.
                    if (layout().hasDoors()) setDoorOpen(sd > 0, true);
                    if (layout().hasDoors() && keyExit(passenger))
                        shutAt.put(sd > 0 ? -2 : -1, tickCount + ticks(0.15));
                    return out;
                }
            }
            // Falls back to the bed floor, then to a roof point returned without a room check.
            Vec3 bedFloor = pts().bed() == null ? null : onTruck(passenger, point(pts().bed()[0], 0, layout().bedFloor));
            if (bedFloor != null) return bedFloor;
            return point(pts().roof()[0], 0, layout().top - 0.05);
        }
        // Non-cab seats: the floor beside the seat, then the ground 1.4 out, and last that floor
        // point returned unchecked.
        Vec3 floor = onTruck(passenger, point(s.f(), side * 0.25, 0.775));
        if (floor != null) return floor;
        Vec3 out = ground(passenger, point(s.f() - 0.5, side * 1.4, 0));
        return out != null ? out : point(s.f(), side * 0.25, 0.775);
    }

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
    /**
     * Nine by seven grid used only to read the old single "Cargo" list when a save has no
     * "Storage" key.
     */
    public static final GridLayout CARGO_LAYOUT = GridLayout.of(9, 7);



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

    /*
     * Runs a drivable truck as a world entity whose visible and mechanical state lives in synced
     * entity data, so every client renders the same paint, openings, lamps, damage and stuck
     * projectiles. Loading writes each saved key into that synced data and then snaps the animated
     * opening angles to match. Saving reads the same getters back, so the two methods must change
     * together key by key. Damage, crush marks, stuck projectiles and holes live in helper objects
     * that are mirrored into synced compound tags after loading. Hitbox parts hand interaction and
     * damage to the truck, and the physics object, when present, takes tyre and hull state from the
     * damage model.
     */
    /*
     * The physics field may be null, and the methods below that touch it either do nothing or fall
     * back to values kept from the last load.
     */
    // The vehicle type's id.
    private static final EntityDataAccessor<String> TYPE = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.STRING);

    // Main and second paint colour.
    private static final EntityDataAccessor<Integer> PAINT = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);

    /**
     * Starts with the same default as PAINT; a save without Paint2 also copies the main paint into
     * it.
     */
    private static final EntityDataAccessor<Integer> PAINT2 = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);


    /** The openings the layout declares, one bit each. */
    private static final EntityDataAccessor<Byte> OPENINGS = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /**
     * Starts as -1L, every bit set; loading multiplies each layout opening's angle by
     * partSwing(i).
     */
    private static final EntityDataAccessor<Long> PART_SWING = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.LONG);
    /** The crushed body parts. */
    private static final EntityDataAccessor<CompoundTag> CRUSH = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Projectiles stuck in the body. */
    private static final EntityDataAccessor<CompoundTag> STUCK = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Bullet holes in the body. */
    private static final EntityDataAccessor<CompoundTag> HOLES = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Starts false; the saved Ghost key feeds ghostWish, not this flag.
     */
    private static final EntityDataAccessor<Boolean> GHOST = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);



    /**
     * Built with this truck as its owner; after loading, its damage and crush state is copied into
     * DAMAGE and CRUSH.
     */
    private final VehicleDamage damage = new VehicleDamage(this);


    /** The index of the stuck projectile the player looks at, or -1: the nearest one whose outer
     *  end lies close to the view ray, not farther than reach or the body part looked at. */
    int stuckLookedAt(Player player) {
        // The look vector from getViewVector is unit length, so the dot product below gives
        // distance along the ray.
        Vec3 eye = viewEye(player);
        Vec3 look = player.getViewVector(1.0F);
        VehicleLayout.Pick pick = pick(player);
        // The reach limit is 4.5 or the picked part's distance plus 0.6, whichever is smaller, so
        // projectiles behind the body the ray hits are skipped: a part picked at 2.0 gives a limit
        // of 2.6, which rejects one at t = 3.0.
        double limit = pick != null ? Math.min(4.5, pick.distance() + 0.6) : 4.5;
        int best = -1;
        double bestT = Double.POSITIVE_INFINITY;
        List<StuckProjectiles.Stuck> all = stuck.all();
        for (int i = 0; i < all.size(); i++) {
            StuckProjectiles.Stuck s = all.get(i);
            Vec3 in = s.world(this);
            // Tests the outer end, stepped 0.3 back along the projectile's direction from its
            // embedded point, since that is the end a player aims at.
            Vec3 out = in.subtract(direction(s).scale(0.3));
            Vec3 rel = out.subtract(eye);
            double t = rel.dot(look);
            // Keeps hits ahead of the eye and within the limit whose distance from the ray is
            // under 0.28, preferring the smallest t; on equal t the lower index wins.
            if (!(t < 0.0) && !(t > limit) && rel.subtract(look.scale(t)).length() < STUCK_LOOK && t < bestT) {
                bestT = t;
                best = i;
            }
        }
        return best;
    }

    /** The world direction of a stuck projectile, turned with the hinged part it sits in. */
    Vec3 direction(StuckProjectiles.Stuck s) {
        Vector3d v = new Vector3d(s.dx(), s.dy(), s.dz());
        // Projectiles in a hinged part, such as an open door, turn with that hinge; with no hinge
        // for the bone the local vector is used as stored.
        VehicleHull.Hinge h = VehicleHull.hinge(this, s.bone());
        if (h != null) {
            h.turn(v);
        }
        // Passes the local axes to point in the order -z, x, y; subtracting position() from the
        // resulting world point leaves an offset from the truck's origin, which serves as the
        // direction.
        return point(-v.z, v.x, v.y).subtract(position());
    }

    /** Pulls out the projectile the player looks at and hands its item over, or drops it. */
    private void pullOut(Player player) {
        // With nothing looked at the index is -1, and the null check below ends the call when
        // remove yields nothing.
        int i = stuckLookedAt(player);
        StuckProjectiles.Stuck s = stuck.remove(i);
        if (s == null) {
            return;
        }
        // Resyncs the STUCK data right after removal so clients stop drawing the projectile.
        stuckChanged();
        // An empty item gives nothing; otherwise a copy goes to the inventory, and when the
        // inventory cannot take it, another copy is dropped at the player.
        if (!s.item().isEmpty() && !player.getInventory().add(s.item().copy())) {
            player.drop(s.item().copy(), false);
        }
        // The removed entry still knows its place, so the pickup sound plays where the projectile
        // sat.
        Vec3 at = s.world(this);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4F, 1.4F);
    }

    public double coolantTemp() {
        // The fallback of 20.0 matches the Coolant default used when loading.
        return physics != null ? physics.drivetrain.coolant : 20.0;
    }

    /** Stops the engine of a wrecked truck. */
    void wreck() {
        if (physics != null) {
            // Only clears the running flag; without physics the call does nothing.
            physics.drivetrain.running = false;
        }
    }

    private void tyres() {
        if (physics == null) {
            return;
        }
        // Order matters: flat tyres go to physics first, then the damage model applies its state,
        // and last the hull value is derived from the type's base hull.
        physics.tyres(damage.flats());
        damage.applyTo(physics);
        physics.hull = damage.hull(spec().hull);
    }

    public boolean isPickable() {
        // Stays pickable until the entity is removed.
        return !isRemoved();
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        // Returns the shared array itself, not a copy, so callers see the same Part objects the
        // truck resizes.
        return parts;
    }

    /** A cube around the body, reaching at least 2.9 out and past the front and rear ends. */
    @Override
    public AABB getBoundingBoxForCulling() {
        Vec3 c = point(0, 0, 1.1);
        VehicleLayout l = layout();
        // The half extent covers the longer end plus 0.5 but never less than 2.9: front 3.2 and
        // rear -2.8 give 3.7, while front 2.0 and rear -2.1 give 2.6, raised to 2.9.
        double half = Math.max(2.9, Math.max(Math.abs(l.front), Math.abs(l.rear)) + 0.5);
        return new AABB(c.x - half, c.y - half, c.z - half, c.x + half, c.y + half, c.z + half);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE, "");
        // These paint and wear defaults match the fallbacks used when loading, so a fresh truck
        // and one loaded from a save without these keys look alike.
        builder.define(PAINT, 0x7B1E1A);
        builder.define(PAINT2, 0x7B1E1A);
        builder.define(WEAR, 0.45f);
        builder.define(HOOD, false);
        builder.define(TAILGATE, false);
        builder.define(DOOR_L, false);
        builder.define(DOOR_R, false);
        builder.define(FILLER, false);
        builder.define(CHARGER, false);
        builder.define(OPENINGS, (byte) 0);
        builder.define(LEAVE_SHUT, (byte) 0);
        builder.define(BAILING, (byte) 0);
        builder.define(FUEL, 0);
        builder.define(CHARGING, 0f);
        builder.define(BATTERY, 0f);
        builder.define(STORED, new CompoundTag());
        builder.define(DAMAGE, new CompoundTag());
        builder.define(CRUSH, new CompoundTag());
        builder.define(DOOR_SWING, 0xFFFF);
        builder.define(PART_SWING, -1L);
        builder.define(STUCK, new CompoundTag());
        builder.define(HOLES, new CompoundTag());
        builder.define(LAMPS, (byte) 0);
        builder.define(SIREN, (byte) 0);
        builder.define(AIR_HORN, false);
        builder.define(GHOST, false);
        builder.define(WIPER, (byte) 0);
        // The key starts in the ignition, the same spot loading falls back to for a missing or
        // unknown Key name.
        builder.define(KEY, (byte) CabStowage.KeySpot.IGNITION.ordinal());
        builder.define(STOWAGE, (byte) 0);
        builder.define(WHEEL, false);
        builder.define(KEY_HAND, (byte) 0);
        builder.define(SEATS, new CompoundTag());
        builder.define(RADIO, new CompoundTag());
        builder.define(ACCESS, new CompoundTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without a VehicleType key, the type set before loading stays as it is.
        if (tag.contains("VehicleType")) {
            String id = tag.getString("VehicleType");
            VehicleType t = VehicleType.byId(ResourceLocation.tryParse(id));
            if (t != null) {
                setVehicleType(t);
            } else {
                // The type is not loaded: keep its id so it is saved back unchanged.
                missingType = id;
                Vettura.LOGGER.warn("Vehicle {} at {}: its type {} is not loaded (a vehicle pack "
                        + "missing?)", getUUID(), blockPosition(), id);
            }
        }
        // An absent Ghost key reads as false.
        ghostWish = tag.getBoolean("Ghost");
        int main = tag.contains("Paint") ? tag.getInt("Paint") : 0x7B1E1A;
        // Without a second paint, both paints take the main one.
        setPaint(main, tag.contains("Paint2") ? tag.getInt("Paint2") : main);
        setWear(tag.contains("Wear") ? tag.getFloat("Wear") : 0.45f);
        setHoodOpen(tag.getBoolean("HoodOpen"));
        setTailgateOpen(tag.getBoolean("TailgateOpen"));
        setDoorOpen(false, tag.getBoolean("DoorLeftOpen"));
        setDoorOpen(true, tag.getBoolean("DoorRightOpen"));
        setFillerOpen(tag.getBoolean("FillerOpen"));
        setChargerOpen(tag.getBoolean("ChargerOpen"));
        // The openings byte is stored raw; save writes openBits into the same key.
        entityData.set(OPENINGS, tag.getByte("Openings"));
        // An electric type loads its charge, any other its fuel; a hybrid loads both.
        if (electric() && tag.contains("Charge")) {
            setCharge(tag.getDouble("Charge"));
        } else {
            setFuel(tag.getInt("Fuel"));
        }
        if (hybrid() && tag.contains("Charge")) {
            setCharge(tag.getDouble("Charge"));
        }
        if (hybrid() && tag.contains("HybridMode")) {
            // Held in savedMode, which save writes back while no physics exists.
            savedMode = tag.getByte("HybridMode");
        }
        // Turn signal sign picks the bit: negative gives 16, positive 32. Headlights with a
        // negative signal and hazard pack to 1 | 16 | 64 = 81.
        entityData.set(LAMPS, (byte) ((tag.getBoolean("Headlights") ? 1 : 0)
                | (tag.getBoolean("HighBeam") ? 2 : 0)
                | (tag.getByte("TurnSignal") < 0 ? 16 : tag.getByte("TurnSignal") > 0 ? 32 : 0)
                | (tag.getBoolean("Hazard") ? 64 : 0)
                | (tag.getBoolean("Beacons") ? 128 : 0)));
        entityData.set(SIREN, tag.getByte("Siren"));
        if (tag.contains("Radio")) {
            // The radio state is rebuilt against the current game time.
            entityData.set(RADIO, VehicleRadio.loaded(tag.getCompound("Radio"), level().getGameTime()));
        }
        if (tag.contains("Access")) {
            // Copied so the synced value does not share a tag with the one being loaded.
            entityData.set(ACCESS, tag.getCompound("Access").copy());
        }
        // floorMod keeps the mode within 0 to 3 even for bad input: -1 becomes 3 and 5 becomes 1.
        entityData.set(WIPER, (byte) Math.floorMod(tag.getByte("Wipers"), 4));
        var spot = tag.contains("Key") ? CabStowage.KeySpot.byName(tag.getString("Key")) : null;
        setKeySpot(spot != null ? spot : CabStowage.KeySpot.IGNITION);
        entityData.set(STOWAGE, tag.getByte("Stowage"));
        // Each rider's seat index, kept until the riders are back.
        var seats = tag.getList("Seats", 10);
        for (int i = 0; i < seats.size(); i++) {
            CompoundTag seat = seats.getCompound(i);
            int index = seat.getInt("Seat");
            if (index >= 0 && seat.hasUUID("Rider")) {
                savedSeats.put(index, seat.getUUID("Rider"));
            }
        }
        loadStorage(tag);
        // Each helper loads its part of the tag and then saves it straight back into synced data,
        // so clients receive the state as the helper holds it.
        damage.load(tag.getCompound("Damage"));
        entityData.set(DAMAGE, damage.save());
        damage.loadCrush(tag.getCompound("Crush"));
        entityData.set(CRUSH, damage.saveCrush());
        stuck.load(tag.getCompound("Stuck"));
        entityData.set(STUCK, stuck.save());
        holes.load(tag.getCompound("Holes"));
        entityData.set(HOLES, holes.save());
        // Snap, not interpolate: a freshly loaded truck must not swing open from shut.
        hood = hoodO = hoodOpen() ? 58f : 0f;
        tailgate = tailgateO = tailgateOpen() ? 90f : 0f;
        // Doors snap to the layout's door angle rather than a fixed one.
        doorL = doorLO = doorOpen(false) ? layout().doorAngle : 0f;
        doorR = doorRO = doorOpen(true) ? layout().doorAngle : 0f;
        filler = fillerO = fillerOpen() ? 80f : 0f;
        charger = chargerO = chargerOpen() ? 80f : 0f;
        for (int i = 0; i < layout().openings.size(); i++) {
            // Each layout opening snaps to its angle's magnitude times partSwing(i), so the sign
            // of the layout angle is dropped here.
            part[i] = partO[i] = partOpen(i) ? Math.abs(layout().openings.get(i).angle()) * partSwing(i) : 0f;
        }
        visorL = visorLO = compartmentOpen(CabStowage.Compartment.VISOR_L) ? 80f : 0f;
        visorR = visorRO = compartmentOpen(CabStowage.Compartment.VISOR_R) ? 80f : 0f;
        glovebox = gloveboxO = compartmentOpen(CabStowage.Compartment.GLOVEBOX) ? 75f : 0f;
        ashtray = ashtrayO = compartmentOpen(CabStowage.Compartment.ASHTRAY) ? 1f : 0f;
        // The saved gear is clamped to -1 through 5, so a stored 9 loads as 5.
        savedGear = Mth.clamp(tag.getInt("Gear"), -1, 5);
        savedFour = tag.getBoolean("FourWheel");
        savedLow = tag.getBoolean("LowRange");
        savedCoolant = tag.contains("Coolant") ? tag.getFloat("Coolant") : 20f;
        fuelBurnt = tag.getDouble("FuelBurnt");
        ListTag q = tag.getList("Orientation", 5); // 5 = float
        // Only a list of exactly four floats is used; any other size leaves the orientation as it
        // was.
        if (q.size() == 4) {
            orient.set(q.getFloat(0), q.getFloat(1), q.getFloat(2), q.getFloat(3));
            // A squared length of 0.5 or less marks a degenerate quaternion, for example all
            // zeros, which is neither normalized nor marked oriented.
            oriented = orient.lengthSquared() > 0.5;
            if (oriented) {
                orient.normalize();
            }
            orientO.set(orient); // no turn from identity on the first frame
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // A type that was not loaded keeps its saved id, so saving does not lose the vehicle's
        // type.
        tag.putString("VehicleType", missingType != null ? missingType : vehicleType.id.toString());
        tag.putInt("Paint", paint());
        if (ghostWish) {
            // Only when set: absent means off.
            tag.putBoolean("Ghost", true);
        }
        // Always written, even when equal to the main paint.
        tag.putInt("Paint2", secondPaint());
        tag.putFloat("Wear", wear());
        tag.putBoolean("HoodOpen", hoodOpen());
        tag.putBoolean("TailgateOpen", tailgateOpen());
        tag.putBoolean("DoorLeftOpen", doorOpen(false));
        tag.putBoolean("DoorRightOpen", doorOpen(true));
        tag.putBoolean("FillerOpen", fillerOpen());
        if (chargerOpen()) {
            // Only when set, like Ghost: an absent flap reads as shut.
            tag.putBoolean("ChargerOpen", true);
        }
        tag.putByte("Openings", (byte) openBits());
        // An electric type stores its charge cut to an int here, and the exact value goes under
        // Charge below.
        tag.putInt("Fuel", electric() ? (int) charge : tank.getFluidAmount()); // Fuel IS the charge on an EV
        if (electric() || hybrid()) {
            tag.putDouble("Charge", charge);
        }
        if (hybrid()) {
            // Uses the live drivetrain mode when physics exists, otherwise the mode kept from
            // loading.
            tag.putByte("HybridMode", (byte) (physics != null ? physics.drivetrain.mode : savedMode));
        }
        tag.putBoolean("Headlights", headlights());
        // Reads bit 1 of the lamp byte directly, the same bit loading sets from HighBeam.
        tag.putBoolean("HighBeam", (lamps() & 2) != 0);
        // Stored signed; loading turns a negative value into bit 4 and a positive one into bit 5.
        tag.putByte("TurnSignal", (byte) turnSignal());
        tag.putBoolean("Hazard", hazard());
        tag.putBoolean("Beacons", beacons());
        tag.putByte("Siren", entityData.get(SIREN));
        // An empty radio tag is left out, and loading skips the key when absent.
        if (!radioTag().isEmpty()) {
            tag.put("Radio", radioTag().copy());
        }
        if (!accessTag().isEmpty()) {
            // Only when set.
            tag.put("Access", accessTag().copy());
        }
        tag.putByte("Wipers", (byte) wiperMode());
        // Stored by enum name, which loading resolves through byName.
        tag.putString("Key", keySpot().name());
        tag.putByte("Stowage", entityData.get(STOWAGE));
        ListTag seats = new ListTag();
        for (Entity p : getPassengers()) {
            int index = seatOf(p);
            // Passengers without a seat index are skipped, matching loading, which ignores
            // negative indexes.
            if (index < 0) {
                continue;
            }
            CompoundTag seat = new CompoundTag();
            seat.putInt("Seat", index);
            seat.putUUID("Rider", p.getUUID());
            seats.add(seat);
        }
        // With no seated riders the Seats key is left out; loading then reads an empty list.
        if (!seats.isEmpty()) {
            tag.put("Seats", seats);
        }
        ListTag stored = saveStorage();
        // A known type always writes Storage; with a missing type an empty list is left out.
        if (!stored.isEmpty() || missingType == null) {
            tag.put("Storage", stored);
        }
        tag.put("Damage", damage.save());
        tag.put("Crush", damage.saveCrush());
        tag.put("Stuck", stuck.save());
        // Holes are written only when there are any; loading reads an absent key as an empty
        // compound.
        if (!holes.all().isEmpty()) {
            tag.put("Holes", holes.save());
        }
        // The full orientation is saved, not only the yaw.
        Quaterniond q = orient();
        // Written in x, y, z, w order, the same order loading passes to orient.set.
        tag.put("Orientation", newFloatList(new float[]{(float) q.x, (float) q.y, (float) q.z, (float) q.w}));
        // Loading clamps this value back into -1 through 5.
        tag.putInt("Gear", gear());
        tag.putBoolean("FourWheel", fourWheel());
        tag.putBoolean("LowRange", lowRange());
        // Uses the live coolant when physics exists, otherwise the value kept from loading.
        tag.putFloat("Coolant", physics != null ? (float) physics.drivetrain.coolant : savedCoolant);
        tag.putDouble("FuelBurnt", fuelBurnt);
    }

    /** One hitbox of the truck: a named box that hands interaction and damage to the truck. */
    public static final class Part extends PartEntity<PickupTruckEntity> {
        private final String name;
        /**
         * Replaced by resize rather than fixed at construction.
         */
        private EntityDimensions size;
        /** How far along the truck's length this part sits. */
        double forward;

        Part(PickupTruckEntity parent, String name, float width, float height, double forward) {
            super(parent);
            this.name = name;
            // Goes through resize so construction and later resizing set size and place the same
            // way.
            resize(width, height, forward);
        }

        /** Sets the box's size and its place along the truck. */
        void resize(float width, float height, double forward) {
            size = EntityDimensions.scalable(width, height);
            this.forward = forward;
            // Must follow the size change so the part's bounding box picks up the new dimensions.
            refreshDimensions();
        }

        public String partName() {
            return name;
        }

        @Override
        public EntityType<?> getType() {
            // All parts share one hitbox entity type, whatever their name.
            return VetturaEntities.VEHICLE_HITBOX.get();
        }

        @Override
        public net.minecraft.network.chat.Component getName() {
            return getParent().getName(); // named after the truck
        }

        @Override
        public boolean couldAcceptPassenger() {
            // No rider can board a part directly.
            return false;
        }

        @Override
        public EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
            // Every pose gets the same box.
            return size;
        }

        @Override
        public InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
            return getParent().interactPart(player, hand); // redirects to the truck
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // The part's own invulnerability is checked first, and only then does the truck decide
            // whether the hit counts.
            return !isInvulnerableTo(source) && getParent().hurtFrom(source, amount);
        }

        @Override
        public boolean isPickable() {
            // Always pickable, unlike the truck, which stops once removed.
            return true;
        }

        /** Matches this part and the truck it belongs to. */
        @Override
        public boolean is(Entity entity) {
            // Matching the parent too lets a check against the truck accept a hit on any of its
            // parts.
            return this == entity || getParent() == entity;
        }

        @Override
        public boolean shouldBeSaved() {
            return false; // the truck saves itself; parts are not saved
        }

        @Override
        protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {}

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {}
    }
}
