/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.light.ShaderLights: Vextris'
 * feed of dynamic lights into shader packs. Providers are kept, but no shader pack runs here, so
 * packDraws() is false, providers are never asked, and block changes are ignored.
 */
package com.ixrebex.vextris.client.light;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ShaderLights {
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ShaderLights() {}

    /** Fills the frame's lights; positions are in world space. */
    @FunctionalInterface
    public interface Provider {
        void collect(Lights out, ClientLevel level, Vec3 camera, float partialTick);
    }

    /** What a provider writes into. */
    public interface Lights {
        /** Adds an occluder at a world position. */
        void occluder(double x, double y, double z);

        /** Adds a spotlight at a world position with its facing, up direction, colour and occluder index. */
        void spot(LightCone cone, double x, double y, double z, Vec3 forward, Vec3 up,
                  float r, float g, float b, int occluder);
    }

    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /** Whether Vextris draws the lights through a shader pack this frame: never here. */
    public static boolean packDraws() {
        return false;
    }

    /** Notes a block change for the light occupancy data; nothing is kept here. */
    public static void blockChanged(BlockPos pos) {
    }
}
