/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity: health and attributes
   (a map of AttributeInstances), hurt and death, effects, hand and armor items, body and head
   rotation, item use (ticked while the item stays in hand), dismounting to the vehicle's dismount
   spot, and simple walking physics (gravity, friction, step-up) for entities that move themselves. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private static final double GRAVITY = 0.08;
    private static final double GROUND_FRICTION = 0.546;
    private static final double AIR_FRICTION = 0.91;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private double appliedScale = 1.0;
    @Nullable
    private DamageSource lastDamageSource;
    private int lastDamageTick;
    private boolean dead;
    private float speed;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public int hurtTime;
    public int invulnerableTime;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only these five attributes get instances here, whereas Minecraft fills the map from the
        // default attributes registered for the entity's type.
        for (Holder<Attribute> attribute : new Holder[] {Attributes.ARMOR, Attributes.MAX_HEALTH,
                Attributes.MOVEMENT_SPEED, Attributes.SCALE, Attributes.STEP_HEIGHT}) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    // ---- attributes and health ----

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        // Here a missing attribute falls back to its default value, while Minecraft's attribute
        // map throws for an attribute the entity does not have.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(getScale());
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // ---- damage ----

    /** Lowers health on the server unless a LivingIncomingDamageEvent listener cancels (as NeoForge
     *  posts it); a second hit within the invulnerable time counts only its excess. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying() || amount <= 0.0F) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) return false;
        // The amount reaches health unchanged here: there is no armor, absorption, resistance or
        // enchantment reduction, no knockback or sound, and the event cannot change the amount,
        // unlike in Minecraft.
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        lastDamageSource = source;
        lastDamageTick = tickCount;
        setHealth(health - dealt);
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (tickCount - lastDamageTick > 40) lastDamageSource = null;
        return lastDamageSource;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        setPose(Pose.DYING);
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance had = activeEffects.get(effect.getEffect());
        // Here the new instance replaces the old one even at an equal amplifier with a shorter
        // duration, and no attribute modifiers or add hooks run, while Minecraft merges the new
        // effect into the existing instance.
        if (had != null && had.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    // ---- hands and equipment ----

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Here every call restarts the swing at 0 with a fixed six-tick length and sends no
        // packet, whereas Minecraft restarts only past half the swing, starts at -1 and broadcasts
        // the swing from the server.
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    /** Each tick of use: the item's use tick while the same item stays in hand, then its finish. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(usedHand);
        if (!ItemStack.isSameItem(held, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = held;
        if (useItemRemaining > 0) useItem.onUseTick(level(), this, useItemRemaining);
        // Any item finishes here when the count reaches zero, unlike Minecraft, which skips this
        // completion for items that are used on release.
        if (isUsingItem() && --useItemRemaining == 0 && !level().isClientSide) {
            setItemInHand(usedHand, useItem.finishUsingItem(level(), this));
            stopUsingItem();
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // ---- riding ----

    /** Leaving a vehicle puts the entity at the vehicle's dismount spot (server side). */
    @Override
    public void removeVehicle() {
        Entity old = getVehicle();
        super.removeVehicle();
        if (old != null && old != getVehicle() && !level().isClientSide) dismountVehicle(old);
    }

    public ImmutableList<Pose> getDismountPoses() {
        return ImmutableList.of(Pose.STANDING);
    }

    /** The box of a pose around the origin (feet at y 0). */
    public AABB getLocalBoundsForPose(Pose pose) {
        EntityDimensions size = getDimensions(pose);
        double half = size.width() / 2.0;
        return new AABB(-half, 0.0, -half, half, size.height(), half);
    }

    public void dismountVehicle(Entity vehicle) {
        Vec3 to;
        if (isRemoved()) {
            to = position();
        } else if (!vehicle.isRemoved()) {
            to = vehicle.getDismountLocationForPassenger(this);
        } else {
            to = new Vec3(getX(), Math.max(getY(), vehicle.getY()), getZ());
        }
        dismountTo(to.x, to.y, to.z);
    }

    public void dismountTo(double x, double y, double z) {
        teleportTo(x, y, z);
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (!level().isClientSide) {
            for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
                if (!it.next().tick()) it.remove();
            }
        }
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        double scale = getScale();
        if (scale != appliedScale) {
            appliedScale = scale;
            refreshDimensions();
        }
        if (!isDeadOrDying()) aiStep();
    }

    protected void aiStep() {
        if (isControlledByLocalInstance() && !isPassenger()) travel(new Vec3(xxa, yya, zza));
    }

    /** Walks along the input (strafe, up, forward) at getSpeed(), with gravity and friction. */
    protected void travel(Vec3 input) {
        boolean grounded = onGround();
        moveRelative(speed * (grounded ? 0.4F : 0.05F), input);
        Vec3 motion = getDeltaMovement();
        if (jumping && grounded) setDeltaMovement(motion.x, 0.42, motion.z);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        // Friction is fixed here at 0.546 on the ground (0.6 times 0.91) and 0.91 in the air,
        // whereas Minecraft uses the friction of the block underfoot times 0.91 and handles fluids
        // and gliding separately.
        double keep = onGround() ? GROUND_FRICTION : AIR_FRICTION;
        double dy = isNoGravity() ? after.y * 0.98 : (after.y - GRAVITY) * 0.98;
        setDeltaMovement(after.x * keep, dy, after.z * keep);
    }
}
