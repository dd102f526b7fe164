/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: 36 main slots (the
   first 9 the hotbar), 4 armor slots and the offhand, a selected hotbar slot, and add() that
   merges into matching stacks before filling empty slots. Container slot numbers: 0-35 main,
   36-39 armor, 40 offhand. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;

    public final List<ItemStack> items = slots(INVENTORY_SIZE);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> slots(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    /** Adds as much of the stack as fits (the stack shrinks); true when all of it went in, or always
     *  for a creative player, whose leftover is voided. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        List<ItemStack> order = new ArrayList<>();
        order.add(getSelected());
        order.add(offhand.get(0));
        order.addAll(items);
        for (ItemStack in : order) {
            if (stack.isEmpty()) break;
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                // No pop animation time is set on stacks this grows or fills; the game marks each
                // such stack so the hotbar animates it.
                int moved = Math.min(room(in), stack.getCount());
                if (moved > 0) {
                    in.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize()))));
            }
        }
        if (stack.isEmpty()) return true;
        if (player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return false;
    }

    private int room(ItemStack in) {
        return Math.min(getMaxStackSize(), in.getMaxStackSize()) - in.getCount();
    }

    /** Adds the stack, dropping at the player's feet whatever does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            for (ItemStack in : list) if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) return true;
        }
        return false;
    }

    private List<ItemStack> compartment(int slot) {
        if (slot < 0) return null;
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) {
            for (ItemStack in : list) if (!in.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        List<ItemStack> list = compartment(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        List<ItemStack> list = compartment(slot);
        if (list == null || amount <= 0) return ItemStack.EMPTY;
        int i = indexIn(slot);
        if (list.get(i).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = list.get(i).split(amount);
        if (list.get(i).isEmpty()) list.set(i, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        List<ItemStack> list = compartment(slot);
        if (list == null) return ItemStack.EMPTY;
        int i = indexIn(slot);
        ItemStack stack = list.get(i);
        list.set(i, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = compartment(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    /**
     * Does nothing here; the game's inventory bumps a change counter on each call.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return this.player.isAlive() && player.distanceToSqr(this.player) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) Collections.fill(list, ItemStack.EMPTY);
    }
}
