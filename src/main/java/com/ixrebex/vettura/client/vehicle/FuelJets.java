/*
 * Listens to the client's level-render event and, each frame, walks every rendered pickup truck
 * within range that has tank holes, tracing one ribbon for each hole whose jet speed is positive.
 * Truck points are moved from the tick position to the interpolated render position and made
 * camera-relative before vertices go through the stage's pose. The translucent buffer is fetched
 * on the first drawable jet and flushed once at the end, so a frame without jets touches no
 * buffer. Colour is chosen per truck from its fuel, and light per hole from the block at the
 * launch point.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Fuel squirting out of punched tanks, drawn as a gravity-bent ribbon.
 * Each jet is a ballistic parabola from the hole down to the truck's base
 * height, launched with the jet speed VehicleDamage reports for the hole,
 * so the arc, drop and reach vary per hole. The parabola is split into
 * STEPS view-facing quads whose width grows and whose alpha fades toward
 * the tip, and which stream along v with the jet's speed. All jets share
 * one translucent buffer; the simulation is only read. Skipped during a
 * shader pack's shadow pass.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class FuelJets {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/fuel_jet.png");
    /**
     * Cull distance in blocks, compared against the squared camera distance, so trucks up to 4096
     * squared blocks away are drawn.
     */
    private static final double RANGE = 64.0;
    /** Pane subdivisions of the parabola. */
    private static final int STEPS = 14;
    /** Base half-width in blocks; widens toward the tip. */
    private static final float WIDTH = 0.016f;
    private static final float SPREAD = 2.2f;

    private FuelJets() {
    }

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // The event fires for every stage of the frame; without this check the jets would be drawn
        // several times.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ShaderCompat.activeShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Animation clock in seconds: ticks plus the partial tick, over 20 ticks per second. Tick
        // 200 with pt 0.5 gives 10.025.
        double now = (mc.level.getGameTime() + (double) pt) / 20.0;
        PoseStack ps = event.getPoseStack();
        Matrix4f pose = ps.last().pose();
        Matrix3f nrm = ps.last().normal();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        // Stays null until a jet is actually drawn; that null later decides whether the batch is
        // ended.
        VertexConsumer vc = null;

        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof PickupTruckEntity truck)) continue;
            if (truck.damage().tankHoles().isEmpty() || truck.distanceToSqr(cam) > RANGE * RANGE) continue;
            // Offset from the tick position to the interpolated render position.
            Vec3 shift = truck.getPosition(pt).subtract(truck.position());

            // Diesel gets a deeper amber and every other fuel a paler tint, in 0 to 255 channels.
            boolean diesel = truck.vehicleType().fuel == Fuel.DIESEL;
            int cr = diesel ? 236 : 255;
            int cg = diesel ? 204 : 222;
            int cb = diesel ? 112 : 160;

            for (VehicleDamage.TankHole h : truck.damage().tankHoles()) {
                double speed = truck.damage().jetSpeed(h);
                // A hole with zero or negative speed emits nothing and never causes the buffer to
                // be fetched.
                if (speed <= 0.0) continue;
                if (vc == null) {
                    vc = buf.getBuffer(RenderType.entityTranslucent(TEXTURE));
                }
                // Launch point and initial velocity along the hole's normal.
                Vec3 p0 = truck.point(h.f(), h.r(), h.y()).add(shift);
                // The normal goes through the same truck.point mapping as the hole, and the shift
                // cancels in the subtraction.
                Vec3 dir = truck.point(h.f() + h.nf(), h.r() + h.nr(), h.y() + h.ny())
                        .add(shift).subtract(p0).normalize();
                Vec3 vel = dir.scale(speed);
                // Time of flight until the jet falls back to the truck's base height.
                double drop = Math.max(0.05, p0.y - (truck.getY() + shift.y));
                // Positive root of y0 + vy t - 9.81 t^2 / 2 = base. With vy = 0 and drop 1.226, T
                // = sqrt(24.05) / 9.81, about 0.5 s.
                double T = (vel.y + Math.sqrt(vel.y * vel.y + 2.0 * 9.81 * drop)) / 9.81;

                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(p0));
                Vec3 prev = p0.subtract(cam);
                double u0 = 0.0;
                // Scrolls v by 2 * speed per second. Since v runs two units per block, the texture
                // moves speed blocks per second: speed 3 gives 6 units, or 3 blocks.
                double flow = now * speed * 2.0; // v offset -> stream along the jet
                for (int i = 1; i <= STEPS; i++) {
                    double ta = T * (i - 1) / STEPS;
                    double tb = T * i / STEPS;
                    Vec3 pa = prev;
                    // Each end is sampled from the launch point at time tb rather than stepped
                    // from pa, so rounding error does not build up along the ribbon.
                    Vec3 pb = p0.add(vel.scale(tb)).add(0, -0.5 * 9.81 * tb * tb, 0).subtract(cam);

                    Vec3 seg = pb.subtract(pa);
                    double len = seg.length();
                    // Crossing the segment with the camera-to-point vector gives an axis across
                    // the line of sight, so the quad faces the viewer.
                    Vec3 side = seg.cross(pa);
                    // A segment that is too short, or that points straight at the camera, is
                    // skipped. It still advances prev, but u0 does not grow.
                    if (len < 1.0e-5 || side.lengthSqr() < 1.0e-12) {
                        prev = pb;
                        continue;
                    }
                    side = side.normalize(); // billboard in the view pane

                    float fa = (i - 1) / (float) STEPS;
                    float fb = i / (float) STEPS;
                    // Half-width grows quadratically, up to 2.2 times WIDTH at the tip: fb = 1
                    // gives 0.0352 blocks.
                    float wa = WIDTH * (1.0f + 1.2f * fa * fa); // widens toward the tip
                    float wb = WIDTH * (1.0f + 1.2f * fb * fb);
                    float va = (float) (u0 * 2.0 - flow);
                    float vb = (float) ((u0 + len) * 2.0 - flow);
                    // Alpha falls linearly from 205 at the hole to 120 at the tip. fa = 0.5 gives
                    // 162.5, rounded to 163.
                    int aa = Math.round(205f - 85f * fa);
                    int ab = Math.round(205f - 85f * fb);
                    // Vertices go start-right, start-left, end-left, end-right, with u 1 on one
                    // edge and 0 on the other, making one quad per segment.
                    put(vc, pose, nrm, pa.add(side.scale(wa)), 1, va, cr, cg, cb, aa, light);
                    put(vc, pose, nrm, pa.subtract(side.scale(wa)), 0, va, cr, cg, cb, aa, light);
                    put(vc, pose, nrm, pb.subtract(side.scale(wb)), 0, vb, cr, cg, cb, ab, light);
                    put(vc, pose, nrm, pb.add(side.scale(wb)), 1, vb, cr, cg, cb, ab, light);

                    u0 += len;
                    prev = pb;
                }
            }
        }
        // Ends only a batch that was fetched, drawing every truck's jets in one call.
        if (vc != null) {
            buf.endBatch(RenderType.entityTranslucent(TEXTURE));
        }
    }

    /**
     * Writes one entity-format vertex: position through the pose, then colour, uv, no overlay and
     * packed light.
     */
    private static void put(VertexConsumer vc, Matrix4f pose, Matrix3f nrm, Vec3 p,
                            float u, float v, int r, int g, int b, int a, int light) {
        // Fixed up-facing normal for the whole ribbon.
        VertexNormals.put(vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                        .setColor(r, g, b, a).setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light),
                nrm, 0f, 1f, 0f);
    }
}
