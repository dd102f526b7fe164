/*
 * Shows, each frame after translucent blocks, where a road-planner paint would go. It draws only
 * while the planner is held in painting mode and no road edit or template capture is active.
 * pieces() builds the selected marking as polygons in a local across/along frame with UVs, and
 * cut() trims a line's repeating periods to the strip's ends. The stage handler places those
 * polygons at an anchor snapped to an eighth of a block and a facing snapped to one of sixteen
 * directions, tilts them to the road slope or the drag's rise, and draws them as textured,
 * full-bright, double-sided triangles.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** What a paint will do before it is put down: the brush's marking laid on the block under the
 * crosshair, or, while a line is being dragged, the strip from the drag start to its end. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RoadMarkerPreview {
    private static final float ALPHA = 0.7F;
    /**
     * Height above the surface, so the preview is not hidden inside the block face.
     */
    private static final double LIFT = 0.06;

    private RoadMarkerPreview() {}

    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // The event fires for every stage; drawing only here avoids repeating the preview.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        /* Not drawn into a shader pack's shadow pass. */
        if (ShaderCompat.activeShadowPass()) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ItemStack stack = mc.player.getMainHandItem();
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())
                || !RoadMarker.painting(stack) || RoadEdit.active() || RoadTemplateCapture.active) return;
        var brush = RoadMarker.brush(stack);
        /* Only line brushes are dragged. */
        var start = brush.line() ? RoadPlannerInput.dragStart() : null;
        /* The block face under the crosshair, within 24 blocks. */
        var hit = mc.player.pick(24, event.getPartialTick().getGameTimeDeltaPartialTick(false), false)
                instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null;
        // With neither a drag nor a block hit there is nothing to anchor to.
        if (hit == null && start == null) return;
        var def = RoadMarkings.def(brush.id());
        if (def == null) return;
        TextureAtlasSprite sprite = RoadMarkings.sprite(def);
        if (sprite == null) return;
        // A drag start takes precedence. The check above guarantees hit is non-null when there is
        // no start.
        Vec3 at = start != null ? start : hit.getLocation();
        /* Facing snapped to one of sixteen directions. */
        int rot = Math.floorMod(Math.round(mc.player.getYRot() / 22.5f), 16);
        /* Anchor snapped to an eighth of a block. */
        double ax = Math.round(at.x * 8.0) / 8.0;
        double az = Math.round(at.z * 8.0) / 8.0;
        // A stamp spans reach to either side of the anchor; a drag replaces this with 0 up to its
        // length.
        double from = -brush.reach(), to = brush.reach();
        double rise = 0;
        if (start != null) {
            Vec3 end = RoadPlannerInput.dragEnd(mc,
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
            double[] d = RoadMarker.drag(ax, az, end);
            // A non-null result supplies the direction index and the strip length, and the strip
            // rises by the height difference between drag end and start; null keeps the stamp
            // values.
            if (d != null) { rot = (int) d[0]; from = 0; to = d[1]; rise = end.y - start.y; }
        }
        double[] f = RoadMarker.way(rot);
        double fx = f[0], fz = f[1];
        // (-fz, fx) is forward turned a quarter turn in the horizontal plane, used as the across
        // axis.
        double rx = -fz, rz = fx;
        /* The slope of the road shape under the crosshair; not used while dragging. */
        double gx = 0, gz = 0;
        var pos = start == null && hit != null ? hit.getBlockPos() : null;
        if (pos != null && mc.level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road) {
            // Crosshair position as a fraction within the block, clamped to 0..1.
            double lx = Mth.clamp(at.x - pos.getX(), 0, 1), lz = Mth.clamp(at.z - pos.getZ(), 0, 1);
            var layer = road.at(lx, lz);
            if (layer != null) { var sl = layer.shape().slope(lx, lz); gx = sl[0]; gz = sl[1]; }
        }
        List<List<double[]>> pieces = pieces(def, brush, from, to);
        if (pieces.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Vertices are built in world coordinates, so the pose is shifted by the camera position.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = pose.last().pose();
        Matrix3f n = pose.last().normal();
        var buffers = mc.renderBuffers().bufferSource();
        /* Marking sprites are on the block atlas. */
        var type = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        var out = buffers.getBuffer(type);
        /* Each polygon as a fan of triangles (quads with the last vertex doubled), both sides,
         * full-bright. */
        for (List<double[]> piece : pieces) {
            // A polygon with n points gives n - 2 triangles, all fanned from its first point.
            for (int i = 1; i + 1 < piece.size(); i++) {
                double[][] quad = { piece.get(0), piece.get(i), piece.get(i + 1), piece.get(i + 1) };
                for (int side = 0; side < 2; side++) {
                    for (int k = 0; k < 4; k++) {
                        // The second pass writes the same quad in reverse order, so the back face
                        // is drawn too.
                        double[] c = quad[side == 0 ? k : 3 - k];
                        // c[0] runs along the across axis and c[1] along the facing.
                        double wx = ax + rx * c[0] + fx * c[1], wz = az + rz * c[0] + fz * c[1];
                        /* Follows the ground slope and the drag's rise along the strip, lifted a
                         * little above it. */
                        double wy = at.y + gx * (wx - at.x) + gz * (wz - at.z)
                            + (to > 0 ? rise * Mth.clamp(c[1] / to, 0, 1) : 0) + LIFT;
                        // Every vertex gets an upward normal, whatever the tilt.
                        VertexNormals.put(out.addVertex(m, (float) wx, (float) wy, (float) wz)
                            .setColor(1, 1, 1, ALPHA)
                            .setUv(Mth.lerp((float) Mth.clamp(c[2], 0, 1), sprite.getU0(), sprite.getU1()),
                                Mth.lerp((float) Mth.clamp(c[3], 0, 1), sprite.getV0(), sprite.getV1()))
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0), n, 0, 1, 0);
                    }
                }
            }
        }
        // Flushes this render type now, so the preview is drawn during this stage.
        buffers.endBatch(type);
        pose.popPose();
    }

    /** The marking as polygons of {across, along, u, v} points: a single stamp for a plain
     * marking, or for a line the repeating pattern between {@code from} and {@code to}, clipped
     * at both ends. */
    private static List<List<double[]>> pieces(RoadMarkings.Def def, RoadMarker.Brush brush,
                                               double from, double to) {
        List<List<double[]>> out = new ArrayList<>();
        double width = def.width(), length = def.length();
        if (!def.line()) {
            if (def.shapes() == null) {
                // v is 1 at the rear edge (-length/2) and 0 at the front.
                out.add(List.of(
                    new double[] { -width / 2, -length / 2, 0, 1 },
                    new double[] { width / 2, -length / 2, 1, 1 },
                    new double[] { width / 2, length / 2, 1, 0 },
                    new double[] { -width / 2, length / 2, 0, 0 }));
                return out;
            }
            for (double[] s : def.shapes()) {
                List<double[]> p = new ArrayList<>();
                for (int i = 0; i < s.length; i += 2)
                    p.add(new double[] { (s[i] - 0.5) * width, (0.5 - s[i + 1]) * length, s[i], s[i + 1] });
                out.add(p);
            }
            return out;
        }
        // A negative lead is treated as zero.
        double lead = Math.max(0, brush.lead());
        double off = def.offsetAlong();
        /* Without its own shapes, a line repeats the sprite's u0..u1 strip. */
        List<double[]> shapes = def.shapes() != null ? def.shapes()
            : List.of(new double[] { def.u0(), 0, def.u1(), 0, def.u1(), 1, def.u0(), 1 });
        /* The periods covering from..to, with one spare before; at most 512 of them. */
        int k0 = (int) Math.floor((from + lead + off) / length) - 1;
        int k1 = (int) Math.ceil((to + lead + off) / length);
        // Caps the strip at 512 periods, however long the drag.
        for (int k = k0; k <= k1 && k < k0 + 512; k++) {
            for (double[] s : shapes) {
                List<double[]> p = new ArrayList<>();
                for (int i = 0; i < s.length; i += 2)
                    p.add(new double[] { (s[i] - 0.5) * width, (k + 1 - s[i + 1]) * length - off - lead,
                        s[i], s[i + 1] });
                // Clips to along ≤ to, then along ≥ from; fewer than three points left means the
                // period lies outside the strip.
                p = cut(cut(p, to, 1), from, -1);
                if (p.size() >= 3) out.add(p);
            }
        }
        return out;
    }

    /** Clips a polygon to where {@code sign * (along - bound)} is not positive, adding the points
     * where its edges cross the bound. */
    private static List<double[]> cut(List<double[]> poly, double bound, int sign) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < poly.size(); i++) {
            double[] p = poly.get(i), q = poly.get((i + 1) % poly.size());
            double fp = sign * (p[1] - bound), fq = sign * (q[1] - bound);
            if (fp <= 0) out.add(p);
            // A crossing point is added only when the two ends lie strictly on opposite sides; a
            // point exactly on the bound is kept once by the check above.
            if (fp < 0 && fq > 0 || fp > 0 && fq < 0) {
                // Example: along 2.5 to 3.5 with bound 3 and sign 1 gives fp -0.5, fq 0.5 and t
                // 0.5, so the new point sits at along 3 with across, u and v halfway.
                double t = fp / (fp - fq);
                out.add(new double[] { p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t,
                    p[2] + (q[2] - p[2]) * t, p[3] + (q[3] - p[3]) * t });
            }
        }
        return out;
    }
}
