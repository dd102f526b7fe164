/*
 * Finds a finer ground height for one column by asking a LevelVehicleWorld built around the client
 * level. The wrapper and the result object are static, so the last level and the last probe are
 * shared by all callers. source() reports whatever the most recent surface call found.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The finer ground surface of a single rain column, probed through the
 * vehicle world's ground query. One world wrapper is kept per level and one
 * result object is reused, so the probe does not allocate per call.
 */
final class RainGround {
    private static final VehicleWorld.Ground OUT = new VehicleWorld.Ground();
    private static ClientLevel of;
    private static LevelVehicleWorld world;

    private RainGround() {
    }

    /**
     * The ground height at {@code (x, z)} near the heightmap top {@code top},
     * or {@code NaN} when no ground is found.
     */
    static double surface(ClientLevel level, double x, double z, int top) {
        // The wrapper is rebuilt only when a different level instance arrives.
        if (level != of) {
            of = level;
            world = new LevelVehicleWorld(level, null);
        }
        // Probe a short span around the heightmap top.
        if (world.ground(x, z, top - 0.5, top + 1, top - 3, OUT) && OUT.found)
            return OUT.height;
        return Double.NaN;
    }

    /** The source of the last probed ground. */
    static VehicleWorld.Source source() {
        return OUT.source;
    }
}
