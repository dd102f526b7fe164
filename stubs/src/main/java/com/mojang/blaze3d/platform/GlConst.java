/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlConst: the GL constant values the mod names. */
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 256;

    private GlConst() {
    }
}
