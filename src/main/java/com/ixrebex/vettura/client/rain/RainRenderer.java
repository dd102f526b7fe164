/*
 * Draws rain as one static buffer of drop quads that the rain program positions each frame, plus a
 * splash system, and turns all of it off for good after any runtime error. The client tick clears
 * splashes when the level changes, refreshes the rain column cache around the camera and ticks the
 * splashes. The AFTER_WEATHER render stage then draws two drop layers and the splashes, while
 * drawInPass lets another pass draw the drops with its own target height and lightmap. Ticks and
 * frames share static state: the tracked level, the failure flag, the integrated wind drift, the
 * cached uniform locations and the reused truck arrays.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.render.GpuTimer;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.vehicle.VehicleMirrors;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class RainRenderer {
    /** Drops in the shared vertex buffer, one quad each. */
    private static final int DROPS = 20000;
    /**
     * Sent unchanged as the Exposure uniform for both drop layers.
     */
    private static final float EXPOSURE = 0.04F;

    /**
     * Volatile so a switch flipped on another thread is seen by the next tick or frame.
     */
    public static volatile boolean enabled = true;
    public static volatile boolean splashes = true;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final RainColumns COLUMNS = new RainColumns();
    private static final RainSplashes SPLASHES = new RainSplashes();

    /**
     * Null until the first draw calls build(); it is then kept and reused for every frame.
     */
    private static VertexBuffer drops;
    /**
     * The level the column cache and splashes belong to; a new level clears the splashes, and
     * drawInPass refuses any other level.
     */
    private static ClientLevel tracked;
    /**
     * Set only by fail(), and nothing here resets it, so after one error every later active() and
     * drawInPass() call returns off.
     */
    private static boolean failed;

    /**
     * Microsecond timings, written by tick and stage and read by status().
     */
    public static long lastMicros;
    public static long splashMicros;
    public static long tickMicros;
    public static final GpuTimer GPU_DROPS = new GpuTimer();
    public static final GpuTimer GPU_SPLASHES = new GpuTimer();

    /**
     * Drift is wrapped into [0, DRIFT_WRAP) so it stays small enough to be sent as a float without
     * losing precision.
     */
    private static final double DRIFT_WRAP = 10080.0;
    private static double driftX;
    private static double driftZ;
    /**
     * NaN makes the first dt NaN, which fails the dt > 0 test, so the first frame only records the
     * time and adds no drift.
     */
    private static double driftSeconds = Double.NaN;

    private RainRenderer() {
    }

    /**
     * Own rain needs all of: enabled, not failed, rain on in the config, a loaded rain program and
     * no shader pack in use.
     */
    public static boolean active() {
        return enabled && !failed && VetturaClientConfig.rain() && RainPrograms.rain() != null && !ShaderCompat.shaderPackInUse();
    }

    /** Splashes only run alongside our own drops. */
    public static boolean drawsSpray() {
        return active() && splashes;
    }

    /**
     * The labels assume counts() holds crowns, ripples, droplets, tyre drops and tyre mist, and
     * landed holds road, smoothed terrain, blocks, water and vehicles, in that order.
     */
    public static String status() {
        var live = SPLASHES.counts();
        var landed = SPLASHES.landed;
        return (active() ? "on" : "off")
                + "; " + lastMicros + " us last frame"
                + "; splashes live: " + live[0] + " crowns, " + live[1] + " ripples, " + live[2] + " droplets, "
                + live[3] + " tyre drops, " + live[4] + " tyre mist"
                + "; landed last tick: road " + landed[0] + ", smoothed terrain " + landed[1]
                + ", blocks " + landed[2] + ", water " + landed[3] + ", vehicles " + landed[4]
                + "; left out inside a truck last frame " + SPLASHES.culled
                + "; cpu splashes " + splashMicros + " us, splash tick " + tickMicros + " us"
                + "; gpu drops " + GPU_DROPS.micros() + " us, splashes " + GPU_SPLASHES.micros() + " us";
    }

    /**
     * Vehicle spray goes straight to the shared splash system, which tick() clears whenever own
     * rain or splashes are off.
     */
    public static void sprayDrop(double x, double y, double z, double vx, double vy, double vz,
                                 float size, float drag, double floor, int life, int light) {
        SPLASHES.sprayDrop(x, y, z, vx, vy, vz, size, drag, floor, life, light);
    }

    /**
     * Same route as sprayDrop, for mist puffs that also carry an alpha and a roll.
     */
    public static void sprayMist(double x, double y, double z, double vx, double vy, double vz,
                                 float size, float alpha, float roll, double floor, int life, int light) {
        SPLASHES.sprayMist(x, y, z, vx, vy, vz, size, alpha, roll, floor, life, light);
    }

    /**
     * Answered from the column cache, which tick() refreshes only while it rains in the tracked
     * level.
     */
    public static boolean snowNear(int x, int z, int range) {
        return COLUMNS.snowNear(x, z, range);
    }

    static RainColumns columns() {
        return COLUMNS;
    }

    /**
     * Forces layer() to look up every uniform location again on its next draw.
     */
    static void programChanged() {
        locations = null;
    }

    /** Only changes in the tracked level, made on the render thread, reach the column cache. */
    public static void blockChanged(ClientLevel level, BlockPos pos) {
        if (level == tracked && RenderSystem.isOnRenderThread()) {
            COLUMNS.changed(pos);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Runs before the null check, so leaving a world (level becomes null) also clears its
        // splashes and none carry over into the next one.
        if (level != tracked) {
            SPLASHES.clear();
            tracked = level;
        }
        // While paused nothing is updated, so splashes and columns freeze in place.
        if (level == null || mc.isPaused()) return;

        boolean own = active();
        // Columns are still kept up for a shader pack's rain and for the mirrors.
        boolean pack = !own && RainShaderPack.active();
        boolean mirrors = VehicleMirrors.activeLately();
        // Cleared on every tick while own rain or splashes are off, so switching them off
        // mid-shower leaves nothing behind.
        if ((!own || !splashes)) SPLASHES.clear();
        if (!own && !pack && !mirrors) return;

        float rainLevel = level.getRainLevel(1f);
        // Keep the tick running while splashes are still dying out.
        if (rainLevel <= 0f && SPLASHES.isEmpty()) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        try {
            if (rainLevel > 0f) {
                // The cache is centred on the camera's x and z and is only refreshed while it
                // rains.
                COLUMNS.update(level, cam.x, cam.z);
            }
            // Only the splash tick is timed, so tickMicros is near zero on ticks where splashes do
            // not run.
            long start = System.nanoTime();
            if (own && splashes) SPLASHES.tick(level, COLUMNS, cam, rainLevel);
            tickMicros = (System.nanoTime() - start) / 1000L;
        } catch (RuntimeException e) {
            // Any runtime error from the columns or splashes switches our rain off for the rest of
            // the session.
            fail(e);
        }
    }

    /** Draws the drops and splashes after vanilla weather. */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null || !active()) return;

        long start = System.nanoTime();
        Vec3 cam = event.getCamera().getPosition();
        // The fraction of the current tick that has passed, used to smooth rain level, wind time
        // and truck positions between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        try {
            float rain = level.getRainLevel(pt);
            if (rain > 0f) {
                // GPU timers bracket just the drop draw, so GPU_DROPS measures nothing else.
                GPU_DROPS.begin();
                drawDrops(mc, level, cam, rain, pt);
                GPU_DROPS.end();
            }
            // Splashes are drawn even after the rain stops, so the last ones finish their life.
            if (!SPLASHES.isEmpty()) {
                long splash = System.nanoTime();
                GPU_SPLASHES.begin();
                SPLASHES.render(level, event.getCamera(), pt, event.getPoseStack().last().normal());
                GPU_SPLASHES.end();
                splashMicros = (System.nanoTime() - splash) / 1000L;
            }
        } catch (RuntimeException e) {
            fail(e);
        }
        // Covers the whole stage, drops and splashes together, including frames that failed.
        lastMicros = (System.nanoTime() - start) / 1000L;
    }

    /**
     * The flag makes active() and drawInPass refuse from now on, and clearing splashes stops any
     * from being ticked or drawn again.
     */
    private static void fail(RuntimeException e) {
        failed = true;
        SPLASHES.clear();
        LOGGER.error("AFL rain: switched off after an error, vanilla rain is back", e);
    }

    /**
     * Draws the drops into a pass opened elsewhere, with that pass's target height
     * and lightmap. Returns true when the pass needs nothing more, false when our
     * rain is off, belongs to another level or has just failed.
     */
    public static boolean drawInPass(Minecraft mc, ClientLevel level, Vec3 cam,
                                     float pt, int targetHeight, int lightmap) {
        // The same tests as active() apart from the shader pack one.
        if (!enabled || failed || !VetturaClientConfig.rain() || RainPrograms.rain() == null) {
            return false;
        }
        float rain = level.getRainLevel(pt);
        // With no rain there is nothing to draw, and the pass is treated as done.
        if (rain <= 0f) return true;
        // Columns are only kept for the tracked level.
        if (level != tracked) return false;
        try {
            drawDrops(mc, level, cam, rain, pt, targetHeight, lightmap);
            return true;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    private static void drawDrops(Minecraft mc, ClientLevel level, Vec3 cam, float rainLevel, float pt) {
        // The window height sets the pixel size, and -1 keeps the lightmap already bound as shader
        // texture 2.
        drawDrops(mc, level, cam, rainLevel, pt, mc.getWindow().getHeight(), -1);
    }

    private static void drawDrops(Minecraft mc, ClientLevel level, Vec3 cam, float rainLevel, float pt,
                                  int targetHeight, int lightmap) {
        var program = RainPrograms.rain();
        // Built lazily here, on the render thread, the first time drops are needed.
        if (drops == null) build();
        // The column data is uploaded before its texture is bound as Sampler0 below.
        COLUMNS.upload();

        var lightTexture = mc.gameRenderer.lightTexture();
        lightTexture.turnOnLightLayer();
        RenderSystem.enableBlend();
        // Depth is tested but not written, so the translucent drops are hidden behind solid
        // geometry without hiding one another.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off, so each quad shows whichever way its corners wind.
        RenderSystem.disableCull();

        program.setSampler("Sampler0", COLUMNS.texture());
        // -1 keeps the lightmap already set as shader texture 2.
        program.setSampler("Sampler2", lightmap >= 0 ? lightmap : RenderSystem.getShaderTexture(2));
        // Each built-in uniform is checked for null, because the program may not declare it.
        if (program.MODEL_VIEW_MATRIX != null) program.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
        if (program.PROJECTION_MATRIX != null) program.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
        if (program.FOG_START != null) program.FOG_START.set(RenderSystem.getShaderFogStart());
        if (program.FOG_END != null) program.FOG_END.set(RenderSystem.getShaderFogEnd());
        if (program.FOG_SHAPE != null) program.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());

        // Thunder thickens the rain.
        float thunder = level.getThunderLevel(pt);
        // Example: rain 1 and no thunder gives 0.65; full thunder raises it to 1.0.
        float weight = rainLevel * (0.65f + 0.35f * thunder);

        // Wind turns and gusts slowly and strengthens with thunder. Drift is
        // integrated from it frame by frame, so a change of wind never makes
        // the drops jump; gaps of a second or more are skipped.
        double t = (level.getGameTime() % 24000L + pt) / 20.0;
        // Heading in radians swings between 0.3 and 1.5.
        double heading = 0.9 + 0.6 * Math.sin(t / 97.0);
        // Before thunder the speed ranges from 0.8 - 0.8 = 0 up to 1.6; full thunder multiplies it
        // by 2.6.
        double speed = 0.8 + 0.5 * Math.sin(t / 31.0) + 0.3 * Math.sin(t / 7.7);
        speed *= 1.0 + 1.6 * thunder;
        double windX = Math.cos(heading) * speed;
        double windZ = Math.sin(heading) * speed;
        double dt = t - driftSeconds;
        // Example: at 60 fps dt is about 0.0167, so a windX of 1.2 moves driftX by about 0.02.
        if (dt > 0.0 && dt < 1.0) {
            driftX = floorMod(driftX + windX * dt, DRIFT_WRAP);
            driftZ = floorMod(driftZ + windZ * dt, DRIFT_WRAP);
        }
        driftSeconds = t;

        // The size of a screen pixel at one block in front of the camera.
        float pixel = 2f / (RenderSystem.getProjectionMatrix().m11() * Math.max(1, targetHeight));
        // Nearby trucks, relative to the camera, so the shader can keep rain out of them.
        var trucks = trucks(level, cam, pt);

        // Bound once and drawn twice, once per layer, with different uniforms.
        drops.bind();
        // Two layers in different boxes: a faint near one and a denser far one.
        layer(program, cam, 12, 12, 12, weight * 0.20f, 0.55f, t, windX, windZ, pixel, trucks);
        layer(program, cam, 56, 36, 56, weight * 1.00f, 0.45f, t, windX, windZ, pixel, trucks);
        VertexBuffer.unbind();

        // Restores the state changed above, so later rendering sees depth writes, culling and the
        // default blend again.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        lightTexture.turnOffLightLayer();
    }

    private static void layer(ShaderInstance program, Vec3 cam, double bx, double by, double bz,
                              float weight, float fall, double t, double windX, double windZ,
                              float pixel, Trucks trucks) {
        // The rain uniforms are set directly by location after the program is applied.
        program.apply();
        var l = locations;
        // Locations are looked up again whenever the program id changes, as well as after
        // programChanged().
        if (l == null || l.program != program.getId()) {
            locations = l = new Locations(program.getId());
        }
        GL20.glUniform3f(l.box, (float) bx, (float) by, (float) bz);
        // The camera position modulo the box size; for example cam.x = -5 with a 12-block box
        // gives 7.
        GL20.glUniform3f(l.offset, (float) floorMod(cam.x, bx), (float) floorMod(cam.y, by), (float) floorMod(cam.z, bz));
        GL20.glUniform3f(l.wind, (float) windX, 0f, (float) windZ);
        GL20.glUniform3f(l.drift, (float) driftX, 0f, (float) driftZ);
        GL20.glUniform1f(l.time, (float) t);
        GL20.glUniform1f(l.count, weight);
        GL20.glUniform1f(l.alpha, fall);
        GL20.glUniform1f(l.pixel, pixel);
        GL20.glUniform1f(l.exposure, EXPOSURE);
        GL20.glUniform1f(l.camY, (float) cam.y);
        // Camera x and z modulo 128; for example -1 gives 127.
        GL20.glUniform2f(l.colWrap,
                (float) floorMod(cam.x, 128.0), (float) floorMod(cam.z, 128.0));
        // The count is sent on every draw, even at zero, while the arrays are sent only when there
        // are trucks; a location of -1 means the program lacks that uniform, so it is skipped.
        GL20.glUniform1i(l.truckCount, trucks.count);
        if (trucks.count > 0) {
            if (l.boxCount >= 0) GL20.glUniform1iv(l.boxCount, trucks.boxes);
            if (l.truckO >= 0) GL20.glUniform3fv(l.truckO, trucks.o);
            if (l.truckF >= 0) GL20.glUniform3fv(l.truckF, trucks.f);
            if (l.truckR >= 0) GL20.glUniform3fv(l.truckR, trucks.r);
            if (l.truckU >= 0) GL20.glUniform3fv(l.truckU, trucks.u);
            if (l.lo >= 0) GL20.glUniform3fv(l.lo, trucks.lo);
            if (l.hi >= 0) GL20.glUniform3fv(l.hi, trucks.hi);
            if (l.cut >= 0) GL20.glUniform4fv(l.cut, trucks.cut);
        }
        drops.draw();
        program.clear();
    }

    /**
     * Always returns a value in [0, m) for a positive m; -5 % 12 is -5 in Java, so 12 is added to
     * give 7.
     */
    private static double floorMod(double v, double m) {
        double r = v % m;
        return r < 0 ? r + m : r;
    }

    private static void build() {
        // Sized exactly for DROPS quads of four vertices each; try-with-resources frees the
        // allocator once the data has been uploaded.
        try (var allocator = new ByteBufferBuilder(
                DROPS * 4 * DefaultVertexFormat.POSITION_TEX.getVertexSize())) {
            var builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // A fixed seed keeps the drop pattern the same every run.
            var random = new Random(0xA1F7_2026L);
            // All four corners of a drop share one random point in the unit cube, so only the UVs
            // tell the corners apart.
            for (int i = 0; i < DROPS; i++) {
                float x = random.nextFloat(), y = random.nextFloat(), z = random.nextFloat();
                builder.addVertex(x, y, z).setUv(0f, 0f);
                builder.addVertex(x, y, z).setUv(1f, 0f);
                builder.addVertex(x, y, z).setUv(1f, 1f);
                builder.addVertex(x, y, z).setUv(0f, 1f);
            }
            drops = new VertexBuffer(VertexBuffer.Usage.STATIC);
            drops.bind();
            drops.upload(builder.buildOrThrow());
        }
        // Unbound after the allocator is closed, leaving no vertex buffer bound for later
        // rendering.
        VertexBuffer.unbind();
    }

    /** Most trucks handed to the shader per frame. */
    private static final int TRUCKS = 2;
    /** Most rain parts handed to the shader per truck. */
    private static final int TRUCK_BOXES = 16;
    /** Only trucks within this distance of the camera are handed to the shader. */
    private static final double TRUCK_RANGE = 40.0;

    /**
     * Flat arrays laid out for the glUniform*v calls: three floats per truck for each axis, and
     * parts at slot truck * TRUCK_BOXES + n.
     */
    private static final class Trucks {
        int count;
        final int[] boxes = new int[TRUCKS];
        final float[] o = new float[TRUCKS * 3];
        final float[] f = new float[TRUCKS * 3];
        final float[] r = new float[TRUCKS * 3];
        final float[] u = new float[TRUCKS * 3];
        final float[] lo = new float[TRUCKS * TRUCK_BOXES * 3];
        final float[] hi = new float[TRUCKS * TRUCK_BOXES * 3];
        final float[] cut = new float[TRUCKS * TRUCK_BOXES * 4];
    }

    /**
     * One shared instance, rewritten on every call to trucks(), so its contents hold only for the
     * frame being drawn.
     */
    private static final Trucks TRUCK_DATA = new Trucks();

    /**
     * Fills the shared truck data with the trucks near the camera: origin relative
     * to the camera, the axes, and up to {@link #TRUCK_BOXES} parts each.
     */
    private static Trucks trucks(ClientLevel level, Vec3 cam, float pt) {
        var t = TRUCK_DATA;
        // Only count is reset; entries past it keep old values but are never counted.
        t.count = 0;
        // Asks for at most TRUCKS trucks within TRUCK_RANGE blocks of the camera.
        for (var frame : RainTrucks.near(level, cam, TRUCK_RANGE, TRUCKS, pt)) {
            int i = t.count++;
            // The origin is stored relative to the camera, so it stays small enough to fit a
            // float.
            put(t.o, i, frame.o.subtract(cam));
            put(t.f, i, frame.f);
            put(t.r, i, frame.r);
            put(t.u, i, frame.u);
            int n = 0;
            for (var part : frame.parts) {
                // Parts beyond TRUCK_BOXES are dropped, and the stored count reflects only the
                // parts sent.
                if (n >= TRUCK_BOXES) break;
                part(t, i, n++, part);
            }
            t.boxes[i] = n;
        }
        return t;
    }

    private static void put(float[] a, int i, Vec3 v) {
        a[i * 3] = (float) v.x;
        a[i * 3 + 1] = (float) v.y;
        a[i * 3 + 2] = (float) v.z;
    }

    private static void part(Trucks t, int truck, int n, VehicleLayout.RainPart part) {
        var box = part.box();
        // Example: truck 1, part 3 gives k = (16 + 3) * 3 = 57 and c = 76.
        int k = (truck * TRUCK_BOXES + n) * 3;
        int c = (truck * TRUCK_BOXES + n) * 4;
        // The box corners are stored in f, r, y order, matching the forward, right and up axes
        // sent for each truck.
        t.lo[k] = (float) box.f0();
        t.lo[k + 1] = (float) box.r0();
        t.lo[k + 2] = (float) box.y0();
        t.hi[k] = (float) box.f1();
        t.hi[k + 1] = (float) box.r1();
        t.hi[k + 2] = (float) box.y1();
        // The cut plane: normal along the forward and up axes, then its distance.
        t.cut[c] = (float) part.nf();
        t.cut[c + 1] = 0f;
        t.cut[c + 2] = (float) part.ny();
        t.cut[c + 3] = (float) part.d();
    }

    /** Uniform locations by name, looked up once per program. */
    private static final class Locations {
        final int program;
        final int box, offset, wind, drift, time, count, alpha, pixel, exposure, camY, colWrap;
        final int truckCount, boxCount, truckO, truckF, truckR, truckU, lo, hi, cut;

        /**
         * A uniform the program does not declare gets location -1, which layer() checks before
         * sending the truck arrays.
         */
        Locations(int program) {
            this.program = program;
            box = GL20.glGetUniformLocation(program, "RainBox");
            offset = GL20.glGetUniformLocation(program, "RainOffset");
            wind = GL20.glGetUniformLocation(program, "RainWind");
            drift = GL20.glGetUniformLocation(program, "RainDrift");
            time = GL20.glGetUniformLocation(program, "RainTime");
            count = GL20.glGetUniformLocation(program, "RainCount");
            alpha = GL20.glGetUniformLocation(program, "RainAlpha");
            pixel = GL20.glGetUniformLocation(program, "PixelScale");
            exposure = GL20.glGetUniformLocation(program, "Exposure");
            camY = GL20.glGetUniformLocation(program, "CamY");
            colWrap = GL20.glGetUniformLocation(program, "ColWrap");
            truckCount = GL20.glGetUniformLocation(program, "TruckCount");
            boxCount = GL20.glGetUniformLocation(program, "TruckBoxCount");
            truckO = GL20.glGetUniformLocation(program, "TruckO");
            truckF = GL20.glGetUniformLocation(program, "TruckF");
            truckR = GL20.glGetUniformLocation(program, "TruckR");
            truckU = GL20.glGetUniformLocation(program, "TruckU");
            lo = GL20.glGetUniformLocation(program, "TruckLo");
            hi = GL20.glGetUniformLocation(program, "TruckHi");
            cut = GL20.glGetUniformLocation(program, "TruckCut");
        }
    }

    /**
     * Null until the first layer() call and again after programChanged().
     */
    private static Locations locations;
}
