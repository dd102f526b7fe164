/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ChestMenu: rows of nine container slots above the
   player's inventory and hotbar, with shift-click moving stacks between the two parts. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(final MenuType<?> type, final int containerId, final Inventory playerInventory,
                     final Container container, final int rows) {
        super(type, containerId);
        // Vanilla first checks that the container has at least rows times nine slots and throws if
        // it has fewer; this stub skips that check.
        this.container = container;
        this.containerRows = rows;
        container.startOpen(playerInventory.player);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        final int below = 18 + rows * 18 + 13;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, below + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, below + 58));
    }

    public static ChestMenu oneRow(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory, new SimpleContainer(9), 1);
    }

    public static ChestMenu twoRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x2, containerId, inventory, new SimpleContainer(18), 2);
    }

    public static ChestMenu threeRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, new SimpleContainer(27), 3);
    }

    public static ChestMenu fourRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x4, containerId, inventory, new SimpleContainer(36), 4);
    }

    public static ChestMenu fiveRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x5, containerId, inventory, new SimpleContainer(45), 5);
    }

    public static ChestMenu sixRows(final int containerId, final Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x6, containerId, inventory, new SimpleContainer(54), 6);
    }

    public Container getContainer() {
        return container;
    }

    public int getRowCount() {
        return containerRows;
    }

    @Override
    public boolean stillValid(final Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        final ItemStack stack = slot.getItem();
        final ItemStack was = stack.copy();
        final int inside = containerRows * 9;
        if (index < inside ? !moveItemStackTo(stack, inside, slots.size(), true)
                           : !moveItemStackTo(stack, 0, inside, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return was;
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
