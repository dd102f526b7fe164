/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: packed block/sky light arithmetic
   (block in bits 4-7, sky in bits 20-23); the lightmap texture itself does nothing. */
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
