/*
 * Simulates and draws exhaust backfires on the client. Each client tick, tick scans the rendered
 * pickup trucks within RANGE of the camera and keeps a State per truck in STATES. step reads
 * throttle, revs and gearshift edges from that state to decide when pop fires, and pop fills the
 * per-tip Flame slots, spawns smoke puffs and plays one sound. render later reads the same map to
 * draw the live flames, either as shaded boxes through the volume shader or as camera-facing
 * sprites. lights, hooked into DynamicLights at client setup, turns the same flames into spot
 * lights. Flame ages advance only in step, so drawing and lighting interpolate within a tick using
 * the partial tick.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.light.DynamicLights;
import com.ixrebex.vettura.client.light.LightCone;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VehicleRenderTypes;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Exhaust backfires for pickup trucks: pops when the throttle is lifted at high revs, at the rev
 * limiter and on upshifts under load. Each pop starts a short flame at the firing tips, a puff of
 * smoke, a sound and a flash of light.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class TruckBackfire {
    /**
     * Only static members; never instantiated.
     */
    private TruckBackfire() {}

    /** Distance from the camera within which backfires are simulated, drawn and lit. */
    private static final double RANGE = 64;
    /** Share of the rev band above which pops can happen. */
    private static final double HIGH = 0.55;
    /** Above this share a lift-off burst can be longer. */
    private static final double NEAR = 0.8;
    /** Frame columns in the flame texture. */
    private static final int CELLS = 8;
    /** Animation frames used out of those columns. */
    private static final int FRAMES = 6;
    private static final int GLOW = 6;
    /** Flame length at size 1. */
    private static final double LENGTH = 0.62;
    /** Flame sprite width relative to its length. */
    private static final double WIDTH = 0.42;
    /** How far back inside the tip the flame starts. */
    private static final double INSIDE = 0.04;
    /** Radius of the flame volume relative to its length. */
    private static final double BOX = 0.30;
    /** Margin for deciding whether the camera is inside a flame volume. */
    private static final double NEAR_BOX = 0.12;
    /** Light cone of the flash. */
    private static final LightCone FLASH = LightCone.round(6, 12, 3.5, .5);
    /**
     * RGB multipliers for the flash, scaled by the flame level in flash; at level 1 the light is
     * (1, .5, .16).
     */
    private static final float[] ORANGE = {1, .5f, .16f};
    /** Most trucks lit by their flames at once, nearest first. */
    private static final int MAX_LIT = 3;

    /**
     * Written to only when the volume shader fails to load.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One flame at one exhaust tip. age counts ticks from 0 and the flame is dropped when it
     * reaches life; size scales length and light; frame is the first sprite column of its
     * animation.
     */
    private static final class Flame {
        int age, life;
        float size;
        int frame;
        float seed; // phase offset for the volume shader's animation
    }

    /**
     * Per-truck trigger memory, carried from one tick to the next.
     */
    private static final class State {
        float pedal;               // last tick's throttle, for the lift detection
        boolean shifting;          // shiftTotal > 0 last tick, to fire on the edge, not the hold
        /** Pops still to fire in the current burst. */
        int burst;
        /**
         * Decremented every tick of a burst; a pop fires once it reaches 0 or below.
         */
        int next; // ticks until the next pop of the burst
        /**
         * Reset to 0 whenever the limiter condition lapses, so the first tick back against the cut
         * barks at once.
         */
        int limiter; // ticks until the next limiter bark
        // one slot per exhaust tip
        Flame[] flames = new Flame[0];
    }

    /**
     * Filled in tick and read by render and lights. Weak keys let a truck that is no longer
     * referenced elsewhere fall out, on top of the explicit pruning in tick.
     */
    private static final Map<PickupTruckEntity, State> STATES = new WeakHashMap<>();

    /**
     * Developer switch: instead of the normal triggers, pop again whenever a tip has no flame.
     */
    public static volatile boolean devPops = false;

    /** Volume shader for the flames; null if it failed to load. */
    private static volatile ShaderInstance volume;

    /**
     * Mod-bus listeners that run once at startup: load the volume shader and hook the flash lights
     * in.
     */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        /**
         * Builds the program on the POSITION-only format; the callback stores it in volume once
         * registered. Any exception leaves volume null, and render then falls back to sprites.
         */
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "afl_backfire_flame"),
                                DefaultVertexFormat.POSITION),
                        shader -> volume = shader);
            } catch (Exception e) {
                // Without the volume shader the flames are drawn as flat sprites.
                volume = null;
                LOGGER.warn("Backfire flames: no volume program ({}); flat sprites instead", e.toString());
            }
        }

        /**
         * Makes lights run alongside the other dynamic light sources.
         */
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            DynamicLights.register(TruckBackfire::lights);
        }
    }

    // ---- simulation -------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Runs once per client tick, after the game tick.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Entity camera = mc.getCameraEntity();
        // Returning while paused freezes flame ages, so the flames hold still on the pause screen.
        if (level == null || camera == null || mc.isPaused()) return;

        // Drops trucks that were removed or belong to another level, for example after a change of
        // dimension.
        STATES.keySet().removeIf(v -> v.isRemoved() || v.level() != level);

        for (Entity entity : level.entitiesForRendering()) {
            // Only trucks whose vehicle type enables backfires.
            if (!(entity instanceof PickupTruckEntity truck) || !truck.vehicleType().backfire) continue;
            // Beyond RANGE (64 blocks, compared squared against 4096), trucks are not stepped, so
            // their flames stop ageing; render and lights skip them by the same distance.
            if (truck.distanceToSqr(camera) >= RANGE * RANGE) continue;
            step(level, truck, STATES.computeIfAbsent(truck, v -> new State()));
        }
    }

    /**
     * Per-tick update for one truck: age the flames, record pedal and shift edges, then run the
     * triggers in order (dev mode, lift-off burst, overrun, limiter, upshift). Several pops can
     * fire in one tick.
     */
    private static void step(ClientLevel level, PickupTruckEntity truck, State s) {
        // One flame slot per exhaust tip; start fresh when the number of tips changes.
        double[][] tips = truck.pts().exhaust();
        // A fresh array drops every live flame whenever the number of tips changes.
        if (s.flames.length != tips.length) s.flames = new Flame[tips.length];
        for (int i = 0; i < s.flames.length; i++) {
            // Age is incremented before the test. A flame born with life 2 at age 0 survives the
            // next step at age 1 and is cleared on the one after, when age reaches 2.
            if (s.flames[i] != null && ++s.flames[i].age >= s.flames[i].life) s.flames[i] = null;
        }

        float pedal = truck.throttlePedal();
        // Last tick's pedal is read before it is overwritten, so a lift compares the previous tick
        // with this one.
        float was = s.pedal;
        s.pedal = pedal;
        boolean shifting = truck.shiftTotal() > 0;
        // True only on the first tick that shiftTotal is positive.
        boolean shiftStart = shifting && !s.shifting;
        s.shifting = shifting;

        // The pedal and shift memory is updated before this return, so a restart does not see a
        // stale lift. Clearing burst stops it from resuming.
        if (!truck.engineRunning()) { s.burst = 0; return; } // nothing to explode with

        if (devPops) {
            // Emit only if some tip has no flame left.
            boolean out = false;
            // Fires when any slot is empty; with no tips at all, out stays false and nothing
            // fires.
            for (Flame f : s.flames) out |= f == null;
            if (out) pop(level, truck, s, tips, false);
            return;
        }
        VehicleSpec spec = truck.spec();
        double rpm = truck.tachometer(1);
        // Where the revs sit between idle and cut. With idle 800 and cut 5800, 4000 rpm gives
        // 3200/5000 = 0.64, above HIGH. Math.max keeps the divisor at least 1 when the band is
        // zero or negative.
        double share = (rpm - spec.idleRpm) / Math.max(1, spec.cutRpm - spec.idleRpm);
        RandomSource r = level.random;

        // Lifting off the throttle at high revs starts a burst of pops, longer near the top of the band.
        if (was > .45f && pedal < .2f && share > HIGH) {
            // Above NEAR, nextInt(4) gives 1 to 4 pops, otherwise 1 to 2. The first pop waits 0 to
            // 2 ticks. The lift itself is the pedal falling from above .45 to below .2 between two
            // ticks.
            s.burst = 1 + r.nextInt(share > NEAR ? 4 : 2);
            s.next = r.nextInt(3);
        }
        // Back on the gas ends the burst.
        if (pedal > .4f) s.burst = 0;
        // With next at 0 from a fresh burst, the pre-decrement fires the first pop in the same
        // tick. 15% of burst pops are full, and later pops come 2 to 7 ticks apart.
        if (s.burst > 0 && --s.next <= 0) {
            pop(level, truck, s, tips, r.nextFloat() < .15f);
            s.burst--;
            s.next = 2 + r.nextInt(6);
        } else if (pedal < .05f && truck.gear() != 0 && share > HIGH && r.nextFloat() < .03f) {
            pop(level, truck, s, tips, false); // occasional pop on the overrun
        }
        // The limiter stammer: a pop every 3-7 ticks while held against the cut.
        if (pedal > .6f && rpm > spec.cutRpm - 200) {
            // Applies while the pedal is over .6 and the revs are within 200 of the cut. The first
            // such tick takes limiter from 0 to -1 and fires; after that, one pop every 3 to 7
            // ticks, 25% of them full.
            if (--s.limiter <= 0) {
                pop(level, truck, s, tips, r.nextFloat() < .25f);
                s.limiter = 3 + r.nextInt(5);
            }
        } else s.limiter = 0;
        // An upshift started under load at high revs: one pop.
        if (shiftStart && was > .5f && share > HIGH && truck.gear() >= 1
                && truck.shiftTarget() > truck.gear()) {
            // One pop on the first tick of a shift to a higher gear from gear 1 or above, with
            // last tick's pedal over .5 and revs above HIGH.
            pop(level, truck, s, tips, false);
        }
    }

    /** One discharge: pick the tips, start their flames, and hang a puff on each.
     *  @param full a bigger, longer flame, puff and sound */
    private static void pop(ClientLevel level, PickupTruckEntity truck, State s, double[][] tips, boolean full) {
        // Each tip is tried in order, and an existing flame in its slot is replaced, which
        // restarts it.
        RandomSource r = level.random;
        double[] o = truck.pts().exhaustOut();
        // The exhaust direction in world space at partial tick 1, meaning the truck's current
        // pose, normalized.
        Vec3 out = truck.frameDirection(o[0], o[1], o[2], 1).normalize();
        // Carry the truck's own motion into the puff so it does not lag behind a moving truck.
        double carX = truck.getX() - truck.xo, carZ = truck.getZ() - truck.zo;
        // The skip test lets the last tip be skipped only if an earlier tip fired, so at least one
        // always fires; with a single tip it never skips.
        boolean any = false;
        // Sums of the fired positions, averaged to place the sound.
        double sx = 0, sy = 0, sz = 0;
        int fired = 0;
        for (int i = 0; i < tips.length; i++) {
            // some tips may miss a shot, but at least one always fires
            if (r.nextFloat() < .12f && (any || i < tips.length - 1)) continue;
            any = true;
            Flame f = new Flame();
            // Full flames live 4 to 5 ticks and normal ones 2 to 4. Size is .7 to 1.2, times 1.7
            // for a full flame (1.19 to 2.04).
            f.life = full ? 4 + r.nextInt(2) : 2 + r.nextInt(3);
            f.size = .7f + .5f * r.nextFloat();
            if (full) f.size *= 1.7f;
            // Random starting column among the FRAMES animation columns, 0 to 5.
            f.frame = r.nextInt(FRAMES);
            f.seed = r.nextFloat() * 50;
            s.flames[i] = f;
            // The tip point pushed 0.1 along the exhaust direction.
            Vec3 at = truck.framePoint(tips[i][0], tips[i][1], tips[i][2], 1).add(out.scale(.1));
            sx += at.x; sy += at.y; sz += at.z;
            fired++;
            // Puff velocity is .1 (full: .16) along the exhaust, plus the truck's horizontal
            // motion this tick, plus .01 upward.
            double v = full ? .16 : .1;
            TruckExhaust.puff(level, at, out.x * v + carX, .01 + out.y * v, out.z * v + carZ,
                    full ? .09f : .06f, .12f, full ? .45f : .3f, 22 + r.nextInt(10));
        }
        // One sound per pop, placed at the middle of the tips that fired.
        Supplier<SoundEvent> sound = full ? truck.vehicleType().backfireBig : truck.vehicleType().backfireSound;
        // A vehicle type without a sound skips it. fired is 0 only with no tips, and the guard
        // also keeps the division below from dividing by zero.
        if (sound != null && fired > 0) {
            // Pitch varies from .92 to 1.08 and is drawn from the level's random; the sound
            // instance itself gets its own fresh RandomSource.
            Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.get(),
                    SoundSource.NEUTRAL, truck.vehicleType().backfireVolume,
                    .92f + .16f * r.nextFloat(), RandomSource.create(),
                    sx / fired, sy / fired, sz / fired));
        }
    }

    // ---- rendering --------------------------------------------------------------------------

    /**
     * Draws the flames after particles, outside any shadow pass: as shaded volumes when the volume
     * shader is loaded and no shader pack is active, otherwise as flat sprites.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for every stage; flames are drawn once, after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Flames are not drawn into a shader pack's shadow pass.
        if (ShaderCompat.activeShadowPass()) return;
        if (STATES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        // Flame ages are whole ticks; pt interpolates within the current tick.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        // Positions are made camera-relative before this matrix is applied.
        Matrix4f view = pose.last().pose();

        ShaderInstance vol = volume;
        // The early return keeps the sprites from also being drawn.
        if (vol != null && !ShaderCompat.shaderPackInUse()) {
            volumes(mc, vol, view, cam, pt);
            return;
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Fetched only once there is a flame to draw.
        VertexConsumer buf = null;
        // Only passed on to VertexNormals for the fixed up normal.
        Matrix3f normals = pose.last().normal();
        for (Map.Entry<PickupTruckEntity, State> e : STATES.entrySet()) {
            PickupTruckEntity truck = e.getKey();
            Flame[] flames = e.getValue().flames;
            // STATES can still hold such trucks until the next tick prunes them.
            if (truck.isRemoved() || truck.level() != mc.level || truck.distanceToSqr(cam) > RANGE * RANGE) continue;
            double[][] tips = truck.pts().exhaust();
            double[] o = truck.pts().exhaustOut();
            Vec3 axis = null;
            // Bounds on both arrays, because the tip count can change before step resizes the
            // slots.
            for (int i = 0; i < flames.length && i < tips.length; i++) {
                Flame f = flames[i];
                if (f == null) continue;
                // Fetched lazily so that no batch is opened when nothing burns.
                if (buf == null) buf = buffers.getBuffer(VehicleRenderTypes.BACKFIRE_FLAME);
                // One exhaust axis per truck, at the partial tick.
                if (axis == null) axis = truck.frameDirection(o[0], o[1], o[2], pt).normalize();
                Vec3 tip = truck.framePoint(tips[i][0], tips[i][1], tips[i][2], pt);
                tongue(buf, view, normals, cam, tip, axis, f, pt);
            }
        }
        // Flushes only this render type, so the flames land in this stage.
        if (buf != null) buffers.endBatch(VehicleRenderTypes.BACKFIRE_FLAME);
    }

    /**
     * Draws each flame as a box around it with the volume shader, which shapes the flame inside the
     * box from the per-flame uniforms. Additive blending, depth tested but not written.
     */
    private static void volumes(Minecraft mc, ShaderInstance sh, Matrix4f view, Vec3 cam, float pt) {
        // GL state is set before the first flame drawn and restored only if something was drawn.
        boolean drawing = false;
        for (Map.Entry<PickupTruckEntity, State> e : STATES.entrySet()) {
            PickupTruckEntity truck = e.getKey();
            Flame[] flames = e.getValue().flames;
            if (truck.isRemoved() || truck.level() != mc.level || truck.distanceToSqr(cam) > RANGE * RANGE) continue;
            double[][] tips = truck.pts().exhaust();
            double[] o = truck.pts().exhaustOut();
            Vec3 axis = null, side = null, up = null;
            for (int i = 0; i < flames.length && i < tips.length; i++) {
                Flame f = flames[i];
                if (f == null) continue;
                // t is the used fraction of life and bright = (1 - t)^0.6. For life 4, age 2 and
                // pt .5, t = .625 and bright is about .555.
                float t = Math.min(1, (f.age + pt) / f.life), bright = (float) Math.pow(1 - t, .6);
                if (bright <= .01f) continue;
                if (axis == null) {
                    axis = truck.frameDirection(o[0], o[1], o[2], pt).normalize();
                    // Uses world up for the cross product unless the axis is near vertical (|y| ≥
                    // .9); there it switches to x so the result cannot vanish.
                    side = axis.cross(Math.abs(axis.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                    // Completes an orthonormal frame with axis and side.
                    up = side.cross(axis).normalize();
                }
                if (!drawing) {
                    drawing = true;
                    RenderSystem.setShader(() -> sh);
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    // Additive colour (source plus destination); the destination alpha is kept as
                    // it was.
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE,
                            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
                    // View is set once; the per-flame uniforms below change before each box is
                    // drawn.
                    sh.safeGetUniform("View").set(view);
                }
                // The flame grows quickly to full length, then shortens a little as it dies.
                Vec3 base = truck.framePoint(tips[i][0], tips[i][1], tips[i][2], pt)
                        .subtract(axis.scale(INSIDE)).subtract(cam);
                // Length starts at .55 of full at age 0 and reaches full once age plus pt passes
                // .75, then shrinks by up to 30% with t. Size 1, age 1, pt 0, life 4: t = .25, so
                // L = .62 × .925 ≈ .574.
                double L = LENGTH * f.size * Math.min(1, .55 + (f.age + pt) * .6) * (1 - .3 * t);
                // Half-width of the box across the axis, 30% of the length.
                double rad = L * BOX;
                // The camera in the flame's own frame (base is already camera-relative).
                double localX = -base.dot(axis), localY = -base.dot(side), localZ = -base.dot(up);
                // The camera counts as inside when it lies within the box grown by NEAR_BOX on
                // every side.
                boolean inside = localX > -NEAR_BOX && localX < L + NEAR_BOX
                        && Math.abs(localY) < rad + NEAR_BOX && Math.abs(localZ) < rad + NEAR_BOX;
                sh.safeGetUniform("Origin").set((float) base.x, (float) base.y, (float) base.z);
                sh.safeGetUniform("Axis").set((float) axis.x, (float) axis.y, (float) axis.z);
                sh.safeGetUniform("Side").set((float) side.x, (float) side.y, (float) side.z);
                sh.safeGetUniform("Up").set((float) up.x, (float) up.y, (float) up.z);
                sh.safeGetUniform("Shape").set((float) L, (float) rad,
                        (f.age + pt) / 20f + f.seed, bright);
                sh.safeGetUniform("Inside").set(inside ? 1f : 0f);
                // box draws immediately with the current uniforms, so each flame is its own draw
                // call.
                box(base, axis, side, up, L, rad);
            }
        }
        // Puts back the default blend, depth writes and culling that the other rendering expects.
        if (drawing) {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Draws the box from base to base + axis·len, ±rad along side and up, every face wound outward. */
    private static void box(Vec3 base, Vec3 axis, Vec3 side, Vec3 up, double len, double rad) {
        // corner bits: 1 = far end, 2 = +side, 4 = +up
        Vec3[] c = new Vec3[8];
        // Bit 1 picks the near or far end, bit 2 -side or +side, bit 4 -up or +up; corner 7 is
        // far, +side, +up.
        for (int k = 0; k < 8; k++) {
            c[k] = base.add(axis.scale((k & 1) == 0 ? 0 : len)).add(side.scale((k & 2) == 0 ? -rad : rad))
                    .add(up.scale((k & 4) == 0 ? -rad : rad));
        }
        // The box centre, used to tell which way each face points.
        Vec3 mid = base.add(axis.scale(len / 2));
        // Position-only quads; the volume shader does the shaping and colour.
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        for (int[] q : FACES) {
            Vec3 p0 = c[q[0]], p1 = c[q[1]], p2 = c[q[2]], p3 = c[q[3]];
            // A normal from the first three corners of the face.
            Vec3 n = p1.subtract(p0).cross(p2.subtract(p0));
            // Compares that normal with the direction from the centre to the face centre (midpoint
            // of the p0 to p2 diagonal). If it points inward, p1 and p3 are swapped to reverse the
            // winding.
            boolean out = n.dot(p0.add(p2).scale(.5).subtract(mid)) > 0;
            corner(bb, p0);
            corner(bb, out ? p1 : p3);
            corner(bb, p2);
            corner(bb, out ? p3 : p1);
        }
        // Draws with whichever shader RenderSystem currently has, here the volume shader.
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /**
     * Each row is one face's four corners in order around its edge: near end, far end, -side,
     * +side, -up, +up.
     */
    private static final int[][] FACES = {{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2},
            {4, 5, 7, 6}};

    /**
     * Coordinates are already camera-relative and are written without a matrix; the View uniform
     * transforms them.
     */
    private static void corner(BufferBuilder bb, Vec3 p) {
        bb.addVertex((float) p.x, (float) p.y, (float) p.z);
    }

    /**
     * Flat fallback: a strip along the flame axis turned towards the camera, plus a glow at the
     * nozzle facing the camera.
     */
    private static void tongue(VertexConsumer buf, Matrix4f matrix, Matrix3f normals,
                               Vec3 cam, Vec3 tip, Vec3 axis, Flame f, float pt) {
        float t = Math.min(1, (f.age + pt) / f.life);
        float bright = (float) Math.pow(1 - t, .6);
        // Skips flames that have almost faded.
        if (bright <= .01f) return;
        // Same length curve as the volume path.
        double L = LENGTH * f.size * Math.min(1, .55 + (f.age + pt) * .6) * (1 - .3 * t);
        Vec3 base = tip.subtract(axis.scale(INSIDE));

        Vec3 view = base.subtract(cam);
        double d = view.length();
        // A camera sitting on the flame base gives no view direction.
        if (d < 1e-4) return;
        view = view.scale(1 / d);

        // (1) the strip: widest seen side-on, fading as the view runs down the axis.
        Vec3 side = axis.cross(view);
        // 0 when the flame is seen side-on, 1 when looking straight down its axis.
        double cosv = Math.abs(axis.dot(view));
        // The cross product vanishes when the view runs along the axis; the strip is then skipped
        // and only the glow draws.
        if (side.lengthSqr() > 1e-6) {
            side = side.normalize().scale(L * WIDTH / 2);
            // Advances one column per tick from the random start, wrapping over the FRAMES used
            // columns out of CELLS. Frame 5 at age 2 gives 7 % 6 = 1, so u runs from .125 to .25.
            int frame = (f.frame + f.age) % FRAMES;
            float u0 = frame / (float) CELLS, u1 = (frame + 1) / (float) CELLS;
            // Full brightness up to cosv .25, then falling linearly to .25 of bright at cosv 1.
            float c = bright * (float) Math.min(1, 1.25 - cosv);
            // The strip runs from the base (v 1) to L along the axis (v 0).
            Vec3 top = base.add(axis.scale(L));
            quad(buf, matrix, normals, cam, base.subtract(side), base.add(side), top.add(side), top.subtract(side),
                    u0, u1, 1, 0, c);
        }

        // (2) the nozzle glow: larger and brighter when seen down the axis.
        Vec3 up = Math.abs(view.y) < .95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // A camera-facing frame; x replaces world up when the view is near vertical.
        Vec3 right = view.cross(up).normalize();
        up = right.cross(view).normalize();
        // Radius .16 × size, scaled from .8 side-on to 1.4 end-on.
        double rad = .16 * f.size * (.8 + .6 * cosv);
        // The glow centre sits .06 × size out from the tip.
        Vec3 mid = tip.add(axis.scale(.06 * f.size));
        Vec3 rx = right.scale(rad), uy = up.scale(rad);
        // From .55 of bright side-on to full end-on.
        float g = bright * (float) (.55 + .45 * cosv);
        // Samples the column starting at u .75, past the FRAMES animation columns, over v 0 to .5.
        quad(buf, matrix, normals, cam, mid.subtract(rx).subtract(uy), mid.add(rx).subtract(uy), mid.add(rx).add(uy),
                mid.subtract(rx).add(uy), .75f, .875f, .5f, 0, g);
    }

    private static void quad(VertexConsumer buf, Matrix4f matrix, Matrix3f normals, Vec3 cam, Vec3 a, Vec3 b, Vec3 c,
                             Vec3 d, float u0, float u1, float vBottom, float vTop, float grey) {
        // Clamps grey to 0 to 1 and scales it to a 0 to 255 value used for all three colour
        // channels, with alpha always 255; .555 gives 142.
        int k = Math.round(Math.min(1, Math.max(0, grey)) * 255);
        vertex(buf, matrix, normals, cam, a, u0, vBottom, k);
        vertex(buf, matrix, normals, cam, b, u1, vBottom, k);
        vertex(buf, matrix, normals, cam, c, u1, vTop, k);
        vertex(buf, matrix, normals, cam, d, u0, vTop, k);
    }

    private static void vertex(VertexConsumer buf, Matrix4f matrix, Matrix3f normals, Vec3 cam, Vec3 p, float u,
                               float v, int k) {
        // Camera-relative position through the pose matrix, drawn at full brightness (the packed
        // full light value) with a fixed up normal.
        VertexNormals.put(buf.addVertex(matrix, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                        .setColor(k, k, k, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880),
                normals, 0f, 1f, 0f);
    }

    // -------------------------------------------------------------- lighting (registered at setup)

    /** Adds a flash for the nearest trucks that have a live flame. */
    private static void lights(DynamicLights.Lights out, ClientLevel level, Vec3 camera, float pt) {
        // Called by DynamicLights.
        if (STATES.isEmpty()) return;

        // Trucks in range on this level with at least one live flame.
        List<PickupTruckEntity> lit = new ArrayList<>();
        for (Map.Entry<PickupTruckEntity, State> e : STATES.entrySet()) {
            PickupTruckEntity t = e.getKey();
            if (t.isRemoved() || t.level() != level || t.distanceToSqr(camera) > RANGE * RANGE) continue;
            for (Flame fl : e.getValue().flames) if (fl != null) { lit.add(t); break; }
        }
        // Nearest first, so that only the closest MAX_LIT trucks get a flash.
        lit.sort(Comparator.comparingDouble(t -> t.distanceToSqr(camera)));
        for (int i = 0; i < Math.min(lit.size(), MAX_LIT); i++) flash(out, lit.get(i), STATES.get(lit.get(i)), pt);
    }

    private static void flash(DynamicLights.Lights out, PickupTruckEntity t, State s, float pt) {
        double[][] tips = t.pts().exhaust();
        double[] o = t.pts().exhaustOut();
        // The exhaust axis at the partial tick, along which the light is pushed into the flame.
        Vec3 axis = t.frameDirection(o[0], o[1], o[2], pt).normalize();
        // One light at the average of the live flames, as bright as the brightest of them.
        double x = 0, y = 0, z = 0;
        int n = 0;
        // (1 - t)^0.8 times the size capped at 1.3. A full flame of size 1.7 at t = .5 gives about
        // .574 × 1.3 ≈ .75.
        float level = 0;
        for (int i = 0; i < s.flames.length && i < tips.length; i++) {
            Flame f = s.flames[i];
            if (f == null) continue;
            float tk = Math.min(1, (f.age + pt) / f.life);
            level = Math.max(level, (float) Math.pow(1 - tk, .8) * Math.min(1.3f, f.size));
            // Each flame's point is pushed BOX × size along the exhaust, into the flame body.
            Vec3 p = t.framePoint(tips[i][0], tips[i][1], tips[i][2], pt).add(axis.scale(BOX * f.size));
            x += p.x; y += p.y; z += p.z;
            n++;
        }
        // n stays 0 if no slot within the tip count holds a flame.
        if (n == 0 || level < .02f) return;
        x /= n; y /= n; z /= n;

        // Computed once at the averaged point and shared by every spot.
        int occ = out.occluder(x, y, z);
        float r = ORANGE[0] * level, g = ORANGE[1] * level, b = ORANGE[2] * level;

        // cabView holds only when the camera entity rides this truck in first person.
        if (cabView(t)) {
            // From the driver's seat, one spot pointing out along the exhaust.
            Vec3 across = axis.cross(new Vec3(0, 1, 0));
            // A horizontal side vector; x is the fallback when the exhaust points straight up or
            // down.
            Vec3 side = across.lengthSqr() > 1e-6 ? across.normalize() : new Vec3(1, 0, 0);
            out.spot(FLASH, x, y, z, axis, side, r, g, b, occ);
        } else {
            // Otherwise one spot straight down and one straight up.
            Vec3 up = new Vec3(1, 0, 0);
            // The two opposite spots share the x axis as their reference direction.
            out.spot(FLASH, x, y, z, new Vec3(0, -1, 0), up, r, g, b, occ);
            out.spot(FLASH, x, y, z, new Vec3(0, 1, 0), up, r, g, b, occ);
        }
    }

    private static boolean cabView(PickupTruckEntity t) {
        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity();
        // True only for the truck the camera entity rides, in a first-person camera mode.
        return cam != null && cam.getVehicle() == t && mc.options.getCameraType().isFirstPerson();
    }

}
