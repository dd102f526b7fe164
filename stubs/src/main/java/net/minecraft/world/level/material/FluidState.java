/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FluidState: one state of a fluid (amount, source, falling). */
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(final Fluid owner, final Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }

    public boolean isSource() { return owner.isSource(this); }

    public boolean isEmpty() { return owner.isEmpty(); }

    public int getAmount() { return owner.getAmount(this); }

    public float getHeight(final BlockGetter level, final BlockPos pos) { return owner.getHeight(this, level, pos); }

    public float getOwnHeight() { return owner.getOwnHeight(this); }

    public boolean is(final TagKey<Fluid> tag) { return owner.is(tag); }

    public boolean is(final Fluid fluid) { return owner == fluid; }

    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
}
