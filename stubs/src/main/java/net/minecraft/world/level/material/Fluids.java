/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluids: no fluid, water and lava (still and flowing). */
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Fluids {
    public static final Fluid EMPTY = new Empty();
    public static final FlowingFluid FLOWING_WATER = new Flowing(true);
    public static final FlowingFluid WATER = new Source(true);
    public static final FlowingFluid FLOWING_LAVA = new Flowing(false);
    public static final FlowingFluid LAVA = new Source(false);

    static {
        register("empty", EMPTY);
        register("flowing_water", FLOWING_WATER);
        register("water", WATER);
        register("flowing_lava", FLOWING_LAVA);
        register("lava", LAVA);
        // The water and lava tags are added to each fluid in code here, when this class loads. In
        // Minecraft, fluid tag membership comes instead from the tag files of the loaded data
        // packs.
        FLOWING_WATER.tags.add(FluidTags.WATER);
        WATER.tags.add(FluidTags.WATER);
        FLOWING_LAVA.tags.add(FluidTags.LAVA);
        LAVA.tags.add(FluidTags.LAVA);
    }

    private static void register(final String name, final Fluid fluid) {
        Registry.register(BuiltInRegistries.FLUID, ResourceLocation.fromNamespaceAndPath("minecraft", name), fluid);
    }

    private static final class Empty extends Fluid {
        @Override
        protected boolean isEmpty() { return true; }
    }

    /** Water or lava; the two forms differ only in their states. */
    private abstract static class Vanilla extends FlowingFluid {
        private final boolean water;

        Vanilla(final boolean water) { this.water = water; }

        @Override public Fluid getFlowing() { return water ? FLOWING_WATER : FLOWING_LAVA; }

        @Override public Fluid getSource() { return water ? WATER : LAVA; }

        @Override public boolean isSame(final Fluid fluid) { return fluid == getFlowing() || fluid == getSource(); }

        @Override String typeName() { return water ? "block.minecraft.water" : "block.minecraft.lava"; }

        @Override
        protected BlockState createLegacyBlock(final FluidState state) {
            final int level = state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
            return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState().setValue(LiquidBlock.LEVEL, level);
        }
    }

    private static final class Source extends Vanilla {
        Source(final boolean water) { super(water); }

        @Override public boolean isSource(final FluidState state) { return true; }

        @Override public int getAmount(final FluidState state) { return 8; }
    }

    private static final class Flowing extends Vanilla {
        Flowing(final boolean water) {
            super(water);
            registerDefaultState(defaultFluidState().setValue(LEVEL, 7));
        }

        @Override
        protected void createFluidStateDefinition(final StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        @Override public int getAmount(final FluidState state) { return state.getValue(LEVEL); }
    }
}
