/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.Slot: one container slot shown in a menu at
   (x, y), with the take/place rules menus move stacks by. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(final ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(final ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public ItemStack remove(final int amount) {
        return container.removeItem(slot, amount);
    }

    public void onTake(final Player player, final ItemStack stack) {
        setChanged();
    }

    public boolean mayPlace(final ItemStack stack) {
        return true;
    }

    public boolean mayPickup(final Player player) {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(final ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Puts up to amount of the stack into this slot; returns what is left of it. */
    public ItemStack safeInsert(final ItemStack stack, final int amount) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        final ItemStack here = getItem();
        final int room = getMaxStackSize(stack) - (here.isEmpty() ? 0 : here.getCount());
        final int moved = Math.min(Math.min(amount, stack.getCount()), room);
        if (moved <= 0) return stack;
        if (here.isEmpty()) {
            setByPlayer(stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(moved);
            here.grow(moved);
            setByPlayer(here);
        }
        return stack;
    }

    public ItemStack safeInsert(final ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }
}
