/* Stand-in for Minecraft 1.21.1's net.minecraft.client.color.item.ItemColors: tint handlers by item (registered
   from RegisterColorHandlersEvent.Item); items without one give -1 (white). */
package net.minecraft.client.color.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> itemColors = new ConcurrentHashMap<>();

    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = itemColors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) itemColors.put(item.asItem(), color);
    }
}
