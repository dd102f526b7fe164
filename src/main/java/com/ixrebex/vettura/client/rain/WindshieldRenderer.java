/*
 * Simulates rain water on the glass of up to three nearby pickup trucks and draws it in one of two
 * ways. Without a shader pack, the after-weather stage handler runs simulate to advance each
 * pane's GlassWater field. frame then copies the main target's colour and depth into SceneCopy and
 * draws every pane's film, then every near pane's drops, blended over the scene in camera space.
 * With a shader pack, the pack integration calls packFrame, which runs the same simulation and
 * then bake, drawing film and drops flat into each pane's rectangle of a 2048x3072 atlas. Both
 * paths share the GLASS map, the lastNanos clock, the tracked level and static scratch vectors, so
 * per pane, place and axis must fill the scratch transform before common, drawFilm or drawDrops
 * read it.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.client.render.FastVertices;
import com.ixrebex.vettura.client.render.GlTex;
import com.ixrebex.vettura.client.render.GpuTimer;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.vehicle.VehicleSilly;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.WiperSystem;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Rain water on truck glass: each nearby truck keeps a simulated field of drops, trails and a wet film per
 * pane. Without a shader pack the water is composited over a copy of the rendered scene after the weather
 * stage; with a shader pack it is baked into a glass map atlas instead.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class WindshieldRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runtime toggle.
     */
    public static volatile boolean enabled = true;

    /**
     * Only trucks this close get their water simulated or drawn.
     */
    private static final double RANGE = 24.0;
    /**
     * Drops are drawn only on trucks closer than this; farther trucks show the film alone.
     */
    private static final double DROP_RANGE = 10.0;
    /**
     * How many nearby trucks are simulated at once.
     */
    private static final int TRUCKS = 3;

    /**
     * On-screen film and drop programs, set only by the register callbacks; while either is null,
     * active() is false.
     */
    private static volatile ShaderInstance film;
    private static volatile ShaderInstance drop;
    /**
     * The programs that bake the water into the shader pack's glass map.
     */
    private static volatile ShaderInstance bakeFilm;
    private static volatile ShaderInstance bakeDrop;
    /**
     * Set after a runtime error in the on-screen path; nothing in this class sets it back, so
     * active() stays false from then on.
     */
    private static boolean failed;
    /**
     * The same switch for the shader pack bake, checked by packActive().
     */
    private static boolean packFailed;

    /**
     * Water per truck, with weak keys so an entry does not hold its truck alive; every access
     * synchronizes on the map, and each value owns a DynamicTexture that is closed whenever its
     * entry is removed here.
     */
    private static final Map<PickupTruckEntity, Glass> GLASS = new WeakHashMap<>();
    /**
     * The scene copy that the on-screen programs sample as Scene and SceneDepth.
     */
    private static final SceneCopy COPY = new SceneCopy();
    private static final WaterTextures TEXTURES = new WaterTextures();
    /**
     * System.nanoTime() of the previous simulation step from either path; 0 means there has been
     * none yet, so the first step gets a dt of 0.
     */
    private static long lastNanos;
    /**
     * The level the kept fields belong to; when the current level differs, every field is cleared
     * before anything else runs.
     */
    private static ClientLevel tracked;

    /**
     * Microseconds the last frame took; shown by the debug command.
     */
    public static long lastMicros;
    /**
     * Drop quads drawn in the last frame; shown by the debug command.
     */
    public static int lastDrops;
    /**
     * CPU time of simulate in the last frame; drawMicros is the CPU time from the end of simulate
     * through the copy and both drawing passes.
     */
    public static long simMicros;
    public static long drawMicros;

    /**
     * GPU time per step of the last rendered frame.
     */
    public static final GpuTimer GPU_COPY = new GpuTimer();
    public static final GpuTimer GPU_FILM = new GpuTimer();
    public static final GpuTimer GPU_DROPS = new GpuTimer();
    public static final GpuTimer GPU_BAKE = new GpuTimer();
    /**
     * CPU time of bake in the last shader pack frame.
     */
    public static long bakeMicros;

    /**
     * Extra wind added to the drops' forward speed, for testing.
     */
    public static volatile double devWind;

    private WindshieldRenderer() {
    }

    /**
     * The water kept for one truck: one field per pane and the film texture shared by them.
     */
    private static final class Glass {
        /**
         * The glass layout this field was built for; simulate compares it by identity to detect a
         * changed body.
         */
        final VehicleGlass vehicle;
        final GlassWater[] panes;
        /**
         * Film texture of 192x112 texels; upload reads the first pane's wet and streak arrays as
         * rows of 192 cells.
         */
        final DynamicTexture texture = new DynamicTexture(192, 112, false);
        /**
         * System.nanoTime() of the last simulation step that found this truck in range; simulate
         * drops entries unseen for more than five seconds.
         */
        long seen;

        /**
         * Each pane gets a long derived from the entity id and pane index. For example, id 5 and
         * pane 2 give 178083003 + 35 + 2 = 178083040, so panes of one truck and panes of different
         * trucks all get different values.
         */
        Glass(int id, VehicleGlass vehicle) {
            this.vehicle = vehicle;
            panes = new GlassWater[vehicle.panes.length];
            for (int i = 0; i < panes.length; i++) {
                panes[i] = new GlassWater(vehicle.panes[i], 178083003L + id * 7L + i);
            }
            // Linear filtering without mipmaps.
            texture.setFilter(true, false);
        }

        /**
         * True when at least one pane reports water; simulate uses it to leave dry trucks out of
         * the drawn list.
         */
        boolean any() {
            for (GlassWater w : panes) {
                if (w.any) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Writes the first pane's wetness (red) and streaks (green) into the film texture when they changed.
         */
        void upload() {
            // A truck with no panes or an empty first field has nothing to upload.
            if (panes.length == 0 || panes[0].wet.length == 0) {
                return;
            }

            GlassWater water = panes[0];
            // The flag is cleared before the image check, so a missing image does not cause the
            // same attempt on every frame.
            if (!water.filmDirty) {
                return;
            }
            water.filmDirty = false;
            // The texture's CPU-side image, written in place and then pushed to the GPU as a
            // whole.
            NativeImage img = texture.getPixels();
            if (img == null) {
                return;
            }

            for (int y = 0; y < 112; y++) {
                for (int x = 0; x < 192; x++) {
                    int c = y * 192 + x;
                    // Values clamp at 1, so wet 0.5 gives 127 and wet 3.0 gives 255. The wetness
                    // goes into the low byte and the streak into the next one, with alpha forced
                    // to 255.
                    int w = (int) (Math.min(1f, water.wet[c]) * 255f);
                    int st = (int) (Math.min(1f, water.streak[c]) * 255f);
                    img.setPixelRGBA(x, y, 0xFF000000 | (st << 8) | w);
                }
            }
            texture.upload();
        }
    }

    /**
     * On-screen water: enabled, both programs loaded and no shader pack in use.
     */
    public static boolean active() {
        return enabled && !failed && film != null && drop != null && !ShaderCompat.shaderPackInUse();
    }

    /**
     * Baked water for the shader pack: enabled, both bake programs loaded and the pack integration active.
     */
    static boolean packActive() {
        return enabled && !packFailed && bakeFilm != null && bakeDrop != null && RainShaderPack.active();
    }

    /**
     * Builds one " count/largest radius x1000/outside/live trails" group per pane of every kept
     * truck. A trail slot counts as live while its width (offset 4) is positive and its age
     * (offset 5) has not passed its life (offset 6), which is the same test drawDrops uses to draw
     * it.
     */
    public static String debugWater() {
        StringBuilder s = new StringBuilder();
        synchronized (GLASS) {
            for (Glass g : GLASS.values()) {
                for (GlassWater w : g.panes) {
                    float big = 0;
                    for (int i = 0; i < w.count; i++) {
                        big = Math.max(big, w.r[i]);
                    }
                    int trails = 0;
                    for (int t = 0; t < 256; t++) {
                        if (w.trail[t * 7 + 4] > 0 && w.trail[t * 7 + 5] <= w.trail[t * 7 + 6]) {
                            trails++;
                        }
                    }
                    s.append(String.format(" %d/%.1f/%.2f/%d", w.count, big * 1000f, w.outside,
                            trails));
                }
            }
        }
        return s.toString();
    }

    /**
     * The mode shows "on" before "baked" because active() is checked first. The counts come from
     * the fields under the GLASS lock, and the timings come from the last frame of each path.
     */
    public static String status() {
        int n = 0;
        int drops = 0;
        synchronized (GLASS) {
            for (Glass g : GLASS.values()) {
                n++;
                for (GlassWater w : g.panes) {
                    drops += w.count;
                }
            }
        }
        return (active() ? "on" : packActive() ? "baked for the shader pack" : "off") + "; " + lastMicros
                + " us last frame; " + n + " trucks kept (up to 8 panes each), " + drops + " drops, "
                + lastDrops + " drawn; cpu sim " + simMicros + " us, draw " + drawMicros + " us; gpu copy "
                + GPU_COPY.micros() + " us, film " + GPU_FILM.micros() + " us, drops " + GPU_DROPS.micros()
                + " us; bake cpu " + bakeMicros + " us, gpu " + GPU_BAKE.micros() + " us";
    }

    /**
     * Registers the four programs on the mod bus. Each static is set only through its load
     * callback, so it stays null until the game hands over the loaded program.
     */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Programs {
        private Programs() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Marks the bead and drop textures for reloading on their next ensure, so they follow
            // a resource reload.
            TEXTURES.stale = true;
            // The on-screen and the baking programs load independently, so one failing leaves the other.
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "afl_windshield_film"),
                                DefaultVertexFormat.POSITION_TEX),
                        loaded -> WindshieldRenderer.film = loaded);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "afl_windshield_drop"),
                                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP),
                        loaded -> WindshieldRenderer.drop = loaded);
            } catch (Exception e) {
                // Both are reset together, so a pair where only one program registered never
                // counts as active.
                WindshieldRenderer.drop = null;
                WindshieldRenderer.film = null;
                WindshieldRenderer.LOGGER.warn("AFL windshield water: no programs ({}); the glass stays dry",
                        e.toString());
            }
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "afl_glass_bake_film"),
                                DefaultVertexFormat.POSITION_TEX),
                        loaded -> WindshieldRenderer.bakeFilm = loaded);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "afl_glass_bake_drop"),
                        DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP),
                        loaded -> WindshieldRenderer.bakeDrop = loaded);
            } catch (Exception e) {
                // Same as above for the bake pair, leaving packActive() false.
                WindshieldRenderer.bakeDrop = null;
                WindshieldRenderer.bakeFilm = null;
                WindshieldRenderer.LOGGER.warn("AFL glass water for the shader pack: no programs ({}); its glass map stays dry",
                        e.toString());
            }
        }
    }

    /**
     * Low priority, so it runs after handlers of normal priority on the same stage.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void stage(RenderLevelStageEvent event) {
        // Drawing only after the weather stage puts the water over the rain already in the scene.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        long now = System.nanoTime();
        // Switching or leaving a level closes every old texture before the new level is tracked.
        if (level != tracked) {
            clear();
            tracked = level;
        }
        // While the on-screen path is off, the fields are kept only if the shader pack bake still
        // simulates them; otherwise they are freed here.
        if (level == null || !active()) {
            // Keep the fields only while the shader pack bake still uses them.
            if (!GLASS.isEmpty() && (level == null || !packActive())) {
                clear();
            }
            return;
        }
        // A 16 ms gap gives dt 0.016, and a two-second hitch is capped at 0.1 so the water never
        // jumps far in one step. This clock is shared with packFrame.
        double dt = lastNanos == 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        // While paused the water still draws but does not move.
        if (mc.isPaused()) {
            dt = 0;
        }
        long t0 = System.nanoTime();
        try {
            frame(mc, level, event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(false),
                    dt, now);
        } catch (RuntimeException e) {
            // The error also closes every field's texture, so no GL objects stay behind.
            failed = true; // one bad frame turns it off for the session
            clear();
            LOGGER.error("AFL windshield water: switched off after an error", e);
        }
        // Covers simulation and drawing together.
        lastMicros = (System.nanoTime() - t0) / 1000;
    }

    /**
     * Which panes of each of the two atlas slots got water baked this frame.
     */
    static final boolean[][] BAKED = new boolean[2][8];

    /**
     * Framebuffer created once and rebound whenever the atlas texture changes; bakeFor is the
     * atlas id it is attached to, -1 before the first bake.
     */
    private static int bakeFbo = -1;
    private static int bakeFor = -1;

    /**
     * Whether the atlas currently holds nothing but the dry clear colour.
     */
    private static boolean atlasClear;

    /**
     * The shader pack's turn: simulates the water and bakes it into the given atlas texture.
     *
     * @return per slot and pane whether water was baked; all false when the bake is off
     */
    static boolean[][] packFrame(Minecraft mc, ClientLevel level, Vec3 cam, float pt, List<RainTrucks.Frame> slots,
            int atlas) {
        // Reset before any early return, so a disabled bake reports every pane as dry.
        for (boolean[] b : BAKED) {
            Arrays.fill(b, false);
        }
        if (!packActive()) {
            return BAKED;
        }

        long now = System.nanoTime();
        // Uses the same capped dt and shared clock as stage, so a step measures from the last step
        // of either path.
        double dt = lastNanos == 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        if (level != tracked) {
            clear();
            tracked = level;
        }
        if (mc.isPaused()) {
            dt = 0;
        }
        long t0 = System.nanoTime();
        try {
            // The list of shown trucks is not needed here; bake reads the fields back out of
            // GLASS.
            simulate(level, cam, pt, dt, now);
            long t1 = System.nanoTime();
            simMicros = (t1 - t0) / 1000;
            // The GPU timer covers only the bake, not the simulation.
            GPU_BAKE.begin();
            bake(mc, slots, pt, atlas);
            GPU_BAKE.end();
            bakeMicros = (System.nanoTime() - t1) / 1000;
        } catch (RuntimeException e) {
            // Turns the bake off from then on and clears BAKED, so the caller sees no water from
            // this failed frame.
            packFailed = true;
            clear();
            for (boolean[] b : BAKED) {
                Arrays.fill(b, false);
            }
            LOGGER.error("AFL glass water for the shader pack: switched off after an error", e);
        }
        lastMicros = (System.nanoTime() - t0) / 1000;
        return BAKED;
    }

    /**
     * Clears the atlas and draws the film and drops of every wet, unbroken pane of the first two slots into
     * its rectangle. Skipped when the atlas is already clear and nothing is wet.
     */
    private static void bake(Minecraft mc, List<RainTrucks.Frame> slots, float pt, int atlas) {
        // drawDrops adds to this for every pane it draws.
        lastDrops = 0;
        boolean any = false;
        // Only the first two slots are baked, matching the two rows of BAKED.
        for (int t = 0; t < slots.size() && t < 2; t++) {
            Glass g;
            synchronized (GLASS) {
                g = GLASS.get(slots.get(t).truck);
            }

            if (g != null) {
                for (int i = 0; i < g.panes.length; i++) {
                    // A pane is baked when it has water and its glass is not broken; the
                    // assignment both records this in BAKED and folds it into any.
                    any |= BAKED[t][i] = g.panes[i].any && !broken(slots.get(t).truck, g.panes[i].pane);
                }
            }
        }

        // A new atlas id needs storage and an attached framebuffer even when everything is dry.
        boolean fresh = bakeFor != atlas;
        // Once the rain stops, one more pass clears the atlas, and later dry frames return here
        // without touching the GPU.
        if (!any && atlasClear && !fresh) {
            return;
        }

        try {
            if (fresh) {
                allocateAtlas(atlas);
                bakeFor = atlas;
            }
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bakeFbo);
            RenderSystem.colorMask(true, true, true, true);
            GlStateManager._viewport(0, 0, 2048, 3072);
            // Clears the whole of mip level 0 to DRY, so panes without water read as dry.
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, DRY);
            // Remembers whether this clear left the atlas dry, for the early return above.
            atlasClear = !any;
            // The drop program samples the drop texture, so it must exist before drawing.
            TEXTURES.ensure(mc);
            if (any) {
                // Flat 2D drawing: there is no depth to test, and culling is off so the winding of
                // the quads does not matter.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();

                for (int t = 0; t < slots.size() && t < 2; t++) {
                    Glass g;
                    synchronized (GLASS) {
                        g = GLASS.get(slots.get(t).truck);
                    }
                    if (g == null) {
                        continue;
                    }
                    // The film texture is refreshed before the film program samples it.
                    g.upload();
                    GlassAtlas.Layout layout = GlassAtlas.of(g.vehicle.panes);
                    for (int i = 0; i < g.panes.length; i++) {
                        if (!BAKED[t][i]) {
                            continue;
                        }

                        // The layout holds x, y, width and height in atlas texels; setting the
                        // viewport maps each program's output onto the pane's rectangle.
                        int[] r = layout.texels[t][i];
                        GlStateManager._viewport(r[0], r[1], r[2], r[3]);

                        // The film overwrites the pane's rectangle, then the drops blend over it.
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO,
                                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
                        bakeFilm(g, g.panes[i]);
                        // Drop colour is added over the film weighted by one minus its alpha,
                        // while the atlas alpha written by the film is kept (source ZERO,
                        // destination ONE).
                        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                        drawDrops(g.panes[i], true);
                    }
                }
            }
            // The lower mip levels are rebuilt from the freshly drawn level 0 on every bake that
            // clears.
            GlTex.generateMipmap(atlas);
            if (debugAfterBake != null) {
                debugAfterBake.run();
            }
        } finally {
            // Runs even when a draw throws, so the caller's rendering continues on the main target
            // with default blend, depth and cull state.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /**
     * Clear colour of the glass map where there is no water.
     */
    private static final float[] DRY = new float[]{0.5f, 0.5f, 0f, 0f};

    /**
     * Test hook run right after each bake.
     */
    public static Runnable debugAfterBake;

    /**
     * Gives the atlas texture its 2048x3072 storage with five mip levels and attaches it to the bake framebuffer.
     */
    private static void allocateAtlas(int atlas) {
        // Allocates all six levels with the halved sizes, from 2048x3072 at level 0 down to 64x96
        // at level 5; the max level of 5 makes the texture mipmap-complete.
        GlTex.bound(atlas, () -> {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 5);
            for (int l = 0; l <= 5; l++) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, l, GL11.GL_RGBA8, 2048 >> l, 3072 >> l,
                        0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            }
        });
        // Generated only on the first allocation and reused for every later atlas id.
        if (bakeFbo < 0) {
            bakeFbo = GlStateManager.glGenFramebuffers();
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bakeFbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, atlas, 0);
        // A throw here reaches packFrame's catch, which turns the bake off.
        int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("glass map: framebuffer status " + status);
        }
    }

    /**
     * Draws one pane's film as a flat quad over its atlas box.
     */
    private static void bakeFilm(Glass g, GlassWater water) {
        // The quad's positions equal its (u, s) texture coordinates over the pane's atlas bounds;
        // the program gets the same bounds as Box through box() to relate them.
        TruckGlass.Pane pane = water.pane;
        ShaderInstance sh = bakeFilm;
        // The film uniforms are set on the program before it is made current.
        film(sh, g, water);
        RenderSystem.setShader(() -> sh);

        float u0 = (float) GlassAtlas.u0(pane), u1 = (float) GlassAtlas.u1(pane);
        float s0 = (float) GlassAtlas.s0(pane), s1 = (float) GlassAtlas.s1(pane);
        box(sh, pane);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        b.addVertex(u0, s0, 0f).setUv(u0, s0);
        b.addVertex(u1, s0, 0f).setUv(u1, s0);
        b.addVertex(u1, s1, 0f).setUv(u1, s1);
        b.addVertex(u0, s1, 0f).setUv(u0, s1);
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /**
     * Uniforms of the baking programs: the pane's atlas box and its outline.
     */
    private static void box(ShaderInstance sh, TruckGlass.Pane pane) {
        // Box is the pane's atlas bounds; Outline and Span carry the same pane outline values that
        // film() sets.
        sh.safeGetUniform("Box").set((float) GlassAtlas.u0(pane), (float) GlassAtlas.s0(pane),
                (float) GlassAtlas.u1(pane), (float) GlassAtlas.s1(pane));
        sh.safeGetUniform("Outline").set((float) pane.aL, (float) pane.bL, (float) pane.aR, (float) pane.bR);
        sh.safeGetUniform("Span").set((float) pane.s0, (float) pane.s1, (float) pane.corner);
    }

    /**
     * A broken pane holds no water.
     */
    private static boolean broken(PickupTruckEntity truck, TruckGlass.Pane pane) {
        // A pane without a damage key never counts as broken.
        return pane.damage != null && truck.damage().broken(pane.damage);
    }

    private static void clear() {
        // Closes each texture before emptying the map; level changes, turning the water off and
        // errors all come through here.
        synchronized (GLASS) {
            for (Glass g : GLASS.values()) {
                g.texture.close();
            }
            GLASS.clear();
        }
    }

    /**
     * Distance from the camera, used to keep drops to trucks within DROP_RANGE.
     */
    private record Shown(PickupTruckEntity truck, Glass glass, double distance) {
    }

    private static void frame(Minecraft mc, ClientLevel level, Vec3 cam, float pt, double dt, long now) {
        long t0 = System.nanoTime();
        // Returns only trucks with water, so a dry scene skips the copy and every draw.
        List<Shown> shown = simulate(level, cam, pt, dt, now);
        long t1 = System.nanoTime();
        simMicros = (t1 - t0) / 1000;
        lastDrops = 0;
        if (shown.isEmpty()) {
            return;
        }

        TEXTURES.ensure(mc);
        RenderTarget main = mc.getMainRenderTarget();
        GPU_COPY.begin();
        // The programs draw into the main target, so they read the scene under the glass from a
        // separate copy; the copy leaves the main target bound for writing.
        boolean copied = COPY.copy(main);
        GPU_COPY.end();
        // Fails only when the main target has no size.
        if (!copied) {
            return;
        }

        RenderSystem.enableBlend();
        // Colour blends by the fragment alpha; the target's own alpha is kept.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Ambient tint: the mean of sky and fog colour, scaled by how bright the sky is.
        float sky = level.getSkyDarken(pt);
        // For example, a sky value of 0.6 gives k = 0.25 + 0.45 = 0.7, and the tint is the sky and
        // fog mean times 0.7.
        float k = 0.25f + 0.75f * sky;
        Vec3 skyColor = level.getSkyColor(cam, pt);
        float[] fog = RenderSystem.getShaderFogColor();
        SKY_LIGHT.set(((float) skyColor.x + fog[0]) * 0.5f * k, ((float) skyColor.y + fog[1]) * 0.5f * k,
                ((float) skyColor.z + fog[2]) * 0.5f * k);

        // First pass draws every film, second pass the drops.
        for (int pass = 0; pass < 2; pass++) {
            // Every film is drawn before any drop, so drops on one truck never sit under another
            // pane's film drawn later.
            GpuTimer timer = pass == 0 ? GPU_FILM : GPU_DROPS;
            timer.begin();
            for (Shown s : shown) {
                if (pass == 0) {
                    // Films are uploaded once, in the first pass; the second pass only skips
                    // trucks too far away for drops.
                    s.glass.upload();
                } else if (s.distance >= DROP_RANGE) {
                    continue;
                }

                // Positions are taken relative to the camera before they become floats, keeping
                // precision far from the world origin.
                Quaternionf q = s.truck.orientation(pt, new Quaternionf());
                Vec3 pos = s.truck.getPosition(pt);
                float ox = (float) (pos.x - cam.x), oy = (float) (pos.y - cam.y), oz = (float) (pos.z - cam.z);
                float doorL = s.truck.doorAngle(false, pt), doorR = s.truck.doorAngle(true, pt);

                // Which side of each pane the camera is on, from the pane's middle and its outward normal.
                boolean outsideCab = false;
                // With the doors and all panes shut and the camera outside, the inner faces are not drawn.
                boolean shut = doorL == 0 && doorR == 0;
                for (int i = 0; i < s.glass.panes.length; i++) {
                    TruckGlass.Pane pane = s.glass.panes[i].pane;
                    // place returns the pane's turn angle, so any pane that is turned open clears
                    // shut.
                    shut &= place(pane, q, ox, oy, oz, s.truck, pt) == 0;
                    axis(pane.axisN, AN);
                    // The pane's middle, placed in camera space, gives the vector from the camera
                    // to the pane.
                    pane.model(pane.uMid(), pane.sMid(), 0, P, 0);
                    toCamera(P, V);

                    // Positive when the pane's middle lies ahead along its outward normal, that
                    // is, when the camera faces the inner side. One pane seen from its outer side
                    // is enough to count the camera as outside the cab.
                    SIDE[i] = V.x * AN.x + V.y * AN.y + V.z * AN.z > 0;
                    outsideCab |= !SIDE[i];
                }
                boolean cull = outsideCab && shut;
                for (int i = 0; i < s.glass.panes.length; i++) {
                    GlassWater water = s.glass.panes[i];

                    if (!water.any || (cull && SIDE[i]) || broken(s.truck, water.pane)) {
                        continue;
                    }

                    TruckGlass.Pane pane = water.pane;
                    // The first loop left the scratch transform on the last pane, so it is rebuilt
                    // for this one before its axes are read.
                    place(pane, q, ox, oy, oz, s.truck, pt);
                    axis(pane.axisU, AU);
                    axis(pane.axisS, AS);
                    axis(pane.axisN, AN);
                    // Read by common() as the Inside uniform.
                    inside = SIDE[i];
                    if (pass == 0) {
                        drawFilm(s.glass, water);
                    } else {
                        drawDrops(water, false);
                    }
                }
            }
            timer.end();
        }
        // Measured from the end of simulate, so it includes the scene copy and both passes.
        drawMicros = (System.nanoTime() - t1) / 1000;

        // Restores the defaults that the rest of the frame expects.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Advances the water of the nearby trucks and drops the fields of trucks that are gone or unseen for
     * five seconds.
     *
     * @return the trucks that have any water
     */
    private static List<Shown> simulate(ClientLevel level, Vec3 cam, float pt, double dt, long now) {
        List<Shown> shown = new ArrayList<>();
        // Read once for all trucks.
        float rainLevel = level.getRainLevel(pt);
        // Up to TRUCKS trucks within RANGE of the camera; each frame carries the truck and the f.f
        // direction used for its forward speed.
        for (RainTrucks.Frame f : RainTrucks.near(level, cam, RANGE, TRUCKS, pt)) {
            PickupTruckEntity truck = f.truck;
            VehicleGlass vehicle = VehicleGlass.of(truck);
            // Trucks without glass panes keep no field.
            if (vehicle == null || vehicle.panes.length == 0) {
                continue;
            }
            Glass g;
            synchronized (GLASS) {
                g = GLASS.get(truck);
                // A changed body starts a new field.
                if (g == null || g.vehicle != vehicle) {
                    if (g != null) {
                        // The old field's texture is closed before its replacement takes the map
                        // entry.
                        g.texture.close();
                    }

                    g = new Glass(truck.getId(), vehicle);
                    GLASS.put(truck, g);
                }
            }

            g.seen = now;
            // The windshield middle from the glass layout, with its three values reordered into
            // the frame point's arguments; without it, a fixed frame point is used.
            float[] ws = vehicle.windshieldMiddle();
            Vec3 mid = ws == null ? truck.framePoint(0.7, 0, 1.75, pt)
                    : truck.framePoint(-ws[2], ws[0], ws[1], pt);
            // Rain counts only where it actually falls on the windshield.
            double rain = rainLevel > 0 && level.isRainingAt(BlockPos.containing(mid.x, mid.y + 0.5, mid.z))
                    ? rainLevel : 0;
            // Movement since the last tick projected onto f.f, in blocks per tick; times 20 ticks
            // a second gives blocks per second. For example, 0.5 per tick becomes 10 per second,
            // plus devWind.
            double forward = (truck.getX() - truck.xo) * f.f.x + (truck.getY() - truck.yo) * f.f.y
                    + (truck.getZ() - truck.zo) * f.f.z;
            WiperSystem w = truck.wipers(pt);
            // Blade positions from the current wiper state, passed to every pane of the truck.
            double[] blades = vehicle.blades(w);
            for (GlassWater water : g.panes) {
                water.update(dt, rain, forward * 20 + WindshieldRenderer.devWind, blades);
            }
            if (g.any()) {
                shown.add(new Shown(truck, g, Math.sqrt(truck.distanceToSqr(cam))));
            }
        }
        // This runs in both paths: fields of removed trucks, or trucks unseen for more than five
        // seconds, are freed with their textures.
        synchronized (GLASS) {
            Iterator<Map.Entry<PickupTruckEntity, Glass>> it = GLASS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PickupTruckEntity, Glass> e = it.next();
                if (e.getKey().isRemoved() || now - e.getValue().seen > 5_000_000_000L) {
                    e.getValue().texture.close();
                    it.remove();
                }
            }
        }
        return shown;
    }

    /**
     * Ambient light for the tint, set once per frame.
     */
    private static final Vector3f SKY_LIGHT = new Vector3f();

    /**
     * Outward normal of the current pane in camera space.
     */
    private static final Vector3f AN = new Vector3f();
    /**
     * Whether the camera sees the current pane from its inner side.
     */
    private static boolean inside;

    /**
     * Copies the scene's colour and depth.
     *
     * @return the colour and depth texture ids, or null when nothing could be copied
     */
    public static int[] copyScene(RenderTarget main) {
        // Uses the same SceneCopy as the on-screen water, so the returned ids are the ones its
        // programs sample.
        return COPY.copy(main) ? new int[]{COPY.color, COPY.depth} : null;
    }

    /**
     * Its own copy, so a depth-only request does not replace the colour and depth that the water
     * reads.
     */
    private static final SceneCopy DEPTH_ONLY = new SceneCopy();

    /**
     * Copies the scene's depth alone.
     *
     * @return the depth texture id, or -1 when nothing could be copied
     */
    public static int copyDepth(RenderTarget main) {
        return DEPTH_ONLY.copy(main, true) ? DEPTH_ONLY.depth : -1;
    }

    private static final SceneCopy TERRAIN_DEPTH = new SceneCopy();

    /**
     * A third, separate copy, so a terrain depth snapshot survives a later copyDepth.
     */
    public static int copyTerrainDepth(RenderTarget main) {
        return TERRAIN_DEPTH.copy(main, true) ? TERRAIN_DEPTH.depth : -1;
    }

    /**
     * Per pane: whether the camera is on its inner side.
     */
    private static final boolean[] SIDE = new boolean[8];

    /**
     * Uniforms both on-screen programs read: the copied scene, the ambient tint and the pane's axes.
     */
    private static void common(ShaderInstance sh) {
        // Must run after place and axis have set AU, AS, AN and inside for this pane, because
        // their values are sent as uniforms.
        sh.setSampler("Scene", COPY.color);
        sh.setSampler("SceneDepth", COPY.depth);
        sh.safeGetUniform("SkyLight").set(SKY_LIGHT.x, SKY_LIGHT.y, SKY_LIGHT.z);
        // The interior tint is 18% of the ambient light.
        sh.safeGetUniform("Interior").set(SKY_LIGHT.x * 0.18f, SKY_LIGHT.y * 0.18f, SKY_LIGHT.z * 0.18f);
        sh.safeGetUniform("Inside").set(inside ? 1f : 0f);
        sh.safeGetUniform("GlassAcross").set(AU.x, AU.y, AU.z);
        sh.safeGetUniform("GlassUp").set(AS.x, AS.y, AS.z);
        sh.safeGetUniform("GlassOut").set(AN.x, AN.y, AN.z);
        RenderSystem.setShader(() -> sh);
    }

    // Scratch transform of the current pane: rotation, and its pivot in model and camera space.
    private static final Quaternionf QP = new Quaternionf();
    private static final Quaternionf TURN = new Quaternionf();
    private static final org.joml.Vector3f BASE = new org.joml.Vector3f();
    private static final org.joml.Vector3f PIVOT = new org.joml.Vector3f();
    private static final org.joml.Vector3f T = new org.joml.Vector3f();
    private static final org.joml.Vector3f SLID = new org.joml.Vector3f();

    /**
     * Sets up the scratch transform for a pane, following its door turn and slide.
     *
     * @return the pane's turn angle, 0 when it is shut
     */
    private static float place(TruckGlass.Pane pane, Quaternionf q, float ox, float oy, float oz,
                               PickupTruckEntity truck, float pt) {
        // TruckGlass.turn fills TURN with the pane's rotation and returns its angle.
        float deg = TruckGlass.turn(pane, truck, pt, TURN);
        if (pane.pivot == null) {
            PIVOT.set(0, 0, 0);
        } else {
            PIVOT.set(pane.pivot[0], pane.pivot[1], pane.pivot[2]);
        }

        // BASE starts as the pivot plus the pane's slide offset in model space; the drawn frame,
        // when present, adjusts it in place.
        BASE.set(PIVOT).add(TruckGlass.slid(pane, truck, pt, SLID));
        PickupTruckEntity.DrawnFrame drawn = PickupTruckEntity.drawn;
        if (drawn != null) {
            drawn.apply(truck, pt, BASE, false);
        }

        // The truck rotation and camera-relative offset then move the pivot into camera space.
        q.transform(BASE).add(ox, oy, oz);

        // QP is the truck rotation, then an optional spin about Y, then the pane's own turn, so
        // the pane turns about its pivot in the truck's frame.
        QP.set(q);
        float spin = VehicleSilly.turn(truck, pt);
        if (spin != 0) {
            QP.rotateY(spin);
        }
        if (deg != 0) {
            QP.mul(TURN);
        }

        return deg;
    }

    /**
     * Camera-space position of a model-space point under the current pane transform.
     */
    private static void toCamera(float[] p, Vector3f out) {
        // A point at the pivot maps exactly to BASE, and other points are rotated about it.
        QP.transform(out.set(p[0] - PIVOT.x, p[1] - PIVOT.y, p[2] - PIVOT.z)).add(BASE);
    }

    /**
     * A model-space axis rotated into camera space.
     */
    private static void axis(double[] a, Vector3f out) {
        // Rotation only, with no translation, so axes stay directions.
        QP.transform(out.set((float) a[0], (float) a[1], (float) a[2]));
    }

    private static void drawFilm(Glass g, GlassWater water) {
        TruckGlass.Pane pane = water.pane;
        ShaderInstance sh = WindshieldRenderer.film;
        common(sh);
        film(sh, g, water);

        // The cached grid is transformed vertex by vertex into camera space each frame.
        float[] mesh = filmMesh(pane);
        Vector3f v = FILM_V;
        FastVertices out = FAST;
        for (int k = 0; k < mesh.length; k += 5) {
            QP.transform(v.set(mesh[k] - PIVOT.x, mesh[k + 1] - PIVOT.y, mesh[k + 2] - PIVOT.z)).add(BASE);
            // Twenty bytes per vertex: three position floats, then u and s, matching POSITION_TEX.
            long p = out.take(20);
            FastVertices.f(p, v.x);
            FastVertices.f(p + 4, v.y);
            FastVertices.f(p + 8, v.z);
            FastVertices.f(p + 12, mesh[k + 3]);
            FastVertices.f(p + 16, mesh[k + 4]);
        }
        // Draws only when the buffer produces a mesh.
        MeshData film = out.mesh(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, null);
        if (film != null) {
            BufferUploader.drawWithShader(film);
        }
    }

    /**
     * The film grid of each pane, built once: model position followed by (u, s), five floats per vertex.
     */
    private static final Map<TruckGlass.Pane, float[]> FILM_MESH = new IdentityHashMap<>();
    private static final Vector3f FILM_V = new Vector3f();

    private static float[] filmMesh(TruckGlass.Pane pane) {
        float[] mesh = FILM_MESH.get(pane);
        if (mesh != null) {
            return mesh;
        }
        // A little past the pane's edges; the shader cuts the outline.
        double u0 = pane.uMin - 0.01, u1 = pane.uMax + 0.01;
        double s0 = pane.s0 - 0.004, s1 = pane.s1 + 0.004;
        // For example, a pane 1.2 wide becomes 1.22 with the margins, and 1.22 / 0.04 rounds up to
        // 31 columns; at least 4 cells are used each way.
        int nu = Math.max(4, (int) Math.ceil((u1 - u0) / 0.04));
        int ns = Math.max(4, (int) Math.ceil((s1 - s0) / 0.036));
        // Room for four corners of five floats in every cell; Arrays.copyOf trims it to the
        // corners actually written.
        float[] all = new float[nu * ns * 4 * 5];
        int n = 0;
        for (int j = 0; j < ns; j++) {
            for (int i = 0; i < nu; i++) {
                double ua = u0 + (u1 - u0) * i / nu, ub = u0 + (u1 - u0) * (i + 1) / nu;
                double sa = s0 + (s1 - s0) * j / ns, sb = s0 + (s1 - s0) * (j + 1) / ns;
                // A cell is dropped only when all four corners score below -0.03 on pane.inside,
                // so cells crossing the outline stay and the shader trims them.
                if (Math.max(Math.max(pane.inside(ua, sa), pane.inside(ub, sa)),
                        Math.max(pane.inside(ub, sb), pane.inside(ua, sb))) < -0.03) {
                    continue; // cell lies wholly outside the pane
                }
                n = filmCorner(all, n, pane, ua, sa);
                n = filmCorner(all, n, pane, ub, sa);
                n = filmCorner(all, n, pane, ub, sb);
                n = filmCorner(all, n, pane, ua, sb);
            }
        }
        mesh = Arrays.copyOf(all, n);
        FILM_MESH.put(pane, mesh);
        return mesh;
    }

    private static int filmCorner(float[] mesh, int n, TruckGlass.Pane pane, double u, double s) {
        // pane.model fills the three position floats at n; u and s follow as the texture
        // coordinates.
        pane.model(u, s, 0.0009, mesh, n);
        mesh[n + 3] = (float) u;
        mesh[n + 4] = (float) s;
        return n + 5;
    }

    /**
     * Uniforms of one pane's film, shared by the on-screen and the baking program.
     */
    private static void film(ShaderInstance sh, Glass g, GlassWater water) {
        TruckGlass.Pane pane = water.pane;
        // Every pane samples the truck's one film texture, which upload fills from the first
        // pane's field.
        sh.setSampler("Film", g.texture.getId());
        sh.setSampler("Beads", TEXTURES.beads);
        sh.safeGetUniform("Outside").set(water.outside);
        sh.safeGetUniform("Outline").set((float) pane.aL, (float) pane.bL, (float) pane.aR, (float) pane.bR);
        sh.safeGetUniform("Span").set((float) pane.s0, (float) pane.s1, (float) pane.corner);
        sh.safeGetUniform("FilmRect").set((float) pane.fu0, (float) pane.fs0,
                (float) (pane.fu1 - pane.fu0), (float) (pane.fs1 - pane.fs0));
        // Only the first two wipers are sent; a missing one takes NO_WIPER, whose values are all
        // zero.
        WindshieldGlass.Wiper l = pane.wipers.length > 0 ? pane.wipers[0] : NO_WIPER;
        WindshieldGlass.Wiper r = pane.wipers.length > 1 ? pane.wipers[1] : NO_WIPER;
        sh.safeGetUniform("Pivots").set((float) l.pu(), (float) l.ps(), (float) r.pu(), (float) r.ps());
        // Each blade spans arm minus half its length to arm plus half; for example, arm 0.5 and
        // length 0.4 give 0.3 to 0.7.
        sh.safeGetUniform("Blades").set((float) (l.arm() - l.len() / 2), (float) (l.arm() + l.len() / 2),
                (float) (r.arm() - r.len() / 2), (float) (r.arm() + r.len() / 2));
        sh.safeGetUniform("Sweeps").set((float) Math.toRadians(l.sweep()), (float) Math.toRadians(r.sweep()),
                (float) l.rs(), (float) r.rs());
        sh.safeGetUniform("WiperFrames").set((float) l.park(), (float) l.sense(), (float) r.park(), (float) r.sense());
    }

    private static final WindshieldGlass.Wiper NO_WIPER = new WindshieldGlass.Wiper(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

    // Scratch point, and the pane's across and up axes in camera space.
    private static final float[] P = new float[3];
    private static final Vector3f V = new Vector3f();
    private static final Vector3f AU = new Vector3f();
    private static final Vector3f AS = new Vector3f();

    // The curved-surface frame of the current pane in camera space: origin, across, up and bend axis.
    private static final Vector3f C0 = new Vector3f();
    private static final Vector3f CU = new Vector3f();
    private static final Vector3f CS = new Vector3f();
    private static final Vector3f CZ = new Vector3f();
    /**
     * A drop's half size is its radius divided by this, so radius 0.002 gives 0.004.
     */
    private static final float R_EQ = 0.5f;

    // Size and shape code of the line sprites used for trails and wiper water.
    private static final float LINE_WIDTH = 0.78f;
    private static final float LINE_LENGTH = 1.45f;
    /**
     * Rest code passed for line sprites, with running code 0.
     */
    private static final int LINE = 255;

    /**
     * Whether quads are placed in flat (u, s) atlas space instead of camera space.
     */
    private static boolean flat;
    private static final Vector3f FLAT_U = new Vector3f(1, 0, 0);
    private static final Vector3f FLAT_S = new Vector3f(0, 1, 0);

    /**
     * Draws one pane's trails, drops and the water pushed along by the wipers; {@code bake} draws flat into
     * the glass map instead of over the scene.
     */
    private static void drawDrops(GlassWater w, boolean bake) {
        TruckGlass.Pane pane = w.pane;
        // Picks the bake or the on-screen program; the bake path sets only the box uniforms, and
        // the screen path sets the shared uniforms through common().
        ShaderInstance sh = bake ? bakeDrop : drop;
        flat = bake;
        if (bake) {
            box(sh, pane);
            RenderSystem.setShader(() -> sh);
        } else {
            common(sh);
        }
        sh.setSampler("Drops", TEXTURES.drops);
        if (!bake) {
            // Origin of the surface frame, taken off the bend so quads can add it back per point.
            double b0 = pane.bendAt(0, 0);
            pane.model(0, 0, 0.0015, P, 0);
            for (int i = 0; i < 3; i++) {
                P[i] -= (float) (b0 * pane.bendAxis[i]);
            }

            toCamera(P, C0);
            axis(pane.axisU, CU);
            axis(pane.axisS, CS);
            axis(pane.bendAxis, CZ);
        }

        int n = 0;
        // 256 trail slots of seven floats: start u and s, end u and s, width, age and life.
        for (int t = 0; t < 256; t++) {
            int k = t * 7;
            float age = w.trail[k + 5], width = w.trail[k + 4], life = w.trail[k + 6];
            if (width <= 0 || age > life) {
                continue;
            }

            // For example, age 0.3 and life 1.2 give 0.75, which scales both the width and the
            // alpha.
            float left = 1 - age / life; // share of the trail's life still left
            float du = w.trail[k + 2] - w.trail[k], ds = w.trail[k + 3] - w.trail[k + 1];
            float len = (float) Math.sqrt(du * du + ds * ds);
            if (len < 1e-5f) {
                continue;
            }

            // A line sprite centred on the trail's midpoint and stretched to its length, with
            // blend 0.16.
            quad(pane, (w.trail[k] + w.trail[k + 2]) * 0.5, (w.trail[k + 1] + w.trail[k + 3]) * 0.5,
                    du / len, ds / len, len / LINE_LENGTH,
                    width * left * 0.5f / LINE_WIDTH, 0, LINE, 0.16f, left);
            n++;
        }
        for (int i = 0; i < w.count; i++) {
            float k = w.runK[i]; // how far the drop is running
            // Radius over R_EQ gives the sprite's half size.
            float half = w.r[i] / R_EQ;
            // Orientation blends from the drop's resting tilt toward its running direction.
            float ru = (float) Math.sin(w.tilt[i]), rs = (float) Math.cos(w.tilt[i]);
            // k = 0 keeps the resting tilt, k = 1 takes the direction (wu, ws), and values in
            // between mix the two.
            float du = ru + (w.wu[i] - ru) * k;
            float ds = rs + (w.ws[i] - rs) * k;
            float len = (float) Math.sqrt(du * du + ds * ds);
            // When the two directions cancel out, the drop faces (wu, ws) and len is taken as 1.
            if (len < 1e-4f) {
                du = w.wu[i];
                ds = w.ws[i];
                len = 1f;
            }

            // Running drops stretch with their speed and thin to match.
            float pull = 1 + k * Math.min(1.2f, 3f * (float) Math.sqrt(w.vu[i] * w.vu[i] + w.vs[i] * w.vs[i]));
            quad(pane, w.u[i], w.s[i], du / len, ds / len, half * pull, half / (float) Math.sqrt(pull),
                    w.rest[i] & 255, w.running[i] & 255, k, 1f);
            n++;
        }

        // Water pushed ahead of each moving wiper blade, one line sprite per blade bin.
        double[] at = new double[2];
        for (int k = 0; k < pane.wipers.length; k++) {
            WindshieldGlass.Wiper wp = pane.wipers[k];
            int dir = w.travel[k];
            // No water is pushed while a blade is still or its angle is undefined.
            if (dir == 0 || Double.isNaN(w.turn[k])) {
                continue;
            }

            // Each blade is split into 18 equal bins, and each bin's load becomes one sprite.
            float seg = (float) (wp.len() / 18);
            for (int bin = 0; bin < 18; bin++) {
                float v = w.load[k][bin];
                if (v <= 0) {
                    continue;
                }

                // The sprite radius is the cube root of the bin's load, capped at 0.0028.
                float r = (float) Math.min(0.0028, Math.cbrt(v));
                // Bin centres run along the blade from about -0.472 for bin 0 to +0.472 for bin
                // 17.
                double t = (bin + 0.5) / 18 - 0.5;
                wp.blade(t, w.turn[k], at);
                // Just ahead of the blade, by a fixed gap plus the sprite's size.
                double rho = Math.hypot(at[0] - wp.pu(), at[1] - wp.ps());
                // The gap is turned into an angle by dividing it by the distance from the pivot,
                // and dir picks the side of travel. For example, rho 0.3 and r 0.002 give 0.008 /
                // 0.3, about 0.027 radians.
                wp.blade(t, w.turn[k] + dir * (0.006 + r) / rho, at);
                double pu = at[0], ps = at[1];
                // The sprite lies along the blade.
                wp.dir(w.turn[k], at);
                double bu = at[0], bs = at[1];
                quad(pane, pu, ps, (float) bu, (float) bs, seg / LINE_LENGTH * 1.2f,
                        r * 0.8f / LINE_WIDTH, 0, LINE, 0.9f, 1f);
                n++;
            }
        }

        lastDrops += n;
        // The trails, drops and wiper water of this pane are sent in a single draw.
        MeshData drops = FAST.mesh(DROP_FORMAT, VertexFormat.Mode.QUADS, null);
        if (drops != null) {
            BufferUploader.drawWithShader(drops);
        }
    }

    /**
     * Writes one oriented sprite quad centred at (u, s) on the pane.
     */
    private static void quad(TruckGlass.Pane pane, double u, double s, float du, float ds, float along, float across,
                             int rest, int running, float blend, float alpha) {
        float cx, cy, cz;
        Vector3f gu, gs;
        // In flat mode (u, s) is the position itself; otherwise the pane's camera-space surface
        // frame is used.
        if (flat) {
            cx = (float) u;
            cy = (float) s;
            cz = 0;
            gu = FLAT_U;
            gs = FLAT_S;
        } else {
            float fu = (float) u, fs = (float) s;
            float fb = (float) pane.bendAt(u, s);
            cx = C0.x + fu * CU.x + fs * CS.x + fb * CZ.x;
            cy = C0.y + fu * CU.y + fs * CS.y + fb * CZ.y;
            cz = C0.z + fu * CU.z + fs * CS.z + fb * CZ.z;
            gu = AU;
            gs = AS;
        }

        // a points along the sprite direction, and p is its perpendicular (ds, -du) in the pane
        // plane; the corners at plus or minus a and plus or minus p span 2*along by 2*across.
        float ax = (gu.x * du + gs.x * ds) * along, ay = (gu.y * du + gs.y * ds) * along, az = (gu.z * du + gs.z * ds) * along;
        float px = (gu.x * ds - gs.x * du) * across, py = (gu.y * ds - gs.y * du) * across, pz = (gu.z * ds - gs.z * du) * across;
        int bl = Math.round(Math.max(0, Math.min(1, blend)) * 255f);
        int al = Math.round(Math.max(0, Math.min(1, alpha)) * 255f);
        // The unit direction is packed as two signed shorts; for example, du 0.6 becomes round(0.6
        // x 16383) = 9830.
        int duShort = Math.round(du * 16383f), dsShort = Math.round(ds * 16383f);
        int color = FastVertices.rgba(rest, running, bl, al);
        int uv2 = FastVertices.shorts(duShort, dsShort);
        // Four vertices of 28 bytes each.
        long p = FAST.take(112);
        // The corners carry local sprite coordinates from -1 to 1 in UV0.
        corner(p, cx - ax - px, cy - ay - py, cz - az - pz, color, -1f, -1f, uv2);
        corner(p + 28, cx - ax + px, cy - ay + py, cz - az + pz, color, 1f, -1f, uv2);
        corner(p + 56, cx + ax + px, cy + ay + py, cz + az + pz, color, 1f, 1f, uv2);
        corner(p + 84, cx + ax - px, cy + ay - py, cz + az - pz, color, -1f, 1f, uv2);
    }

    /**
     * Byte offsets follow DROP_FORMAT: position at 0, colour at 12, UV0 at 16 and UV2 at 24.
     */
    private static void corner(long p, float x, float y, float z, int color, float u, float v, int uv2) {
        FastVertices.f(p, x);
        FastVertices.f(p + 4, y);
        FastVertices.f(p + 8, z);
        FastVertices.i(p + 12, color);
        FastVertices.f(p + 16, u);
        FastVertices.f(p + 20, v);
        FastVertices.i(p + 24, uv2);
    }

    // Position, colour, UV0 and UV2: 28 bytes per vertex.
    private static final VertexFormat DROP_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV2", VertexFormatElement.UV2)
            .build();

    /**
     * Shared vertex staging for both the film and the drop meshes.
     */
    private static final FastVertices FAST = new FastVertices(256 * 1024);

    /**
     * Name under which the bead texture is registered for the shader pack.
     */
    static final ResourceLocation BEADS_ID = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/afl_glass_beads");

    /**
     * Wraps a GL texture owned elsewhere so it can be registered with the texture manager.
     */
    private static final class SharedTexture extends AbstractTexture {
        /**
         * Points this wrapper at the GL id owned by WaterTextures, so the texture manager refers
         * to that texture.
         */
        void use(int glId) {
            id = glId;
        }

        @Override
        public void load(ResourceManager manager) {
        }

        // The texture is released by its owner.
        @Override
        public void releaseId() {
        }
    }

    private static final SharedTexture SHARED_BEADS = new SharedTexture();

    /**
     * The bead and drop textures, reloaded on first use after the programs are registered again.
     */
    private static final class WaterTextures {
        int beads = -1;
        int drops = -1;
        volatile boolean stale = true;

        void ensure(Minecraft mc) {
            if (!stale) {
                return;
            }

            // The flag is cleared first, so a load that throws is not retried on every frame; the
            // throw turns the calling path off.
            stale = false;
            if (beads >= 0) {
                TextureUtil.releaseTextureId(beads);
            }
            if (drops >= 0) {
                TextureUtil.releaseTextureId(drops);
            }

            beads = load(mc, "windshield_beads", GL11.GL_REPEAT, 10, true);
            drops = load(mc, "windshield_drops", GL12.GL_CLAMP_TO_EDGE, 4, false);
            // The registered wrapper follows the new bead id after each reload.
            SHARED_BEADS.use(beads);
            TextureManager textures = mc.getTextureManager();
            ShaderCompat.registerForShaderPack(textures, BEADS_ID, SHARED_BEADS);
        }

        private static int load(Minecraft mc, String name, int wrap, int maxLevel, boolean anisotropic) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/" + name + ".png");
            try (InputStream in = mc.getResourceManager().open(id); NativeImage img = NativeImage.read(in)) {
                // The number of levels is log2 of the smaller side, capped; for example, a 256x128
                // image gives 31 - 24 = 7, which becomes 4 for the drops and stays 7 for the
                // beads.
                int levels = Math.min(maxLevel, 31 - Integer.numberOfLeadingZeros(Math.min(img.getWidth(), img.getHeight())));
                int t = TextureUtil.generateTextureId();

                GlTex.bound(t, () -> {
                    TextureUtil.prepareImage(t, levels, img.getWidth(), img.getHeight());
                    img.upload(0, 0, 0, false);
                    // Fills the lower levels from the uploaded level 0.
                    GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
                    // Anisotropy, when the extension exists, is capped at 16.
                    if (anisotropic && GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                        float max = GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                                Math.min(16f, max));
                    }
                });

                return t;
            } catch (IOException e) {
                // Thrown unchecked, so the catch in stage or packFrame switches the water off.
                throw new UncheckedIOException("windshield water texture " + id, e);
            }
        }
    }

    /**
     * A framebuffer holding a copy of the main target's colour and depth.
     */
    private static final class SceneCopy {
        /**
         * The size and depth format that the copy's textures were made with; a mismatch with the
         * main target rebuilds them.
         */
        int fbo = -1;
        int color = -1;
        int depth = -1;
        int width;
        int height;
        int depthFormat;

        /**
         * Cache of the main depth format, keyed by its texture id and size, so the GL query runs
         * only when they change.
         */
        private int formatOf = -1;
        private int formatW;
        private int formatH;
        private int format;

        /**
         * Copies colour and depth and builds the colour mipmaps; leaves the main target bound for writing.
         */
        boolean copy(RenderTarget main) {
            return copy(main, false);
        }

        /**
         * With {@code depthOnly} only depth is copied and the previous framebuffer bindings are restored.
         */
        boolean copy(RenderTarget main, boolean depthOnly) {
            // A target with no size has nothing to copy.
            int w = main.width, h = main.height;
            if (w <= 0 || h <= 0) {
                return false;
            }

            // Bindings are saved only for depth-only copies; the full copy instead leaves the main
            // target bound for writing.
            int drawWas = depthOnly ? GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) : 0;
            int readWas = depthOnly ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) : 0;
            // The main depth format is queried again only when its texture or size changes.
            if (main.getDepthTextureId() != formatOf || w != formatW || h != formatH) {
                formatOf = main.getDepthTextureId();
                formatW = w;
                formatH = h;
                format = depthFormat(main);
            }
            if (fbo < 0 || w != width || h != height || format != depthFormat) {
                create(w, h, format);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);

            if (depthOnly) {
                // Depth blits in GL must use NEAREST, and the formats must match, which is why the
                // copy takes the main format.
                GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readWas);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawWas);
                return true;
            }

            GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Builds the colour mip chain from the new level 0 for the on-screen programs.
            GlTex.generateMipmap(color);
            main.bindWrite(false);
            return true;
        }

        private static int depthFormat(RenderTarget main) {
            int[] f = new int[1];
            GlTex.bound(main.getDepthTextureId(), () -> {
                // Reads the internal format of level 0 of the main depth texture.
                f[0] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            });

            return f[0];
        }

        private void create(int w, int h, int format) {
            // Old objects are deleted before new ones replace them, so resizing does not leave
            // textures behind.
            if (fbo >= 0) {
                GlStateManager._glDeleteFramebuffers(fbo);
                GlStateManager._deleteTexture(color);
                GlStateManager._deleteTexture(depth);
            }

            width = w;
            height = h;
            depthFormat = format;

            color = GlStateManager._genTexture();
            GlTex.bound(color, () -> {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Levels up to 6; generating mipmaps here allocates the chain that copy refills
                // each frame.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 6);
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            });

            // The depth copy takes the main target's format so the blit matches.
            depth = GlStateManager._genTexture();
            // Formats with stencil need the combined depth-stencil attachment and matching upload
            // types.
            boolean stencil = format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;

            GlTex.bound(depth, () -> {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0,
                        stencil ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT,
                        stencil ? (format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                                : GL30.GL_UNSIGNED_INT_24_8) : GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Plain depth sampling, no comparison.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            });

            fbo = GlStateManager.glGenFramebuffers();
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, color, 0);
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
            int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            // Unbinds before checking the status, so a failure does not leave this framebuffer
            // bound.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("windshield scene copy: framebuffer status " + status);
            }
        }
    }
}
