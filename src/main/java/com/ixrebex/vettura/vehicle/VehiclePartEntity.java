/*
 * Simulates a loose vehicle piece as a small rigid body on the server and only displays it on the
 * client. drop or place set its synced type, paints, part ordinal, half extents and orientation.
 * Each server tick then fills a missing type from the source truck, lets walkers step on or kick
 * it, and runs four LooseBody steps that change the shared turn and spin in place. The result is
 * clamped and damped, a living entity it hits fast is hurt, and the part sleeps once it stays
 * still on the ground. Saving keeps size, orientation, spin, age and sleep state so a reloaded
 * part resumes as it was.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A piece knocked off a car, lying around until a player picks it up.
 *
 * <p>A loose part is its own small rigid body. {@link LooseBody} steps it against the
 * world on the server, in four quarter-tick steps per tick.
 *
 * <p>The client runs nothing. It shows the server's quaternion, slerped.
 */
public class VehiclePartEntity extends Entity {
    /**
     * Network id of the truck it came off, set only by drop; the server side links to the truck
     * through sourceId instead, which is not synced.
     */
    private static final EntityDataAccessor<Integer> SOURCE =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.INT);
    /**
     * Ordinal of VehicleDamage.Part, read back through part(), which clamps it; ordinals below 4
     * count as wheels.
     */
    private static final EntityDataAccessor<Integer> PART =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.INT);
    /**
     * Orientation sent to clients, refreshed from turn at the end of every simulated server tick.
     */
    private static final EntityDataAccessor<Quaternionf> TURN =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.QUATERNION);

    /** Half extents. */
    private static final EntityDataAccessor<Vector3f> SIZE =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Vehicle type id as a string; empty means unknown, which blocks pickup and makes the server
     * look the type up from the source truck.
     */
    private static final EntityDataAccessor<String> TYPE =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.STRING);
    /**
     * Main and second paint colours copied from the truck and put into the pickup item.
     */
    private static final EntityDataAccessor<Integer> MAIN =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SECOND =
            SynchedEntityData.defineId(VehiclePartEntity.class, EntityDataSerializers.INT);

    /**
     * Handed to the body once in the constructor; each of the STEPS sub-steps advances 1/STEPS =
     * 0.25 of a tick.
     */
    private static final double GRAVITY = 0.04;
    private static final int STEPS = 4;

    /** A tyre bounces more than a panel. */
    private static final double WHEEL_BOUNCE = 0.45;
    private static final double PANEL_BOUNCE = 0.2;
    private static final double SOFT = 0.06;
    private static final double WHEEL_GRIP = 0.9;
    private static final double PANEL_GRIP = 0.55;

    /**
     * Linear and angular damping factors, handed to the body once in the constructor.
     */
    private static final double AIR = 0.998;
    private static final double TURN_AIR = 0.998;
    /** Extra braking while touching the ground. */
    private static final double WHEEL_TOUCH = 0.997;
    /**
     * Horizontal speed factor applied once per tick while touching: a panel at speed 1.0 keeps
     * 0.96 of it and a wheel keeps 0.997, so wheels roll on.
     */
    private static final double PANEL_TOUCH = 0.96;
    /**
     * Spin factor while touching, applied to panels only; wheels keep their spin.
     */
    private static final double PANEL_TURN_TOUCH = 0.94;
    /**
     * A touching tick below STILL speed and STILL_TURN spin counts toward rest; more than REST
     * such ticks in a row, so 13, puts the part to sleep.
     */
    private static final double STILL = 0.012;
    private static final double STILL_TURN = 0.02;
    private static final int REST = 12;

    /** Above this horizontal speed the part hurts what it hits. */
    private static final double HURTS = 0.4;
    /**
     * Damage per unit of horizontal speed: a panel at 0.5 does 0.5 × 14 = 7, and a wheel at the
     * same speed does 5.
     */
    private static final double WHEEL_HURT = 10;
    private static final double PANEL_HURT = 14;

    /**
     * Sizes for parts saved before the size was written out.
     */
    private static final float[][] OLD_SIZE = {
            {0.12f, 0.36f, 0.36f}, {0.8f, 0.05f, 0.6f}, {0.8f, 0.28f, 0.05f}, {0.05f, 0.5f, 0.55f}
    };

    /**
     * UUID of the truck it came off; saved but never synced, and null for parts made by place.
     */
    @Nullable
    private UUID sourceId;

    // SERVER
    private int age;
    /**
     * Ticks spent with no type and no truck to take it from; it is not saved, so the count
     * restarts after a reload.
     */
    private int orphaned;
    /**
     * Consecutive quiet ticks on the ground, compared with REST.
     */
    private int still;
    /**
     * While set, tick skips the simulation and only checks for reasons to wake.
     */
    private boolean asleep;
    /**
     * Set once the debug rest report has been logged, so it logs at most once per part.
     */
    private boolean told;

    private final LooseBody body = new LooseBody();
    /**
     * turn and spin are the body's own objects, not copies, so body.step changes them in place and
     * tick reads the new values straight from these fields.
     */
    private final Quaterniond turn = body.turn;
    private final Vector3d spin = body.spin;

    /**
     * Where it came off or was placed; only the debug rest report reads it, and it is not saved,
     * so a reloaded part never reports.
     */
    @Nullable
    private Vec3 from;

    /**
     * Cached collision points in local space, cleared whenever the size changes or the part is
     * loaded.
     */
    @Nullable
    private double[][] points;

    // CLIENT
    public final Quaternionf shown = new Quaternionf();
    /**
     * Holds the previous tick's shown value, so the last two orientations are both at hand.
     */
    public final Quaternionf shownO = new Quaternionf();
    /**
     * False until the first client tick, which snaps to the synced orientation instead of easing
     * in from identity.
     */
    private boolean shownSet;

    /**
     * Number of ticks after spawn during which the body lets the source vehicle pass through.
     */
    private static final int OWN_VEHICLE = 20;

    public VehiclePartEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The body does this entity's collision, so the base entity's own collision is switched
        // off.
        this.noPhysics = true;
        body.gravity = GRAVITY;
        body.air = AIR;
        body.turnAir = TURN_AIR;
        body.soft = SOFT;
    }

    /**
     * Spawns a part knocked off a truck.
     */
    public static void drop(ServerLevel level, PickupTruckEntity from, VehicleDamage.Part part, Vec3 at, Vec3 velocity) {
        VehiclePartEntity e = new VehiclePartEntity(VetturaEntities.VEHICLE_PART.get(), level);
        e.sourceId = from.getUUID();
        e.entityData.set(SOURCE, from.getId());
        e.entityData.set(PART, part.ordinal());
        e.entityData.set(TYPE, from.vehicleType().id.toString());
        e.entityData.set(MAIN, from.paint());
        e.entityData.set(SECOND, from.secondPaint());

        // The entries of the returned half-extent array are overwritten: each axis becomes finite
        // and at least 0.03, with 0.2 replacing NaN or infinity, so {0.01, NaN, 0.4} becomes
        // {0.03, 0.2, 0.4}.
        double[] size = from.damage().size(part);
        for (int i = 0; i < 3; i++) {
            size[i] = Double.isFinite(size[i]) ? Math.max(0.03, size[i]) : 0.2;
        }
        // One sum catches any NaN or infinite component, and in that case the part starts at rest.
        if (!Double.isFinite(velocity.x + velocity.y + velocity.z)) {
            velocity = Vec3.ZERO;
        }
        e.entityData.set(SIZE, new Vector3f((float) size[0], (float) size[1], (float) size[2]));

        e.moveTo(at.x, at.y, at.z, 0, 0);
        e.setDeltaMovement(velocity);
        // Starts with the truck's orientation, so it leaves the vehicle lined up as it sat on it.
        e.turn.set(from.orient());
        // With size[1] as the radius, a wheel moving 0.36 along x with radius 0.36 gets spin (0,
        // 0, -1).
        if (e.wheel()) {
            // A wheel rolls: turning about the axle must match the speed over the ground.
            e.spin.set(velocity.z / size[1], 0, -velocity.x / size[1]);
            // A little randomness so wheels do not all move alike.
            e.spin.add((level.random.nextDouble() - 0.5) * 0.1,
                    (level.random.nextDouble() - 0.5) * 0.1,
                    (level.random.nextDouble() - 0.5) * 0.1);
        } else {
            // A panel tumbles, harder the faster it was going.
            double k = 0.15 + velocity.length() * 0.5;
            // The x and z spin range over ±k and the y spin over ±k/2; at speed 0.5, k = 0.15 +
            // 0.25 = 0.4.
            e.spin.set((level.random.nextDouble() - 0.5) * 2 * k,
                    (level.random.nextDouble() - 0.5) * k,
                    (level.random.nextDouble() - 0.5) * 2 * k);
        }
        // Copied into the synced value before the entity is added, so clients get the starting
        // orientation from the first sync.
        e.entityData.set(TURN, new Quaternionf(e.turn));
        e.from = at;

        level.addFreshEntity(e);
    }

    /**
     * Makes a part at the given spot; it is not added to the level here.
     */
    public static VehiclePartEntity place(ServerLevel level, String type, VehicleDamage.Part part,
                                          int main, int second, Vector3f half, Vec3 at, Vec3 velocity, float yaw) {
        // No sourceId is set, so letThrough stays null and a missing type can never be filled in;
        // an empty type here leads to removal after 101 ticks.
        VehiclePartEntity e = new VehiclePartEntity(VetturaEntities.VEHICLE_PART.get(), level);
        e.entityData.set(PART, part.ordinal());
        e.entityData.set(TYPE, type);
        e.entityData.set(MAIN, main);
        e.entityData.set(SECOND, second);
        e.entityData.set(SIZE, new Vector3f(half));
        e.moveTo(at.x, at.y, at.z, 0, 0);
        e.setDeltaMovement(velocity);
        // Only turned about the vertical axis.
        e.turn.rotationY(Math.toRadians(-yaw));
        e.entityData.set(TURN, new Quaternionf(e.turn));
        e.from = at;
        return e;
    }

    public String type() {
        return entityData.get(TYPE);
    }

    public int mainPaint() {
        return entityData.get(MAIN);
    }

    public int secondPaint() {
        return entityData.get(SECOND);
    }

    @Nullable
    public UUID sourceId() {
        return sourceId;
    }

    /**
     * The item this part becomes when picked up.
     */
    public ItemStack stack() {
        // part() clamps the ordinal, so values() is never indexed out of range, even with a bad
        // saved Part.
        return VehiclePartItem.of(type(), VehicleDamage.Part.values()[part()], mainPaint(), secondPaint(), half());
    }

    @Override
    public boolean isPickable() {
        // Stays a target for the crosshair while present, so a player can aim at it to interact.
        return !isRemoved();
    }

    @Override
    public ItemStack getPickResult() {
        return type().isEmpty() ? ItemStack.EMPTY : stack();
    }

    /**
     * Pick it up.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Without a type the part cannot become an item, so the click passes on.
        if (type().isEmpty()) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything, and the server does the pickup.
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // If the inventory cannot take the item, the part stays in the world and the action bar
        // says why.
        if (!player.getInventory().add(stack())) {
            player.displayClientMessage(Component.translatable("message.vettura.part.no_room"), true);
            return InteractionResult.CONSUME;
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.5f, 0.7f);
        discard();
        return InteractionResult.CONSUME;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are no type, white paints, no source, the first part, identity turn, and a size
        // equal to the first OLD_SIZE row.
        builder.define(TYPE, "");
        builder.define(MAIN, 0xFFFFFF);
        builder.define(SECOND, 0xFFFFFF);
        builder.define(SOURCE, 0);
        builder.define(PART, 0);
        builder.define(TURN, new Quaternionf());
        builder.define(SIZE, new Vector3f(0.12f, 0.36f, 0.36f));
    }

    private Vector3f half() {
        return entityData.get(SIZE);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key)) {
            // The collision points and the bounding box depend on the size.
            points = null;
            setBoundingBox(makeBoundingBox());
        }
    }

    public int source() {
        return entityData.get(SOURCE);
    }

    public int part() {
        // Clamped into the enum's range, so an out-of-range ordinal maps to the first or last
        // part.
        return Mth.clamp(entityData.get(PART), 0, VehicleDamage.Part.values().length - 1);
    }

    public boolean wheel() {
        // Ordinals 0 to 3 are wheels; every other part is treated as a panel for shape, inertia,
        // bounce, grip and sounds.
        return part() < 4;
    }

    @Override
    protected AABB makeBoundingBox() {
        // The base constructor asks for a box before entityData exists.
        double r = entityData == null ? 0.45 : Math.max(0.3, Math.min(1.2, half().length() * 0.75));
        // The box is a cube around the position that does not follow the orientation. r is 0.75 of
        // the half-extent diagonal, clamped to 0.3..1.2, so half extents (0.12, 0.36, 0.36) give
        // about 0.523 × 0.75 ≈ 0.39.
        return new AABB(getX() - r, getY() - r, getZ() - r, getX() + r, getY() + r, getZ() + r);
    }

    /**
     * The local points checked for collision.
     */
    private double[][] points() {
        if (points != null) {
            return points;
        }
        if (wheel()) {
            // Two rings of points around the axle, one on each side face.
            int n = 12;
            // The 12 angles give 24 points. At angle a, y = r·cos a and z = r·sin a with r =
            // half.y, placed once at each x face, so the axle runs along local x.
            double[][] p = new double[2 * n][];
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                double y = half().y * Math.cos(a), z = half().y * Math.sin(a);
                p[2 * i] = new double[]{-half().x, y, z};
                p[2 * i + 1] = new double[]{half().x, y, z};
            }
            points = p;
            return p;
        }
        // Panels use the body's box points, and the assignment caches them as in the wheel case.
        return points = LooseBody.boxPoints(half().x, half().y, half().z);
    }

    /**
     * Returns inverse moments of inertia per unit mass about local x, y and z. A wheel is a solid
     * cylinder with axle x, radius half.y and length 2·half.x, giving 1/(r²/2) about the axle and
     * 1/(r²/4 + (2w)²/12) across it. For r = 0.36 and w = 0.12 that is about {15.4, 26.9, 26.9}.
     */
    private double[] inverseInertia() {
        if (wheel()) {
            double r = half().y, w = half().x;
            double across = r * r / 4 + w * w / 3;
            return new double[]{2 / (r * r), 1 / across, 1 / across};
        }
        return LooseBody.boxInverseInertia(half().x, half().y, half().z);
    }

    @Override
    public void tick() {
        super.tick();

        // On the client, shownO keeps the previous value and shown moves 60% of the remaining way
        // to the synced TURN each tick, so a 90° change is down to 36° after one tick and 14.4°
        // after two.
        if (level().isClientSide) {
            shownO.set(shown);
            Quaternionf to = entityData.get(TURN);
            if (!shownSet) {
                shown.set(to);
                shownO.set(to);
                shownSet = true;
            } else {
                shown.slerp(to, 0.6f);
            }
            return;
        }

        ServerLevel level = (ServerLevel) level();
        age++;

        // A part with an empty type takes its type and paints from the truck found by UUID; after
        // 101 ticks without one it is removed.
        if (type().isEmpty()) {
            Entity source = sourceId != null ? level.getEntity(sourceId) : null;
            if (source instanceof PickupTruckEntity truck) {
                entityData.set(TYPE, truck.vehicleType().id.toString());
                entityData.set(MAIN, truck.paint());
                entityData.set(SECOND, truck.secondPaint());
            } else if (++orphaned > 100) {
                // No type and no truck to take it from.
                discard();
            }
        }

        // For its first ticks it passes through the vehicle it came off.
        body.letThrough = age < OWN_VEHICLE ? sourceId : null;
        // Refreshed every tick because points() may have been cleared by a size change.
        body.points = points();

        // Entities walking over it or into it.
        if (age % 2 == 0) {
            walkers(level);
        }

        if (asleep) {
            // Wakes when the ground is gone or a vehicle runs into it; simulation resumes next tick.
            if (age % 10 == 0 && !touching(0.08) || age % 2 == 0 && runInto()) {
                asleep = false;
                still = 0;
            }
            return;
        }

        // Position and velocity are copied into vectors the body mutates, and they are written
        // back to the entity only after all the checks below.
        Vector3d p = new Vector3d(getX(), getY(), getZ());
        Vector3d v = new Vector3d(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z);
        boolean wheel = wheel();
        boolean touched = false;
        // Vertical speed before the steps, used to detect a landing from how much it rises.
        double fallBefore = v.y;

        // Kept to fall back to if the step goes non-finite.
        Quaterniond turnBefore = new Quaterniond(turn);

        // Inertia, bounce and grip are set every tick because they depend on the part kind and
        // size, which can change after construction.
        body.inv = inverseInertia();
        body.bounce = wheel ? WHEEL_BOUNCE : PANEL_BOUNCE;
        body.grip = wheel ? WHEEL_GRIP : PANEL_GRIP;
        // Four sub-steps of 0.25 tick each; touched becomes true if any of them reports contact.
        for (int s = 0; s < STEPS; s++) {
            touched |= body.step(level, p, v, 1.0 / STEPS);
        }

        // Summing the components finds any NaN or infinity in one test; a near-zero quaternion
        // counts as broken too, since it carries no usable rotation.
        if (!Double.isFinite(p.x + p.y + p.z + v.x + v.y + v.z + spin.x + spin.y + spin.z)
                || !Double.isFinite(turn.x + turn.y + turn.z + turn.w) || turn.lengthSquared() < 1e-6) {
            // Where it was is the least misleading place to leave something.
            Vettura.LOGGER.warn("Vehicle part {} ({}) went to no numbers, stopped where it was",
                    getId(), VehicleDamage.Part.values()[part()]);
            p.set(getX(), getY(), getZ());
            v.zero();
            spin.zero();
            // Falls back to the orientation from before the steps if that one is sound, otherwise
            // to identity.
            turn.set(Double.isFinite(turnBefore.x + turnBefore.y + turnBefore.z + turnBefore.w)
                    && turnBefore.lengthSquared() > 1e-6 ? turnBefore : new Quaterniond());
        }

        // Speed is capped at 6 blocks per tick: (8, 0, 6) has length 10 and is scaled by 0.6 to
        // (4.8, 0, 3.6). Spin is capped at 10 the same way.
        if (v.lengthSquared() > 36) {
            v.mul(6 / v.length());
        }
        if (spin.lengthSquared() > 100) {
            spin.mul(10 / spin.length());
        }

        // Water drags and holds it up a little.
        boolean wet = level.getFluidState(BlockPos.containing(p.x, p.y, p.z))
                .is(FluidTags.WATER);
        // Water is sampled only at the centre block; each wet tick keeps 85% of velocity and spin
        // and adds 0.024 upward.
        if (wet) {
            v.mul(0.85).add(0, 0.024, 0);
            spin.mul(0.85);
        }

        if (touched) {
            // Only horizontal speed is damped here; the y factor of 1 leaves bouncing and falling
            // to the body.
            v.mul(wheel ? WHEEL_TOUCH : PANEL_TOUCH, 1, wheel ? WHEEL_TOUCH : PANEL_TOUCH);
            if (!wheel) {
                spin.mul(PANEL_TURN_TOUCH);
            }

            // A landing needs a fall faster than 0.3 and a rise in vertical speed of more than 0.2
            // across the steps. Falling at -0.5 and ending at -0.25 counts, and a panel then
            // sounds at volume clamp(0.75) = 0.75.
            boolean landed = fallBefore < -0.3 && v.y > fallBefore + 0.2;
            if (!wheel && landed) {
                level.playSound(null, p.x, p.y, p.z, VetturaSounds.VEHICLE_HIT_METAL.get(),
                        SoundSource.NEUTRAL, (float) Mth.clamp(-fallBefore * 1.5, 0.3, 1) , 0.8f + random.nextFloat() * 0.3f);
            } else if (wheel && landed) {
                level.playSound(null, p.x, p.y, p.z, VetturaSounds.TRUCK_BOTTOM_OUT.get(),
                        SoundSource.NEUTRAL, (float) Mth.clamp(-fallBefore * 1.2, 0.25, 0.8),
                        1.25f + random.nextFloat() * 0.2f);
            }
            // A panel sliding along the ground scrapes.
            double sliding = Math.sqrt(v.x * v.x + v.z * v.z);
            // Scrapes at most every 7th tick, so a long slide does not play a sound every tick.
            if (!wheel && !landed && sliding > 0.12 && age % 7 == 0) {
                level.playSound(null, p.x, p.y, p.z, VetturaSounds.TRUCK_SCRAPE.get(),
                        SoundSource.NEUTRAL, (float) Mth.clamp(sliding * 1.2, 0.2, 0.7),
                        1.0f + random.nextFloat() * 0.3f);
            }
        }

        // Fell out of the world.
        if (p.y < level.getMinBuildHeight() - 16) {
            discard();
        }

        // Written back even on the tick the part falls asleep, so its final resting pose is kept.
        setPos(p.x, p.y, p.z);
        setDeltaMovement(v.x, v.y, v.z);
        entityData.set(TURN, new Quaternionf(turn));
        // Marks the motion for sending to clients.
        hasImpulse = true;

        // A fast part hurts the first entity it hits and loses half its horizontal speed.
        double speed = Math.hypot(v.x, v.z);
        // Entities riding the source vehicle are skipped, so the part does not strike the truck's
        // own occupants; only the first match is hurt.
        if (speed > HURTS) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(0.15), e -> e.getVehicle() == null || !e.getVehicle().getUUID().equals(sourceId))) {
                e.hurt(level.damageSources().generic(), (float) (speed * (wheel ? WHEEL_HURT : PANEL_HURT)));
                setDeltaMovement(v.x * 0.5, v.y, v.z * 0.5);
                break;
            }
        }

        // Any tick off the ground or in motion resets the count, so resting needs 13 quiet
        // touching ticks in a row.
        still = touched && v.length() < STILL && spin.length() < STILL_TURN ? still + 1 : 0;
        if (still > REST) {
            // Settled: stop simulating until disturbed.
            asleep = true;
            // Motion and spin are zeroed, so waking starts from rest.
            setDeltaMovement(Vec3.ZERO);
            spin.zero();

            // Runs only when the system property vettura.dev.flatout is true, once per part, and
            // only for parts whose start point is known.
            if (!told && from != null && Boolean.getBoolean("vettura.dev.flatout")) {
                // Debug report of where and how the part came to rest.
                told = true;
                // This axis is the axle for a wheel and the local up for a panel. |up.y| > 0.7
                // means the axis is near vertical, so such a wheel lies on its side and such a
                // panel lies flat.
                Vector3d up = turn.transform(new Vector3d(wheel ? 1 : 0, wheel ? 0 : 1, 0));
                Vettura.LOGGER.info("part {} came to rest {} blocks from where it came off, after {} s,"
                                + " its middle {} over the ground, {}",
                        VehicleDamage.Part.values()[part()],
                        String.format("%.1f", Math.hypot(getX() - from.x, getZ() - from.z)),
                        String.format("%.1f", age / 20.0),
                        String.format("%.2f", getY() - Math.floor(getY() - 0.02)),
                        wheel ? (Math.abs(up.y) > 0.7 ? "on its side" : "upright")
                                : (Math.abs(up.y) > 0.7 ? "flat" : "on edge"));
            }
        }
    }

    private boolean touching(double near) {
        // Delegates to body.touching at the current position with the given margin.
        return body.touching(level(), getX(), getY(), getZ(), near);
    }

    /**
     * Whether a vehicle has run into any of its points by more than a little.
     */
    private boolean runInto() {
        // Each local point is rotated into a world offset and checked against vehicles. way
        // receives the body's result, and its index 3 must exceed 0.03 to count.
        Vector3d r = new Vector3d();
        double[] way = new double[7];
        for (double[] local : points()) {
            turn.transform(r.set(local[0], local[1], local[2]));
            if (body.inVehicle(level(), getX() + r.x, getY() + r.y, getZ() + r.z, way)
                    && way[3] > 0.03) {
                return true;
            }
        }
        return false;
    }

    // Last seen position and distance walked on it, per entity id.
    private final Map<Integer, Vec3> seen = new HashMap<>();
    /**
     * Entries are dropped for entities absent on the latest pass, so a returning entity starts
     * again with a first sighting.
     */
    private final Map<Integer, Double> walked = new HashMap<>();
    /**
     * Starts far in the past, so the very first kick is never held back by the 6-tick limit.
     */
    private int kickedAt = -100;

    // Lower than LOW above an entity's feet it is walked over; STEP is the distance between footstep sounds.
    private static final double LOW = 0.3,
            STEP = 0.55;
    // Kick strength per distance moved, and its bounds.
    private static final double WHEEL_KICK = 1.3,
            PANEL_KICK = 0.8,
            KICK_LEAST = 0.04,
            KICK_MOST = 0.35;

    /**
     * Entities walking over it make footstep sounds; walking into it kicks it.
     */
    private void walkers(ServerLevel level) {
        // Looks 0.4 beyond its own box and ignores dead, spectating and riding entities.
        AABB near = getBoundingBox().inflate(0.4);
        Set<Integer> here = new HashSet<>();
        Vector3d r = new Vector3d();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, near,
                e -> e.isAlive() && !e.isSpectator() && !e.isPassenger())) {
            int id = e.getId();
            here.add(id);

            Vec3 now = e.position();
            // walkers runs only on even ticks, so the previous position is normally from two ticks
            // earlier.
            Vec3 before = seen.put(id, now);
            if (before == null) {
                // First sighting: nothing to compare with.
                continue;
            }
            double mx = now.x - before.x, mz = now.z - before.z;
            double moved = Math.sqrt(mx * mx + mz * mz);
            // Only horizontal movement counts; more than 2 blocks between passes is taken as a
            // jump in position.
            if (moved < 1e-3 || moved > 2.0) {
                // Standing still, or teleported.
                continue;
            }

            // nearest ends as the point inside the slightly grown entity box that is horizontally
            // closest to the entity's centre, kept as an offset from the part's centre. top tracks
            // the highest world y among the points.
            AABB box = e.getBoundingBox().inflate(0.05);
            Vector3d nearest = null;
            double best = Double.MAX_VALUE;
            double top = getY();
            // If the centre is inside, best is 0 and no point can beat it, so the kick gets a zero
            // offset and adds no spin.
            if (box.contains(getX(), getY(), getZ())) {
                // The centre itself is inside the entity's box.
                nearest = new Vector3d();
                best = 0;
            }
            for (double[] local : points()) {
                turn.transform(r.set(local[0], local[1], local[2]));
                double wx = getX() + r.x, wy = getY() + r.y, wz = getZ() + r.z;
                top = Math.max(top, wy);
                if (box.contains(wx, wy, wz)) {
                    double d = (wx - e.getX()) * (wx - e.getX()) + (wz - e.getZ()) * (wz - e.getZ());
                    if (d < best) {
                        best = d;
                        nearest = new Vector3d(r);
                    }
                }
            }
            if (nearest == null) {
                // No point inside its box.
                continue;
            }
            // Sprinting entities are never treated as walking over, so they kick the part even
            // when it is low.
            if (top - e.getY() < LOW && !e.isSprinting()) {
                // Low enough to walk over: a metal footstep every STEP of distance.
                double w = walked.merge(id, moved, Double::sum);
                // Reset to zero rather than reduced by STEP, so leftover distance is dropped.
                if (w >= STEP) {
                    walked.put(id, 0.0);
                    level.playSound(null, e.getX(), e.getY(), e.getZ(),
                            VetturaSounds.VEHICLE_HIT_METAL.get(), SoundSource.NEUTRAL,
                            wheel() ? 0.18f : 0.3f,
                            (wheel() ? 1.35f : 1.15f) + random.nextFloat() * 0.2f);
                }
                continue;
            }
            // Not while sneaking, and at most once every 6 ticks.
            if (!e.isCrouching() && age - kickedAt >= 6) {
                // The direction is the unit horizontal movement, and moved / 2 turns the distance
                // over two ticks into speed per tick; moved 0.2 gives speed 0.1.
                kick(level, nearest, mx / moved, mz / moved, moved / 2);
            }
        }
        // Forget entities that are no longer near.
        seen.keySet().retainAll(here);
        walked.keySet().retainAll(here);
    }

    /**
     * Pushes the part along the walker's direction and spins it about the contact point.
     */
    private void kick(ServerLevel level, Vector3d r, double dx, double dz, double speed) {
        boolean wheel = wheel();
        // Strength grows with speed and stays within 0.04..0.35; a wheel at speed 0.1 gets 0.1 ×
        // 1.3 + 0.04 = 0.17 and an upward push of 0.17 × 0.25 = 0.0425.
        double j = Mth.clamp(speed * (wheel ? WHEEL_KICK : PANEL_KICK) + KICK_LEAST,
                KICK_LEAST, KICK_MOST);
        Vector3d push = new Vector3d(dx * j, j * (wheel ? 0.25 : 0.15), dz * j);

        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x + push.x, v.y + push.y, v.z + push.z);
        // The angular impulse is the contact offset crossed with the push, turned into a spin
        // change through body.world with the current inverse inertia.
        spin.add(body.world(r.cross(push, new Vector3d()), inverseInertia()));
        // Waking here means the next tick simulates the kick instead of staying asleep.
        asleep = false;
        still = 0;
        kickedAt = age;

        if (wheel) {
            level.playSound(null, getX(), getY(), getZ(), VetturaSounds.TRUCK_BOTTOM_OUT.get(),
                    SoundSource.NEUTRAL, (float) Mth.clamp(j * 2, 0.25, 0.7), 1.3f + random.nextFloat() * 0.2f);
        } else {
            level.playSound(null, getX(), getY(), getZ(), VetturaSounds.VEHICLE_HIT_METAL.get(),
                    SoundSource.NEUTRAL, (float) Mth.clamp(j * 2.5, 0.3, 0.9), 0.95f + random.nextFloat() * 0.2f);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Part and Type are read first because wheel() and part() below depend on them.
        if (tag.hasUUID("Source")) {
            sourceId = tag.getUUID("Source");
        }
        entityData.set(PART, tag.getInt("Part"));
        entityData.set(TYPE, tag.getString("Type"));
        // Missing paints keep the white defaults.
        if (tag.contains("Main")) {
            entityData.set(MAIN, tag.getInt("Main"));
        }
        if (tag.contains("Second")) {
            entityData.set(SECOND, tag.getInt("Second"));
        }
        // A part written out before it had a size gets the old fixed one.
        float[] old = OLD_SIZE[wheel() ? 0 : Mth.clamp(part() - 3, 1, 3)];
        Vector3f size = tag.contains("SizeX")
                ? new Vector3f(tag.getFloat("SizeX"), tag.getFloat("SizeY"), tag.getFloat("SizeZ"))
                : new Vector3f(old[0], old[1], old[2]);
        // A stored size that is non-finite or has a zero or negative axis also falls back to the
        // old size.
        if (!size.isFinite() || size.x <= 0 || size.y <= 0 || size.z <= 0) {
            size.set(old[0], old[1], old[2]);
        }
        entityData.set(SIZE, size);
        age = tag.getInt("Age");
        asleep = tag.getBoolean("Asleep");

        // A missing orientation leaves turn as it was, a broken one becomes identity, and any
        // loaded one is normalised.
        if (tag.contains("TurnW")) {
            turn.set(tag.getDouble("TurnX"), tag.getDouble("TurnY"), tag.getDouble("TurnZ"), tag.getDouble("TurnW"));
            if (!turn.isFinite() || turn.lengthSquared() < 1e-6) {
                turn.identity();
            }
            turn.normalize();
        }
        // Missing spin keys read as 0, so saves without them start with no spin.
        spin.set(tag.getDouble("SpinX"), tag.getDouble("SpinY"), tag.getDouble("SpinZ"));
        if (!spin.isFinite()) {
            spin.zero();
        }
        entityData.set(TURN, new Quaternionf(turn));
        // The size may have changed, so the collision points are rebuilt on next use.
        points = null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (sourceId != null) {
            tag.putUUID("Source", sourceId);
        }
        // The clamped ordinal is saved, so an out-of-range value read earlier is written back in
        // range.
        tag.putInt("Part", part());
        tag.putString("Type", type());
        tag.putInt("Main", mainPaint());
        tag.putInt("Second", secondPaint());
        tag.putFloat("SizeX", half().x);
        tag.putFloat("SizeY", half().y);
        tag.putFloat("SizeZ", half().z);
        tag.putInt("Age", age);
        tag.putBoolean("Asleep", asleep);
        tag.putDouble("TurnX", turn.x);
        tag.putDouble("TurnY", turn.y);
        tag.putDouble("TurnZ", turn.z);
        tag.putDouble("TurnW", turn.w);
        tag.putDouble("SpinX", spin.x);
        tag.putDouble("SpinY", spin.y);
        tag.putDouble("SpinZ", spin.z);
    }
}
