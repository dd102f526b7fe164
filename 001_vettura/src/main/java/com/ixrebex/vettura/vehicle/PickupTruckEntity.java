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

import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.road.RoadMarkingBlock;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A drivable pickup truck.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {

    /** RGB primary paint. */
    private static final EntityDataAccessor<Integer> PAINT =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.INT);
    /** RGB secondary paint. */
    private static final EntityDataAccessor<Integer> PAINT2 =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.INT);

    /** Wear, clamped to 0..1. */
    private static final EntityDataAccessor<Float> WEAR =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.FLOAT);

    /** Open states of the hood, the tailgate and the left and right doors. */
    private static final EntityDataAccessor<Boolean> HOOD;
    /**
     * Like HOOD, these are assigned in the static block below, after PAINT, PAINT2 and WEAR have
     * been defined by their own initializers.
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
        int p = (int) entityData.get(DOOR_SWING);
        return (right ? (p >> 8 & 0xFF) : (p & 0xFF)) / 255f;
    }

    private void setDoorSwing(boolean right, double s) {
        int p = (int) entityData.get(DOOR_SWING);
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
                double cap = Math.max(1 - (spd - DOOR_WIND) / 7.0, s - 0.08);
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
            double hm = -(double) o.pivot()[2]; // hinge position along the body
            double s = partSwing(i);
            double span = Math.abs(o.angle()); // full opening angle
            // only front-hinged leaves catch the airflow
            boolean frontHinged = hm > (b.f0() + b.f1()) / 2;
            long hold = partWindHeld[i];
            if (frontHinged && spd > 4 && tickCount >= hold) {
                double cap = Math.max(1 - (spd - 4) / 7.0, s - 0.08);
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
        double hm = -(double) o.pivot()[2];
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

    public interface DrawnFrame {
        boolean apply(PickupTruckEntity truck, float partialTick, Vector3f out, boolean flag);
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

    /** Ticks of the key hand animation (-1 = none). */
    private int keyHandTicks = -1;
    /**
     * These are exposed through keyInserting() and keyPulling().
     */
    private boolean keyInserting, keyPulling;

    /**
     * Local override of the synced key hand mode; -1 uses the synced value.
     */
    private int localKeyHand = -1;

    /** Per-tick vehicle physics. */
    private VehiclePhysics physics;

    /** Battery charge in Wh. */
    private double charge;
    /** Energy taken in through the battery port, counted against the per-tick rate. */
    private int chargeIn;

    /**
     * The type supplies the fuel fluid that setFuel puts in the tank.
     */
    private VehicleType vehicleType;

    /** Tick until which the airflow does not push a door shut; left, right and per opening. */
    private final int[] windHeld = new int[2];
    /**
     * The array is indexed by layout opening index in openingsPhysics, so it has one slot for each
     * of up to eight openings.
     */
    private final int[] partWindHeld = new int[8];

    /**
     * knockOff returns a flag that decides whether the crash sound plays.
     */
    private final VehicleDamage damage = new VehicleDamage(this);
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
    private boolean beaconsSeen;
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

}
