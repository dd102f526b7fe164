/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: the vanilla items the mod names, the sixteen dyes,
   and the block items of the vanilla blocks it uses (so Block.asItem finds them), each registered under its
   minecraft: id. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * AIR here is a plain item, not the game's air block item tied to Blocks.AIR.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * These are bare items here: the game's arrow and book have their own item classes, and its
     * apple and bread carry food properties.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item BRICKS = register("bricks", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    /**
     * Only the 250 durability matches the game, whose iron sword and trident are their own item
     * classes with attack and throw behaviour.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item TRIDENT = register("trident", new Item(new Item.Properties().durability(250)));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));

    public static final Item WHITE_DYE = register("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));

    public static final Item BLACK_CONCRETE = block("black_concrete", Blocks.BLACK_CONCRETE);
    public static final Item CALCITE = block("calcite", Blocks.CALCITE);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item CLAY = block("clay", Blocks.CLAY);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item COBBLESTONE_WALL = block("cobblestone_wall", Blocks.COBBLESTONE_WALL);
    public static final Item DEAD_BUSH = block("dead_bush", Blocks.DEAD_BUSH);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item DIRT_PATH = block("dirt_path", Blocks.DIRT_PATH);
    public static final Item DRIPSTONE_BLOCK = block("dripstone_block", Blocks.DRIPSTONE_BLOCK);
    public static final Item FARMLAND = block("farmland", Blocks.FARMLAND);
    public static final Item FERN = block("fern", Blocks.FERN);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item GRAVEL = block("gravel", Blocks.GRAVEL);
    public static final Item GRAY_CONCRETE = block("gray_concrete", Blocks.GRAY_CONCRETE);
    public static final Item IRON_BARS = block("iron_bars", Blocks.IRON_BARS);
    public static final Item LANTERN = block("lantern", Blocks.LANTERN);
    /**
     * The game registers large fern and tall grass with its double-height block item class; here
     * they are plain block items.
     */
    public static final Item LARGE_FERN = block("large_fern", Blocks.LARGE_FERN);
    public static final Item LIGHT_GRAY_CONCRETE = block("light_gray_concrete", Blocks.LIGHT_GRAY_CONCRETE);
    public static final Item LIME_CONCRETE = block("lime_concrete", Blocks.LIME_CONCRETE);
    public static final Item MOSS_BLOCK = block("moss_block", Blocks.MOSS_BLOCK);
    public static final Item MYCELIUM = block("mycelium", Blocks.MYCELIUM);
    public static final Item OAK_FENCE = block("oak_fence", Blocks.OAK_FENCE);
    public static final Item PODZOL = block("podzol", Blocks.PODZOL);
    public static final Item POLISHED_ANDESITE = block("polished_andesite", Blocks.POLISHED_ANDESITE);
    public static final Item RED_CONCRETE = block("red_concrete", Blocks.RED_CONCRETE);
    public static final Item RED_SANDSTONE = block("red_sandstone", Blocks.RED_SANDSTONE);
    public static final Item RED_TERRACOTTA = block("red_terracotta", Blocks.RED_TERRACOTTA);
    public static final Item SANDSTONE = block("sandstone", Blocks.SANDSTONE);
    public static final Item SHORT_GRASS = block("short_grass", Blocks.SHORT_GRASS);
    public static final Item SMOOTH_STONE = block("smooth_stone", Blocks.SMOOTH_STONE);
    public static final Item SMOOTH_STONE_SLAB = block("smooth_stone_slab", Blocks.SMOOTH_STONE_SLAB);
    public static final Item SNOW = block("snow", Blocks.SNOW);
    public static final Item SNOW_BLOCK = block("snow_block", Blocks.SNOW_BLOCK);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item STONE_BRICKS = block("stone_bricks", Blocks.STONE_BRICKS);
    public static final Item STONE_BRICK_SLAB = block("stone_brick_slab", Blocks.STONE_BRICK_SLAB);
    public static final Item STONE_BRICK_WALL = block("stone_brick_wall", Blocks.STONE_BRICK_WALL);
    public static final Item TALL_GRASS = block("tall_grass", Blocks.TALL_GRASS);
    public static final Item WHITE_CONCRETE = block("white_concrete", Blocks.WHITE_CONCRETE);
    public static final Item YELLOW_CONCRETE = block("yellow_concrete", Blocks.YELLOW_CONCRETE);

    private Items() {
    }

    private static Item block(final String id, final Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(final String id, final Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", id), item);
    }
}
