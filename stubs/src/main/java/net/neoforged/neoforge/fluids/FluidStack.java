/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.fluids.FluidStack: an amount of one fluid (millibuckets; the mod uses litres). */
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    /** Ignored on EMPTY, which never changes. */
    public void setAmount(int amount) {
        // NeoForge's FluidStack throws IllegalStateException when EMPTY is modified. This stub
        // quietly keeps EMPTY at zero, so grow and shrink on EMPTY also do nothing.
        if (this != EMPTY) this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean isEmpty() {
        return this == EMPTY || amount <= 0 || fluid == null || fluid == Fluids.EMPTY;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() || amount <= 0 ? EMPTY : new FluidStack(fluid, amount);
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    @Override
    public String toString() {
        return amount + " " + fluid;
    }
}
