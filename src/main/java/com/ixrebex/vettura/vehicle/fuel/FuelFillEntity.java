package com.ixrebex.vettura.vehicle.fuel;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * An entity with a fuel filler that fuel can be poured into.
 */
public interface FuelFillEntity {

    /** Whether the filler is open. */
    boolean fuelOpen();

    /** Where the filler opening is. */
    Vec3 fuelOpening();

    /**
     * The tank behind the filler, or {@code null} if there is none.
     */
    @Nullable IFluidHandler fuelHandler();

    /**
     * The key of the message shown when fuel is refused.
     */
    default String fuelRefusal() { return "wont_take"; }
}
