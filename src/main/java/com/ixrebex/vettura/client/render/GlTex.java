/*
 * Shared OpenGL helpers for uploading data textures. Each operation takes one of three paths,
 * chosen once by dsa(): OpenGL 4.5 direct state access, the ARB direct state access extension, or
 * binding the texture to GL_TEXTURE_2D and restoring the previous binding afterwards. subImage
 * first resets the pixel unpack state so earlier settings cannot change how the client buffer is
 * read, and checkFinite reports NaN or infinite floats with logging throttled per texture name.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;

/**
 * 数据纹理上传所共用的 GL 助手。
 */
public final class GlTex {
    private static final Logger LOGGER = LogUtils.getLogger();

    private GlTex() {
    }

    // 1 = GL45, 2 = ARB_dsa, 0 = 绑定(兼容回退)
    private static int dsaLevel = -1;

    /**
     * dsaLevel starts at -1 (not yet probed) and holds 0, 1 or 2 for good after the first call.
     */
    private static int dsa() {
        if (dsaLevel < 0) {
            // Needs a current GL context on the calling thread the first time through.
            GLCapabilities caps = GL.getCapabilities();
            dsaLevel = caps.OpenGL45 ? 1 : caps.GL_ARB_direct_state_access ? 2 : 0;
        }
        return dsaLevel;
    }

    // 按纹理名节流:同一纹理每 10 秒最多记录一次 NaN/Inf。
    private static final Map<String, Long> NON_FINITE_LOGGED = new HashMap<>();

    public static void checkFinite(String name, FloatBuffer data, int width) {
        int bad = 0;
        int first = -1;
        // Scans the whole buffer by absolute index up to its capacity, ignoring position and
        // limit.
        int n = data.capacity();
        for (int i = 0; i < n; i++) {
            // bad++ == 0 is true only for the first non-finite value, so first records its index.
            if (!Float.isFinite(data.get(i)) && bad++ == 0) first = i;
        }
        if (bad == 0) return;
        long now = System.currentTimeMillis();
        Long last = NON_FINITE_LOGGED.get(name);
        // The time is recorded only when a message is actually written.
        if (last != null && now - last < 10_000L) return;
        NON_FINITE_LOGGED.put(name, now);
        // Example: with width 4 and first = 9, texel 2 gives column 2, row 0 and component 'g' (9
        // % 4 = 1).
        int i = first / 4; // RGBA：每个 texel 4 个 float
        LOGGER.warn("AFL {}: {} non-finite floats; first at texel ({}, {}) component {} = {}",
                name, bad, i % width, i / width, "rgba".charAt(first % 4), data.get(first));
    }

    public static void generateMipmap(int id) {
        switch (dsa()) {
            case 1 -> GL45C.glGenerateTextureMipmap(id);
            case 2 -> ARBDirectStateAccess.glGenerateTextureMipmap(id);
            default -> bound(id, () -> GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D));
        }
    }

    /** 把纹理绑到当前活动单元上执行 action,然后恢复原绑定(状态管理器与 GL 同步)。 */
    public static void bound(int id, Runnable action) {
        // Reading the active unit from GL and passing it back updates the state manager's record
        // without changing the unit.
        GlStateManager._activeTexture(GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE)); // 让状态管理器认得当前活动单元
        // The binding to restore is read from GL itself, not from tracked state.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(id);                   // 让追踪的状态保持同步
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);        // 追踪状态可能跳过绑定,这里直接绑
        try {
            action.run();
        } finally {
            // Runs even when the action throws, so the previous texture is rebound on both the
            // tracked and the GL side.
            GlStateManager._bindTexture(previous);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /**
     * 把 GL 像素解包状态归到默认值并解绑 PBO;
     * 否则残留的 ROW_LENGTH/ALIGNMENT 等会错误解释上传的缓冲区。
     */
    public static void unpackDefaults() {
        // With a pixel unpack buffer bound, the data argument would be taken as an offset into
        // that buffer instead of client memory.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        // 4 is the GL default alignment; a row length and image height of 0 make rows and images
        // follow the width and height passed with each upload.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * 上传纹理子区域(ByteBuffer 版)。有 DSA 时直接写入,否则临时绑定后恢复原绑定。
     */
    public static void subImage(int id, int x, int y, int w, int h, int format, int type, ByteBuffer data) {
        unpackDefaults();
        switch (dsa()) {
            // Always writes mip level 0.
            case 1 -> GL45C.glTextureSubImage2D(id, 0, x, y, w, h, format, type, data);
            case 2 -> ARBDirectStateAccess.glTextureSubImage2D(id, 0, x, y, w, h, format, type, data);
            default -> {
                int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, w, h, format, type, data);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
            }
        }
    }

    /** 同上,FloatBuffer 版。 */
    public static void subImage(int id, int x, int y, int w, int h, int format, int type, FloatBuffer data) {
        unpackDefaults();
        switch (dsa()) {
            case 1 -> GL45C.glTextureSubImage2D(id, 0, x, y, w, h, format, type, data);
            case 2 -> ARBDirectStateAccess.glTextureSubImage2D(id, 0, x, y, w, h, format, type, data);
            default -> {
                int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, w, h, format, type, data);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
            }
        }
    }
}
