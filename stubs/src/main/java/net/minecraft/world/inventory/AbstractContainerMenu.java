/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots, data slots
   and the stack the player carries with the mouse; clicked does the plain pick up / place / swap / split,
   shift-click (through quickMoveStack), hotbar swap and throw moves, and broadcastChanges reports what changed
   to the synchronizer that keeps the client's copy in step. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable final MenuType<?> menuType, final int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * A menu without a type gives null here, unlike the game, which throws
     * UnsupportedOperationException.
     */
    public MenuType<?> getType() {
        return menuType;
    }

    protected static boolean stillValid(final ContainerLevelAccess access, final Player player, final Block block) {
        // This stub allows up to 8 blocks from the block's center; the game checks the player's
        // block interaction range instead.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
            && player.distanceToSqr(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) <= 64.0, true);
    }

    protected Slot addSlot(final Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(final DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        lastData.add(0);
        return dataSlot;
    }

    public Slot getSlot(final int index) {
        return slots.get(index);
    }

    public List<ItemStack> getItems() {
        final List<ItemStack> items = new ArrayList<>(slots.size());
        for (final Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(final Player player, final int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(final ItemStack stack) {
        carried = stack;
    }

    // ---- keeping the client in step ----

    public void setSynchronizer(final ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        lastCarried = carried.copy();
        final int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            lastData.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, copies(lastSlots), lastCarried.copy(), data);
    }

    /**
     * Container listeners are not told of slot changes here, unlike the game.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            final ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            final int now = dataSlots.get(i).get();
            if (lastData.get(i) != now) {
                lastData.set(i, now);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, now);
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** Client side: a slot's contents as the server sent them. */
    public void setItem(final int slotId, final int stateId, final ItemStack stack) {
        // The state id is dropped here, unlike the game, which records it.
        if (slotId >= 0 && slotId < slots.size()) slots.get(slotId).set(stack);
    }

    public void initializeContents(final int stateId, final List<ItemStack> items, final ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
    }

    /** Client side: a data slot's value as the server sent it. */
    public void setData(final int id, final int value) {
        if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).set(value);
    }

    private static List<ItemStack> copies(final List<ItemStack> stacks) {
        final List<ItemStack> out = new ArrayList<>(stacks.size());
        for (final ItemStack stack : stacks) out.add(stack.copy());
        return out;
    }

    // ---- clicks ----

    public void clicked(final int slotId, final int button, final ClickType clickType, final Player player) {
        switch (clickType) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case THROW -> throwFrom(slotId, button, player);
            // Drag, clone and pick-up-all clicks do nothing in this stub, unlike the game.
            default -> {
            }
        }
    }

    private void pickup(final int slotId, final int button, final Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        final Slot slot = slots.get(slotId);
        final ItemStack inSlot = slot.getItem();
        // The game first lets the carried or slot item handle the click itself, as bundles do;
        // this stub skips that.
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                final int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                final ItemStack taken = slot.remove(amount);
                carried = taken;
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    final ItemStack was = inSlot;
                    slot.setByPlayer(carried);
                    carried = was;
                    slot.onTake(player, was);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                final int room = carried.getMaxStackSize() - carried.getCount();
                if (room > 0) {
                    final ItemStack taken = slot.remove(Math.min(room, inSlot.getCount()));
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    private void quickMove(final int slotId, final Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        final Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
            moved = quickMoveStack(player, slotId);
        }
    }

    private void swap(final int slotId, final int hotbar, final Player player) {
        // Button 40, which the game takes as the offhand slot, is rejected here.
        if (slotId < 0 || slotId >= slots.size() || hotbar < 0 || hotbar >= 9) return;
        final Inventory inventory = player.getInventory();
        final Slot slot = slots.get(slotId);
        final ItemStack fromHotbar = inventory.getItem(hotbar);
        final ItemStack fromSlot = slot.getItem();
        if (!fromSlot.isEmpty() && !slot.mayPickup(player) || !fromHotbar.isEmpty() && !slot.mayPlace(fromHotbar)) {
            return;
        }
        inventory.setItem(hotbar, fromSlot);
        slot.setByPlayer(fromHotbar);
        if (!fromSlot.isEmpty()) slot.onTake(player, fromSlot);
    }

    private void throwFrom(final int slotId, final int button, final Player player) {
        if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
        final Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) return;
        final ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        slot.onTake(player, thrown);
        player.drop(thrown, true);
    }

    /**
     * Merges the stack into slots [start, end) (from the end when reverse): first into stacks of the same item,
     * then into empty slots. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(final ItemStack stack, final int start, final int end, final boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                final Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                final ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    final int room = slot.getMaxStackSize(there) - there.getCount();
                    final int n = Math.min(room, stack.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        there.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // This stub keeps filling further empty slots; the game puts the rest into the first empty
        // slot that accepts it, then stops.
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            final Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            final int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
            slot.setByPlayer(stack.split(n));
            moved = true;
        }
        return moved;
    }

    /** Closing: the carried stack goes back into the player's inventory. */
    public void removed(final Player player) {
        // The carried stack is always put back here; the game drops it instead when the player is
        // dead or has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
