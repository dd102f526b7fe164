/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.DyeItem: a dye item of one colour, findable by colour. */
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);

    private final DyeColor dyeColor;

    public DyeItem(final DyeColor dyeColor, final Item.Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        ITEM_BY_COLOR.put(dyeColor, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public static DyeItem byColor(final DyeColor color) {
        final Item white = Items.WHITE_DYE; // reading Items makes the vanilla dyes
        return ITEM_BY_COLOR.getOrDefault(color, (DyeItem) white);
    }
}
