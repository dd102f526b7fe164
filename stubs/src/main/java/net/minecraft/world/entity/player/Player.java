/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player (with NeoForge 21.1's
   player extension openMenu): inventory, abilities, game profile, hand items from the inventory,
   messages printed to standard output as "<name>: text", item drops, menus, item pickup by touch,
   a bare-hand melee attack (after NeoForge's AttackEntityEvent), crouch pose, no boarding cooldown
   after getting off, and PlayerTickEvent.Pre/Post posted around each tick as NeoForge does. */
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private static final EntityDimensions CROUCHING = EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    /** The menu open now, or null for none (the stand-in has no separate inventory menu). */
    @Nullable
    public AbstractContainerMenu containerMenu;
    /** Game mode of a player that has no server game mode object (client players). */
    protected GameType gameType = GameType.SURVIVAL;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /** Prints the message to standard output; an action-bar message is marked as such. */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println(gameProfile.getName() + (actionBar ? " [action bar]: " : ": ") + message.getString());
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(gameProfile.getName() + ": " + message.getString());
    }

    // ---- items ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> {
                if (Inventory.isHotbarSlot(inventory.selected)) inventory.items.set(inventory.selected, stack);
            }
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** Throws a stack forward from the eyes (or scatters it when dying); server side only. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (dropAround) {
            double angle = random.nextFloat() * Math.PI * 2.0;
            double speed = random.nextFloat() * 0.5;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        level().addFreshEntity(item);
        return item;
    }

    // ---- menus ----

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** NeoForge's openMenu with extra data for the client; the stand-in opens the server menu only. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        containerMenu = null;
    }

    // ---- attacking ----

    /** A melee hit: NeoForge's AttackEntityEvent (cancelling stops it), then a player attack of the bare hand's 1 damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        target.hurt(damageSources().playerAttack(this), 1.0F);
    }

    // ---- saving ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Saves the inventory as a list of stacks tagged with their container slot, and the selected slot. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag) stack.save(registryAccess());
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        tag.put("Inventory", list);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.clearContent();
        ListTag list = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            inventory.setItem(entry.getByte("Slot") & 0xFF, ItemStack.parseOptional(registryAccess(), entry));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
    }

    // ---- damage ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (abilities.invulnerable) return false;
        return super.hurt(source, amount);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }

    // ---- ticking ----

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.CROUCHING ? CROUCHING.scale(getScale()) : super.getDimensions(pose);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        Pose want = isDeadOrDying() ? Pose.DYING
                : isShiftKeyDown() && !isPassenger() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        if (want != getPose()) {
            setPose(want);
            refreshDimensions();
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** A player getting off may board again at once: no boarding cooldown. */
    @Override
    public void removeVehicle() {
        super.removeVehicle();
        boardingCooldown = 0;
    }

    /** Only the player a client controls moves itself (the server's copy is moved from outside). */
    @Override
    public boolean isControlledByLocalInstance() {
        return isLocalPlayer();
    }

    /** Moves (if controlled here) at its movement speed, then touches and so picks up nearby entities. */
    @Override
    protected void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (isSpectator() || isRemoved()) return;
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) {
            entity.playerTouch(this);
        }
    }

    /** Flying: no gravity, jump rises and sneak sinks. */
    @Override
    protected void travel(Vec3 input) {
        if (!abilities.flying || isPassenger()) {
            super.travel(input);
            return;
        }
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, ((jumping ? 1.0 : 0.0) - (isShiftKeyDown() ? 1.0 : 0.0)) * 0.15, motion.z);
        moveRelative(isSprinting() ? 0.1F : 0.05F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * 0.91, after.y * 0.6, after.z * 0.91);
    }
}
