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
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A drivable vehicle: synced type, access and ghost state, layout-driven collision boxes and
 * items carried on its body.
 */
public final class PickupTruckEntity extends Entity
        implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {

    /** Synced vehicle type id. */
    private static final EntityDataAccessor<String> TYPE =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.STRING);
    /** Synced ghost flag. */
    private static final EntityDataAccessor<Boolean> GHOST =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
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
    private final float[] part = new float[8];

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

    // Body orientation: the body frame is authored front-minus (rotY(180 - yaw) from yaw alone).
    private VehiclePhysics physics;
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

    /**
     * Handed to the damage state as its thrown value when crashCheck detects a crash.
     */
    private Vec3 lastStep = Vec3.ZERO;

    /** Stored stacks, laid out into the layout's holds on the client. */
    private List<List<net.minecraft.world.item.ItemStack>> stored = List.of();

    private final VehicleDamage damage = new VehicleDamage(this);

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
    /** Ghost preference used when the config leaves the choice to the vehicle. */
    private boolean ghostWish;

    /** Velocity at the last crash check. */
    private double lastVx, lastVz;
    private boolean lastVKnown;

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
        if (f - f0 < best) out.set(s, 0, -c, best = f - f0);          // out the front
        if (f1 - f < best) out.set(-s, 0, c, best = f1 - f);          // out the back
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
}
