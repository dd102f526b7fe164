/*
 * Widens the field of view and, when a streak program loaded, draws a full-screen streak pass
 * while the local player rides the pickup truck in their own view. Each ComputeFov event runs
 * step, which smooths the truck speed into the shared amount and gain values that every other
 * handler reads. During level rendering a terrain depth copy is taken at the cutout stage and a
 * glass depth copy comes in through the public beforeGlass. The AFTER_LEVEL stage consumes and
 * resets both, then binds them with a scene copy to the streak shader. Any runtime error in the
 * streak path sets failed, which nothing here clears, while the widening carries on.
 */
package com.ixrebex.vettura.client.camera;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.rain.WindshieldRenderer;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Speed feel for the truck: the view widens as it gains pace, and at speed the
 * picture outside a box around the truck smears into streaks while the inside
 * of the box stays sharp. Nothing here touches the simulation.
 *
 * <p>Depth is copied just before the glass goes in and after the cutout blocks;
 * the full-screen streak pass runs once the level is drawn.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class SpeedCamera {

    private static final Logger LOGGER = LogUtils.getLogger();

    // --- tuning; blocks/second and degrees ----------------------------------
    /** Speed where the widening and streaks begin. */
    private static final double START = 15;
    /** At this much speed the view is open and settled. */
    private static final double FULL = 70;
    /** Exponent easing into the effect. */
    private static final double CURVE = 0.8;

    /**
     * Degrees added at full amount, with the cab value used in first person and the chase value
     * otherwise.
     */
    private static final float FOV_CHASE = 16f;
    private static final float FOV_CAB = 11f;
    /** Extra while the truck is gaining speed, not from speed itself. */
    private static final float FOV_GAIN = 3f;
    /** Gain in speed per second at which FOV_GAIN is fully applied. */
    private static final float GAIN = 6f;
    /** Widest the view opens to, unless the player's own setting is already wider. */
    private static final float FOV_MOST = 125f;
    /**
     * Streak strengths at full amount for the chase and cab views, scaled by amount and sent as
     * the Strength uniform.
     */
    private static final float BLUR_CHASE = 0.11f;
    private static final float BLUR_CAB = 0.13f;
    /** Debug override of the truck speed; negative reads the entity. */
    public static volatile double devSpeed = -1;

    /**
     * Written from the shader registration callback and read by the render handlers, hence
     * volatile; null means only the view widens.
     */
    private static volatile ShaderInstance blur;
    /**
     * Once set by any thrown streak step, the depth copies and streak pass are skipped from then
     * on; step and fov are not gated by it.
     */
    private static boolean failed;

    /**
     * Zero means no earlier frame, so the first step gets dt 0 and returns without changing
     * anything.
     */
    private static long lastNanos;
    /**
     * Smoothed truck speed; speedWas holds the previous frame's value so step can take the rate of
     * change.
     */
    private static double speed;
    private static double speedWas;
    /** 0 leaves the view untouched, 1 is full effect. */
    private static float amount;
    /** Effect from gaining speed, 0 to 1. */
    private static float gain;

    private SpeedCamera() {
    }

    /** Registers the streak program on the mod bus. */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Programs {
        private Programs() {
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // The callback stores the compiled program; if building it throws, blur stays null and
            // every streak path bails out early.
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("vettura", "speed_blur"),
                                DefaultVertexFormat.POSITION),
                        program -> blur = program);
            } catch (Exception e) {
                blur = null;
                LOGGER.warn("Vettura speed camera: no streak program ({}); the view still widens",
                        e.toString());
            }
        }
    }

    /** Depth copied just before the glass is drawn, or -1. */
    private static int glassDepth = -1;
    /** Depth copied after the cutout blocks: the terrain alone, or -1. */
    private static int terrainDepth = -1;

    /** A view-space direction for the shader, already unit length. */
    private static Vector3f axis(Matrix4f view, Vec3 world) {
        // The view matrix holds rotation only, so directions pass through unchanged in length
        // apart from rounding; normalizing gives the shader a clean unit axis.
        return view.transformDirection(new Vector3f(
                (float) world.x, (float) world.y, (float) world.z)).normalize();
    }

    /** Keeps a copy of the depth in the instant before the glass goes in. */
    public static void beforeGlass() {
        // Reset first so any early return leaves -1, which stage reads as no glass copy and
        // answers with the scene depth instead.
        glassDepth = -1;
        // Uses the same gates as stage, so a copy is only made on frames where the streak pass can
        // still run.
        if (blur == null || failed || amount < 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        if (ridden(mc) == null || !VetturaClientConfig.speedCamera()) return;
        try {
            glassDepth = com.ixrebex.vettura.client.rain.WindshieldRenderer.copyDepth(mc.getMainRenderTarget());
        } catch (RuntimeException e) {
            failed = true;
            LOGGER.error("Vettura speed camera: the streaks switched off after an error", e);
        }
    }

    /** Keeps a copy of the terrain depth once the cutout blocks are drawn; skipped in shadow passes. */
    private static void afterTerrain() {
        terrainDepth = -1;
        // When ShaderCompat reports a shadow pass no copy is made, and terrainDepth stays -1.
        if (blur == null || failed || amount < 0.01f || ShaderCompat.activeShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (ridden(mc) == null || !VetturaClientConfig.speedCamera()) return;
        try {
            terrainDepth = WindshieldRenderer.copyTerrainDepth(mc.getMainRenderTarget());
        } catch (RuntimeException e) {
            failed = true;
            LOGGER.error("Vettura speed camera: the streaks switched off after an error", e);
        }
    }

    /** The truck the local player rides while viewing through their own eyes, or null. */
    private static PickupTruckEntity ridden(Minecraft mc) {
        // Requires the camera entity to be the player, so viewing through another entity turns the
        // whole effect off.
        return mc.player != null && mc.getCameraEntity() == mc.player
                && mc.player.getVehicle() instanceof PickupTruckEntity t ? t : null;
    }

    /** The camera's rotation as a view matrix. */
    public static Matrix4f view(Camera camera) {
        // Rotation only, pitch then yaw turned by 180 degrees; positions must be made
        // camera-relative before use, as stage does with the camera position.
        return new Matrix4f()
                .rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180f));
    }

    private static void step(Minecraft mc) {
        long now = System.nanoTime();
        // Frame gap in seconds, capped at 0.1 so a stall of, say, 250 ms counts as 0.1 and the
        // easing cannot overshoot.
        double dt = lastNanos == 0 ? 0 : Math.min(0.1, (now - lastNanos) / 1_000_000_000.0);
        lastNanos = now;
        // lastNanos is updated before this return, so leaving a pause does not produce one huge
        // step.
        if (mc.isPaused() || dt <= 0) return;
        PickupTruckEntity truck = ridden(mc);
        // Speed falls to 0 when off the truck or with the config off, so the effect eases out
        // instead of vanishing in one frame.
        double v = truck == null || !VetturaClientConfig.speedCamera() ? 0
                : devSpeed >= 0 ? devSpeed : truck.speed();
        // Moves toward the target at about 4 per second; at 60 fps dt is near 0.0167, closing
        // about 6.7 percent of the gap each frame.
        speed += (v - speed) * Math.min(1, dt * 4);
        // Carried speed is how fast the truck is gaining, not how fast it is.
        double gaining = (speed - speedWas) / dt;
        speedWas = speed;
        // Normalized between START and FULL, then curved: at a smoothed speed of 42.5, (42.5 - 15)
        // / 55 = 0.5 and 0.5^0.8 is about 0.574.
        float want = (float) Math.pow(Mth.clamp((speed - START) / (FULL - START), 0, 1), CURVE);
        amount += (want - amount) * (float) Math.min(1, dt * 3);
        // Too slow to count as carrying it: a stop must not pop the frame open.
        float wantGain = truck == null || speed < 6 ? 0
                : (float) Mth.clamp(gaining / GAIN, 0, 1);
        // Eases at 2.5 per second; gaining 3 blocks per second each second gives wantGain 0.5, and
        // braking clamps to 0 rather than narrowing the view.
        gain += (wantGain - gain) * (float) Math.min(1, dt * 2.5);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Only the player's configured FOV is widened.
        if (!event.usedConfiguredFov()) return;
        Minecraft mc = Minecraft.getInstance();
        step(mc);
        // Below these thresholds the event is left alone, so the player's FOV is returned exactly.
        if (amount < 0.002f && gain < 0.002f) return;
        boolean cab = mc.options.getCameraType().isFirstPerson();
        // Chase view with base 70, amount 0.5 and gain 0.5 gives 70 + 8 + 1.5 = 79.5; a base of
        // 110 reaching 130 is cut to 125, while a base of 130 stays 130.
        double fov = event.getFOV() + (cab ? FOV_CAB : FOV_CHASE) * amount + FOV_GAIN * gain;
        // Capped at FOV_MOST, but a setting that is already wider is never narrowed.
        event.setFOV(Math.min(Math.max(event.getFOV(), FOV_MOST), fov));
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // The cutout stage only takes the terrain depth copy; the streak pass itself waits for
        // AFTER_LEVEL.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            afterTerrain();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Both copies are read and reset before any gate, so a skipped frame never leaves a stale
        // depth for the next one.
        int beforeGlass = glassDepth;
        int terrain = terrainDepth;
        glassDepth = -1;
        terrainDepth = -1;
        ShaderInstance sh = blur;
        if (sh == null || failed || amount < 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        PickupTruckEntity truck = ridden(mc);
        if (truck == null || !VetturaClientConfig.speedCamera()) return;
        try {
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            Matrix4f view = view(event.getCamera());
            Matrix4f projection = event.getProjectionMatrix();
            // Used to turn the box centre into a camera-relative offset, since the view matrix has
            // no translation.
            Vec3 cam = event.getCamera().getPosition();

            // Direction of travel, falling back to the truck's facing when it stands still.
            Vector3f way = new Vector3f((float) (truck.getX() - truck.xo), (float) (truck.getY() - truck.yo),
                    (float) (truck.getZ() - truck.zo));
            // Under 0.01 blocks of movement since the last tick, the truck's interpolated
            // orientation applied to (0, 0, -1) gives the direction instead.
            if (way.lengthSquared() < 1e-4f) {
                truck.orientation(pt, new Quaternionf()).transform(way.set(0, 0, -1));
            }
            way.normalize();
            // Way is sent in view space, the same space as the box axes and centre.
            view.transformDirection(way);

            float strength = (mc.options.getCameraType().isFirstPerson() ? BLUR_CAB : BLUR_CHASE) * amount;
            // At the lowest amount that passes the gate, 0.01, the chase strength is 0.0011, so
            // very weak frames stop here before any copy.
            if (strength < 0.002f) return;

            // With a terrain-only depth copy the kept box is larger and the shader
            // tests against the terrain depth; without one it uses the scene depth.
            boolean byTerrain = terrain >= 0;
            VehicleLayout layout = truck.layout();
            // framePoint takes along, across and up offsets in the truck frame, matching the
            // frameDirection axes below; mid is halfway between front and rear.
            double mid = (layout.front + layout.rear) / 2.0;
            // With terrain depth the box reaches 0.5 below the frame and 0.70 above the top;
            // without it, only from 0.15 up to 0.12 above the top.
            double floor = byTerrain ? -0.5 : 0.15;
            double roof = layout.top + (byTerrain ? 0.70 : 0.12);
            Vec3 c = truck.framePoint(mid, 0, (floor + roof) / 2.0, pt);
            Vector3f keep = view.transformDirection(new Vector3f(
                    (float) (c.x - cam.x), (float) (c.y - cam.y), (float) (c.z - cam.z)));
            // Half the world distance between front and rear points plus a margin, e.g. 2.5 + 0.30
            // = 2.8 with terrain depth.
            float halfLong = (float) truck.framePoint(layout.front, 0, 0, pt)
                    .distanceTo(truck.framePoint(layout.rear, 0, 0, pt)) / 2f + (byTerrain ? 0.30f : 0.10f);
            // Half the floor-to-roof span; with terrain depth and a top of 2.0 that is (2.7 + 0.5)
            // / 2 = 1.6.
            float halfHigh = (float) truck.framePoint(mid, 0, roof, pt)
                    .distanceTo(truck.framePoint(mid, 0, floor, pt)) / 2f;
            float halfWide = (float) layout.halfWidth + (byTerrain ? 0.70f : 0.15f);
            // The kept box is oriented with the truck; the shader does the
            // rotation per pixel.
            Vector3f across = axis(view, truck.frameDirection(0, 1, 0, pt));
            Vector3f up = axis(view, truck.frameDirection(0, 0, 1, pt));
            Vector3f ahead = axis(view, truck.frameDirection(1, 0, 0, pt));

            // Copy the scene first so the pass never samples the target it writes to.
            int[] scene = com.ixrebex.vettura.client.rain.WindshieldRenderer
                    .copyScene(mc.getMainRenderTarget());
            // Null from the scene copy skips this frame without setting failed.
            if (scene == null) return;

            // The full-screen quad must neither be hidden by depth nor write it, and with blending
            // off its output replaces the pixels; depth state is restored after the draw, blending
            // is not.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            sh.setSampler("Scene", scene[0]);
            // Without a glass copy both depth samplers fall back to the scene copy's depth,
            // scene[1].
            sh.setSampler("SceneDepth", beforeGlass >= 0 ? beforeGlass : scene[1]);
            sh.setSampler("TerrainDepth", byTerrain ? terrain : scene[1]);
            sh.safeGetUniform("ByTerrain").set(byTerrain ? 1f : 0f);
            // m00 and m11 scale x and y and m22, m32 map view depth to clip depth, enough to
            // rebuild view-space positions from a depth sample.
            sh.safeGetUniform("Projection").set(projection.m00(), projection.m11(),
                    projection.m22(), projection.m32());
            sh.safeGetUniform("Way").set(way.x, way.y, way.z);
            sh.safeGetUniform("Strength").set(strength);
            sh.safeGetUniform("KeepCenter").set(keep.x, keep.y, keep.z);
            sh.safeGetUniform("KeepX").set(across.x, across.y, across.z, halfWide);
            sh.safeGetUniform("KeepY").set(up.x, up.y, up.z, halfHigh);
            sh.safeGetUniform("KeepZ").set(ahead.x, ahead.y, ahead.z, halfLong);
            RenderSystem.setShader(() -> sh);
            // The four corners span -1 to 1 in both axes, the whole clip-space square.
            BufferBuilder b = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            b.addVertex(-1, -1, 0);
            b.addVertex(1, -1, 0);
            b.addVertex(1, 1, 0);
            b.addVertex(-1, 1, 0);
            BufferUploader.drawWithShader(b.buildOrThrow());
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        } catch (RuntimeException e) {
            // The pass is off from now on; the FOV widening in fov is unaffected.
            failed = true;
            LOGGER.error("Vettura speed camera: the streaks switched off after an error", e);
        }
    }
}
