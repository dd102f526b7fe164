/*
 * Holds a fixed grid of rows × 9 slots for one compartment of a truck, identified to that truck by
 * index. Every change is reported to the truck, and the truck decides whether a player can still
 * use the compartment. open shows either a stock chest menu or the scrolling menu, depending on
 * depth. save and load convert the contents to and from an NBT list keyed by slot; load hands back
 * whatever it cannot place.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** A vehicle's storage compartment; reachability is checked by the owning truck, which is
 *  told of every edit through {@link PickupTruckEntity#storageChanged(int)}. */
public final class VehicleStorage extends SimpleContainer {
    /**
     * Indexed by rows - 1: one row maps to GENERIC_9x1, up to six rows mapping to GENERIC_9x6.
     */
    private static final MenuType<?>[] MENUS = { MenuType.GENERIC_9x1, MenuType.GENERIC_9x2,
            MenuType.GENERIC_9x3, MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6 };
    private final PickupTruckEntity truck;
    private final int index;
    private final int rows;

    VehicleStorage(PickupTruckEntity truck, int index, int rows) {
        // The size is fixed at construction; three rows give 27 slots.
        super(rows * 9);
        this.truck = truck;
        this.index = index;
        this.rows = rows;
    }

    public int rows() {
        return rows;
    }

    /** Opens this storage for the player. Six rows or fewer use a stock chest menu; deeper
     *  storages get the scrolling menu, with the row count sent to the client. */
    void open(ServerPlayer player, String kind) {
        Component title = Component.translatable("container.vettura." + kind);
        if (rows <= 6) {
            // A three-row storage uses MENUS[2], the 9x3 chest layout.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new ChestMenu(MENUS[rows - 1], id, inv, this, rows), title));
        } else {
            // The extra data carries the row count, which the client constructor of
            // VehicleStorageMenu reads back to size its container.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new VehicleStorageMenu(id, inv, this), title),
                    buf -> buf.writeVarInt(rows));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return truck.storageReachable(index, player);
    }

    @Override
    public void setChanged() {
        // The container is marked first and then the truck is told, so the truck sees the updated
        // contents.
        super.setChanged();
        truck.storageChanged(index);
    }

    /** The non-empty stacks, in slot order. */
    public List<ItemStack> stacks() {
        List<ItemStack> out = new ArrayList<>();
        // The returned stacks are the ones the container holds; changing them changes the storage
        // without calling setChanged.
        for (int i = 0; i < getContainerSize(); i++)
            if (!getItem(i).isEmpty())
                out.add(getItem(i));
        return out;
    }

    /** Empties the storage, returning what was in it. */
    public List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++)
            if (!getItem(i).isEmpty())
                out.add(removeItemNoUpdate(i));
        return out;
    }

    /** Saves only the filled slots, each tagged with its slot index. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag tag = StackTags.save(stack);
                // Slots are stored as a byte, so a slot index above 127 wraps negative; load masks
                // it back, turning -56 into 200.
                tag.putByte("Slot", (byte) i);
                list.add(tag);
            }
        }
        return list;
    }

    /** Reads a layout back: entries without a valid free slot are added wherever they fit;
     *  whatever doesn't fit comes back for the caller to drop. */
    public List<ItemStack> load(ListTag list) {
        List<ItemStack> homeless = new ArrayList<>();
        List<ItemStack> left = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ItemStack stack = StackTags.load(tag);
            if (stack.isEmpty())
                continue;
            // A missing slot entry becomes -1, which sends the stack to the homeless list.
            int slot = tag.contains("Slot", Tag.TAG_ANY_NUMERIC) ? tag.getByte("Slot") & 0xFF : -1;
            // A slot out of range or already filled makes the stack homeless; when two entries
            // name the same slot, the first one read keeps it.
            if (slot < 0 || slot >= getContainerSize() || !getItem(slot).isEmpty())
                homeless.add(stack);
            else
                setItem(slot, stack);
        }
        // Homeless stacks are placed only after every entry with an explicit slot, so they never
        // take a slot a later entry names; addItem merges first and returns the part that did not
        // fit.
        for (ItemStack stack : homeless) {
            ItemStack rest = addItem(stack);
            if (!rest.isEmpty())
                left.add(rest);
        }
        return left;
    }
}
