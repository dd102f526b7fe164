/*
 * Owns the two 2D textures a shader pack samples for the mod's lamps: a float table of header,
 * occluders and lights, and the byte occupancy grid flattened to 2048 by 1024. Both are
 * DataTexture objects registered with the texture manager, whose ids can change, so each entry
 * point registers, compares the id with allocated and recreates storage when they differ.
 * OccupancyGrid calls prepareOccupancy each frame in flat mode and starts over on a true result;
 * keepOccupancyValid reallocates early and passes that loss on.
 */
package com.ixrebex.vettura.client.light;

import com.ixrebex.vettura.client.render.GlTex;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The textures a shader pack reads the mod's lights and the block occupancy from, registered under fixed names.
 *
 * <ul>
 *   <li>{@link #LIGHTS} &mdash; one RGBA32F texture of {@link #LIGHT_W} by {@link #LIGHT_H} texels: row 0 is a
 *       header, occluders follow from row 1, and from row 9 each row holds one light.
 *   <li>{@link #OCCUPANCY} &mdash; one R8 texture holding the occupancy grid's cells flattened into 2D.
 * </ul>
 */
final class ShaderPackLights {
    static final net.minecraft.resources.ResourceLocation LIGHTS =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/afl_lights");
    static final net.minecraft.resources.ResourceLocation OCCUPANCY =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/afl_occupancy");

    /** The shader pack option which turns the pass on or off. */
    static final String OPTION = "AFL_VEHICLE_LIGHTS";

    /** Texels per row of {@link #LIGHTS}: one light's 24 floats. */
    static final int LIGHT_W = 6;
    /**
     * Row 0 is the header, rows 1 to 8 hold occluders and rows 9 to 32 lights, so at most 8
     * occluders and 24 lights fit.
     */
    static final int LIGHT_H = 33;

    /** A fixed marker value written into the header. */
    private static final float CHECK = 4242f;

    private ShaderPackLights() {}

    /**
     * Exactly the texture's 792 floats; a light count above 24 or an occluder count above 8
     * indexes past it and throws.
     */
    private static final java.nio.FloatBuffer DATA =
        org.lwjgl.system.MemoryUtil.memAllocFloat(LIGHT_W * LIGHT_H * 4);
    /**
     * The light count of the last upload; -1 makes the first call upload even with no lights.
     */
    private static int uploadedCount = -1;
    /** Whether the occupancy texture was reallocated outside prepareOccupancy, so its content is not there. */
    private static boolean occupancyLost;

    static void register() {
        net.minecraft.client.renderer.texture.TextureManager tm =
            net.minecraft.client.Minecraft.getInstance().getTextureManager();
        com.ixrebex.vettura.client.render.ShaderCompat.registerForShaderPack(tm, LIGHTS, LIGHT_TEX);
        com.ixrebex.vettura.client.render.ShaderCompat.registerForShaderPack(tm, OCCUPANCY, OCC_TEX);
    }

    static boolean wanted() {
        return com.ixrebex.vettura.client.render.ShaderPackOption.on(OPTION,
            "the pack draws the lamps; off: block light");
    }

    /**
     * The size of {@link #OCCUPANCY}: the occupancy grid's 128 cubed cells laid out as 2048 by 1024 texels.
     */
    static final int OCC_W = 2048;
    static final int OCC_H = 1024;

    /**
     * Storage comes only from allocate in this class, and load does nothing; allocated starts at
     * -1, which no texture id matches, so the first check always creates storage.
     */
    private static final class DataTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
        /** The id at which storage was created; storage is redone when the id changes. */
        int allocated = -1;

        @Override
        public void load(net.minecraft.server.packs.resources.ResourceManager m) {}
    }

    private static final DataTexture LIGHT_TEX = new DataTexture();
    private static final DataTexture OCC_TEX = new DataTexture();

    /**
     * Makes sure the occupancy texture has storage at its current id, and reports whether its content is not
     * known to be there: true when it was just allocated here, or when it had been reallocated since.
     */
    static boolean prepareOccupancy() {
        register();
        int id = OCC_TEX.getId();
        // Same storage: report any loss recorded by keepOccupancyValid and clear it.
        if (OCC_TEX.allocated == id) {
            boolean lost = occupancyLost;
            occupancyLost = false;
            return lost;
        }
        OCC_TEX.allocated = id;
        occupancyLost = false;
        // Zeros match the grid's empty cells; the buffer is freed even if allocation fails.
        ByteBuffer zeros = MemoryUtil.memCalloc(OCC_W * OCC_H);
        try {
            allocate(id, GL30.GL_R8, OCC_W, OCC_H, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, zeros);
        } finally {
            MemoryUtil.memFree(zeros);
        }
        return true;
    }

    /**
     * Reallocates the occupancy texture if its id changed, and marks its content lost for the next
     * {@link #prepareOccupancy}.
     */
    static void keepOccupancyValid() {
        register();
        int id = OCC_TEX.getId();
        if (OCC_TEX.allocated == id) return;
        prepareOccupancy();
        // prepareOccupancy clears the flag, so it is set after that call for the next
        // prepareOccupancy to return true.
        occupancyLost = true;
    }

    static int occupancyId() {
        return OCC_TEX.getId();
    }

    /**
     * Writes the header, the occluders and the lights into {@link #LIGHTS}; skipped while nothing was and
     * nothing is to be shown.
     */
    static void upload(java.nio.FloatBuffer lights, int count, float[] occ, int occCount,
                       boolean occValid, int gdx, int gdy, int gdz, int gdsx, int gdsy, int gdsz,
                       float fx, float fy, float fz) {
        register();
        int id = LIGHT_TEX.getId();

        boolean reowned = LIGHT_TEX.allocated != id;
        // Skipped only when storage is unchanged and both this and the last upload had no lights,
        // so a non-empty table is always overwritten once by an empty one.
        if (!reowned && count == 0 && uploadedCount == 0) return;

        if (reowned) {
            LIGHT_TEX.allocated = id;
            // No initial data; the full-size upload below fills every texel.
            allocate(id, GL30.GL_RGBA32F, LIGHT_W, LIGHT_H, GL11.GL_RGBA, GL11.GL_FLOAT, null);
        }

        java.nio.FloatBuffer d = DATA;
        d.clear();
        // Zeroing the whole buffer keeps rows left from a larger earlier upload from reading as
        // lights or occluders.
        org.lwjgl.system.MemoryUtil.memSet(org.lwjgl.system.MemoryUtil.memAddress(d), 0, d.capacity() * 4L);
        // Texel 0 is (count, occCount, 0, CHECK), texel 1 (gdx, gdy, gdz, occValid as 1 or 0),
        // texel 2 the gds values masked to 0..127 (-1 gives 127), texel 3 (fx, fy, fz, 0).
        d.put(0, count).put(1, occCount).put(3, CHECK);
        d.put(4, gdx).put(5, gdy).put(6, gdz).put(7, occValid ? 1f : 0f);
        d.put(8, gdsx & 0x7f).put(9, gdsy & 0x7f).put(10, gdsz & 0x7f);
        d.put(12, fx).put(13, fy).put(14, fz);
        for (int i = 0; i < occCount; i++)
            for (int k = 0; k < 3; k++) d.put((1 + i) * LIGHT_W * 4 + k, occ[i * 4 + k]);
        for (int i = 0; i < count; i++)
            for (int k = 0; k < LIGHT_W * 4; k++) d.put((9 + i) * LIGHT_W * 4 + k, lights.get(i * LIGHT_W * 4 + k));
        d.position(0).limit(d.capacity());

        /* Check the data for non-finite values before it reaches the pack. */
        GlTex.checkFinite("afl_lights", d, LIGHT_W);

        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        OccupancyGrid.unpackDefaults();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, LIGHT_W, LIGHT_H, GL11.GL_RGBA, GL11.GL_FLOAT, d);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
        // Recorded only once the upload has been made, which the skip test above relies on.
        uploadedCount = count;
    }

    /** Creates nearest-filtered, edge-clamped storage without mipmaps for the 2D texture at {@code id}. */
    private static void allocate(int id, int format, int w, int h, int layout, int type, ByteBuffer data) {
        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // BASE_LEVEL and MAX_LEVEL of 0 make level 0 the only level, so nearest filtering samples
        // it without mipmaps.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        OccupancyGrid.unpackDefaults();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, layout, type, data);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
    }
}
