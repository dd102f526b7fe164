/*
 * Records where truck wheels slip hard on the ground and draws those spots as fading dark ribbons.
 * Each tick, per-wheel callers use touches, wheel and lift; wheel works out darkness and the
 * ground surface, and mark writes one slot in a ring of parallel arrays, linked to the wheel's
 * previous slot. The render-stage handler walks the ring newest first and draws one quad for each
 * linked pair. All of this state belongs to a single ClientLevel; the first call that passes a
 * different level wipes it through clear, and drawing only happens while the client's current
 * level is that one.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VehicleRenderTypes;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Skid marks laid under slipping truck wheels: dark bands on the ground, one ribbon per wheel, that
 * fade out over time.
 *
 * <p>Marks are kept in a fixed ring pool; each mark is joined to the one laid before it on the same
 * wheel, and the pair is drawn as one quad. Darkness grows with slip between {@link #MARK_SLIP} and
 * {@link #MARK_FULL} and is thinned on a wet road.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class SkidMarks {

    /** Slip at which a wheel begins to leave a mark. */
    private static final double MARK_SLIP = 2.5;

    /** Slip at which the mark reaches full darkness. */
    private static final double MARK_FULL = 7.0;

    /** Spacing between successive quads along a developer-laid arc (m). */
    private static final double STEP = 0.3;

    /** Two marks farther apart than this (m) are not joined into one ribbon. */
    private static final double BREAK = 1.6;

    /** Darkest the mark ever is, before wetness thins it. */
    private static final float DARKEST = 0.85f;

    /** Share of the darkness still left on a fully wet road. */
    private static final float WET_SHARE = 0.35f;

    /** Longest a mark fades out over (s). */
    private static final double FADE = 45.0;

    /** Height a mark is lifted off the ground along its normal (m). */
    private static final double LIFT = 0.012;

    /** Distance (m) the texture takes to repeat along the ribbon. */
    private static final double TILE = 1.6;

    /** Length of the contact patch (m), the band's width when sliding sideways. */
    private static final double PATCH = 0.2;

    /** Darkness share of the oldest end of a developer-laid arc. */
    private static final double DEEP = 0.45;

    /** Marks closer than this (m) merge; steps along the normal steeper than this ratio break the ribbon. */
    private static final double OFF = 0.3;

    /** How many marks the pool holds before the oldest are overwritten. */
    private static final int MAX_MARKS = 12000;

    /** Horizontal distance (m) from the camera within which marks are drawn. */
    private static final double DRAW_RANGE = 128.0;

    /**
     * Parallel arrays indexed by ring slot; X, Y and Z hold the mark's centre, already lifted LIFT
     * metres along the ground normal.
     */
    private static final double[] X = new double[MAX_MARKS];
    private static final double[] Y = new double[MAX_MARKS];
    private static final double[] Z = new double[MAX_MARKS];
    /** Half-width vector of the band, pointing to the {@code side = 1} edge. */
    private static final float[] SX = new float[MAX_MARKS];
    private static final float[] SY = new float[MAX_MARKS];
    private static final float[] SZ = new float[MAX_MARKS];
    /**
     * Darkness before fading; when drawn it is multiplied by the fade opacity to give the vertex
     * alpha.
     */
    private static final float[] DARK = new float[MAX_MARKS];
    /**
     * Texture coordinate along the ribbon, kept in [0, 64).
     */
    private static final float[] V = new float[MAX_MARKS];
    /**
     * Packed light sampled once when the mark is laid.
     */
    private static final int[] LIGHT = new int[MAX_MARKS];
    /** The mark this one carries on from, so a curve is one ribbon. {@code -1}: it opens a stroke. */
    private static final int[] PREV = new int[MAX_MARKS];
    /** Game time (ticks) a mark was laid at. */
    private static final long[] BORN = new long[MAX_MARKS];
    /**
     * Slot the next mark is written to, so the newest mark sits at next - 1; count is the number
     * of filled slots, capped at MAX_MARKS.
     */
    private static int next;
    private static int count;
    /**
     * The level the pool belongs to, and the ground query built over it; clear replaces both.
     */
    private static ClientLevel level;
    private static LevelVehicleWorld ground;
    /**
     * Scratch result shared by every ground query, so its fields are only valid until the next
     * query.
     */
    private static final VehicleWorld.Ground UNDER = new VehicleWorld.Ground();

    /**
     * The last laid mark per (truck, wheel), {@code -1} when the wheel's stroke is broken. Weak-keyed,
     * so a truck that is gone drops out.
     */
    private static final Map<PickupTruckEntity, int[]> LAST = new WeakHashMap<>();

    /** Developer override: when positive, used in place of every wheel's slip. */
    public static double devSlip;

    private SkidMarks() {
    }

    /**
     * How long a mark stays, in seconds, following the particle setting: Decreased gives half of All,
     * Minimal draws no marks at all.
     */
    private static double life() {
        // Returns seconds; a result of 0 stops laying in wheel and drawing in stage, and makes
        // alive false for every slot.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 150.0;
            case DECREASED -> 150.0 * 0.5;
            case MINIMAL -> 0.0;
        };
    }

    /** Where a wheel's contact point sits, from its current suspension travel. */
    private static Vec3 foot(PickupTruckEntity truck, int wheel) {
        VehicleSpec spec = truck.spec();
        // Hub position in the truck frame, offset by the wheel's current suspension travel at
        // partial tick 1.
        return truck.framePoint(-spec.hubZ[wheel], spec.hubX[wheel], truck.wheelTravel(wheel, 1f), 1f);
    }

    /**
     * Whether a wheel's contact point has ground just below it. Wheels beyond the spec's count are
     * taken as touching.
     */
    static boolean touches(PickupTruckEntity truck, ClientLevel at, int wheel) {
        // A call from another level wipes the pool first, so marks and strokes never carry across
        // levels.
        if (at != level) {
            clear(at);
        }
        if (wheel >= truck.spec().wheels) {
            return true;
        }
        Vec3 foot = foot(truck, wheel);
        // Searches from 0.45 m above the foot down to 1 m below it, and counts as touching only
        // when the foot is at most 0.15 m above the surface found. Example: foot at 64.1 over
        // ground at 64.0 touches; foot at 64.2 does not.
        return ground.ground(foot.x, foot.z, foot.y, foot.y + 0.45, foot.y - 1.0, UNDER)
                && UNDER.found && foot.y - UNDER.height <= 0.15;
    }

    /**
     * Lay one wheel's mark under the truck. A wheel that is not slipping hard enough breaks its own
     * stroke, so the next mark opens a new one.
     *
     * @param fwd direction this wheel is heading
     */
    static void wheel(PickupTruckEntity truck, ClientLevel at, int wheel, boolean contact, float wetness,
                      double slip, Vec3 fwd) {
        if (at != level) {
            clear(at);
        }
        // Created on the truck's first mark with one -1 entry per wheel; wheel indices past it are
        // ignored.
        int[] last = LAST.computeIfAbsent(truck, t -> blank(t.spec().wheels));
        if (wheel >= last.length) {
            return;
        }
        if (devSlip > 0.0) {
            slip = devSlip;
        }
        // Each early exit sets -1, so the next accepted mark opens a new stroke instead of
        // bridging the gap.
        if (!contact || slip < MARK_SLIP || life() <= 0.0) {
            last[wheel] = -1;
            return;
        }
        // Example: slip 4.75 gives (4.75 - 2.5) / 4.5 = 0.5, times 0.85 = 0.425 when dry; full
        // wetness multiplies that by 0.35, giving about 0.149. Slip just above 2.5 is raised to
        // the 0.15 floor, and slip of 7 or more clamps to 1.
        float dark = (float) Mth.clamp((slip - MARK_SLIP) / (MARK_FULL - MARK_SLIP), 0.15, 1.0)
                * DARKEST * (1f - wetness * (1f - WET_SHARE));
        Vec3 foot = foot(truck, wheel);
        // The surface is looked for between 0.45 m above and 0.15 m below the foot.
        if (!ground.surface(foot.x, foot.z, foot.y + 0.45, foot.y - 0.15, UNDER)) {
            last[wheel] = -1;
            return;
        }
        Vec3 up = new Vec3(UNDER.nx, UNDER.ny, UNDER.nz);
        if (truck.frameDirection(0, 0, 1, 1f).dot(up) < 0.5) { // ground too steep against the truck's up
            last[wheel] = -1;
            return;
        }
        // Keeps the foot's horizontal position but takes the height of the surface found, and uses
        // the current game time as the birth time.
        mark(truck, at, wheel, new Vec3(foot.x, UNDER.height, foot.z), up, fwd, dark, at.getGameTime());
    }

    /**
     * Lay down one mark and make it the head of its wheel's stroke, joining it to the previous mark
     * when that one is still alive, close enough and on the same surface.
     *
     * @param up the ground normal the mark is laid flat against
     * @param fwd travel direction, used for the heading when the mark opens a stroke
     * @param born game time (ticks) the mark is born at
     */
    private static void mark(PickupTruckEntity truck, ClientLevel at, int wheel, Vec3 foot, Vec3 up,
                             Vec3 fwd, float dark, long born) {
        // Always present, because wheel and devLay create the entry before calling.
        int[] last = LAST.get(truck);
        VehicleSpec spec = truck.spec();
        int prev = last[wheel];
        // A predecessor only carries the stroke while it is still alive under the current life
        // setting.
        boolean joins = prev >= 0 && alive(prev);
        double dist = 0;
        if (joins) {
            // Measured from the lifted point, matching how stored positions were written.
            dist = foot.add(up.scale(SkidMarks.LIFT)).distanceTo(new Vec3(X[prev], Y[prev], Z[prev]));
            // Example: a gap of 2.0 m opens a new stroke, 0.2 m merges into the previous mark, and
            // 1.0 m allows at most a 0.3 m step along the normal.
            if (dist > BREAK) {
                joins = false;
            } else if (dist < OFF) {
                // Too close to the previous mark: darken that one instead of laying a new one.
                DARK[prev] = Math.max(DARK[prev], dark);
                return;
            } else if (Math.abs(foot.add(up.scale(SkidMarks.LIFT))
                    .subtract(X[prev], Y[prev], Z[prev]).dot(up)) > OFF * dist) {
                joins = false; // too big a step along the normal: a different surface
            }
        }
        // Heading of the segment: from the previous mark when joining, else the travel direction,
        // flattened into the ground plane.
        Vec3 way = joins ? foot.add(up.scale(SkidMarks.LIFT)).subtract(X[prev], Y[prev], Z[prev]) : fwd;
        // Removes the component along up, so the heading lies in the ground plane.
        way = way.subtract(up.scale(way.dot(up)));
        if (way.lengthSqr() < 1e-8) { // no usable heading: fall back to the travel direction
            way = fwd;
        }
        way = way.normalize();
        // The band is as wide as the tyre when rolling along its heading and as the contact patch is
        // long when sliding sideways.
        double sin = Math.abs(way.cross(fwd).dot(up));
        // sin and cos of the angle between the segment heading and the wheel's travel direction.
        double cos = Math.abs(way.dot(fwd));
        // Example with a 0.25 m tyre: rolling straight gives half 0.125; fully sideways gives 0.2
        // / 2 = 0.1; at 45 degrees, (0.25 + 0.2) × 0.707 / 2 ≈ 0.159.
        double half = (width(spec, wheel) * cos + SkidMarks.PATCH * sin) / 2;
        // Perpendicular to the heading within the ground plane, with length half; side +1 or -1 at
        // draw time picks the two edges.
        Vec3 across = up.cross(way).normalize().scale(half);

        // Once count reaches MAX_MARKS this overwrites the oldest mark.
        int i = next;
        next = (next + 1) % MAX_MARKS;
        count = Math.min(MAX_MARKS, count + 1);
        for (int[] l : LAST.values()) { // the slot is overwritten: no stroke may continue from it
            for (int k = 0; k < l.length; k++) {
                if (l[k] == i) {
                    l[k] = -1;
                }
            }
        }
        Vec3 p = foot.add(up.scale(SkidMarks.LIFT));
        X[i] = p.x; Y[i] = p.y; Z[i] = p.z;
        SX[i] = (float) across.x; SY[i] = (float) across.y; SZ[i] = (float) across.z;
        DARK[i] = dark;
        // Texture V advances with distance travelled, wrapping at 64; a fresh stroke starts at 0.
        V[i] = joins ? (V[prev] + (float) (dist / SkidMarks.TILE)) % 64f : 0f;
        // Light is sampled 0.3 m above the mark and never refreshed afterwards.
        LIGHT[i] = LevelRenderer.getLightColor(at, BlockPos.containing(p.x, p.y + 0.3, p.z));
        // The link is stored only when joined; stage skips slots whose PREV is -1.
        PREV[i] = joins ? prev : -1;
        BORN[i] = born;
        // This slot becomes the head of the wheel's stroke.
        last[wheel] = i;
    }

    /**
     * Developer aid: for every wheel, lay a circular arc of the given radius and length behind the
     * truck, sampled every {@link #STEP} metres, darker and younger towards the truck.
     */
    public static void devLay(PickupTruckEntity truck, double radius, double length) {
        // Only trucks in a client level can lay marks.
        if (!(truck.level() instanceof ClientLevel at)) {
            return;
        }
        if (at != level) {
            clear(at);
        }
        VehicleSpec spec = truck.spec();
        int[] last = LAST.computeIfAbsent(truck, t -> blank(spec.wheels));
        Vec3 up = truck.frameDirection(0, 0, 1, 1f);
        Vec3 fwd0 = truck.frameDirection(1f, 0f, 0f, 1f);
        // Arc centre: a point offset by -radius along the frame axis that the hub X coordinate
        // uses.
        Vec3 centre = truck.framePoint(0, -radius, 0, 1f);
        long now = at.getGameTime();
        for (int w = 0; w < spec.wheels; w++) {
            last[w] = -1;
            Vec3 foot0 = truck.framePoint(-spec.hubZ[w], spec.hubX[w], truck.wheelTravel(w, 1f), 1f);
            // Example: length 6 m gives 20 steps, so 21 marks for k = 20 down to 0, where k = 0 is
            // at the wheel itself.
            int steps = (int) (length / STEP);
            // Walk from the far end of the arc to the truck; the whole arc is spread over 80 ticks.
            for (int k = steps; k >= 0; k--) {
                // Arc length k·STEP turned into an angle; with radius 10 and k = 20, this is -0.6
                // rad.
                double a = -k * STEP / radius;
                Vec3 foot = turn(foot0.subtract(centre), up, a).add(centre);
                // The heading is turned 0.35 rad away from the arc, so the width formula in mark
                // treats the wheel as partly sliding sideways.
                Vec3 fwd = turn(fwd0, up, a - 0.35);
                // Darkness runs from 0.85 × 0.45 ≈ 0.38 at the far end up to 0.85 at the wheel,
                // and birth runs from now - 80 ticks to now.
                mark(truck, at, w, foot, up, fwd,
                        (float) (SkidMarks.DARKEST * (SkidMarks.DEEP + 0.55 * (1.0 - (double) k / Math.max(1, steps)))),
                        now - k * 80L / Math.max(1, steps));
            }
            // The next burst on this wheel is a new stroke, not one bridged from the arc just laid.
            last[w] = -1;
        }
    }

    /** Rotate {@code v} about the axis through the origin by {@code angle}. */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        // Rodrigues' rotation formula, which expects a unit axis.
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /**
     * Forget where this wheel's stroke stood once it has left the ground; the next mark opens a new
     * one rather than bridging the air to it.
     */
    static void lift(PickupTruckEntity truck, int wheel) {
        // Does nothing for a truck without an entry or an out-of-range wheel.
        int[] last = LAST.get(truck);
        if (last != null && wheel < last.length) {
            last[wheel] = -1;
        }
    }

    /** Contact width of a wheel, covering both tyres of a dual pair. */
    private static double width(VehicleSpec spec, int wheel) {
        // axleOf maps a wheel to its axle, which supplies the tyre and the dual settings.
        VehicleSpec.Axle a = spec.axles[spec.axleOf[wheel]];
        // Without a tyre spec, estimate the width from the wheel radius.
        double tyreWidth = a.tyre != null ? a.tyre.width()
                : spec.singleTrack ? 0.16 : Mth.clamp(spec.wheelRadius[wheel] * 0.7, 0.16, 0.34);
        // Example: a tyre 0.25 m wide with dualGap 0.3 gives 0.5 + 0.05 = 0.55; a gap no wider
        // than one tyre gives 0.5.
        return a.dual ? 2 * tyreWidth + Math.max(0, a.dualGap - tyreWidth) : tyreWidth;
    }

    /**
     * -1 in every entry means no wheel has an open stroke.
     */
    private static int[] blank(int wheels) {
        int[] a = new int[wheels];
        Arrays.fill(a, -1);
        return a;
    }

    /** Whether slot {@code i} still holds a mark, and a stroke may stand on it. */
    private static boolean alive(int i) {
        // Age in seconds at 20 ticks per second; false when no level is set.
        return level != null && (level.getGameTime() - BORN[i]) / 20.0 < life();
    }

    /**
     * The arrays are left as they are; with count at 0, stage draws nothing until slots are
     * rewritten from slot 0.
     */
    private static void clear(ClientLevel to) {
        level = to;
        ground = new LevelVehicleWorld(to, null);
        count = 0;
        next = 0;
        LAST.clear();
    }

    /** Draw every joined pair of marks as one quad, newest first. */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Draws once per frame, at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (ShaderCompat.activeShadowPass()) {
            return; // nothing to draw in a shader pack's shadow pass
        }
        Minecraft mc = Minecraft.getInstance();
        // Marks are drawn only in the level they were laid in.
        if (mc.level == null || mc.level != level || count == 0) {
            return;
        }
        double life = life();
        if (life <= 0.0) {
            return;
        }
        // Adds the partial tick so fading stays smooth between ticks.
        double now = mc.level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Positions are stored in world coordinates, so the pose is shifted by the camera
        // position.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = pose.last().pose();
        Matrix3f n = pose.last().normal();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = null;
        // Squared so it can be compared with squared distances without a square root.
        double range = SkidMarks.DRAW_RANGE * SkidMarks.DRAW_RANGE;

        for (int k = 0; k < count; k++) {
            // k = 0 is the newest slot; example: with next 0 and count 5, this visits slots 11999,
            // 11998 and so on down to 11995.
            int i = (next - 1 - k + MAX_MARKS) % MAX_MARKS;
            int j = PREV[i];
            if (j < 0 || (next - 1 - j + MAX_MARKS) % MAX_MARKS <= k) {
                continue; // opens a stroke, or its predecessor's slot was reused
            }
            float ai = fade(now, i, life);
            float aj = fade(now, j, life);
            if (ai <= 0f && aj <= 0f) {
                continue;
            }
            double dx = X[i] - cam.x;
            double dz = Z[i] - cam.z;
            // Only the newer end's horizontal distance to the camera decides culling.
            if (dx * dx + dz * dz > range) {
                continue;
            }
            // The buffer is fetched on the first visible quad, so a frame with nothing to draw
            // never opens or ends the batch.
            if (out == null) {
                out = buffers.getBuffer(VehicleRenderTypes.SKID_MARK);
            }
            // V wraps at 64; unwrap the newer end so the texture keeps running forward.
            float vj = V[j];
            // Example: vj 63.5 and V[i] 0.2 give vi 64.2, so the texture moves 0.7 forward instead
            // of sliding back across the tile.
            float vi = V[i] < vj ? V[i] + 64f : V[i];
            // Corners go older end -1 and +1 edges, then newer end +1 and -1 edges, forming one
            // quad; u is 0 on the -1 edge and 1 on the +1 edge.
            put(out, m, n, j, -1, 0f, vj, aj * DARK[j]);
            put(out, m, n, j, 1, 1f, vj, aj * DARK[j]);
            put(out, m, n, i, 1, 1f, vi, ai * DARK[i]);
            put(out, m, n, i, -1, 0f, vi, ai * DARK[i]);
        }
        if (out != null) {
            // Flushes the batch right away, while the camera translation is still pushed.
            buffers.endBatch(VehicleRenderTypes.SKID_MARK);
        }
        pose.popPose();
    }

    /**
     * Opacity now: full for most of its life, falling linearly to zero over the last {@link #FADE}
     * seconds (or the last third of a shorter life).
     */
    private static float fade(double now, int i, double life) {
        // Age in seconds; a mark born after now counts as invisible.
        double age = (now - BORN[i]) / 20.0;
        if (age < 0 || age >= life) {
            return 0f;
        }
        // Example: a life of 150 gives a 45 s fade, full until age 105 and 0.5 at 127.5; a life of
        // 75 fades over its last 25 s.
        double fade = Math.min(FADE, life / 3.0);
        return (float) Mth.clamp((life - age) / fade, 0, 1);
    }

    private static void put(VertexConsumer out, Matrix4f m, Matrix3f n, int i, int side, float u, float v, float alpha) {
        // The corner is the centre plus side times the half-width vector; colour is white with
        // alpha carrying the darkness, and a fixed (0, 1, 0) normal is passed with the normal
        // matrix to VertexNormals.put.
        VertexNormals.put(out.addVertex(m, (float) (X[i] + SX[i] * side),
                        (float) (Y[i] + SY[i] * side), (float) (Z[i] + SZ[i] * side))
                .setColor(1f, 1f, 1f, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LIGHT[i]), n, 0f, 1f, 0f);
    }
}
