/*
 * Shows a six-row window into a storage deeper than six rows. Menu slots 0–53 belong to the inner
 * Window container, which maps each one to a storage slot offset by top * 9; the player's 27
 * inventory slots and 9 hotbar slots follow. Clicking a menu button with a row number scrolls the
 * window on the server and resends all slot contents. On the server the menu wraps the real
 * VehicleStorage; on the client it wraps a plain SimpleContainer sized from the sent row count.
 * Shift-clicks move stacks between the window and the inventory.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.registry.VetturaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Scrolling menu for storages deeper than six rows: a six-row window over the whole
 *  storage, above the player inventory. Scrolling moves the window rather than copying slots. */
public final class VehicleStorageMenu extends AbstractContainerMenu {
    public static final int SHOWN = 6;
    private static final int WINDOW = SHOWN * 9;

    private final Container storage;
    private final int rows;
    private int top;

    /** Client-side constructor; the row count comes from the buffer. */
    public VehicleStorageMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The row count is clamped to between 7 and 24: a sent 30 gives 216 slots, and a sent 4
        // gives 63.
        this(id, inventory, new SimpleContainer(net.minecraft.util.Mth.clamp(buf.readVarInt(), SHOWN + 1, 24) * 9));
    }

    VehicleStorageMenu(int id, Inventory inventory, Container storage) {
        super(VetturaMenus.VEHICLE_STORAGE.get(), id);
        this.storage = storage;
        // The row count comes from the container size, so both constructors agree.
        this.rows = storage.getContainerSize() / 9;
        // Paired with stopOpen in removed.
        storage.startOpen(inventory.player);
        Container window = new Window();
        for (int row = 0; row < SHOWN; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(window, col + row * 9, 8 + col * 18, 18 + row * 18));
        // 139 pixels: 18 of header, 108 for the six window rows, and a 13-pixel gap.
        int below = 18 + SHOWN * 18 + 13;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, below + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, below + 58));
    }

    public int rows() {
        return rows;
    }

    public int top() {
        return top;
    }

    public int lastTop() {
        // With 10 rows the last top is 4, so the window can show rows 4 to 9.
        return rows - SHOWN;
    }

    /** Pages the window to this row, clamped to the storage. */
    public void scrollTo(int row) {
        top = net.minecraft.util.Mth.clamp(row, 0, lastTop());
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // A button id is the wanted top row; out-of-range ids are refused rather than clamped.
        if (id < 0 || id > lastTop())
            return false;
        scrollTo(id);
        // The slots stay the same objects but now show different storage slots, so every slot's
        // contents are sent again.
        sendAllDataToRemote();
        return true;
    }

    /** Shift-click: window slots move into the player inventory, inventory slots into the storage. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack was = stack.copy();
        // Window stacks go to the inventory slots, filled from the end so the hotbar is tried
        // first; inventory stacks go through store.
        if (index < WINDOW ? !moveItemStackTo(stack, WINDOW, slots.size(), true) : !store(stack))
            return ItemStack.EMPTY;
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return was;
    }

    /** Merges into matching stacks first, then fills empty slots. A vehicle storage is
     *  searched whole, any other container only within the visible window. */
    private boolean store(ItemStack stack) {
        // On the server the whole storage is searched, while the client's SimpleContainer is
        // searched only within the visible rows.
        boolean whole = storage instanceof VehicleStorage;
        int from = whole ? 0 : top * 9;
        int to = whole ? storage.getContainerSize() : from + WINDOW;
        boolean moved = false;
        // Merging applies only to stackable items; unstackable ones go straight to the empty-slot
        // pass.
        for (int k = from; k < to && !stack.isEmpty() && stack.isStackable(); k++) {
            ItemStack in = storage.getItem(k);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int most = Math.min(in.getMaxStackSize(), storage.getMaxStackSize());
                // With 40 already in a slot and a limit of 64, at most 24 are merged.
                int n = Math.min(stack.getCount(), most - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    stack.shrink(n);
                    // Each merge marks the storage, which for a VehicleStorage also notifies its
                    // truck.
                    storage.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = from; k < to && !stack.isEmpty(); k++) {
            if (storage.getItem(k).isEmpty()) {
                // An empty slot takes at most the container's limit, and the loop continues until
                // the stack is used up.
                storage.setItem(k, stack.split(Math.min(stack.getCount(), storage.getMaxStackSize())));
                moved = true;
            }
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return storage.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Ends the open session begun by startOpen in the constructor.
        storage.stopOpen(player);
    }

    /** The visible window as a container: slot N is storage slot (top*9 + N), and changes go
     *  through the storage's own {@code setChanged}. */
    private final class Window implements Container {
        private int at(int slot) {
            // With top at 3, window slot 5 is storage slot 32.
            return top * 9 + slot;
        }

        @Override
        public int getContainerSize() {
            return WINDOW;
        }

        @Override
        public boolean isEmpty() {
            for (int k = 0; k < WINDOW; k++)
                if (!getItem(k).isEmpty())
                    return false;
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            // Window slots past the end of the storage read as empty.
            return at(slot) < storage.getContainerSize() ? storage.getItem(at(slot)) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            return storage.removeItem(at(slot), count);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return storage.removeItemNoUpdate(at(slot));
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Writes past the end of the storage are ignored.
            if (at(slot) < storage.getContainerSize())
                storage.setItem(at(slot), stack);
        }

        @Override
        public int getMaxStackSize() {
            return storage.getMaxStackSize();
        }

        @Override
        public void setChanged() {
            // Edits made through the window reach the storage's own setChanged, so the truck is
            // still told of them.
            storage.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return storage.stillValid(player);
        }

        @Override
        public void clearContent() {
            for (int k = 0; k < WINDOW; k++)
                setItem(k, ItemStack.EMPTY);
        }
    }
}
