/*
 * Simulates a thrown carton on the server as a LooseBody box. Each tick it rebuilds the body's
 * points and inertia from the synced size and runs four substeps. It then guards against blown-up
 * values, applies contact friction and decides whether to burst. The server publishes orientation
 * through TURN and motion through delta movement, while clients only ease a shown quaternion
 * toward TURN. Bursting spawns the held stacks as item entities and removes the carton. Size,
 * orientation, spin, age, accumulated hurt, source and items survive a save; the still counter
 * does not.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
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
 * A carton thrown out of a truck bed. It tumbles as a loose body and bursts into its items on a
 * hard hit, after enough hits, once lying still, in water, or when it has lasted too long.
 */
public class CartonEntity extends Entity {

    /** Size across, high and along, in blocks. */
    private static final EntityDataAccessor<Vector3f> SIZE =
            SynchedEntityData.defineId(CartonEntity.class, EntityDataSerializers.VECTOR3);

    /** Orientation. Only the server tumbles it; clients show it. */
    private static final EntityDataAccessor<Quaternionf> TURN =
            SynchedEntityData.defineId(CartonEntity.class, EntityDataSerializers.QUATERNION);

    /** Physics substeps per tick. */
    private static final int STEPS = 4;

    /** Restitution and friction of the body. */
    private static final double BOUNCE = 0.15;
    private static final double GRIP = 0.6;
    /** Horizontal velocity kept on a tick with contact. */
    private static final double TOUCH = 0.95;
    /** Spin kept on a tick with contact. */
    private static final double TURN_TOUCH = 0.93;
    /** A single hit this hard bursts it. */
    private static final double BREAK = 0.45;
    /** Hits softer than this are not counted. */
    private static final double HURT = 0.1;
    /** Counted hits summing past this burst it. */
    private static final double TOUGH = 0.6;
    /** Speed and spin below which it lies still, and the ticks of that before it bursts. */
    private static final double STILL = 0.012;
    private static final double STILL_TURN = 0.02;
    private static final int REST = 10;
    /** Ticks it lasts at most. */
    private static final int LONGEST = 300;
    /** Ticks during which it passes through whatever it was thrown from. */
    private static final int OWN_VEHICLE = 20;

    /**
     * Stacks spilled on burst; the list is cleared afterwards so nothing drops twice.
     */
    private final List<ItemStack> items = new ArrayList<>();
    private final LooseBody body = new LooseBody();
    /**
     * The vehicle it came from. For the first OWN_VEHICLE ticks it is handed to the body as
     * letThrough.
     */
    @Nullable
    private UUID sourceId;
    private int age;
    /**
     * Consecutive ticks of resting contact; not saved, so it restarts at 0 after a reload.
     */
    private int still;
    /**
     * Sum of the counted hit strengths, kept across saves.
     */
    private double hurt;

    /** Orientation shown on the client, eased toward TURN; shownO is last tick's. */
    public final Quaternionf shown = new Quaternionf();
    public final Quaternionf shownO = new Quaternionf();
    /**
     * False until the first client tick, which snaps shown and shownO straight to TURN so the box
     * doesn't swing in from the identity orientation.
     */
    private boolean shownSet;

    public CartonEntity(EntityType<?> type, Level level) {
        super((EntityType) type, level);
        // noPhysics leaves movement to the body; tick writes the position itself.
        noPhysics = true;
        body.bounce = BOUNCE;
        body.grip = GRIP;
    }

    /**
     * Spawns a carton holding the given items. Velocity is in blocks per second.
     */
    public static void throwOut(ServerLevel level, @Nullable UUID source,
                                Vec3 middle, Vec3 velocity, Quaternionf turn,
                                float across, float high, float along, List<ItemStack> items) {
        CartonEntity e = new CartonEntity(VetturaEntities.CARTON.get(), level);
        e.sourceId = source;
        e.entityData.set(SIZE, new Vector3f(across, high, along));
        // The float quaternion is copied into the body's double-precision turn. A non-finite or
        // near-zero one becomes identity before normalizing, so TURN never starts out degenerate.
        e.body.turn.set(turn.x, turn.y, turn.z, turn.w);
        if (!e.body.turn.isFinite() || e.body.turn.lengthSquared() < 1e-6) e.body.turn.identity();
        e.body.turn.normalize();
        e.entityData.set(TURN, new Quaternionf(e.body.turn));

        // Multiplying by 0.05 turns blocks per second into blocks per tick. At 10 blocks per
        // second v is 0.5 and k = 0.05 + 0.5·0.3 = 0.2, giving spin within ±0.2 about the first
        // and third axes and ±0.1 about the vertical.
        Vec3 v = velocity.scale(0.05);
        if (!Double.isFinite(v.x + v.y + v.z)) v = Vec3.ZERO;
        double k = 0.05 + v.length() * 0.3;
        // Random tumble that grows with speed, weaker about the vertical axis.
        e.body.spin.set(
                (level.random.nextDouble() - 0.5) * 2 * k,
                (level.random.nextDouble() - 0.5) * k,
                (level.random.nextDouble() - 0.5) * 2 * k);
        e.items.addAll(items);
        e.moveTo(middle.x, middle.y, middle.z, 0, 0);
        e.setDeltaMovement(v);
        level.addFreshEntity(e);
    }

    public Vector3f size() {
        return entityData.get(SIZE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, new Vector3f(0.35f, 0.3f, 0.45f));
        builder.define(TURN, new Quaternionf());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Resize the box when a new size arrives.
        if (SIZE.equals(key)) setBoundingBox(makeBoundingBox());
    }

    @Override
    protected AABB makeBoundingBox() {
        // Also called from Entity's constructor before entityData exists; use the default size then.
        Vector3f s = entityData == null ? new Vector3f(0.35f, 0.3f, 0.45f) : size();
        // The box is a cube whose half-side is the largest half-dimension, never under 0.1,
        // centred on the position. For the default 0.35 × 0.3 × 0.45 the half-side is 0.225.
        double r = Math.max(0.1, Math.max(s.x, Math.max(s.y, s.z)) / 2);
        return new AABB(getX() - r, getY() - r, getZ() - r, getX() + r, getY() + r, getZ() + r);
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            // Ease toward the synced orientation; take it as is the first time.
            shownO.set(shown);
            Quaternionf to = entityData.get(TURN);
            if (!shownSet) {
                shown.set(to);
                shownO.set(to);
                shownSet = true;
            } else {
                // Each tick covers 60% of the remaining rotation toward TURN.
                shown.slerp(to, 0.6f);
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        age++;

        Vector3f s = size();
        // Points and inverse inertia come from the current synced size every tick, so a size
        // loaded later takes effect at once.
        body.points = LooseBody.boxPoints(s.x / 2, s.y / 2, s.z / 2);
        body.inv = LooseBody.boxInverseInertia(s.x / 2, s.y / 2, s.z / 2);
        body.letThrough = age < OWN_VEHICLE ? sourceId : null;
        // Cleared so that after the loop it reflects only this tick's substeps.
        body.hardest = 0;

        Vector3d p = new Vector3d(getX(), getY(), getZ());
        Vector3d v = new Vector3d(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z);
        Quaterniond before = new Quaterniond(body.turn);

        boolean touched = false;
        // Four quarter-tick steps. |= always runs every step and records whether any of them
        // touched.
        for (int i = 0; i < STEPS; i++) touched |= body.step(level, p, v, 1.0 / STEPS);

        if (!Double.isFinite(p.x + p.y + p.z + v.x + v.y + v.z
                + body.spin.x + body.spin.y + body.spin.z) || !body.turn.isFinite()
                || body.turn.lengthSquared() < 1e-6) {
            // The step blew up: go back to where it was, at rest.
            p.set(getX(), getY(), getZ());
            v.zero();
            body.spin.zero();
            body.turn.set(before.isFinite() && before.lengthSquared() > 1e-6 ? before : new Quaterniond());
        }
        // Caps speed at 6 blocks per tick (v² > 36) and spin at 10, rescaling without changing
        // direction.
        if (v.lengthSquared() > 36) v.mul(6 / v.length());
        if (body.spin.lengthSquared() > 100) body.spin.mul(10 / body.spin.length());

        setPos(p.x, p.y, p.z);
        setDeltaMovement(v.x, v.y, v.z);
        entityData.set(TURN, new Quaternionf(body.turn));
        hasImpulse = true; // send the new motion to clients

        // Friction is applied after the position is written, so it only slows the next tick and
        // the motion that burst scatters items with.
        if (touched) {
            // Contact friction.
            v.mul(TOUCH, 1, TOUCH);
            setDeltaMovement(v.x, v.y, v.z);
            body.spin.mul(TURN_TOUCH);
        }
        // Only hits above HURT add to hurt. For example, hits of 0.3 then 0.35 sum to 0.65, which
        // is past TOUGH, so the carton bursts on the second hit though neither reaches BREAK. The
        // volume is 2.5 times the hit, kept between 0.3 and 1.
        if (body.hardest > HURT) {
            hurt += body.hardest;
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOL_FALL, SoundSource.NEUTRAL,
                    (float) Mth.clamp(body.hardest * 2.5, 0.3, 1.0), 0.6f + random.nextFloat() * 0.2f);
        }
        // Counts consecutive ticks in contact with both speed and spin under their thresholds; any
        // other tick resets it to 0. Bursting needs more than REST, so 11 such ticks in a row.
        still = touched && v.length() < STILL && body.spin.length() < STILL_TURN ? still + 1 : 0;

        // Water is tested only in the block holding the centre point.
        boolean wet = level.getFluidState(BlockPos.containing(p.x, p.y, p.z)).is(FluidTags.WATER);
        if (body.hardest > BREAK || hurt > TOUGH || still > REST || wet || age > LONGEST) {
            burst(level, getDeltaMovement());
            return;
        }
        // Fell out of the world.
        if (p.y < level.getMinBuildHeight() - 16) discard();
    }

    private void burst(ServerLevel level, Vec3 going) {
        for (ItemStack stack : items) {
            if (stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
            // Scatter along the carton's motion.
            item.setDeltaMovement(going.x * 0.5 + (random.nextDouble() - 0.5) * 0.15,
                    0.12 + random.nextDouble() * 0.1,
                    going.z * 0.5 + (random.nextDouble() - 0.5) * 0.15);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        items.clear();
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SCAFFOLDING_BREAK, SoundSource.NEUTRAL, 0.8f, 0.75f + random.nextFloat() * 0.15f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 1.0f, 0.7f);
        // Logs only when that JVM system property is true. The reason shown follows the same order
        // as the burst test, with water and old age sharing one label.
        if (Boolean.getBoolean("vettura.dev.flatout")) {
            Vettura.LOGGER.info("cartons: one burst at {} {} {} after {} ticks ({})",
                    String.format("%.1f", getX()), String.format("%.2f", getY()), String.format("%.1f", getZ()),
                    age, body.hardest > BREAK ? String.format("a hit of %.1f m/s", body.hardest * 20.0)
                            : hurt > TOUGH ? "hits enough" : still > REST ? "lying still" : "in water or too long");
        }
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Within 64 blocks.
        return distance < 64 * 64;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        Vector3f size = new Vector3f(tag.getFloat("Across"), tag.getFloat("High"), tag.getFloat("Along"));
        // Missing size keys read as 0 and are ignored, keeping the size defined in
        // defineSynchedData.
        if (size.isFinite() && size.x > 0 && size.y > 0 && size.z > 0) entityData.set(SIZE, size);
        // Orientation is read only when TurnW is present, and it is sanitized as in throwOut
        // before being synced.
        if (tag.contains("TurnW")) {
            body.turn.set(tag.getDouble("TurnX"), tag.getDouble("TurnY"),
                    tag.getDouble("TurnZ"), tag.getDouble("TurnW"));
            if (!body.turn.isFinite() || body.turn.lengthSquared() < 1e-6) body.turn.identity();
            body.turn.normalize();
            entityData.set(TURN, new Quaternionf(body.turn));
        }
        body.spin.set(tag.getDouble("SpinX"), tag.getDouble("SpinY"), tag.getDouble("SpinZ"));
        // Missing spin keys read as 0, leaving the body without tumble.
        if (!body.spin.isFinite()) body.spin.zero();
        if (tag.hasUUID("Source")) sourceId = tag.getUUID("Source");
        // age resumes, so both the LONGEST limit and the OWN_VEHICLE pass-through window continue
        // rather than restart.
        age = tag.getInt("Age");
        hurt = tag.getDouble("Hurt");
        // Cleared first so a reload never appends to stacks already held.
        items.clear();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Stacks that load empty are skipped.
            ItemStack stack = StackTags.load(list.getCompound(i));
            if (!stack.isEmpty()) items.add(stack);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        Vector3f size = size();
        tag.putFloat("Across", size.x);
        tag.putFloat("High", size.y);
        tag.putFloat("Along", size.z);
        tag.putDouble("TurnX", body.turn.x);
        tag.putDouble("TurnY", body.turn.y);
        tag.putDouble("TurnZ", body.turn.z);
        tag.putDouble("TurnW", body.turn.w);
        tag.putDouble("SpinX", body.spin.x);
        tag.putDouble("SpinY", body.spin.y);
        tag.putDouble("SpinZ", body.spin.z);
        if (sourceId != null) tag.putUUID("Source", sourceId);
        tag.putInt("Age", age);
        tag.putDouble("Hurt", hurt);
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            // Empty stacks are left out, matching the load side, which skips them as well.
            if (!stack.isEmpty()) list.add(StackTags.save(stack));
        }
        tag.put("Items", list);
    }
}
