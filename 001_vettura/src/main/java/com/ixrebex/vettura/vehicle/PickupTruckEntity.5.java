/*
 * Wraps a vehicle body as an entity that drives on a lazily built physics simulation and
 * drivetrain. Until that simulation exists, the saved gear, transfer and coolant fields stand in
 * for it, and every readout falls back to them. The server recovers tipped bodies and pushes each
 * new pose to the driver as a correction and to tracking clients as playback. Each tick, carry
 * moves whatever stands on the body with it and shoves aside whatever it hits, and plants under
 * the footprint are pressed. Gauges, levers, hands and feet are eased on the render clock, and the
 * Action and Offer types name what a player can do where.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleState;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The pickup truck: a body the player drives, passengers ride and cargo is carried in.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {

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

    private List<AABB> boxes = List.of();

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
    private final Quaterniond orient = new Quaterniond();

    /** Steering-wheel angle, radians. */
    private float wheelTurn;

    /** Sequenced state playback for the client ghost. */
    private final StatePlayback playback = new StatePlayback();

    /** True once the first authoritative snapshot landed; sync traffic owns the ghost from then on. */
    private boolean synced;

    /** Last position and rotation the carrier ran for. */
    private double carryX = Double.NaN, carryY, carryZ;
    /**
     * The wrapped yaw change in degrees applied on the last carry tick, zero when the body did not
     * move.
     */
    private float carryYaw, turned;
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
    private int savedMode;

    /** Engine RPM and displayed speed from the last tick, for interpolation. */
    private float rpm, rpmO, speedo, speedoO;
    /**
     * fuelShown starts at -1, which fuelGauge clamps to an empty reading.
     */
    private float fuelShown = -1, fuelShownO, coolantShown = 40, coolantShownO = 40;
    private VehicleType vehicleType;

    /** Debug gauge override, -1 when off. */
    public static float devRpm = -1;
    /**
     * Cleared by setDown, so that after a reposition no earlier velocity counts as known.
     */
    private boolean lastVKnown;

    /**
     * Reset whenever the body is set down somewhere new.
     */
    private final StoredCartons cartons = new StoredCartons();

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
        return tipped() && speed() < 3.0;
    }

    /** Tipped far enough that the body's up axis points less than halfway up. */
    public boolean tipped() {
        // Rotates world up by the body's orientation. A y below 0.5 means the body leans more than
        // 60 degrees, since cos 60° is 0.5.
        return orient().transform(new Vector3d(0, 1, 0)).y < 0.5;
    }

    /**
     * Sets a tipped, slow body back down on its wheels, or tells the player when there is no room
     * for it nearby.
     */
    void recover(ServerPlayer who) {
        // Needs live physics and a 40-tick cooldown; recoveredAt starts at -40 so a call at tick 0
        // already passes.
        if (physics == null || tickCount - recoveredAt < 40) return;
        if (orient().transform(new Vector3d(0, 1, 0)).y >= 0.5 || physics.capture().speed() > 3.0) return;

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
        for (int ring = 0; ring <= 5; ring++)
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

    private int recoveredAt = -40;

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

    /**
     * An action offered at a point of the truck, with an optional compartment and an optional hint
     * that replaces the action's own.
     */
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
}
