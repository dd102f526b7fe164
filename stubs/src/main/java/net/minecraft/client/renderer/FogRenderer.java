/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.FogRenderer: fog setup is accepted and does
   nothing. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class FogRenderer {
    public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, boolean nearFog,
                                float partialTick) {
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
