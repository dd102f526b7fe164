/*
 * Runs the vehicle spawner item in three modes. A universal tool spawns whatever type was last
 * picked by any universal tool, a fixed spawner spawns its own entity type, and a shared spawner
 * reads the type stamped in its stack tag. Using it on a block does nothing on the server; on the
 * client it passes the click point, whether the top face was hit, the entity and the type to the
 * static clientOpen hook. The picker's choice comes back as a Spawn packet handled by the static
 * spawn method. That method finds the spawner in a hand again, checks and moves the anchor, traces
 * for ground, builds and fits out the entity, then adds it and uses up the stack.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.client.render.MeshItemRenderer;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/** Spawns vehicles: opens the spawn picker on the client and, on the server, places the
 *  chosen vehicle ahead of the player and hands over its key. */
public class VehicleSpawnerItem extends Item {
    /**
     * main and second are packed RGB ints applied through setPaint; hide is a list of strings
     * carried with the paint.
     */
    public record Paint(String id, int main, int second, List<String> hide) {
        public Paint(String id, int main, int second) {
            // Two-colour form with nothing hidden.
            this(id, main, second, List.of());
        }
        /**
         * Copying makes hide immutable, so later changes to the caller's list never reach the
         * record; List.copyOf also rejects a null list or null elements.
         */
        public Paint {
            hide = List.copyOf(hide);
        }
    }
    /** Default paints as {main, secondary} colours. */
    public static final List<Paint> PAINTS = List.of(
            new Paint("white",        0xE9E7E1, 0xE9E7E1),
            new Paint("silver",       0xA8ACAF, 0xA8ACAF),
            new Paint("deep_red",     0x7B1E1A, 0x7B1E1A),
            new Paint("forest_green", 0x2F4A35, 0xCFC19F),
            new Paint("navy",         0x1F2C45, 0x1F2C45),
            new Paint("tan",          0x8A6A45, 0x8A6A45),
            new Paint("light_blue",   0x7D9FB8, 0x7D9FB8),
            new Paint("dark_grey",    0x3D3F41, 0x3D3F41));
    /** Farthest a spawn may be placed from the player. */
    private static final double REACH = 12.0;
    /** Minimum distance ahead of the player that a spawn is pushed out to. */
    private static final double CLEAR = 3.6;

    /** Client hook that opens the spawn picker; a no-op until client code sets it, so the
     *  common side never touches client classes. */
    public static volatile Opener clientOpen = (at, floor, entityType, type, universal) -> {};
    /**
     * Implemented on the client and stored in clientOpen; the universal flag is passed through so
     * the picker knows which kind of tool opened it.
     */
    public interface Opener {
        void open(Vec3 at, boolean floor, EntityType<? extends PickupTruckEntity> type, VehicleType vehicleType, boolean universal);
    }

    /** Stack tag key holding the stamped vehicle type id. */
    public static final String TAG_TYPE = "VehicleType";
    /**
     * Compared by identity in shared(), so a spawner is shared only when built with the exact
     * VetturaEntities.VEHICLE supplier.
     */
    private final Supplier<? extends EntityType<? extends PickupTruckEntity>> vehicle;
    /** Spawns every type, using the last type picked. */
    private boolean universal;
    /** Last type picked by any universal tool. */
    public static volatile VehicleType lastChosen;

    public VehicleSpawnerItem(Item.Properties properties) {
        // With no entity given, the spawner makes PICKUP_T15.
        this(properties, VetturaEntities.PICKUP_T15);
    }
    /** Spawner for a specific entity type. */
    public VehicleSpawnerItem(Item.Properties properties, Supplier<? extends EntityType<? extends PickupTruckEntity>> vehicle) {
        super(properties);
        this.vehicle = vehicle;
    }
    /** Makes this the universal spawner that spawns every type. */
    public VehicleSpawnerItem universal() {
        // Mutates and returns this so it can be chained where the item is built; it must run
        // before the item is used, since typeOf, useOn and spawn all branch on the flag.
        universal = true;
        return this;
    }
    public boolean isUniversal() {
        return universal;
    }
    /** Which entity spawns this type: T15 uses PICKUP_T15, every other type shares VEHICLE. */
    public static EntityType<? extends PickupTruckEntity> entityOf(VehicleType type) {
        return type == VehicleType.T15 ? VetturaEntities.PICKUP_T15.get() : VetturaEntities.VEHICLE.get();
    }
    /** True for the generic spawner, which reads its type from the {@link #TAG_TYPE} stack tag. */
    public boolean shared() {
        // The universal check comes first, so a universal tool is never shared even if built with
        // the VEHICLE supplier.
        return !universal && vehicle == VetturaEntities.VEHICLE;
    }
    /** Renders the item with its mesh model. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on the first request and then reused by this extension
                // instance.
                if (renderer == null)
                    renderer = new MeshItemRenderer("vehicle_spawner", "vehicle_spawner_mesh",
                            0f, 0.30f, 0f, -30f, 1.05f);
                return renderer;
            }
        });
    }

    /** Which type this stack spawns, or null if a shared stack carries no known type. */
    @Nullable
    public VehicleType typeOf(ItemStack stack) {
        // lastChosen is used only when looking up its own id still returns that same instance; a
        // null or stale choice falls back to T15.
        if (universal)
            return lastChosen != null && VehicleType.byId(lastChosen.id) == lastChosen ? lastChosen : VehicleType.T15;
        // A fixed spawner maps its entity type to a vehicle type through VehicleType.of.
        if (!shared())
            return VehicleType.of(vehicle.get());
        // A stack without a tag carries no type and yields null; otherwise the stored string is
        // parsed and looked up.
        CompoundTag tag = StackTags.get(stack);
        return tag == null ? null : VehicleType.byId(net.minecraft.resources.ResourceLocation.tryParse(tag.getString(TAG_TYPE)));
    }

    /** A shared spawner stamped with a type. */
    public static ItemStack of(VehicleType type) {
        // Always built on the VEHICLE item, so the result is a shared spawner and typeOf reads the
        // stamped id back.
        ItemStack stack = new ItemStack(VetturaItems.VEHICLE.get());
        StackTags.edit(stack, tag -> tag.putString(TAG_TYPE, type.id.toString()));
        return stack;
    }

    /** Shared spawners are named after the type they spawn. */
    @Override
    public Component getName(ItemStack stack) {
        VehicleType type = shared() ? typeOf(stack) : null;
        // For a type id example:van the name key is entity.example.van; fixed and universal
        // spawners keep the item's own name.
        return type != null ? Component.translatable("entity." + type.id.getNamespace() + "." + type.id.getPath())
                : super.getName(stack);
    }

    /** Opens the spawn picker on the client. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        VehicleType type = typeOf(context.getItemInHand());
        // A shared stack with no known type fails on both sides, and no picker opens.
        if (type == null)
            return InteractionResult.FAIL;
        // Only the client opens the picker; the server does no work here and only reports the
        // result.
        if (context.getLevel().isClientSide && context.getPlayer() != null) {
            // Universal tools preview the entity of the type they will spawn.
            clientOpen.open(context.getClickLocation(), context.getClickedFace() == net.minecraft.core.Direction.UP,
                    universal ? entityOf(type) : vehicle.get(), type, universal);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    /** Tooltip: the universal tool, the stamped type (or the missing id), or the item's own line. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        if (universal) {
            lines.add(Component.translatable("tooltip.vettura.vehicle_spawner_tool").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (shared()) {
            VehicleType type = typeOf(stack);
            // The missing-type line shows the raw stored string, or "?" when the stack has no tag
            // at all.
            lines.add((type == null
                            ? Component.translatable("tooltip.vettura.vehicle.missing",
                                    StackTags.get(stack) == null ? "?" : StackTags.get(stack).getString(TAG_TYPE))
                            : Component.translatable("tooltip.vettura.vehicle_spawner"))
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Turns the item key into a tooltip key by replacing only a leading "item.", so
        // item.vettura.x becomes tooltip.vettura.x.
        lines.add(Component.translatable(getDescriptionId().replaceFirst("^item\\.", "tooltip."))
                .withStyle(ChatFormatting.GRAY));
    }

    /** Server side of the pick: spawn the chosen paint and hand over a key. */
    static void spawn(ServerPlayer player, VehiclePackets.Spawn spawn) {
        // The packet names no hand, so the hand is found here; if both hands hold spawners, the
        // main hand wins.
        net.minecraft.world.InteractionHand hand = player.getMainHandItem().getItem() instanceof VehicleSpawnerItem ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().getItem() instanceof VehicleSpawnerItem ? InteractionHand.OFF_HAND : null;
        if (hand == null)
            return;
        Vec3 anchor = new Vec3(spawn.x(), spawn.y(), spawn.z());
        // Summing the coordinates makes any NaN or infinity produce a non-finite total, rejecting
        // them with one check; the reach is measured from the player's position.
        if (!Double.isFinite(anchor.x + anchor.y + anchor.z) || anchor.distanceTo(player.position()) > REACH)
            return;
        ServerLevel level = player.serverLevel();
        boolean flat = spawn.floor();
        // A pitch of zero gives a horizontal unit vector along the player's yaw.
        Vec3 forward = Vec3.directionFromRotation(0, player.getYRot());
        // Too close in front of the player: push the anchor forward and drop the floor placement.
        double infront = (anchor.x - player.getX()) * forward.x + (anchor.z - player.getZ()) * forward.z;
        // infront is the anchor's distance ahead of the player along forward. An anchor 1.0 ahead
        // is pushed 2.6 farther to sit exactly 3.6 ahead, and an anchor behind the player is
        // pushed farther still; the sideways offset is kept.
        if (infront < CLEAR) {
            anchor = anchor.add(forward.scale(CLEAR - infront));
            flat = false;
        }
        // Trace down at several points along the facing direction and keep the highest ground hit.
        double planted = Double.NEGATIVE_INFINITY;
        // Samples lie 1.5 blocks either way along forward, with the centre added when not placing
        // on a floor. Each trace starts 1.6 above the anchor and runs 6 down, so it finds ground
        // from 1.6 above to 4.4 below.
        for (double side : (flat ? new double[] { -1.5, 1.5 } : new double[] { 0, -1.5, 1.5 })) {
            Vec3 top = anchor.add(forward.x * side, 1.6, forward.z * side);
            var hit = level.clip(new net.minecraft.world.level.ClipContext(top, top.add(0, -6, 0),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // Misses leave planted at negative infinity. On a floor placement the clamp then lifts
            // it to the anchor height; otherwise the heightmap column at the anchor supplies it.
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS)
                planted = Math.max(planted, hit.getLocation().y);
        }
        // Floor placement stays within a block above the clicked height; otherwise, with no
        // ground found, fall back to the heightmap.
        if (flat)
            planted = net.minecraft.util.Mth.clamp(planted, anchor.y, anchor.y + 1.0);
        else
            planted = planted == Double.NEGATIVE_INFINITY
                    ? level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            net.minecraft.core.BlockPos.containing(anchor)).getY()
                    : planted;
        // The cast holds because a hand was chosen only when that hand's item is a
        // VehicleSpawnerItem.
        VehicleSpawnerItem spawner = (VehicleSpawnerItem) player.getItemInHand(hand).getItem();
        // A universal tool takes the type from the packet and does not consult lastChosen; every
        // other spawner ignores the packet's type and uses its stack.
        VehicleType type = spawner.universal
                ? VehicleType.byId(net.minecraft.resources.ResourceLocation.tryParse(spawn.type()))
                : spawner.typeOf(player.getItemInHand(hand));
        // An unknown type spawns nothing, gives no key and keeps the stack.
        if (type == null)
            return;
        // The entity is placed at the anchor's x and z, the traced ground height, and the player's
        // yaw.
        PickupTruckEntity truck = PickupTruckEntity.create(
                spawner.universal ? entityOf(type) : spawner.vehicle.get(),
                level, new Vec3(anchor.x, planted, anchor.z), player.getYRot());
        // Entities shared by several types get their type set before the first tick.
        if (spawner.universal ? type != VehicleType.T15 : spawner.shared())
            truck.setVehicleType(type);
        // Read after setVehicleType, so a shared entity takes the chosen type's palette.
        List<Paint> palette = truck.vehicleType().paints;
        // Out-of-range indices are clamped: with eight paints, index 9 becomes 7 and -2 becomes 0.
        Paint chosen = palette.get(net.minecraft.util.Mth.clamp(spawn.paint(), 0, palette.size() - 1));
        truck.setPaint(chosen.main, chosen.second);
        // A fresh truck: no wear, fuel as chosen, battery charged in proportion.
        truck.setWear(0f);
        // Fuel is clamped to between zero and the tank size.
        truck.setFuel(net.minecraft.util.Mth.clamp(spawn.fuel(), 0, truck.tank()));
        if (truck.hybrid())
            truck.setBatteryCharge(truck.batteryWh()
                    * net.minecraft.util.Mth.clamp(spawn.fuel() / (double) Math.max(1, truck.tank()), 0, 1));
        // The key location is set to ELSEWHERE on every spawn; any key is handed to the player
        // below rather than kept with the vehicle.
        truck.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        // Keyless types get no key; otherwise the key goes to the inventory or is dropped.
        if (!truck.vehicleType().noKey) {
            ItemStack key = VehicleKeyItem.forVehicle(truck);
            // When the inventory cannot take the key, it is dropped at the player.
            if (!player.getInventory().add(key))
                player.drop(key, false);
        }
        // The entity enters the level only after type, paint, fuel and key are all set, so its
        // first tick sees the finished state.
        level.addFreshEntity(truck);
        // Universal tools are never used up, and neither is any spawner in creative mode.
        if (!spawner.universal && !player.getAbilities().instabuild)
            player.getItemInHand(hand).shrink(1);
    }
}
