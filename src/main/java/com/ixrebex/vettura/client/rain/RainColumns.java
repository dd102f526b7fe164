/*
 * Keeps a 128×128 window of surface columns centred on the camera in an off-heap RGBA buffer and
 * sends it to the GPU. update moves the window and re-reads columns through fill, changed re-reads
 * one edited column, and top, snowNear and crown answer CPU-side queries from the same arrays. The
 * dirty flag links the readers to two upload paths: upload fills this class's own texture,
 * uploadPack a shared texture passed by name. ownStale makes sure upload still sends data that
 * uploadPack already consumed.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.client.render.GlTex;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * Rolling 128×128 snapshot of the block columns around the camera, baked into
 * an RGBA8 texture for the drop shader. Each texel holds one column:
 * <ul>
 * <li>R, G: the column's ground top as a little-endian u16 in 64ths of a
 *     block, biased by +512;</li>
 * <li>B: light at the column top (block &lt;&lt; 4 | sky);</li>
 * <li>A: 255 where the column takes rain, 0 otherwise.</li>
 * </ul>
 * Columns are addressed by their world coordinates modulo the window size, so
 * moving the window only re-reads the columns that enter it; a rolling slice
 * is re-read every update.
 */
final class RainColumns {
    /**
     * SIZE must stay a power of two, because every index uses & (SIZE - 1) as a modulo. The
     * refresh also takes the row as k >> 7, which equals k / SIZE only while SIZE is 128.
     */
    static final int SIZE   = 128;
    static final int HALF   = SIZE / 2;
    /** Columns re-read per update by the rolling refresh. */
    private static final int   REFRESH  = (SIZE * SIZE) / 32;
    /** Height resolution of the encoded top: 64ths of a block. */
    static final double  UNITS    = 64.0;
    /**
     * Four bytes per column, in rows by texel z (z & 127) and then texel x (x & 127). The buffer
     * is zero-filled when allocated, so a column that was never read has no rain flag and the
     * lowest encodable top.
     */
    private final ByteBuffer data = MemoryUtil.memCalloc(SIZE * SIZE * 4);
    /** Crown flag per column; cleared whenever the column is re-read. */
    private final boolean[] crown = new boolean[SIZE * SIZE];
    /** Per column: the biome may snow there. Unknown columns count as snowy. */
    private final boolean[] snow = new boolean[SIZE * SIZE];
    /** The last biome judgement per column: a refresh whose column and
     *  heightmap top are unchanged reuses it instead of asking the biome. */
    private final int[] knownX   = new int[SIZE * SIZE];
    /**
     * A judgement is valid only while knownX matches the column, and Integer.MIN_VALUE marks a
     * column that was never judged or was unloaded since. knownZ and knownH are compared alongside
     * it.
     */
    private final int[] knownZ   = new int[SIZE * SIZE];
    private final int[] knownH   = new int[SIZE * SIZE];
    private final boolean[] knownRain = new boolean[SIZE * SIZE];
    private final boolean[] knownSnow = new boolean[SIZE * SIZE];

    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private ClientLevel level;
    /**
     * Integer.MIN_VALUE means no window has been placed yet. Every query checks it first, and
     * update uses it to force the first full fill.
     */
    private int minX = Integer.MIN_VALUE;
    private int minZ;
    /**
     * Rolling refresh position over all 16384 texels. It only grows, and masking with SIZE * SIZE
     * - 1 keeps the index in range even after the int wraps negative.
     */
    private int cursor;
    /**
     * 0 until upload first generates a GL name.
     */
    private int texture;
    /** The GL name whose storage {@link #upload()} last allocated: a different
     *  name needs a full allocation and upload regardless of dirtiness. */
    private int allocated = -1;
    /**
     * Set by every fill and cleared by whichever upload sends the buffer first.
     */
    private boolean dirty;
    /** The GL name whose storage {@link #uploadPack} last allocated. */
    private int packAllocated = -1;
    /** Set when the pack upload consumed the dirty data, so the own texture
     *  still needs it on the next {@link #upload()}. */
    private boolean ownStale;
    /** Set when {@link #upload()} consumed the dirty data, so the pack
     *  texture still needs it on the next {@link #uploadPack}. */
    private boolean packStale;

    RainColumns() {
        // knownZ and knownH may start at 0, because reuse also requires knownX to match.
        Arrays.fill(knownX, Integer.MIN_VALUE); // nothing judged yet
    }

    int texture() {
        return texture;
    }

    /**
     * Re-map the window to the camera and re-read a slice of the surface.
     * The first call after a world change or a large jump fills everything;
     * afterwards only the entering strips plus a rolling refresh slice are
     * read.
     */
    void update(ClientLevel level, double camX, double camZ) {
        // The window's corner sits HALF blocks before the camera's block. For example, camX =
        // 100.7 floors to 100 and gives minX = 36, so the window covers x 36..163.
        int nx = Mth.floor(camX) - HALF;
        int nz = Mth.floor(camZ) - HALF;
        // A new level, no window yet, or a jump of SIZE or more on either axis leaves no overlap
        // with the old window, so every column is read afresh.
        if (level != this.level || minX == Integer.MIN_VALUE
                || Math.abs(nx - minX) >= SIZE || Math.abs(nz - minZ) >= SIZE) {
            this.level = level;
            minX = nx;
            minZ = nz;
            for (int z = nz; z < nz + SIZE; z++)
                for (int x = nx; x < nx + SIZE; x++)
                    fill(x, z, true);
        } else if (nx != minX || nz != minZ) {
            // Columns inside both the old and the new window keep their texel, since a texel
            // depends only on world coordinates modulo SIZE. The old corner is kept to tell which
            // columns are new.
            int ox = minX;
            int oz = minZ;
            minX = nx;
            minZ = nz;
            // Scans the whole new window but fills only columns outside the old one, which are the
            // entering strips along x and z.
            for (int z = nz; z < nz + SIZE; z++)
                for (int x = nx; x < nx + SIZE; x++)
                    if (x < ox || x >= ox + SIZE || z < oz || z >= oz + SIZE)
                        fill(x, z, true);
        }
        // 512 texels are re-read per call with fresh = false, so cached biome judgements apply. 32
        // calls cycle through all 16384 texels.
        for (int i = 0; i < REFRESH; i++) {
            int k = (cursor++) & (SIZE * SIZE - 1);
            // k picks texel column k & 127 and row k >> 7, and floorMod maps each back to the one
            // world coordinate in the window with that remainder. For example, minX = -70 and
            // texel column 5 give -70 + floorMod(75, 128) = 5.
            fill(minX + Math.floorMod((k & (SIZE - 1)) - minX, SIZE),
                    minZ + Math.floorMod((k >> 7) - minZ, SIZE), false);
        }
    }

    /** Re-reads the column of a block edit inside the window right away. */
    void changed(BlockPos at) {
        // Edits are ignored before the first update, since fill needs the level and a placed
        // window.
        if (level == null || minX == Integer.MIN_VALUE) return;
        int x = at.getX();
        int z = at.getZ();
        // Edits outside the window are dropped, and such a column is read when it enters. fresh =
        // true forces a new biome judgement even when the top is unchanged.
        if (x >= minX && x < minX + SIZE && z >= minZ && z < minZ + SIZE)
            fill(x, z, true);
    }

    /**
     * The stored ground top in blocks for a column, or {@link Double#NaN}
     * outside the window or where the column takes no rain.
     */
    double top(int x, int z) {
        // Outside the window the texel holds a different column, so no value is returned.
        if (minX == Integer.MIN_VALUE
                || x < minX || x >= minX + SIZE || z < minZ || z >= minZ + SIZE)
            return Double.NaN;
        int i = ((z & (SIZE - 1)) * SIZE + (x & (SIZE - 1))) * 4;
        if ((data.get(i + 3) & 0xFF) == 0) return Double.NaN;
        // Reverses fill's encoding. For example, bytes 0x00 and 0x90 give 36864 / 64 - 512 = 64.0
        // blocks.
        return ((data.get(i) & 0xFF) | (data.get(i + 1) & 0xFF) << 8) / UNITS - 512.0;
    }

    /**
     * True when any column within {@code block} of {@code (cx, cz)} may snow,
     * or when that square is not fully inside the window.
     */
    public boolean snowNear(int cx, int cz, int block) {
        if (minX == Integer.MIN_VALUE || cx - block < minX || cx + block >= minX + SIZE
                || cz - block < minZ || cz + block >= minZ + SIZE)
            return true; // outside the window's knowledge: never skip
        // Scans (2 * block + 1)² columns, e.g. 25 for block = 2, and stops at the first snowy one.
        // Columns never judged count as snowy, because fill sets snow to true first.
        for (int z = cz - block; z <= cz + block; z++)
            for (int x = cx - block; x <= cx + block; x++)
                if (snow[(z & (SIZE - 1)) * SIZE + (x & (SIZE - 1))]) return true;
        return false;
    }

    /** The crown flag of a column — see {@link #crown}. */
    boolean crown(int x, int z) {
        // Has no window check, so its answer belongs to the window's column for that texel.
        return crown[(z & (SIZE - 1)) * SIZE + (x & (SIZE - 1))];
    }

    private void fill(int x, int z, boolean fresh) {
        // i is the byte offset into data, and c the matching index into the per-column arrays.
        int i = ((z & (SIZE - 1)) * SIZE + (x & (SIZE - 1))) * 4;
        int c = i >> 2;
        // Marked dirty even for unloaded columns, so their zeroed texel is still uploaded.
        dirty = true;
        // Reset before judging; unloaded columns stay empty and unjudged.
        crown[c] = false;
        snow[c] = true; // never judged → never deny
        // Chunks are indexed by block >> 4. An unloaded column is written as all zero (no rain),
        // and knownX is reset so the column is judged again once its chunk loads.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            data.putInt(i, 0);
            knownX[c] = Integer.MIN_VALUE;
            return;
        }
        // h is the heightmap top. It serves as the cache key, the centre of the surface probe and
        // the light position.
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        pos.set(x, h, z);
        boolean rain;
        // Same column, same top, already judged on a refresh → reuse.
        if (!fresh && knownX[c] == x && knownZ[c] == z && knownH[c] == h) {
            rain = knownRain[c];
            snow[c] = knownSnow[c];
        } else {
            // Rain and snow come from the biome at the column top.
            Biome biome = level.getBiome(pos).value();
            // Rain depends on the biome's precipitation at this position, while snow only compares
            // the base temperature with 0.6. A column can therefore be both rainy and possibly
            // snowy.
            rain = biome.hasPrecipitation()
                    && biome.getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
            snow[c] = biome.hasPrecipitation()
                    && biome.getBaseTemperature() < 0.6f;
            knownX[c] = x;
            knownZ[c] = z;
            knownH[c] = h;
            knownRain[c] = rain;
            knownSnow[c] = snow[c];
        }
        // Rain columns take the finer ground surface; a missing or implausible
        // answer falls back to the heightmap top.
        double s = rain ? RainGround.surface(level, x + 0.5, z + 0.5, h) : Double.NaN;
        // Only surfaces within h - 3 .. h + 2 are kept. With h = 70, a probe of 67..72 is used,
        // while 74.0 or NaN becomes 70.
        if (Double.isNaN(s) || s > h + 2 || s < h - 3) s = h;
        int lit = h;
        pos.setY(lit); // light at the column top
        // One u16 in 64ths of a block, +512 bias, clamped instead of wrapping.
        int v = Mth.clamp((int) Math.round((s + 512.0) * UNITS), 0, 65535);
        data.put(i, (byte) v);
        data.put(i + 1, (byte) (v >> 8));
        // Both brightness values fit in 0..15, so block light takes the high nibble and sky light
        // the low one.
        data.put(i + 2, (byte) ((level.getBrightness(LightLayer.BLOCK, pos) << 4)
                | level.getBrightness(LightLayer.SKY, pos)));
        data.put(i + 3, (byte) (rain ? 255 : 0)); // rain flag in alpha
    }

    /**
     * Uploads the columns into this class's own texture, allocating its
     * storage when the texture is new and skipping the upload when nothing
     * changed.
     */
    void upload() {
        // 0 is never a generated texture name, so it marks a texture not yet created.
        if (texture == 0) {
            texture = GL11.glGenTextures();
        }
        boolean fresh = allocated != texture;
        // ownStale covers the case where uploadPack already sent the changes and cleared dirty.
        if (!fresh && !dirty && !ownStale) return;
        ownStale = false;
        // The unpack state is reset so the buffer is read as tightly packed 512-byte rows,
        // whatever earlier GL code left set.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // Rewind so the upload starts at the first texel.
        data.position(0);
        if (dirty) packStale = true;
        dirty = false;
        if (!fresh) {
            GlTex.subImage(texture, 0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
            return;
        }
        // The previous binding is restored afterwards, leaving the caller's bound texture
        // unchanged.
        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        allocated = texture;
        // NEAREST and REPEAT: columns are addressed modulo the window size.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        // MAX_LEVEL 0 makes the single level complete without mipmaps.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
    }

    /**
     * Uploads the columns into rows 0..127 of a shared 128×129 texture and a
     * two-texel header into row 128: the bytes {@code "RAIN"}, the camera
     * block position modulo 128, the frame and 0xFF.
     */
    void uploadPack(int glName, int floorX, int floorZ, int frame) {
        // Storage is allocated once per name, and a different name is allocated again.
        boolean fresh = packAllocated != glName;
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        if (fresh) {
            // Allocate storage once per texture name.
            packAllocated = glName;
            int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glName);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Unlike the own texture this one clamps, since the header row shares it.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            // 129 rows hold the 128 column rows plus the header row. The null data allocates
            // storage only, and the content arrives through the subImage calls below.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, 129, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
        }
        // Column data only when new storage or changed columns need it; the
        // own texture is then marked stale for the next upload().
        if (fresh || dirty || packStale) {
            data.position(0);
            GlTex.subImage(glName, 0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
            // dirty is consumed here, so upload must not skip on the next call.
            if (dirty) ownStale = true;
            dirty = false;
            packStale = false;
        }
        // The header is rewritten on every call, even without column changes, so the frame and
        // camera position stay current.
        header.put(0, (byte) 82).put(1, (byte) 65).put(2, (byte) 73).put(3, (byte) 78);
        // & 127 keeps negative positions in 0..127, e.g. floorX = -3 gives 125. The frame keeps
        // only its low 8 bits and wraps every 256 frames.
        header.put(4, (byte) (floorX & (SIZE - 1)))
                .put(5, (byte) (floorZ & (SIZE - 1)))
                .put(6, (byte) frame)
                .put(7, (byte) -1);
        header.position(0);
        // Two texels at x 0..1 of row 128.
        GlTex.subImage(glName, 0, 128, 2, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, header);
    }

    /**
     * Eight reused bytes. Declared after its use but, as an instance field, initialised before any
     * method runs.
     */
    private final ByteBuffer header = MemoryUtil.memCalloc(2 * 4);
}
