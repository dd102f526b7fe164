/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.TextureUtil: texture ids come from
   GlStateManager's counter; preparing storage makes no GL call. */
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private TextureUtil() {
    }

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }

    public static void prepareImage(int id, int mipLevels, int width, int height) {
        GlStateManager._bindTexture(id);
    }
}
