/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered under minecraft: ids, with plain shapes, strengths and tags. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Air(Properties.of().noCollission().noLootTable().air().replaceable()));
    /**
     * Only the tags passed to register are set. Minecraft also puts stone in tags such as
     * mineable/pickaxe and stone_ore_replaceables.
     */
    public static final Block STONE = register("stone", stone(1.5F, MapColor.STONE), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT)), BlockTags.DIRT);
    /**
     * A plain Block with no snowy state and no spreading, unlike Minecraft's grass block; the same
     * holds for podzol and mycelium.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS).mapColor(MapColor.GRASS)), BlockTags.DIRT);
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().mapColor(MapColor.STONE)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid(MapColor.FIRE).lightLevel(state -> 15)));
    /**
     * Standing on it does no harm here, unlike Minecraft's magma block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F).requiresCorrectToolForDrops().mapColor(MapColor.FIRE).lightLevel(state -> 3)));
    public static final Block COBBLESTONE = register("cobblestone", stone(2.0F, MapColor.STONE));
    public static final Block SMOOTH_STONE = register("smooth_stone", stone(2.0F, MapColor.STONE));
    public static final Block STONE_BRICKS = register("stone_bricks", stone(1.5F, MapColor.STONE));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", stone(1.5F, MapColor.STONE));
    public static final Block SANDSTONE = register("sandstone", stone(0.8F, MapColor.SAND));
    public static final Block RED_SANDSTONE = register("red_sandstone", stone(0.8F, MapColor.COLOR_ORANGE));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().strength(0.75F).requiresCorrectToolForDrops().sound(SoundType.CALCITE).mapColor(MapColor.TERRACOTTA_WHITE)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().strength(1.5F, 1.0F).requiresCorrectToolForDrops().mapColor(MapColor.TERRACOTTA_BROWN)));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(Properties.of().strength(1.25F, 4.2F).requiresCorrectToolForDrops().mapColor(MapColor.TERRACOTTA_RED)), BlockTags.TERRACOTTA);
    /**
     * A plain Block, so it never falls as Minecraft's gravel does.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F).sound(SoundType.GRAVEL).mapColor(MapColor.STONE)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(0.6F).sound(SoundType.GRAVEL).mapColor(MapColor.CLAY)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL).mapColor(MapColor.PODZOL)), BlockTags.DIRT);
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS).mapColor(MapColor.COLOR_PURPLE)), BlockTags.DIRT);
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(0.1F).sound(SoundType.MOSS).mapColor(MapColor.COLOR_GREEN)), BlockTags.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", new Shaped(Properties.of().strength(0.65F).sound(SoundType.GRASS).mapColor(MapColor.DIRT), Block.box(0, 0, 0, 16, 15, 16)));
    /**
     * Has no moisture property, unlike Minecraft's farmland.
     */
    public static final Block FARMLAND = register("farmland", new Shaped(Properties.of().strength(0.6F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT), Block.box(0, 0, 0, 16, 15, 16)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().strength(0.1F).replaceable().sound(SoundType.SNOW).mapColor(MapColor.SNOW)), BlockTags.SNOW);
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2F).sound(SoundType.SNOW).mapColor(MapColor.SNOW)), BlockTags.SNOW);
    public static final Block SHORT_GRASS = register("short_grass", plant(13));
    public static final Block FERN = register("fern", plant(13));
    /**
     * One block with a full-height box, where Minecraft's tall grass and large fern are two-block
     * plants with an upper and a lower half.
     */
    public static final Block TALL_GRASS = register("tall_grass", plant(16));
    public static final Block LARGE_FERN = register("large_fern", plant(16));
    public static final Block DEAD_BUSH = register("dead_bush", plant(13));
    public static final Block WHITE_CONCRETE = register("white_concrete", concrete(MapColor.SNOW));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", concrete(MapColor.COLOR_YELLOW));
    public static final Block LIME_CONCRETE = register("lime_concrete", concrete(MapColor.COLOR_LIGHT_GREEN));
    public static final Block GRAY_CONCRETE = register("gray_concrete", concrete(MapColor.COLOR_GRAY));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", concrete(MapColor.COLOR_LIGHT_GRAY));
    public static final Block RED_CONCRETE = register("red_concrete", concrete(MapColor.COLOR_RED));
    public static final Block BLACK_CONCRETE = register("black_concrete", concrete(MapColor.COLOR_BLACK));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.STONE)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops().mapColor(MapColor.STONE)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(Properties.ofFullCopy(COBBLESTONE)));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(Properties.ofFullCopy(STONE_BRICKS)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().noOcclusion().sound(SoundType.METAL)));
    /**
     * A single box with no hanging or waterlogged state. Minecraft's lantern is a base plus a
     * narrower top.
     */
    public static final Block LANTERN = register("lantern", new Shaped(Properties.of().strength(3.5F).requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 15).sound(SoundType.LANTERN).mapColor(MapColor.METAL).pushReaction(PushReaction.DESTROY), Block.box(5, 0, 5, 11, 9, 11)));
    /**
     * Has no block entity, so it holds nothing, unlike Minecraft's chest.
     */
    public static final Block CHEST = register("chest", new Shaped(Properties.of().strength(2.5F).noOcclusion().sound(SoundType.WOOD).mapColor(MapColor.WOOD), Block.box(1, 0, 1, 15, 14, 15)));

    @SafeVarargs
    private static Block register(final String name, final Block block, final TagKey<Block>... tags) {
        for (final TagKey<Block> tag : tags) block.tags().add(tag);
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }

    private static Block stone(final float strength, final MapColor color) {
        return new Block(Properties.of().strength(strength, 6.0F).requiresCorrectToolForDrops().mapColor(color));
    }

    private static Block concrete(final MapColor color) {
        return new Block(Properties.of().strength(1.8F).requiresCorrectToolForDrops().mapColor(color));
    }

    private static Block plant(final int height) {
        return new Shaped(Properties.of().noCollission().instabreak().replaceable().sound(SoundType.GRASS).mapColor(MapColor.PLANT)
                .pushReaction(PushReaction.DESTROY), Block.box(2, 0, 2, 14, height, 14));
    }

    private static Properties liquid(final MapColor color) {
        return Properties.of().noCollission().strength(100.0F).noLootTable().liquid().replaceable().mapColor(color)
                .pushReaction(PushReaction.DESTROY);
    }

    /** Air: no shape, nothing drawn. */
    private static final class Air extends Block {
        Air(final Properties properties) { super(properties); }

        @Override
        protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }
    }

    /** A block whose outline (and collision, when it has one) is a fixed shape. */
    private static final class Shaped extends Block {
        private final VoxelShape shape;

        Shaped(final Properties properties, final VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return shape;
        }
    }
}
