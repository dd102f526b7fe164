/*
 * Maps each fuel to its registered fluid and recognises a fluid stack as one of them, so callers
 * can go from a stack to a fuel and back.
 */
package com.ixrebex.vettura.vehicle.fuel;

import com.ixrebex.vettura.registry.VetturaFluids;

import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The fuels, each tied to its fluid.
 */
public enum Fuel {
    DIESEL("diesel"), PETROL("petrol");

    public final String name;

    Fuel(String name) { this.name = name; }

    public Fluid fluid() {
        // Looked up on each call rather than stored in the constant.
        return this == DIESEL ? VetturaFluids.DIESEL.get() : VetturaFluids.PETROL.get();
    }

    public boolean is(FluidStack f) {
        return this == DIESEL ? VetturaFluids.isDiesel(f) : VetturaFluids.isPetrol(f);
    }

    /** The fuel the given fluid is, or {@code null} if it is none of them. */
    @Nullable
    public static Fuel of(FluidStack f) {
        // Checks in declaration order, DIESEL then PETROL, and returns the first match.
        for (Fuel fuel : values()) if (fuel.is(f)) return fuel;
        return null;
    }

    /** The key of the message shown when the wrong fuel is refused. */
    public String refusal() { return name + "_only"; }
}
