package com.ixrebex.vettura.vehicle.seat;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** A vehicle that seats riders and tells where each seat is. */
public interface SeatedRiderHost {
    /** The rider's seat index. */
    int riderSeatIndex(Entity rider);

    /** The seat itself (see {@link RiderSeat}), or null. */
    @Nullable
    RiderSeat riderSeat(int seatIndex, float partialTick);

    /** Whether the rider's hand is busy right now; false unless the host says otherwise. */
    default boolean handBusy(Entity rider) {return false;}
}
