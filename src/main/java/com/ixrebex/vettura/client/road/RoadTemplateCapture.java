/*
 * Runs the client side of capturing a road template with the road planner: two clicks pick a
 * slice, the slice's bounds become an editable frame, and a last click takes it. The shared static
 * fields hold the whole state. use and attack advance or undo steps, turn rotates the frame, and
 * take hands the result to the naming screen. Each draw calls frame first, so the drag and the
 * hovered arrow are updated every rendered frame before the outline, face arrows and facing arrow
 * are drawn. start must run before clicks are treated as capture clicks, and cancel returns
 * everything to idle.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadTemplateSlice;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client state for capturing a road template: two clicks pick a slice, then
 * the resulting frame is refined by dragging the arrows on its faces and
 * taken with a click away from them.
 */
public final class RoadTemplateCapture {
    private RoadTemplateCapture() {
    }

    /** Active only with the road planner in the main hand and no screen open. */
    static final IKeyConflictContext HOLDING = new IKeyConflictContext() {
        // Checks that no screen is open and the player exists before reading the main hand, so the
        // key only fires in the world with the planner held.
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc.screen == null && mc.player != null
                && mc.player.getMainHandItem().is(VetturaItems.ROAD_PLANNER.get());
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Conflicts only with itself, so keys bound in other contexts may share this key.
            return other == this;
        }
    };

    public static final KeyMapping KEY = new KeyMapping("key.vettura.road_templates",
        HOLDING, InputConstants.Type.KEYSYM, 66, "key.categories.vettura");

    /**
     * Set by start and cleared by cancel; marks that a capture is running.
     */
    static boolean active;

    /** First corner while slicing; null until the first click. */
    static @Nullable BlockPos first;

    /** The frame being refined: minX, minY, minZ, maxX, maxY, maxZ. */
    static @Nullable int[] box;

    /** Forward of the frame, 0..3 for north, east, south, west. */
    static int facing;

    /** Set once the frame's length has been dragged by hand; its whole length is then taken as one period. */
    private static boolean alongSet;

    /** Arrow being dragged; arrows are two per axis: -x, +x, -y, +y, -z, +z. */
    static int grabbed = -1;

    /** The frame as the drag started, restored if the drag is cancelled. */
    private static @Nullable int[] grabbedWas;

    /** Position along the grabbed arrow's line when the drag began: moves are deltas from it. */
    private static double grabbedAt;

    /** alongSet as the drag started, restored if the drag is cancelled. */
    private static boolean alongWas;

    /** Arrow under the cursor when not dragging. */
    static int hovered = -1;

    /**
     * OUT is the gap from a face to the arrow's start and LEN the shaft length, in blocks before
     * the distance scale; drawing and hover picking both use them, so picking matches what is
     * drawn.
     */
    private static final double OUT = 0.35;
    private static final double LEN = 1.4;

    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        private Keys() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // Registers this class's key together with the RoadEdit and RoadPlannerInput keys that
            // share the mod bus registration.
            event.register(KEY);
            event.register(RoadEdit.CONFIRM);
            event.register(RoadPlannerInput.MODIFIER);
            event.register(RoadPlannerInput.SNAP);
        }
    }

    /**
     * Clears any earlier corner or frame and calls RoadEdit.end, so the next click counts as a
     * first corner.
     */
    static void start() {
        active = true;
        first = null;
        box = null;
        hovered = -1;
        grabbed = -1;
        RoadEdit.end();
    }

    /**
     * Leaves facing and alongSet as they are; use resets both whenever a new frame is built.
     */
    static void cancel() {
        active = false;
        first = null;
        box = null;
        hovered = -1;
        grabbed = -1;
        grabbedWas = null;
    }

    /**
     * The slice between the first corner and this one, oriented by the
     * player's look. Null without a first corner or when the slice is refused.
     */
    static @Nullable RoadTemplateSlice slice(Minecraft mc, BlockPos second) {
        if (first == null) {
            return null;
        }
        // Only the horizontal look components are passed, so the slice's orientation follows where
        // the player faces on the ground plane.
        Vec3 look = mc.player.getLookAngle();
        return RoadTemplateSlice.of(mc.level, first, second, look.x, look.z);
    }

    /**
     * With a frame, a click drops a held arrow, grabs the hovered one, or takes the frame when
     * none is hovered; without one, the first click stores a corner and the second builds the
     * frame.
     */
    static void use(Minecraft mc, @Nullable BlockPos at) {
        if (box != null) {
            if (grabbed >= 0) {
                // An arrow is held: drop it where it is.
                grabbed = -1;
                grabbedWas = null;
            } else if (hovered < 0) {
                // A click away from every arrow takes the frame.
                take(mc);
                return;
            } else {
                grabbed = hovered;
                // The snapshot is a copy because frame writes into box during the drag, and attack
                // restores this copy on cancel.
                grabbedWas = box.clone();
                // Recorded before anything moves, so later along values measured against the same
                // face give a plain delta.
                grabbedAt = along(mc, grabbed);
                alongWas = alongSet;
            }
            mc.player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        if (at == null) {
            return;
        }
        mc.player.swing(InteractionHand.MAIN_HAND);
        if (first == null) {
            // Stored as an immutable position so later changes to the passed object cannot move
            // the corner.
            first = at.immutable();
            return;
        }
        RoadTemplateSlice slice = slice(mc, at);
        if (slice == null) {
            mc.gui.setOverlayMessage(
                Component.translatable("message.vettura.road.template_too_wide", 64)
                    .withStyle(ChatFormatting.RED), false);
            // A refused slice drops the first corner, so the next click starts a new slice.
            first = null;
            return;
        }
        // The two corners are copied into the six-int layout with b[0] as minimum and b[1] as
        // maximum, which fits, size, face and the drag clamp all assume.
        var b = slice.box(mc.level, slice.span());
        box = new int[] { b[0].getX(), b[0].getY(), b[0].getZ(),
            b[1].getX(), b[1].getY(), b[1].getZ() };
        facing = slice.facing();
        // A fresh frame has no hand-set length yet, so take will let the slice measure its own
        // period.
        alongSet = false;
        hovered = -1;
        grabbed = -1;
        mc.gui.setOverlayMessage(Component.translatable(
            "message.vettura.road.template_box", RoadEdit.CONFIRM.getTranslatedKeyMessage()), false);
    }

    /**
     * While an arrow is held, this cancels only the drag and returns true; otherwise it ends the
     * whole capture and returns false.
     */
    static boolean attack() {
        if (box != null && grabbed >= 0) {
            if (grabbedWas != null) {
                // The snapshot array itself becomes the frame; grabbedWas is cleared right after,
                // so nothing else still refers to it.
                box = grabbedWas;
                alongSet = alongWas;
            }
            grabbed = -1;
            grabbedWas = null;
            return true;
        }
        cancel();
        return false;
    }

    /** Turns the frame's facing a quarter turn; refused if the turned frame no longer fits. */
    static void turn(Minecraft mc) {
        if (box == null || grabbed >= 0) {
            return;
        }
        // Addition binds tighter than the mask, so this is (facing + 1) & 3: 3 wraps to 0. Adding
        // 3 below is a quarter turn back: 0 becomes 3.
        facing = facing + 1 & 3;
        // Turn back if the frame is too big this way round.
        if (fits() != null) {
            facing = facing + 3 & 3;
            mc.gui.setOverlayMessage(fits().copy().withStyle(ChatFormatting.RED), false);
            return;
        }
        mc.gui.setOverlayMessage(Component.translatable(
            "message.vettura.road.template_turned", way(facing)), false);
    }

    /** The facing as a translated compass direction. */
    private static Component way(int f) {
        String s = switch (f & 3) {
            case 0 -> "north";
            case 1 -> "east";
            case 2 -> "south";
            default -> "west";
        };
        return Component.translatable("message.vettura.road.way_" + s);
    }

    /** Null when the frame is within the template limits, otherwise the message saying why not. */
    private static @Nullable Component fits() {
        // Bounds are inclusive block coordinates, so a box from x 0 to x 4 is 5 wide.
        int sx = box[3] - box[0] + 1;
        int sy = box[4] - box[1] + 1;
        int sz = box[5] - box[2] + 1;
        // Odd facings point east or west, so forward runs along x and width is the z extent:
        // facing 1 with x 0..9 and z 0..3 gives width 4 and length 10.
        boolean alongX = (facing & 1) == 1;
        int width = alongX ? sz : sx;
        int length = alongX ? sx : sz;
        // Width and length are capped at 64 and height at 24, whichever way the frame faces.
        if (width <= 64 && length <= 64
            && sy <= 24) {
            return null;
        }
        return Component.translatable("message.vettura.road.template_too_big",
            width, length, sy,
            64, 64, 24);
    }

    /** Takes the frame as a template and opens the screen to name it. */
    static void take(Minecraft mc) {
        if (box == null) {
            return;
        }
        RoadTemplateSlice slice = RoadTemplateSlice.ofBox(
            new BlockPos(box[0], box[1], box[2]),
            new BlockPos(box[3], box[4], box[5]), facing);
        // A length set by hand is one period; otherwise the slice measures its own.
        var period = alongSet ? new RoadTemplateSlice.Period(slice.span(), false, true) : slice.period(mc.level);
        var taken = slice.take(mc.level, period.length(),
            Component.translatable("screen.vettura.road_templates.default_name").getString());
        // A failed take shows the problem with its arguments and keeps the frame open, so the
        // player can adjust it and try again.
        if (taken.template() == null) {
            mc.gui.setOverlayMessage(Component.translatable(taken.problem(), taken.args())
                .withStyle(ChatFormatting.RED), false);
            return;
        }
        mc.player.swing(InteractionHand.MAIN_HAND);
        // State is cleared before the screen opens, so closing the screen does not resume the
        // capture.
        cancel();
        mc.setScreen(new RoadTemplateNameScreen(slice, period, taken.template()));
    }

    // ---- Picking and dragging ----
    //
    // Six arrows, one on the centre of each face of the frame, each pointing
    // outward along its axis.

    /** 0 is x, 1 is y, 2 is z. */
    private static int axis(int arrow) {
        // Arrows 0 to 5 map to axes 0,0,1,1,2,2 and sides -,+,-,+,-,+; arrow 4 is the minimum z
        // face.
        return arrow / 2;
    }

    /** The minimum side or the maximum side of its axis. */
    private static int side(int arrow) {
        return arrow % 2 == 0 ? -1 : 1;
    }

    /** The face an arrow sits on: the box centre in the other two axes, the named face in its own. */
    private static Vec3 face(int arrow) {
        // The maximum is the inclusive last block, so the centre adds 1: x from 0 to 3 gives 2.0.
        double[] c = {
            (box[0] + box[3] + 1) / 2.0,
            (box[1] + box[4] + 1) / 2.0,
            (box[2] + box[5] + 1) / 2.0,
        };
        int a = axis(arrow);
        // The maximum face sits on the far surface of the last block, hence the +1.
        c[a] = side(arrow) < 0 ? box[a] : box[a + 3] + 1;
        return new Vec3(c[0], c[1], c[2]);
    }

    /** The way the arrow points, away from the box. */
    private static Vec3 unit(int arrow) {
        int a = axis(arrow);
        int s = side(arrow);
        return new Vec3(a == 0 ? s : 0, a == 1 ? s : 0, a == 2 ? s : 0);
    }

    /** Grows the arrows with distance so they stay easy to see and aim at. */
    private static double scale(Vec3 at, Vec3 cam) {
        // Full size within 12 blocks, then growing linearly: at 24 blocks the scale is 2.
        return Math.max(1.0, at.distanceTo(cam) / 12.0);
    }

    /**
     * How far along the arrow's line, from its face, the point lies that
     * comes closest to the player's view ray.
     */
    private static double along(Minecraft mc, int arrow) {
        // Finds the closest points between the arrow's line p + s·u and the view ray; with both
        // directions unit length, setting both derivatives to zero gives s = (b·e − d) / (1 − b²).
        Vec3 eye = mc.player.getEyePosition(1);
        Vec3 look = mc.player.getViewVector(1);
        Vec3 p = face(arrow);
        Vec3 u = unit(arrow);
        Vec3 w = p.subtract(eye);
        double b = u.dot(look);
        double d = u.dot(w);
        double e = look.dot(w);
        double den = 1 - b * b;
        if (den < 1.0e-6) {
            // Looking straight down the arrow: no depth to be had from it.
            return 0;
        }
        return (b * e - d) / den;
    }

    static void frame(Minecraft mc) {
        if (box == null) {
            return;
        }
        if (grabbed >= 0) {
            int a = axis(grabbed);
            // Index of the grabbed face in box: the axis for the minimum side, the axis plus 3 for
            // the maximum.
            int i = side(grabbed) < 0 ? a : a + 3;
            int[] was = grabbedWas != null ? grabbedWas : box;
            // Measure against the face as it was when the drag began, so the
            // move is a delta from the grab point.
            int now = box[i];
            box[i] = was[i];
            double moved = along(mc, grabbed) - grabbedAt;
            box[i] = now;
            // moved points outward along the arrow, so side converts it to a coordinate change: on
            // +x with was 10 and moved 2.6, the face goes to 13.
            int to = was[i] + side(grabbed) * (int) Math.round(moved);
            // Clamped so a minimum never passes its maximum and the reverse; the frame stays at
            // least one block thick.
            to = i < 3 ? Math.min(to, box[i + 3]) : Math.max(to, box[i - 3]);
            if (to != box[i]) {
                int keep = box[i];
                box[i] = to;
                // A move that makes the frame too big is refused.
                if (fits() != null) {
                    box[i] = keep;
                } else {
                    // Dragging along the facing sets the length by hand.
                    if (a != 1 && ((facing & 1) == 1) == (a == 0)) {
                        alongSet = true;
                    }
                    mc.gui.setOverlayMessage(Component.translatable(
                        "message.vettura.road.template_box_size",
                        size()[0], size()[1], size()[2]), false);
                }
            }
            // Cleared so only the held arrow is highlighted during a drag.
            hovered = -1;
            return;
        }
        // The hovered arrow is the nearest one whose shaft passes close to the
        // view ray, sampled at five points along it.
        Vec3 eye = mc.player.getEyePosition(1);
        Vec3 look = mc.player.getViewVector(1);
        hovered = -1;
        double best = Double.POSITIVE_INFINITY;
        // Samples five points from OUT to OUT + LEN along each shaft, scaled. A point counts if it
        // is in front of the eye and within 0.3 scaled blocks of the ray, and the nearest such
        // point along the ray wins.
        for (int arrow = 0; arrow < 6; arrow++) {
            Vec3 f = face(arrow);
            double k = scale(f, eye);
            for (int j = 0; j <= 4; j++) {
                Vec3 p = f.add(unit(arrow).scale((OUT + LEN * j / 4.0) * k)).subtract(eye);
                double t = p.dot(look);
                if (t <= 0) {
                    continue;
                }
                double off = p.subtract(look.scale(t)).length();
                if (off <= 0.3 * k && t < best) {
                    best = t;
                    hovered = arrow;
                }
            }
        }
    }

    /** The frame's width, length and height relative to its facing. */
    static int[] size() {
        int sx = box[3] - box[0] + 1;
        int sy = box[4] - box[1] + 1;
        int sz = box[5] - box[2] + 1;
        boolean alongX = (facing & 1) == 1;
        return new int[] { alongX ? sz : sx, alongX ? sx : sz, sy };
    }

    // ---- Drawing ----

    static void draw(VertexConsumer out, Matrix4f m, Matrix3f n, Minecraft mc,
        @Nullable BlockPos look) {
        BlockPos a;
        BlockPos b;
        int f;
        boolean bad = false;
        // frame runs here, so the drag and hover follow the cursor every time the preview is
        // drawn.
        if (box != null) {
            frame(mc);
            a = new BlockPos(box[0], box[1], box[2]);
            b = new BlockPos(box[3], box[4], box[5]);
            f = facing;
        } else if (first != null || look != null) {
            RoadTemplateSlice slice = first != null && look != null ? slice(mc, look) : null;
            // Red only when both corners are known and the slice is refused; a lone corner or
            // hovered block is not an error.
            bad = first != null && look != null && slice == null;
            if (slice != null) {
                var box = slice.box(mc.level, slice.span());
                a = box[0];
                b = box[1];
                f = slice.facing();
            } else {
                // Without a valid slice, outline a single block.
                a = first != null ? first : look;
                b = a;
                // A negative facing skips the back-face marks, face arrows and facing arrow below.
                f = -1;
            }
        } else {
            return;
        }

        double x0 = a.getX();
        double y0 = a.getY();
        double z0 = a.getZ();
        // The +1 makes the outline enclose the whole maximum block.
        double x1 = b.getX() + 1;
        double y1 = b.getY() + 1;
        double z1 = b.getZ() + 1;

        // Yellow, or red when the slice is refused.
        float r = bad ? 1.0F : 0.88F;
        float g = bad ? 0.25F : 0.66F;
        float bl = bad ? 0.2F : 0.29F;
        // Corners of the footprint in xz, in order around it, so each neighbouring pair is an
        // edge.
        double[][] c = {
            {x0, z0}, {x1, z0}, {x1, z1}, {x0, z1},
        };
        // Bottom, top and vertical edges of the box.
        for (int i = 0; i < 4; i++) {
            double[] p = c[i];
            double[] q = c[(i + 1) % 4];
            RoadPlannerPreview.line(out, m, n, p[0], y0, p[1], q[0], y0, q[1], r, g, bl, 1);
            RoadPlannerPreview.line(out, m, n, p[0], y1, p[1], q[0], y1, q[1], r, g, bl, 1);
            RoadPlannerPreview.line(out, m, n, p[0], y0, p[1], p[0], y1, p[1], r, g, bl, 1);
        }

        if (f < 0) {
            return;
        }
        if (box != null) {
            // White lines marking the frame's back face, at bottom and top.
            boolean alongX = (f & 1) == 1;
            // The back is opposite the facing: north looks toward −z, so its back face is at z1,
            // and east's is at x0.
            double line = switch (f) {
                case 1 -> x0;
                case 2 -> z0;
                case 3 -> x1;
                default -> z1;
            };
            // Inset 0.02 from the bottom and top so the white marks do not sit on the coloured
            // edges.
            for (double y : new double[]{y0 + 0.02, y1 - 0.02}) {
                if (alongX) {
                    RoadPlannerPreview.line(out, m, n, line, y, z0, line, y, z1, 1, 1, 1, 1);
                } else {
                    RoadPlannerPreview.line(out, m, n, x0, y, line, x1, y, line, 1, 1, 1, 1);
                }
            }
            // One arrow per face, coloured by axis, highlighted when grabbed
            // or hovered, and scaled with distance from the camera.
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            for (int arrow = 0; arrow < 6; arrow++) {
                Vec3 p = face(arrow);
                Vec3 u = unit(arrow);
                double k = scale(p, cam);
                boolean grab = grabbed == arrow;
                boolean hover = !grab && hovered == arrow;
                int ax = axis(arrow);
                // At rest, x arrows are red, y green and z blue; a held arrow is orange and a
                // hovered one yellow.
                float ar = grab ? 1.0F : hover ? 1.0F : ax == 0 ? 0.95F : ax == 1 ? 0.3F : 0.3F;
                float ag = grab ? 0.62F : hover ? 0.92F : ax == 0 ? 0.3F : ax == 1 ? 0.9F : 0.55F;
                float ab = grab ? 0.2F : hover ? 0.3F : ax == 0 ? 0.3F : ax == 1 ? 0.35F : 1.0F;
                arrow(out, m, n, p.add(u.scale(OUT * k)), u, LEN * k, ar, ag, ab);
            }
        }
        double cx = (x0 + x1) / 2;
        double cz = (z0 + z1) / 2;
        double y = y1 + 0.1;
        // Unit step of the facing in xz, with north as −z; the two head strokes go back 0.8 and
        // out 0.6 to each side of the tip.
        int dx = f == 1 ? 1 : f == 3 ? -1 : 0;
        int dz = f == 0 ? -1 : f == 2 ? 1 : 0;
        double len = 2.5;
        double tx = cx + dx * len;
        double tz = cz + dz * len;
        // Facing arrow above the top of the box.
        RoadPlannerPreview.line(out, m, n, cx, y, cz, tx, y, tz, r, g, bl, 1);
        RoadPlannerPreview.line(out, m, n, tx, y, tz, tx - dx * 0.8 - dz * 0.6, y, tz - dz * 0.8 + dx * 0.6, r, g, bl, 1);
        RoadPlannerPreview.line(out, m, n, tx, y, tz, tx - dx * 0.8 + dz * 0.6, y, tz - dz * 0.8 - dx * 0.6, r, g, bl, 1);
    }

    /** Shaft plus a four-sided cone at the tip. */
    private static void arrow(VertexConsumer out, Matrix4f m, Matrix3f n, Vec3 from, Vec3 u,
        double len, float r, float g, float b) {
        Vec3 tip = from.add(u.scale(len));
        Vec3 base = from.add(u.scale(len * 0.7));
        RoadPlannerPreview.line(out, m, n, from.x, from.y, from.z, tip.x, tip.y, tip.z, r, g, b, 1);
        // Two directions perpendicular to the arrow.
        Vec3 s1 = Math.abs(u.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s2 = u.cross(s1);
        // The head's base sits at 70% of the length with a half-width of 16% of the length.
        double w = len * 0.16;
        Vec3[] around = {s1.scale(w), s2.scale(w), s1.scale(-w), s2.scale(-w)};
        for (int i = 0; i < 4; i++) {
            Vec3 p = base.add(around[i]);
            Vec3 q = base.add(around[(i + 1) % 4]);
            RoadPlannerPreview.line(out, m, n, p.x, p.y, p.z, tip.x, tip.y, tip.z, r, g, b, 1);
            RoadPlannerPreview.line(out, m, n, p.x, p.y, p.z, q.x, q.y, q.z, r, g, b, 1);
        }
    }
}
