/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: Block and
   Item keep the tint handlers they are given for each block or item. */
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        public Block() {
        }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            // Only records the handler per block; NeoForge registers it with the vanilla
            // BlockColors, which this stub neither takes nor exposes.
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return colors;
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public Item() {
        }

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) colors.put(i, color);
        }

        public Map<ItemLike, ItemColor> getColors() {
            return colors;
        }
    }
}
