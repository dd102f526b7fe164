/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlStateManager: keeps the bound-texture
   and framebuffer bookkeeping in plain fields and hands out ids from counters; no GL call is made. */
package com.mojang.blaze3d.platform;

import java.util.List;

public class GlStateManager {
    private static int nextTexture = 1;
    private static int nextFramebuffer = 1;
    private static int activeTexture = 0x84C0;
    private static final int[] BOUND = new int[32];

    private GlStateManager() {
    }

    public static int _genTexture() {
        return nextTexture++;
    }

    /**
     * Deleting only clears this id from the tracked unit slots here; no texture name is freed and
     * the counter never hands an id out again, while the real method asks OpenGL to delete the
     * texture.
     */
    public static void _deleteTexture(int texture) {
        for (int i = 0; i < BOUND.length; i++) {
            if (BOUND[i] == texture) BOUND[i] = 0;
        }
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int texture) {
        int unit = activeTexture - 0x84C0;
        if (unit >= 0 && unit < BOUND.length) BOUND[unit] = texture;
    }

    public static void _texParameter(int target, int name, int value) {
    }

    /** No shader can be made without an OpenGL context: 0, as GL answers a failed create. */
    public static int glCreateShader(int type) {
        return 0;
    }

    public static void glShaderSource(int shader, List<String> source) {
    }

    public static void _viewport(int x, int y, int width, int height) {
    }

    public static int glGenFramebuffers() {
        return nextFramebuffer++;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
    }

    /**
     * Every framebuffer reports complete here, whatever was attached to it; the real call asks
     * OpenGL for the bound framebuffer's status.
     */
    public static int glCheckFramebufferStatus(int target) {
        return 0x8CD5; // GL_FRAMEBUFFER_COMPLETE
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
