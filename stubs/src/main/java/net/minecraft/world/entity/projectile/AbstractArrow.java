/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.AbstractArrow: a flying
   arrow with gravity that sticks in blocks and hurts the first pickable entity in its path, a
   pickup rule and pickup stack, base damage and the crit flag. It implements Vettura's mixin
   accessor AbstractArrowAccessor, as the woven game does, and its entity hit first goes to
   VehicleProjectiles.hit, which is what Vettura's AbstractArrowVehicleMixin does at the head of
   onHitEntity in the woven game. */
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import com.ixrebex.vettura.mixin.AbstractArrowAccessor;
import com.ixrebex.vettura.vehicle.VehicleProjectiles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile implements AbstractArrowAccessor {
    private static final double GRAVITY = 0.05;

    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        setPos(x, y, z);
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    @Override
    public ItemStack vettura$pickupItem() {
        return getPickupItem();
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Flies one tick: the nearest entity or block on the way is hit, else it moves and falls. */
    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            inGroundTime++;
            return;
        }
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        BlockHitResult block = clipBlocks(from, to);
        Vec3 end = block != null ? block.getLocation() : to;
        EntityHitResult entity = findHitEntity(from, end);
        if (entity != null) {
            onHit(entity);
        } else if (block != null) {
            onHit(block);
        }
        if (isRemoved() || inGround) return;
        setPos(to.x, to.y, to.z);
        Vec3 after = getDeltaMovement().scale(0.99);
        setDeltaMovement(isNoGravity() ? after : after.add(0.0, -GRAVITY, 0.0));
    }

    @Nullable
    private BlockHitResult clipBlocks(Vec3 from, Vec3 to) {
        AABB area = new AABB(from.x, from.y, from.z, to.x, to.y, to.z);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++) {
            for (int y = Mth.floor(area.minY); y <= Mth.floor(area.maxY); y++) {
                for (int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level().getBlockState(pos);
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(level(), pos);
                    if (shape == null || shape.isEmpty()) continue;
                    for (AABB box : shape.toAabbs()) {
                        Optional<Vec3> at = box.move(x, y, z).clip(from, to);
                        if (at.isPresent() && at.get().distanceToSqr(from) < bestDist) {
                            bestDist = at.get().distanceToSqr(from);
                            Vec3 back = getDeltaMovement();
                            best = new BlockHitResult(at.get(), Direction.getNearest(-back.x, -back.y, -back.z), pos, false);
                        }
                    }
                }
            }
        }
        return best;
    }

    @Nullable
    private EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        Entity owner = getOwner();
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        AABB sweep = getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0);
        for (Entity e : level().getEntities(this, sweep, e -> e.isPickable() && !e.isSpectator()
                && (owner == null || tickCount >= 5 || !e.getRootVehicle().is(owner.getRootVehicle())))) {
            Optional<Vec3> at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestDist) {
                bestDist = at.get().distanceToSqr(from);
                best = e;
            }
        }
        return best == null ? null : new EntityHitResult(best);
    }

    /** Hurts the entity by speed times base damage (more if critical); a refused hit bounces. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (VehicleProjectiles.hit(this, result.getEntity())) return;
        Entity target = result.getEntity();
        float speed = (float) getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurt(source, damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    /** Sticks in the block where it hit. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        Vec3 back = getDeltaMovement().normalize().scale(0.05);
        setPos(at.x - back.x, at.y - back.y, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        critArrow = false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        if (tag.contains("damage", 99)) baseDamage = tag.getDouble("damage");
        critArrow = tag.getBoolean("crit");
        if (tag.contains("item", 10)) pickupItemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
        if (pickupItemStack.isEmpty()) pickupItemStack = getDefaultPickupItem();
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
