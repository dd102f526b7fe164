/*
 * Makes truck keys, names and describes them, and checks, finds or removes fitting keys in a
 * player's inventory. Each model-dedicated item registers itself in a static map when constructed,
 * and the no-model constructor records the shared item. blank() prefers a dedicated item and falls
 * back to the shared one with a Model tag, so items must be constructed before any key is made.
 * forVehicle() adds the Vehicle UUID and a nonzero Gen to that stack. fits() compares those tags
 * with the truck, and carries(), take() and the tooltip build on the same tags.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.render.KeyRenderers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Vehicle key. Its tag binds it to one {@link PickupTruckEntity} by UUID ({@code Vehicle}) and
 * records the truck's {@link PickupTruckEntity#keyGen()} at the time it was cut ({@code Gen};
 * absent means 0). A key fits only while its {@code Gen} is at least the truck's current one.
 *
 * <p>A key is either an item dedicated to one model, or the shared item, which keeps the model id
 * in its {@code Model} tag. The shared item's name follows that model as
 * {@code item.<namespace>.<path>_key}.
 */
public final class VehicleKeyItem extends Item {

    public static final String TAG_VEHICLE = "Vehicle";
    public static final String TAG_GEN = "Gen";
    public static final String TAG_MODEL = "Model";
    /**
     * Filled only by the model-dedicated constructor; a second item for the same model replaces
     * the first, so blank() then returns the later one.
     */
    private static final Map<ResourceLocation, VehicleKeyItem> BY_MODEL = new HashMap<>();

    // Null on the shared item. A model's own key item knows its model without a tag.
    @Nullable
    private final ResourceLocation model;

    public VehicleKeyItem(Properties props) {
        super(props);
        this.model = null;
        // Each use of this constructor overwrites shared, so blank() falls back to the last shared
        // item built.
        shared = this;
    }

    /** A key item dedicated to one model. */
    public VehicleKeyItem(Properties props, ResourceLocation model) {
        super(props);
        this.model = model;
        // Registering here is what lets blank() find this item by model id without any tag.
        BY_MODEL.put(model, this);
    }

    /** As above, with the model id built by {@link Vettura#id}. */
    public VehicleKeyItem(Properties props, String path) {
        this(props, Vettura.id(path));
    }

    /** A key cut for {@code truck}, carrying the truck's current {@link PickupTruckEntity#keyGen()}. */
    public static ItemStack forVehicle(PickupTruckEntity truck) {
        return forVehicle(truck.getUUID(), truck.vehicleType(), truck.keyGen());
    }

    public static ItemStack forVehicle(UUID vehicle, VehicleType type) {
        // Gen 0 is the lowest stamp, so such a key fits only while the truck's keyGen() is at most
        // 0.
        return forVehicle(vehicle, type, 0);
    }

    private static ItemStack forVehicle(UUID vehicle, VehicleType type, int gen) {
        ItemStack stack = blank(type);
        StackTags.edit(stack, tag -> {
            tag.putUUID(TAG_VEHICLE, vehicle);
            // NBT getInt reads a missing key as 0, so leaving Gen out still reads back as 0 in
            // fits().
            if (gen > 0) tag.putInt(TAG_GEN, gen);  // gen 0 is the tagless default
        });
        return stack;
    }

    /** A key for this model with no vehicle bound. */
    public static ItemStack blank(VehicleType type) {
        // A dedicated item identifies its model by itself, so its stack gets no Model tag.
        VehicleKeyItem own = BY_MODEL.get(type.id);
        if (own != null) return new ItemStack(own);
        // Neither a dedicated item nor a shared item exists for this type, so this throws instead
        // of returning some other key.
        if (shared == null) {
            throw new IllegalStateException("no key item for vehicle type " + type.id);
        }
        ItemStack stack = new ItemStack(shared);
        StackTags.edit(stack, tag -> tag.putString(TAG_MODEL, type.id.toString()));
        return stack;
    }

    // The shared item, which keeps the model in the stack's tag.
    private static VehicleKeyItem shared;

    /** The truck model this key belongs to, or null if the stack names none. */
    @Nullable
    public ResourceLocation model(ItemStack stack) {
        // A dedicated item never consults the stack's tag.
        if (model != null) return model;
        CompoundTag tag = StackTags.get(stack);
        // tryParse returns null for unparsable text, so a malformed Model tag gives null instead
        // of throwing.
        return tag == null ? null : ResourceLocation.tryParse(tag.getString(TAG_MODEL));
    }

    @Override
    public Component getName(ItemStack stack) {
        // Only the shared item renames itself; for a dedicated item model is forced to null so it
        // keeps its registered name. Example: a shared stack with Model vettura:pickup is named
        // item.vettura.pickup_key.
        ResourceLocation model = this.model == null ? model(stack) : null;
        return model != null
                ? Component.translatable("item." + model.getNamespace() + "." + model.getPath() + "_key")
                : super.getName(stack);
    }

    /**
     * Is this one of the given truck's keys, cut to its current lock?
     *
     * <p>A key with an older {@code Gen} than the truck's no longer fits.
     */
    public static boolean fits(ItemStack stack, PickupTruckEntity truck) {
        // Any other item, including an empty stack, never fits.
        if (!(stack.getItem() instanceof VehicleKeyItem)) return false;
        CompoundTag tag = StackTags.get(stack);
        // A key cut at Gen 2 fits a truck whose keyGen() is 2, but not one at 3; a key without a
        // Vehicle UUID never fits.
        return tag != null && tag.hasUUID(TAG_VEHICLE)
                && tag.getUUID(TAG_VEHICLE).equals(truck.getUUID())
                && tag.getInt(TAG_GEN) >= truck.keyGen();
    }

    /** Whether the player holds or carries a key that fits the truck. */
    public static boolean carries(Player player, PickupTruckEntity truck) {
        // The main hand is tested first; getInventory().items is the main inventory, so offhand
        // and armour slots are not searched.
        if (fits(player.getMainHandItem(), truck)) return true;
        for (ItemStack slot : player.getInventory().items) {
            if (fits(slot, truck)) return true;
        }
        return false;
    }

    /** Removes one fitting key, from the main hand first; false if the player has none. */
    public static boolean take(ServerPlayer player, PickupTruckEntity truck) {
        if (fits(player.getMainHandItem(), truck)) {
            // Shrinks the live stack, so a stack of several identical keys loses just one.
            player.getMainHandItem().shrink(1);
            return true;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (fits(stack, truck)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /** False when the key could not be added to the inventory. */
    public static boolean give(ServerPlayer player, ItemStack key) {
        // Returns add()'s result unchanged; the caller decides what happens to a key that found no
        // room.
        return player.getInventory().add(key);
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> out, TooltipFlag flag) {
        CompoundTag tag = StackTags.get(stack);
        // A key that has a model but no Vehicle UUID still shows the blank line.
        boolean bound = tag != null && tag.hasUUID(TAG_VEHICLE);
        ResourceLocation model = model(stack);
        // Example: a bound key for vettura:pickup shows tooltip.vettura.vehicle_key.pickup in
        // gray.
        out.add(
                Component.translatable(
                                bound && model != null
                                        ? "tooltip." + model.getNamespace()
                                                + ".vehicle_key." + model.getPath()
                                        : "tooltip.vettura.vehicle_key.blank")
                        .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Built lazily on the first request, then reused for every later render of this item.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    // A dedicated key owns one model; the shared item reads it off the stack.
                    renderer = model != null
                            ? KeyRenderers.of(model)
                            : new KeyRenderers.PerStack(VehicleKeyItem.this::model);
                }
                return renderer;
            }
        });
    }
}
