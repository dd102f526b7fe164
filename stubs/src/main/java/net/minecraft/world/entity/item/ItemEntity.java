/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity: a dropped stack (kept in
   synced data, so a client's copy has it too) that falls and slides, can be picked up by a touching
   player once its pickup delay has run out, and despawns after five minutes. */
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int DEFAULT_PICKUP_DELAY = 10;
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class,
            EntityDataSerializers.ITEM_STACK);

    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setYRot(level.random.nextFloat() * 360.0F);
        setItem(stack);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = DEFAULT_PICKUP_DELAY;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) motion = motion.add(0.0, -0.04, 0.0);
        setDeltaMovement(motion);
        move(MoverType.SELF, getDeltaMovement());
        // Ground slowdown uses a fixed 0.6 friction; the game reads the friction of the block
        // below, so items slide farther on ice.
        double slide = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * slide, after.y * 0.98, after.z * slide);
        if (onGround() && after.y < 0.0) setDeltaMovement(getDeltaMovement().multiply(1.0, -0.5, 1.0));
        // Counts on the server only and has no never-despawn age; the game also counts on clients
        // and leaves age -32768 uncounted.
        if (!level().isClientSide && ++age >= LIFETIME) discard();
    }

    /** A touching player takes as much of the stack as fits once the pickup delay is over. */
    @Override
    public void playerTouch(Player player) {
        ItemStack item = getItem();
        // There is no owner check and no pickup event here; the game limits pickup to the stack's
        // target player when one is set and posts NeoForge's item pickup event.
        if (level().isClientSide || pickupDelay > 0 || item.isEmpty()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (!getItem().isEmpty()) tag.put("Item", getItem().save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        setItem(tag.contains("Item", 10) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY);
        if (getItem().isEmpty()) discard();
    }
}
