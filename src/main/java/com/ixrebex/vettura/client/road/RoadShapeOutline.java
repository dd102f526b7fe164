/*
 * Draws the client-side selection outline for road shape blocks in place of the vanilla block
 * highlight. highlight cancels the normal box, moves the pose to the block's position relative to
 * the camera and hands every shape to draw. draw traces each shape's footprint polygon as a top
 * edge that follows the shape's height, a bottom edge at y = 0 and a vertical post at each corner,
 * plus an optional crease. line sends every segment to the lines buffer as a pair of vertices.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Replaces the block highlight of a road shape block with the outline of its shapes. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RoadShapeOutline {
    private RoadShapeOutline() {}

    @SubscribeEvent
    public static void highlight(RenderHighlightEvent.Block event) {
        BlockPos pos = event.getTarget().getBlockPos();
        Level level = event.getCamera().getEntity().level();
        // Any other block keeps the vanilla highlight, because the event is cancelled only after
        // this check passes.
        if (!(level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road)) return;
        event.setCanceled(true);

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shape coordinates are block-local, so shifting by block minus camera puts local (0, 0,
        // 0) at the block's lower corner in camera space.
        pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        VertexConsumer out = event.getMultiBufferSource().getBuffer(RenderType.lines());
        // Both matrices are read once after the translate and shared by every segment, so every
        // line gets the same transform.
        Matrix4f m = pose.last().pose();
        Matrix3f n = pose.last().normal();

        for (RoadShapeBlockEntity.Part part : road.parts()) {
            draw(out, m, n, part.shape());
        }
        // With a ground set, its parts are outlined as well.
        if (road.ground() != null) {
            for (RoadShape part : road.groundParts()) draw(out, m, n, part);
        }
        pose.popPose();
    }

    private static void draw(VertexConsumer out, Matrix4f m, Matrix3f n, RoadShape shape) {
        List<double[]> outline = shape.outline();
        // Fewer than three points cannot enclose an area, so such a shape draws nothing.
        if (outline.size() < 3) return;
        for (int i = 0; i < outline.size(); i++) {
            double[] a = outline.get(i);
            // The modulo wraps the last point back to the first and closes the polygon, for
            // example edge 3 → 0 on a four-point outline.
            double[] b = outline.get((i + 1) % outline.size());
            double ha = shape.height(a[0], a[1]);
            double hb = shape.height(b[0], b[1]);
            // Split the top edge where it crosses the x = z diagonal.
            double fa = a[0] - a[1], fb = b[0] - b[1];
            // A negative product means the endpoints lie on opposite sides of x = z. For a = (1,
            // 0) and b = (0, 1), fa = 1 and fb = −1, which gives t = 0.5 and a split at (0.5,
            // 0.5). The top then bends at the height sampled there instead of cutting straight
            // across a possible fold.
            if (fa * fb < 0) {
                double t = fa / (fa - fb);
                double x = a[0] + (b[0] - a[0]) * t;
                double z = a[1] + (b[1] - a[1]) * t;
                double h = shape.height(x, z);
                line(out, m, n, a[0], ha, a[1], x, h, z);
                line(out, m, n, x, h, z, b[0], hb, b[1]);
            } else {
                line(out, m, n, a[0], ha, a[1], b[0], hb, b[1]);
            }
            line(out, m, n, a[0], 0, a[1], b[0], 0, b[1]);   // bottom edge
            line(out, m, n, a[0], 0, a[1], a[0], ha, a[1]);  // corner posts
        }

        // When the slope differs on the two sides of the diagonal, draw the
        // crease along x = z over the stretch the shape keeps.
        double[] xSideSlope = shape.slope(0.75, 0.25);
        double[] zSideSlope = shape.slope(0.25, 0.75);
        if (Math.abs(xSideSlope[0] - zSideSlope[0]) > 1e-6
                || Math.abs(xSideSlope[1] - zSideSlope[1]) > 1e-6) {
            // Starting with lo above hi means a diagonal the shape never keeps draws nothing at
            // the hi > lo test, and so does one where only a single sample is kept.
            double lo = 1, hi = 0;
            // This takes 65 samples from 0 to 1 in steps of 1/64. The small tolerance makes sure t
            // = 1 itself is tested.
            for (double t = 0; t <= 1 + 1e-4; t += 1.0 / 64) {
                if (shape.keeps(t, t)) {
                    lo = Math.min(lo, t);
                    hi = Math.max(hi, t);
                }
            }
            if (hi > lo) line(out, m, n, lo, shape.height(lo, lo), lo,
                    hi, shape.height(hi, hi), hi);
        }
    }

    private static void line(VertexConsumer out, Matrix4f m, Matrix3f n,
                             double x0, double y0, double z0, double x1, double y1, double z1) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment would divide by zero when the direction is normalised below, so it
        // is dropped.
        if (l < 1e-6f) return;
        // For this render type the normal carries the line's unit direction. Both vertices get the
        // same direction and a translucent black colour.
        VertexNormals.put(out.addVertex(m, (float) x0, (float) y0, (float) z0).setColor(0f, 0f, 0f, 0.4f),
                n, dx / l, dy / l, dz / l);
        VertexNormals.put(out.addVertex(m, (float) x1, (float) y1, (float) z1).setColor(0f, 0f, 0f, 0.4f),
                n, dx / l, dy / l, dz / l);
    }
}
