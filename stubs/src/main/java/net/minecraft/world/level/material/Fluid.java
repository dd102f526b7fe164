/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluid: a fluid type with its states; the defaults describe no fluid at all. */
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    /** The fluid tags this fluid is in (a plain set; no tag files are read). */
    final Set<TagKey<Fluid>> tags = new HashSet<>();
    @Nullable
    private FluidType fluidType;

    protected Fluid() {
        final StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(final StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(final FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public Item getBucket() { return Items.AIR; }

    protected boolean isEmpty() { return false; }

    public boolean isSource(final FluidState state) { return false; }

    public int getAmount(final FluidState state) { return 0; }

    public float getHeight(final FluidState state, final BlockGetter level, final BlockPos pos) { return getOwnHeight(state); }

    public float getOwnHeight(final FluidState state) { return 0.0F; }

    protected BlockState createLegacyBlock(final FluidState state) { return Blocks.AIR.defaultBlockState(); }

    /** NeoForge: the shared fluid type; plain fluids get one named after their block. */
    public FluidType getFluidType() {
        // Each fluid builds its own type here, so still and flowing water get different FluidType
        // objects; NeoForge gives the vanilla fluids its shared empty, water and lava types.
        if (fluidType == null) fluidType = new FluidType(FluidType.Properties.create().descriptionId(typeName()));
        return fluidType;
    }

    String typeName() { return "block.minecraft.air"; }

    public boolean isSame(final Fluid fluid) { return fluid == this; }

    public boolean is(final TagKey<Fluid> tag) { return tags.contains(tag); }
}
