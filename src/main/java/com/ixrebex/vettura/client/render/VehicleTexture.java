package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.slf4j.Logger;

/**
 * A vehicle's colour texture, set up with mipmaps, and the maps a shader pack reads with it.
 *
 * <p>The mip chain is built while the texture is decoded, off the render thread. Each colour
 * level is filtered in linear light, and transparent pixels next to drawn ones are grown over
 * with their neighbours' colour.
 *
 * <p>Shader packs get the matching {@code _n} and {@code _s} maps through the PBR texture loader
 * registry of Iris or Oculus.
 */
public final class VehicleTexture extends SimpleTexture {
    /// Off switch: -Dvettura.vehicleMipmaps=false makes {@link #ensure} and
    /// {@link #registerShaderPackMaps} no-ops.
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("vettura.vehicleMipmaps"));

    private static final Logger LOGGER = LogUtils.getLogger();

    /// Levels are only built while the smaller side of the next level stays at least this large.
    private static final int MIN_SIZE = 256;

    /**
     * Most extra levels below level 0; with MIN_SIZE 256 a 4096 x 4096 image reaches all four
     * (2048, 1024, 512, 256), while 1024 x 1024 stops at two.
     */
    private static final int MAX_LEVELS = 4;

    /// Grow passes over transparent pixels per level.
    private static final int DILATE = 4;

    /// Anisotropic filtering enums.
    private static final int GL_TEXTURE_MAX_ANISOTROPY = 34046;
    private static final int GL_MAX_TEXTURE_MAX_ANISOTROPY = 34047;

    /// Decoding and mip building run on one low-priority daemon thread, off the render thread.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "Vettura vehicle mipmaps");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /// sRGB to linear light, gamma 2.2.
    private static final float[] TO_LINEAR = new float[256];
    /// Linear light back to 8-bit sRGB, 12 bits of it.
    private static final int[] FROM_LINEAR = new int[4096];

    static {
        // Example: entry 128 holds (128/255)^2.2, about 0.22, so mid-grey weighs far less than
        // half in linear averages.
        for (var i = 0; i < 256; i++) {
            TO_LINEAR[i] = (float) Math.pow(i / 255.0, 2.2);
        }
        // 4096 steps rather than 256 keep dark tones apart on the way back, since the 1/2.2 power
        // stretches linear values near zero and a coarser table would merge them.
        for (var i = 0; i < 4096; i++) {
            FROM_LINEAR[i] = (int) Math.round(Math.pow(i / 4095.0, 1 / 2.2) * 255.0);
        }
    }

    /// Probed once: -1 until then, afterwards the clamped maximum, or 0 where unsupported.
    private static float anisotropy = -1;

    private final boolean data;
    /// The colour texture a map's cut-out mask is read from.
    @Nullable private final VehicleTexture islandsOf;

    /// The colour's drawn-pixel mask per level, read by its maps.
    private volatile long[][] islands;
    /**
     * Level-0 size the islands mask was built for, written before islands so a reader that sees
     * the mask also sees its size.
     */
    private volatile int islandsW;
    private volatile int islandsH;

    /**
     * Bumped by every load; each queued stage captures its value and does nothing once it differs,
     * so a reload abandons older decodes, builds and uploads.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /// Written on the render thread only, when the last mip level uploads.
    private boolean mipped;
    /// Written on the render thread only, once level 0 is on the GPU.
    private boolean shown;
    /// The generation whose texture storage has been allocated.
    private int prepared;

    /**
     * Only ensure and loadMaps construct instances; islandsOf is null for a colour texture and
     * names the colour for a map.
     */
    private VehicleTexture(ResourceLocation location, boolean data, @Nullable VehicleTexture islandsOf) {
        super(location);
        this.data = data;
        this.islandsOf = islandsOf;
    }

    /// Registers this texture type for a vehicle's colour texture, unless disabled, already
    /// registered, or missing.
    public static void ensure(ResourceLocation location) {
        if (!ENABLED) return;
        var textures = Minecraft.getInstance().getTextureManager();
        // Checking the manager first makes repeated calls keep the registered instance, its
        // generation and its queued uploads.
        if (textures.getTexture(location, null) instanceof VehicleTexture) return;
        // Keep the engine's missing-texture fallback, and its log, untouched.
        if (Minecraft.getInstance().getResourceManager().getResource(location).isEmpty()) return;
        textures.register(location, new VehicleTexture(location, false, null));
    }

    @Override
    public void load(ResourceManager resources) {
        // Each load gets a fresh generation; the render-thread step and the worker task both
        // compare against it, so if load runs twice in quick succession only the later pass does
        // anything.
        var gen = generation.incrementAndGet();
        // Go back to the stand-in on the render thread, then decode on the worker.
        onRenderThread(() -> {
            if (gen != generation.get()) return;
            mipped = false;
            shown = false;
            // Make sure the real texture id exists.
            realId();
        });
        WORKER.execute(() -> decode(gen, resources));
    }

    /// Until level 0 is on the GPU this hands out a one-pixel stand-in.
    @Override
    public int getId() {
        var real = super.getId();
        return shown ? real : standInId();
    }

    /// The real GL id, bypassing the stand-in.
    private int realId() {
        return super.getId();
    }

    /// One-pixel stand-ins, one per texture kind: colour, normal map, specular map.
    private static final int[] STAND_INS = new int[3];

    private int standIn() {
        return !data ? 0xff9a9a9a
                : location.getPath().endsWith("_n.png") ? 0xffff8080 // flat normal (128, 128, 255)
                : 0x00000000; // no specular until one arrives
    }

    private int standInId() {
        // k indexes STAND_INS the same way standIn chooses its colour: 0 for colour, 1 for a
        // normal map, 2 for any other map.
        var k = !data ? 0 : location.getPath().endsWith("_n.png") ? 1 : 2;
        // A zero slot means not yet created; each of the three ids is made once and shared by
        // every instance.
        if (STAND_INS[k] == 0) {
            var id = TextureUtil.generateTextureId();
            var one = new NativeImage(1, 1, false);
            one.setPixelRGBA(0, 0, standIn());
            // Uploaded under bound so the caller's texture binding survives this lazy creation,
            // which can happen inside any getId call.
            bound(id, () -> {
                TextureUtil.prepareImage(id, 0, 1, 1);
                one.upload(0, 0, 0, true);
            });
            STAND_INS[k] = id;
        }
        return STAND_INS[k];
    }

    /// Development switch for testing texture state handling: 2 skips the save and restore in
    /// {@link #bound(int, Runnable)}, and any positive value leaves a stray unpack buffer and the
    /// block atlas bound before the uploads run.
    private static final int CHAOS = Integer.getInteger("vettura.dev.textureStateChaos", 0);
    /**
     * Scratch buffer for CHAOS runs, created on first use and then reused every frame.
     */
    private static int chaosBuffer;

    private void bound(Runnable r) {
        bound(realId(), r);
    }

    /// Binds the texture on the active unit for the call, then restores the previous 2D binding
    /// and any bound pixel unpack buffer.
    private static void bound(int id, Runnable r) {
        if (CHAOS == 2) {
            GlStateManager._bindTexture(id);
            r.run();
            return;
        }
        // Reads the active unit back and re-selects it through GlStateManager so the manager's
        // record of the unit matches GL before its cached bind is used.
        var unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(unit);
        var was = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Saved so that a caller that had an unpack buffer bound gets it back afterwards.
        var unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // A bound unpack buffer would turn the upload's pixel pointer into an offset.
        if (unpack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GlStateManager._bindTexture(id);
        // Bind in GL as well, in case the state manager's cache is out of date.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        try {
            r.run();
        } finally {
            // Restores both the manager's cache and GL directly, mirroring the two binds above,
            // even if r throws.
            GlStateManager._bindTexture(was);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, was);
            if (unpack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
        }
    }

    private static void onRenderThread(Runnable r) {
        // Runs at once on the render thread or during init, otherwise queues for the render
        // thread's next pass over recorded calls.
        if (RenderSystem.isOnRenderThreadOrInit()) r.run();
        else RenderSystem.recordRenderCall(r::run);
    }

    private void decode(int gen, ResourceManager resources) {
        // Exits early if another load began while this task waited in the queue.
        if (gen != generation.get()) return;

        NativeImage image;
        try (var in = resources.getResourceOrThrow(location).open()) {
            image = NativeImage.read(NativeImage.Format.RGBA, new ByteArrayInputStream(in.readAllBytes()));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Vehicle texture {}: {}", location, e.toString());
            return;
        }

        var w = image.getWidth();
        var h = image.getHeight();
        // levels counts the levels below level 0, so 0 means a single level and no mip building.
        var levels = levels(w, h);
        // Copy the pixels out before the image is closed on the render thread.
        var pixels = levels > 0 ? image.getPixelsRGBA() : null;

        // Allocate the texture's storage on the render thread.
        RenderSystem.recordRenderCall(() -> {
            // Released (id -1) or superseded: the decoded image is only closed, never uploaded.
            if (gen != generation.get() || id == -1) {
                image.close();
                return;
            }
            mipped = false;
            shown = false;
            bound(() -> {
                // Allocates storage for levels + 1 levels up front, so later band uploads only
                // fill storage that already exists.
                TextureUtil.prepareImage(realId(), levels, w, h);
                // Sample level 0 only.
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            });
            // Recorded after allocation; queue and Upload.step refuse images whose generation does
            // not match, so nothing is written into storage sized for a different image.
            prepared = gen;

            // Too small for mips: upload the decoded image as it is.
            if (levels == 0) {
                // Added directly, not via queue, because this call already checked the generation
                // and runs on the render thread.
                Uploads.add(new Upload(gen, 0, new NativeImage[]{image}, false));
            } else {
                // With mips the worker holds its own copy of the pixels, so the decoded image is
                // no longer needed.
                image.close();
            }
        });

        if (levels > 0) {
            // The allocation call was recorded before build starts, so it runs ahead of every
            // upload build queues.
            build(gen, pixels, w, h, levels);
        }
    }

    /// Halve while the smaller side of the next level stays at least MIN_SIZE, up to MAX_LEVELS.
    private static int levels(int w, int h) {
        int n;
        // Example: 1024 x 512 gives 256 >= 256 for n = 0, then 128 for n = 1, so one extra level
        // of 512 x 256.
        for (n = 0; n < MAX_LEVELS && Math.min(w, h) >> (n + 1) >= MIN_SIZE; n++) ;
        return n;
    }

    /// Builds the mip chain on the worker and queues level 0, then the mips, for upload.
    private void build(int gen, int[] pixels, int w, int h, int levels) {
        var t0 = System.nanoTime();
        var px = new int[levels + 1][];
        var ws = new int[levels + 1];
        var hs = new int[levels + 1];
        px[0] = pixels;
        ws[0] = w;
        hs[0] = h;
        // Checked again before the heavy work, since the task may have waited behind others on the
        // worker.
        if (gen != generation.get()) return;
        for (var l = 1; l <= levels; l++) {
            // Sizes come from level 0 shifted, floored at one pixel; for 1000 x 600 with one level
            // this is 500 x 300.
            ws[l] = Math.max(1, ws[0] >> l);
            hs[l] = Math.max(1, hs[0] >> l);
        }
        // Queues level 0 once the builder has finished with its pixels.
        Runnable level0 = () -> {
            // Runs inside the builder after level 0 has been grown, so the uploaded level 0
            // carries the filled transparent pixels too.
            var first = new NativeImage[]{image(px[0], ws[0], hs[0])};
            queue(gen, 0, first, false);
        };

        if (data) buildData(px, ws, hs, levels, level0);
        else buildColour(px, ws, hs, levels, level0);

        // Mips go into one array queued as a single Upload starting at level 1; each px entry is
        // dropped once converted so its int array can be collected.
        var images = new NativeImage[levels];
        for (var l = 1; l <= levels; l++) {
            images[l - 1] = image(px[l], ws[l], hs[l]);
            px[l] = null;
        }
        var ms = (System.nanoTime() - t0) / 1_000_000;
        queue(gen, 1, images, true);
        LOGGER.debug("Vehicle texture {}: {} mip levels ({} ms)", location, levels, ms);
    }

    /**
     * p is row-major with one packed pixel per entry, copied pixel by pixel into a new image the
     * caller must close.
     */
    private static NativeImage image(int[] p, int w, int h) {
        var image = new NativeImage(w, h, false);
        var i = 0;
        for (var y = 0; y < h; y++) {
            for (var x = 0; x < w; x++) {
                image.setPixelRGBA(x, y, p[i++]);
            }
        }
        return image;
    }

    /**
     * first is the GL level of images[0]; mips is true for the chain from level 1 and false for a
     * lone level 0.
     */
    private void queue(int gen, int first, NativeImage[] images, boolean mips) {
        RenderSystem.recordRenderCall(() -> {
            // Drop images of a superseded load or a released texture.
            if (gen != generation.get() || id == -1 || prepared != gen) {
                for (var i : images) i.close();
                return;
            }
            Uploads.add(new Upload(gen, first, images, mips));
        });
    }

    /// A queued upload of one or more levels, sent in bands of rows across frames.
    private final class Upload {
        final int gen;
        final int first;
        final NativeImage[] images;
        final boolean mips;

        /**
         * Progress: index into images and the next row of that image to send; both advance only in
         * step.
         */
        int level;
        int row;

        Upload(int gen, int first, NativeImage[] images, boolean mips) {
            this.gen = gen;
            this.first = first;
            this.images = images;
            this.mips = mips;
        }

        /// Uploads the next band of rows; true once this entry is finished or stale.
        boolean step() {
            // Same staleness rule as queue, checked again because one entry can span many frames.
            if (gen != generation.get() || id == -1 || prepared != gen) {
                close();
                return true;
            }

            var image = images[level];
            var w = image.getWidth();
            var h = image.getHeight();
            // Rows per call keep each band near BAND_BYTES: a 1024-wide level sends 1048576 / 4096
            // = 256 rows at a time, and a level wider than 262144 pixels still sends one row.
            var rows = Math.max(1, Math.min(h - row, BAND_BYTES / (w * 4)));
            var at = row;
            // Copies rows at to at + rows - 1 of the image into the same rows of GL level first +
            // level, with autoClose off so the image lives on for later bands.
            bound(() -> image.upload(first + level, 0, at, 0, at, w, rows, false, false, false, false));
            row += rows;
            if (row < h) return false;

            // Free the image off the render thread.
            ForkJoinPool.commonPool().execute(image::close);
            // Cleared so close on a later stale step does not close the same image again.
            images[level] = null;
            row = 0;
            level++;
            if (level < images.length) return false;

            // Only the entry holding the mip chain is marked mips, so mipmapped filtering starts
            // only when every level is filled.
            if (mips) {
                // Every level is up: switch to mipmapped filtering.
                bound(() -> {
                    mipped = true;
                    // Open every uploaded level to sampling.
                    GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL,
                            first + images.length - 1);
                    // Goes through setFilter so its cached filter state stays in step with GL.
                    setFilter(true, true);
                });
            } else {
                // Level 0 is up: stop handing out the stand-in.
                shown = true;
            }
            return true;
        }

        /**
         * Closes whatever images remain; used when an entry turns stale partway through.
         */
        void close() {
            for (var l = 0; l < images.length; l++) {
                if (images[l] != null) images[l].close();
                images[l] = null;
            }
        }
    }

    /// Bytes per upload call.
    private static final int BAND_BYTES = 1 << 20;
    /// Upload time budget per frame.
    private static final long UPLOAD_NANOS = 3_000_000;

    /**
     * Only touched on the render thread: add is called only from recorded render calls, and frame
     * runs on render frames.
     */
    private static final ArrayDeque<Upload> UPLOADS = new ArrayDeque<>();

    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
    public static final class Uploads {
        private Uploads() {
        }

        static void add(Upload upload) {
            UPLOADS.add(upload);
        }

        @SubscribeEvent
        public static void frame(RenderFrameEvent.Pre event) {
            if (UPLOADS.isEmpty()) return;
            // In CHAOS runs this leaves a stray unpack buffer and the atlas bound, so bound has to
            // cope with them.
            var chaos = CHAOS > 0 ? chaosBefore() : 0;
            var start = System.nanoTime();
            // Work through the queue until the frame's budget is spent.
            do {
                // Entries are processed strictly in order, and the head is removed only when step
                // reports it done or stale; the do-while gives at least one step per frame.
                if (UPLOADS.peek().step()) UPLOADS.poll();
            } while (!UPLOADS.isEmpty() && System.nanoTime() - start < UPLOAD_NANOS);

            if (chaos != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        }
    }

    /// Leaves a scratch unpack buffer and the block atlas bound behind the state manager's back.
    private static int chaosBefore() {
        // Created once with 64 bytes of stream storage and kept for later frames.
        if (chaosBuffer == 0) {
            chaosBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, chaosBuffer);
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, 64L, GL15.GL_STREAM_DRAW);
        }
        var atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        // Bound with raw GL, so GlStateManager's cache still holds the previous id.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, atlas.getId());
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, chaosBuffer);
        return chaosBuffer;
    }

    /// Mips for a colour texture: each 2x2 block is averaged in linear light, weighted by alpha,
    /// and every level's transparent pixels are grown over. Records the drawn-pixel mask per level
    /// for the maps.
    private void buildColour(int[][] px, int[] ws, int[] hs, int levels, Runnable level0) {
        // One bit per pixel: pixel i sits in word i >> 6, bit i & 63; a 1024 x 1024 level needs
        // 16384 words.
        var cover = new long[levels + 1][];
        cover[0] = new long[(ws[0] * hs[0] + 63) >> 6];
        var p0 = px[0];
        for (var i = 0; i < p0.length; i++) {
            // Drawn means any non-zero alpha.
            if (p0[i] >>> 24 != 0) cover[0][i >> 6] |= 1L << i;
        }
        // Share of drawn pixels (0..255) behind each pixel of the last level, or null for level 0.
        byte[] solid = null;
        // Checked on level 0 before growing; only when it is true are shares tracked and mostly
        // empty blocks cut out on the mips.
        var cutouts = filledBorder(p0, ws[0], hs[0]);
        // grow clones the mask it is given, so cover[0] still records only the drawn pixels.
        grow(p0, ws[0], hs[0], cover[0]);
        level0.run();

        for (var l = 1; l <= levels; l++) {
            var w = ws[l];
            var h = hs[l];
            var sw = ws[l - 1];
            var sh = hs[l - 1];
            var src = px[l - 1];
            var out = new int[w * h];
            var c = new long[(w * h + 63) >> 6];
            var nextSolid = cutouts ? new byte[w * h] : null;
            for (var y = 0; y < h; y++) {
                for (var x = 0; x < w; x++) {
                    // Clamped indices keep the 2x2 read inside the source level.
                    var x0 = Math.min(2 * x, sw - 1);
                    var x1 = Math.min(2 * x + 1, sw - 1);
                    var y0 = Math.min(2 * y, sh - 1);
                    var y1 = Math.min(2 * y + 1, sh - 1);
                    var a = src[y0 * sw + x0];
                    var b = src[y0 * sw + x1];
                    var cc = src[y1 * sw + x0];
                    var d = src[y1 * sw + x1];
                    var v = mixColour(a, b, cc, d);
                    if (nextSolid != null) {
                        // Shares average with rounding: two drawn and two empty pixels give (255 +
                        // 255 + 0 + 0 + 2) >> 2 = 128, which is kept; one of four gives 64 and
                        // turns transparent.
                        var k = (solid(solid, src, y0 * sw + x0) + solid(solid, src, y0 * sw + x1)
                                + solid(solid, src, y1 * sw + x0) + solid(solid, src, y1 * sw + x1) + 2) >> 2;
                        nextSolid[y * w + x] = (byte) k;
                        // Less than half drawn: the pixel turns transparent.
                        if (k < 128) v &= 0xffffff;
                    }
                    out[y * w + x] = v;
                    // The mask is taken after any cut-out and before growing, so grown pixels
                    // never count as drawn.
                    if (v >>> 24 != 0) c[(y * w + x) >> 6] |= 1L << (y * w + x);
                }
            }
            grow(out, w, h, c);
            px[l] = out;
            cover[l] = c;
            solid = nextSolid;
        }
        // islands is assigned last; being volatile, its write publishes the size fields and every
        // level's mask to a thread that reads islands first.
        islandsW = ws[0];
        islandsH = hs[0];
        islands = cover;
    }

    /// A pixel's drawn share: from the previous level's shares, or from its alpha on level 0.
    private static int solid(@Nullable byte[] shares, int[] px, int i) {
        // Level 0 counts as all or nothing by alpha; later levels use the rounded shares from the
        // level above.
        return shares != null ? shares[i] & 0xff : px[i] >>> 24 != 0 ? 255 : 0;
    }

    /// Whether no border pixel is fully transparent.
    private static boolean filledBorder(int[] p, int w, int h) {
        // Top and bottom rows, then left and right columns; one transparent pixel anywhere on the
        // edge returns false.
        for (var x = 0; x < w; x++) {
            if (p[x] >>> 24 == 0 || p[(h - 1) * w + x] >>> 24 == 0) return false;
        }
        for (var y = 0; y < h; y++) {
            if (p[y * w] >>> 24 == 0 || p[y * w + w - 1] >>> 24 == 0) return false;
        }
        return true;
    }

    /// Alpha-weighted linear-light average of four ABGR pixels, keeping the highest alpha.
    private static int mixColour(int a, int b, int c, int d) {
        // Example: two opaque white and two transparent black pixels get weights 1, 1, 0, 0, so
        // each channel averages 1.0 over a weight of 2 and comes out 255, and the transparent
        // pixels do not darken the edge.
        var wa = (a >>> 24) / 255.0F;
        var wb = (b >>> 24) / 255.0F;
        var wc = (c >>> 24) / 255.0F;
        var wd = (d >>> 24) / 255.0F;
        var ws = wa + wb + wc + wd;
        // Alpha is the largest of the four, not their average, so a block with any opaque pixel
        // stays opaque unless the cut-out rule in buildColour clears it.
        var alpha = Math.max(Math.max(a >>> 24, b >>> 24), Math.max(c >>> 24, d >>> 24));
        if (ws <= 0) {
            // All transparent: weigh them evenly.
            wa = wb = wc = wd = 1;
            ws = 4;
        }
        // Red sits in the low byte and blue in bits 16 to 23, matching the ABGR packing.
        var r = toSrgb((lin(a, 0) * wa + lin(b, 0) * wb + lin(c, 0) * wc + lin(d, 0) * wd) / ws);
        var g = toSrgb((lin(a, 8) * wa + lin(b, 8) * wb + lin(c, 8) * wc + lin(d, 8) * wd) / ws);
        var bl = toSrgb((lin(a, 16) * wa + lin(b, 16) * wb + lin(c, 16) * wc + lin(d, 16) * wd) / ws);
        return alpha << 24 | bl << 16 | g << 8 | r;
    }

    private static float lin(int abgr, int shift) {
        return TO_LINEAR[(abgr >> shift) & 0xff];
    }

    private static int toSrgb(float linear) {
        // Rounds to the nearest of 4096 steps and clamps; 0.5 maps to step 2048, about 186 in
        // sRGB.
        return FROM_LINEAR[Math.max(0, Math.min(4095, (int) (linear * 4095.0F + 0.5F)))];
    }

    /// Fills transparent pixels next to drawn ones with their average colour, keeping their own
    /// alpha, for up to DILATE passes.
    private static void grow(int[] p, int w, int h, long[] islands) {
        // Colour mode keeps each filled pixel's own alpha, so grown pixels stay as transparent as
        // before and only change the colour that filtering blends in.
        growImpl(p, w, h, islands, false);
    }

    /// As {@link #grow}; with {@code allChannels} alpha is averaged too.
    private static void growImpl(int[] p, int w, int h, long[] islands, boolean allChannels) {
        // Cloned so the caller's mask is never changed; each pass reads set and writes next, so
        // pixels filled in one pass feed only the following pass, growing one ring per pass, up to
        // DILATE pixels out.
        var set = islands.clone();
        for (var k = 0; k < DILATE; k++) {
            var n = 0;
            var next = set.clone();
            for (var y = 0; y < h; y++) {
                for (var x = 0; x < w; x++) {
                    var i = y * w + x;
                    if ((set[i >> 6] & (1L << i)) != 0) continue;
                    int s0 = 0, s1 = 0, s2 = 0, s3 = 0, m = 0;
                    if (x > 0 && bit(set, i - 1)) {
                        var v = p[i - 1];
                        s0 += v & 0xff;
                        s1 += (v >> 8) & 0xff;
                        s2 += (v >> 16) & 0xff;
                        s3 += v >>> 24;
                        m++;
                    }
                    if (x < w - 1 && bit(set, i + 1)) {
                        var v = p[i + 1];
                        s0 += v & 0xff;
                        s1 += (v >> 8) & 0xff;
                        s2 += (v >> 16) & 0xff;
                        s3 += v >>> 24;
                        m++;
                    }
                    if (y > 0 && bit(set, i - w)) {
                        var v = p[i - w];
                        s0 += v & 0xff;
                        s1 += (v >> 8) & 0xff;
                        s2 += (v >> 16) & 0xff;
                        s3 += v >>> 24;
                        m++;
                    }
                    if (y < h - 1 && bit(set, i + w)) {
                        var v = p[i + w];
                        s0 += v & 0xff;
                        s1 += (v >> 8) & 0xff;
                        s2 += (v >> 16) & 0xff;
                        s3 += v >>> 24;
                        m++;
                    }
                    if (m != 0) {
                        // Example: a pixel beside one red and one blue drawn neighbour becomes 127
                        // red and 127 blue, averaged on sRGB bytes rather than in linear light.
                        var alpha = allChannels ? s3 / m : p[i] >>> 24;
                        p[i] = alpha << 24 | s2 / m << 16 | s1 / m << 8 | s0 / m;
                        next[i >> 6] |= 1L << i;
                        n++;
                    }
                }
            }
            set = next;
            // Stops early once a pass fills nothing, as when no transparent pixel touches a drawn
            // one.
            if (n == 0) break;
        }
    }

    private static boolean bit(long[] bits, int i) {
        // Java masks a long shift to its low six bits, so 1L << i picks bit i mod 64: i = 70 is
        // word 1, bit 6.
        return (bits[i >> 6] & (1L << i)) != 0;
    }

    /// Mips for a normal or specular map, averaging only the texels the colour texture draws
    /// where its mask matches this map.
    private void buildData(int[][] px, int[] ws, int[] hs, int levels, Runnable level0) {
        // Use the colour's coverage only if it matches this map's size and levels.
        long[][] cover = null;
        var colour = islandsOf;
        // The mask is used only when the colour is the same size and has at least as many levels;
        // otherwise every texel is averaged.
        if (colour != null && colour.islands != null && colour.islandsW == ws[0] && colour.islandsH == hs[0]
                && colour.islands.length > levels) {
            cover = colour.islands;
        }
        // allChannels averages alpha as well, unlike the colour's grow.
        if (cover != null) growImpl(px[0], ws[0], hs[0], cover[0], true);
        level0.run();

        for (var l = 1; l <= levels; l++) {
            var w = ws[l];
            var h = hs[l];
            var sw = ws[l - 1];
            var sh = hs[l - 1];
            var src = px[l - 1];
            var out = new int[w * h];
            // Texels of level l are averaged from level l - 1, so that level's mask is the one
            // tested.
            var c = cover == null ? null : cover[l - 1];
            for (var y = 0; y < h; y++) {
                for (var x = 0; x < w; x++) {
                    var x0 = Math.min(2 * x, sw - 1);
                    var x1 = Math.min(2 * x + 1, sw - 1);
                    var y0 = Math.min(2 * y, sh - 1);
                    var y1 = Math.min(2 * y + 1, sh - 1);
                    var at = new int[]{y0 * sw + x0, y0 * sw + x1, y1 * sw + x0, y1 * sw + x1};
                    // Average what the colour draws, or all four if it draws none of them.
                    int s0 = 0, s1 = 0, s2 = 0, s3 = 0, m = 0;
                    // Pass 0 takes only texels the colour draws; pass 1 runs only if none was
                    // taken and takes all four, so m is at least 1 before the division.
                    for (var pass = 0; pass < 2 && m == 0; pass++) {
                        for (var i : at) {
                            if (pass == 0 && c != null && !bit(c, i)) continue;
                            var v = src[i];
                            s0 += v & 0xff;
                            s1 += (v >> 8) & 0xff;
                            s2 += (v >> 16) & 0xff;
                            s3 += v >>> 24;
                            m++;
                        }
                    }
                    // Plain integer averages of the stored bytes, with no linear-light conversion;
                    // with one drawn texel that texel is copied as is.
                    out[y * w + x] = (s3 / m) << 24 | (s2 / m) << 16 | (s1 / m) << 8 | s0 / m;
                }
            }
            // Fill texels the colour does not draw from drawn neighbours.
            if (cover != null) growImpl(out, w, h, cover[l], true);
            px[l] = out;
        }
    }

    @Override
    public void setFilter(boolean blur, boolean mipmap) {
        RenderSystem.assertOnRenderThreadOrInit();

        // Work out what is actually wanted, then touch the driver only when that changed.
        var want = mipped ? 4 : (blur ? 2 : 0) | (mipmap ? 1 : 0);
        this.blur = mipped || blur;
        this.mipmap = mipped || mipmap;
        // getId switches from the stand-in to the real id, so the cache is keyed on both.
        var id = getId();
        // Skips the GL calls when the same id already got the same request; releaseId resets this
        // cache.
        if (want == filterSet && id == filterId) return;

        var linear = want == 4 || blur;
        // Example: not mipped, blur true and mipmap false give want 2 and GL_LINEAR for both
        // minification and magnification.
        var min = want == 4 ? GL11.GL_LINEAR_MIPMAP_LINEAR
                : mipmap ? (blur ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR)
                : (blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        var a = anisotropy();
        bound(id, () -> {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                    linear ? GL11.GL_LINEAR : GL11.GL_NEAREST);
            // Anisotropy only for the fully mipmapped texture.
            if (a > 1) GL11.glTexParameterf(
                    GL11.GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY, want == 4 ? a : 1.0F);
        });
        filterSet = want;
        filterId = id;
    }

    /// The id is gone, and with it what the filter cache knew about it.
    @Override
    public void releaseId() {
        // Clearing the cache makes the next setFilter write every parameter to a new id.
        super.releaseId();
        filterSet = -1;
        filterId = -1;
    }

    private int filterSet = -1;
    private int filterId = -1;

    private static float anisotropy() {
        // -1 means not probed; zero is stored before the probe so a failure is remembered and not
        // retried.
        if (anisotropy >= 0) return anisotropy;
        anisotropy = 0;
        try {
            var caps = GL.getCapabilities();
            // Core in 4.6, an extension before; clamped to 8.
            if (caps.GL_EXT_texture_filter_anisotropic || caps.GL_ARB_texture_filter_anisotropic
                    || caps.OpenGL46) {
                // Clamped to 8 whatever the driver reports.
                anisotropy = Math.min(8, GL11.glGetFloat(GL_MAX_TEXTURE_MAX_ANISOTROPY));
            }
        } catch (RuntimeException e) {
            LOGGER.debug("No anisotropic filtering: {}", e.toString());
        }
        return anisotropy;
    }

    /// Registers a PBR texture loader for this class with Iris or Oculus, by reflection, so
    /// shader packs get the {@code _n} and {@code _s} maps of vehicle textures. Tries the
    /// {@code net.irisshaders.iris.pbr.loader} package first, then the older
    /// {@code net.irisshaders.iris.texture.pbr.loader}.
    public static void registerShaderPackMaps() {
        // Skipped when disabled or when neither shader mod is loaded, so the reflective lookups
        // below run only where a loader API may exist.
        if (!ENABLED || !(ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus"))) return;
        try {
            var root = "net.irisshaders.iris.pbr.loader.";
            try {
                // Only probes the newer package; if the older one is missing as well, the lookups
                // that follow throw into the outer catch.
                Class.forName(root + "PBRTextureLoaderRegistry");
            } catch (ClassNotFoundException e) {
                root = "net.irisshaders.iris.texture.pbr.loader.";
            }
            var registry = Class.forName(root + "PBRTextureLoaderRegistry");
            var loaderIface = Class.forName(root + "PBRTextureLoader");
            var consumerIface = Class.forName(root + "PBRTextureLoader$PBRTextureConsumer");
            var acceptNormal = consumerIface.getMethod("acceptNormalTexture", AbstractTexture.class);
            var acceptSpecular = consumerIface.getMethod("acceptSpecularTexture", AbstractTexture.class);
            // A dynamic proxy implements the loader interface: load receives the texture, the
            // resource manager and the consumer, while the Object methods get identity behaviour.
            var proxy = Proxy.newProxyInstance(loaderIface.getClassLoader(), new Class<?>[]{loaderIface},
                    (self, method, args) -> switch (method.getName()) {
                        case "load" -> {
                            // The cast relies on the loader being registered for
                            // VehicleTexture.class below.
                            loadMaps((VehicleTexture) args[0], (ResourceManager) args[1],
                                    args[2], acceptNormal, acceptSpecular);
                            yield null;
                        }
                        case "hashCode" -> System.identityHashCode(self);
                        case "equals" -> self == args[0];
                        case "toString" -> "Vettura vehicle texture PBR loader";
                        default -> null;
                    });
            var instance = registry.getField("INSTANCE").get(null);
            // register is looked up by its Class and loader-interface parameter types; any
            // mismatch lands in the catch and is only logged.
            registry.getMethod("register", Class.class, loaderIface).invoke(instance, VehicleTexture.class, proxy);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // The loader API is missing or has changed.
            LOGGER.warn("Vehicle textures: could not register the shader pack maps with Oculus ({})", e.toString());
        }
    }

    /// Loads the colour texture's {@code _n} and {@code _s} maps, where they exist, and hands
    /// them to the pack's consumer.
    private static void loadMaps(VehicleTexture colour, ResourceManager resources, Object consumer,
                                 Method normal, Method specular) {
        var path = colour.location.getPath();
        // Only .png paths have maps; for textures/car.png the candidates are textures/car_n.png
        // and textures/car_s.png.
        if (!path.endsWith(".png")) return;
        var stem = path.substring(0, path.length() - 4);
        for (var suffix : new String[]{"_n", "_s"}) {
            var at = colour.location.withPath(stem + suffix + ".png");
            // A missing map is skipped without a log entry.
            if (resources.getResource(at).isEmpty()) continue;
            // data is true and the colour is passed along, so the map's mips can use the colour's
            // mask.
            var map = new VehicleTexture(at, true, colour);
            try {
                map.load(resources);
                (suffix.equals("_n") ? normal : specular).invoke(consumer, map);
            } catch (Exception e) {
                LOGGER.warn("Vehicle texture {}: {}", at, e.toString());
                // On failure the map's GL id is released.
                map.releaseId();
            }
        }
    }
}
