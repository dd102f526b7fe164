/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (with NeoForge 21.1's entity
   extension methods): id, UUID, position, rotation, motion, a bounding box from the type's
   dimensions, synced data, save/load, passengers and vehicles, removal, and a move() that collides
   axis by axis with the level's block collision boxes and the entity collision shapes. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Imitates the game's Entity only far enough for the mod's entities to move, collide, ride, save
 * and be removed. It keeps pose, names and flags in plain fields, not synced data. It runs no
 * fire, fluid or portal logic, and tells no level callback of moves or removal. Several hooks that
 * act in the game are empty here or return fixed values.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double COLLISION_EPSILON = 1.0E-7;

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public float fallDistance;
    public int tickCount;
    protected int boardingCooldown;

    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private boolean shiftKeyDown;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        // The box is made before the synced data exists, so makeBoundingBox overrides must cope
        // with a null entityData, as the mod's do.
        setPos(0.0, 0.0, 0.0);
        // Unlike the game's constructor, none of Entity's own synced values are defined here
        // (shared flags, air, custom name, silent, no-gravity, pose, frozen ticks); only the
        // subclass's entries exist.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public boolean is(Entity entity) {
        return this == entity;
    }

    // ---- position and rotation ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    /** Position between last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    /**
     * Unlike the game, no level callback is told of the move.
     */
    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = getYRot();
        xRotO = getXRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    /**
     * The game clamps x and z to the world's horizontal limit here; this stub takes them as given.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * The game's version acts only on a server level; this one moves the entity on either side.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    /** Client-side interpolation target; this stand-in jumps straight there. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getUpVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick));
    }

    /** Unit vector for a pitch and yaw in degrees; yaw 0 looks toward +z, pitch 90 straight down. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** What the entity looks at within the distance: the block hit, or a miss at the end. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight,
                Mth.lerp(partialTick, zo, getZ()));
    }

    public float distanceTo(Entity entity) {
        return (float) Math.sqrt(distanceToSqr(entity));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(getDeltaMovement().add(add));
    }

    /** Adds the input (strafe, up, forward; normalised if longer than 1) times amount, turned by the yaw. */
    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 dir = (len > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(dir.x * cos - dir.z * sin, dir.y, dir.z * cos + dir.x * sin));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * The game returns a flag kept by fluid checks during the tick, true for water anywhere in the
     * box; this stub only reads the fluid in the block at the entity's feet.
     */
    public boolean isInWater() {
        return level.getFluidState(blockPosition).is(FluidTags.WATER);
    }

    /** Moves by the given amount; unless noPhysics, stops at block (and vehicle) collision boxes. */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType is ignored. The game uses it to limit piston pushes and to back sneaking
        // players off edges, and also scales by a stuck-speed factor; none of that happens here.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > COLLISION_EPSILON) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xBlocked = movement.x != allowed.x;
        boolean zBlocked = movement.z != allowed.z;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            fallDistance = 0.0F;
        } else if (allowed.y < 0.0) {
            fallDistance -= (float) allowed.y;
        }
        Vec3 motion = getDeltaMovement();
        // Any vertical hit zeroes y motion, where the game lets the block landed on decide (a
        // slime block bounces); landing resets fallDistance without dealing fall damage.
        if (xBlocked || zBlocked || verticalCollision) {
            setDeltaMovement(xBlocked ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y, zBlocked ? 0.0 : motion.z);
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        // The shapes of the entities in the way, as the level's getEntityCollisions gives them: none of the
        // stand-in's entities can be collided with.
        List<VoxelShape> entities = new ArrayList<>();
        List<AABB> boxes = collisionBoxes(box.expandTowards(movement).inflate(COLLISION_EPSILON), entities);
        Vec3 allowed = collideBoxes(movement, box, boxes);
        float step = maxUpStep();
        boolean blocked = allowed.x != movement.x || allowed.z != movement.z;
        boolean grounded = onGround || (movement.y < 0.0 && allowed.y != movement.y);
        if (step > 0.0F && blocked && grounded) {
            // Try again from a box lifted by the step height, then settle back down.
            List<AABB> stepBoxes = collisionBoxes(box.expandTowards(movement.x, step, movement.z)
                    .inflate(COLLISION_EPSILON), entities);
            Vec3 up = collideBoxes(new Vec3(0.0, step, 0.0), box, stepBoxes);
            AABB lifted = box.move(0.0, up.y, 0.0);
            Vec3 across = collideBoxes(new Vec3(movement.x, 0.0, movement.z), lifted, stepBoxes);
            AABB moved = lifted.move(across.x, 0.0, across.z);
            Vec3 down = collideBoxes(new Vec3(0.0, -up.y + Math.min(0.0, movement.y), 0.0), moved, stepBoxes);
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.x * stepped.x + stepped.z * stepped.z > allowed.x * allowed.x + allowed.z * allowed.z) {
                return stepped;
            }
        }
        return allowed;
    }

    /** The block collision boxes in an area and the boxes of the entity shapes, in world coordinates. */
    private List<AABB> collisionBoxes(AABB area, List<VoxelShape> entities) {
        List<AABB> out = new ArrayList<>();
        for (VoxelShape shape : entities) {
            out.addAll(shape.toAabbs());
        }
        int x0 = Mth.floor(area.minX) - 1, x1 = Mth.floor(area.maxX) + 1;
        int y0 = Mth.floor(area.minY) - 1, y1 = Mth.floor(area.maxY) + 1;
        int z0 = Mth.floor(area.minZ) - 1, z1 = Mth.floor(area.maxZ) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape == null || shape.isEmpty()) continue;
                    for (AABB b : shape.toAabbs()) {
                        AABB world = b.move(x, y, z);
                        if (world.intersects(area)) out.add(world);
                    }
                }
            }
        }
        return out;
    }

    private static Vec3 collideBoxes(Vec3 movement, AABB box, List<AABB> boxes) {
        double dx = movement.x, dy = movement.y, dz = movement.z;
        if (dy != 0.0) {
            dy = clipY(box, boxes, dy);
            box = box.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clipZ(box, boxes, dz);
            box = box.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clipX(box, boxes, dx);
            box = box.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = clipZ(box, boxes, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMax > bMin + COLLISION_EPSILON && aMin < bMax - COLLISION_EPSILON;
    }

    private static double clipY(AABB box, List<AABB> boxes, double dy) {
        for (AABB b : boxes) {
            if (!overlaps(box.minX, box.maxX, b.minX, b.maxX) || !overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ)) continue;
            if (dy > 0.0 && box.maxY <= b.minY + COLLISION_EPSILON) dy = Math.min(dy, b.minY - box.maxY);
            else if (dy < 0.0 && box.minY >= b.maxY - COLLISION_EPSILON) dy = Math.max(dy, b.maxY - box.minY);
        }
        return dy;
    }

    private static double clipX(AABB box, List<AABB> boxes, double dx) {
        for (AABB b : boxes) {
            if (!overlaps(box.minY, box.maxY, b.minY, b.maxY) || !overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ)) continue;
            if (dx > 0.0 && box.maxX <= b.minX + COLLISION_EPSILON) dx = Math.min(dx, b.minX - box.maxX);
            else if (dx < 0.0 && box.minX >= b.maxX - COLLISION_EPSILON) dx = Math.max(dx, b.maxX - box.minX);
        }
        return dx;
    }

    private static double clipZ(AABB box, List<AABB> boxes, double dz) {
        for (AABB b : boxes) {
            if (!overlaps(box.minX, box.maxX, b.minX, b.maxX) || !overlaps(box.minY, box.maxY, b.minY, b.maxY)) continue;
            if (dz > 0.0 && box.maxZ <= b.minZ + COLLISION_EPSILON) dz = Math.min(dz, b.minZ - box.maxZ);
            else if (dz < 0.0 && box.minZ >= b.maxZ - COLLISION_EPSILON) dz = Math.max(dz, b.maxZ - box.minZ);
        }
        return dz;
    }

    // ---- size ----

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * The game also nudges the position so that a grown box fits among blocks; here the new box is
     * simply set in place.
     */
    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    /**
     * The game stores the pose as synced data so clients see it; here it is a plain field.
     */
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /** Called by the level before each tick: last tick's position and rotation become the old ones. */
    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Only the boarding cooldown and the below-world check run; the game's base tick also handles
     * fire, lava, fluid pushing and portals.
     */
    public void baseTick() {
        if (boardingCooldown > 0) boardingCooldown--;
        if (!level.isClientSide && getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public boolean isEffectiveAi() {
        return !level.isClientSide;
    }

    public boolean isControlledByLocalInstance() {
        LivingEntity driver = getControllingPassenger();
        return driver instanceof Player player ? player.isLocalPlayer() : isEffectiveAi();
    }

    // ---- passengers and vehicles ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this || !vehicle.couldAcceptPassenger()) return false;
        for (Entity e = vehicle.vehicle; e != null; e = e.vehicle) {
            if (e == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown() && boardingCooldown <= 0;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            if (!removedOrDestroyed() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled()) {
                return;
            }
            vehicle = null;
            old.removePassenger(this);
        }
    }

    private boolean removedOrDestroyed() {
        return removalReason != null;
    }

    /**
     * Always appends, whereas on a server the game puts a player first when the current first
     * passenger is not a player, so getFirstPassenger can differ.
     */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding to add a passenger");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use stopRiding to remove a passenger");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected boolean couldAcceptPassenger() {
        return true;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    /**
     * Puts the rider's feet at the top of the vehicle's box; the game uses the vehicle's passenger
     * attachment points minus the rider's own vehicle attachment offset.
     */
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) {
            move.accept(passenger, getX(), getY() + getBbHeight(), getZ());
        }
    }

    /** A passenger's tick: it stays still and follows its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- removal ----

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /**
     * Unlike the game, no level callback is told of the removal.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** NeoForge hook: called by the level once the entity is in it. */
    public void onAddedToLevel() {
    }

    /** NeoForge hook: called by the level once the entity has left it. */
    public void onRemovedFromLevel() {
    }

    // ---- damage and interaction ----

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * The game also lets damage types tagged to bypass invulnerability through, and makes
     * fire-immune or fall-immune entities invulnerable to fire or fall damage; this stub checks
     * neither.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public void playerTouch(Player player) {
    }

    @Nullable
    public ItemStack getPickResult() {
        return null;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- names, flags, tags ----

    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        // Always null here, as isSprinting and isInvisible are always false, where the game reads
        // them from synced data.
        return null;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSpectator() {
        return false;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * Plays nothing; the game plays the sound at the entity's position unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distanceSqr < size * size;
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    /** Drops a stack as an item entity at this entity's feet plus yOffset (server only). */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /** NeoForge's per-entity custom data, saved under "NeoForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- saving ----

    public boolean shouldBeSaved() {
        // The game also refuses to save a vehicle whose only passenger is a player; this stub
        // saves it.
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger();
    }

    @Nullable
    protected final String getEncodeId() {
        if (!type.canSerialize()) return null;
        ResourceLocation key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    public boolean save(CompoundTag tag) {
        return !isPassenger() && saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game also writes air, fire, portal cooldown, custom name, glowing, frozen ticks and
        // the entity's tag set; none of them, tags included, are saved or loaded here.
        Vec3 pos = vehicle != null ? new Vec3(getX(), vehicle.getY(), getZ()) : position;
        tag.put("Pos", doubles(pos.x, pos.y, pos.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag riders = new ListTag();
            for (Entity passenger : getPassengers()) {
                CompoundTag rider = new CompoundTag();
                if (passenger.saveAsPassenger(rider)) riders.add(rider);
            }
            if (!riders.isEmpty()) tag.put("Passengers", riders);
        }
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            double mx = motion.getDouble(0), my = motion.getDouble(1), mz = motion.getDouble(2);
            setDeltaMovement(Math.abs(mx) > 10.0 ? 0.0 : mx, Math.abs(my) > 10.0 ? 0.0 : my, Math.abs(mz) > 10.0 ? 0.0 : mz);
        }
        if (pos.size() == 3) {
            double x = pos.getDouble(0), y = pos.getDouble(1), z = pos.getDouble(2);
            // A non-finite position is skipped and the entity stays where it was, whereas the game
            // throws IllegalStateException; the game also clamps a loaded position to the world
            // limits.
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                setPosRaw(x, y, z);
                xo = xOld = x;
                yo = yOld = y;
                zo = zOld = z;
            }
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        setBoundingBox(makeBoundingBox());
        readAdditionalSaveData(tag);
    }

    /** Called back when a rider is placed: moves the passenger to the given point. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
