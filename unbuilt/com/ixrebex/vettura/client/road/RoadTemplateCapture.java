/*
 * Runs the client-side flow that picks a block box and turns it into a road template, keeping all
 * of its state in static fields. The first use() stores one corner. The second builds the box from
 * a RoadTemplateSlice and records its facing. Later uses grab a handle, drop it or take the
 * template. Each drawn frame, draw() calls frame(), which either drags the grabbed face with the
 * aim or works out which of the six handles is hovered. turn() rotates the facing, attack() undoes
 * a drag or cancels, and take() builds the template and opens RoadTemplateNameScreen after
 * clearing the state.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.road.RoadTemplate;
import com.ixrebex.vettura.road.RoadTemplateSlice;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Captures a road template on the client: two clicked corners give a box,
 * its faces can be dragged with handles, and its contents are then taken as
 * a template.
 */
public final class RoadTemplateCapture {
    /** Active only while the planner is held and no screen is open. */
    static final net.neoforged.neoforge.client.settings.IKeyConflictContext HOLDING = new net.neoforged.neoforge.client.settings.IKeyConflictContext() {
        @Override
        public boolean isActive() {
            // The key counts only while no screen is open and a road planner is in the main hand;
            // mc.player is checked first, so the item test never runs without a player.
            var mc = net.minecraft.client.Minecraft.getInstance();
            return mc.screen == null && mc.player != null
                    && mc.player.getMainHandItem().is(com.ixrebex.vettura.registry.VetturaItems.ROAD_PLANNER.get());
        }

        @Override
        public boolean conflicts(net.neoforged.neoforge.client.settings.IKeyConflictContext other) {
            // Conflicting only with itself means KEY clashes only with keys that use this same
            // context.
            return other == this;
        }
    };

    /** The road template key, B by default. */
    public static final net.minecraft.client.KeyMapping KEY = new net.minecraft.client.KeyMapping(
            "key.vettura.road_templates", HOLDING,
            com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
            com.mojang.blaze3d.platform.InputConstants.KEY_B, "key.categories.vettura");

    /**
     * Registers the template key together with the confirm, modifier and snap keys, on the mod bus
     * and on the client only.
     */
    @net.neoforged.fml.common.EventBusSubscriber(modid = "vettura", bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD, value = net.neoforged.api.distmarker.Dist.CLIENT)
    public static final class Keys {
        private Keys() {
        }

        @net.neoforged.bus.api.SubscribeEvent
        public static void keys(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent event) {
            event.register(KEY);
            event.register(RoadEdit.CONFIRM);
            event.register(RoadPlannerInput.MODIFIER);
            event.register(RoadPlannerInput.SNAP);
        }
    }

    /**
     * True from start() until cancel(), including the cancel() at the end of a successful take().
     */
    static boolean active;
    /**
     * The first clicked corner; null before the first click and again after a second click that
     * was too wide.
     */
    @Nullable
    static net.minecraft.core.BlockPos first;
    /** The closed box; {@code null} while the first click is all there is. */
    @Nullable
    static int[] box;
    /** The slice's {@code facing()}, 0..3. */
    static int facing;
    /** True once a handle along the length has moved; the take then uses the
     *  box's span as the period instead of finding one in the world. */
    private static boolean alongSet;

    /** The arrow being dragged, or {@code -1}; with the box and the aim
     *  position at the moment it was grabbed. */
    static int grabbed = -1;
    @Nullable
    private static int[] grabbedWas;
    /** alongSet as it was when the handle was grabbed. */
    private static boolean alongWas;
    /**
     * The value along() gave for the grabbed arrow at grab time; frame() subtracts it so the drag
     * is relative and the face does not jump to the aim.
     */
    private static double grabbedAt;
    /**
     * The arrow the aim rests on, or -1. frame() recomputes it every drawn frame while nothing is
     * grabbed.
     */
    static int hovered = -1;
    /** Off the face, and the reach: the bar starts clear of the wall it is for. */
    private static final double OUT = 0.35, LEN = 1.4;

    private RoadTemplateCapture() {
    }

    /**
     * Clears the corner, box, hover and drag, but leaves facing, alongSet and grabbedWas as they
     * were; use() resets facing and alongSet when a new box closes.
     */
    static void start() {
        active = true;
        first = null;
        box = null;
        hovered = -1;
        grabbed = -1;
        /* Only one mode at a time. */
        RoadEdit.end();
    }

    /**
     * Resets to no selection. take() calls this before opening the name screen, so no capture
     * outlives a taken template.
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
     * The slice between the first corner and {@code second}, oriented by the
     * look direction; {@code null} without a first corner or when it is too wide.
     */
    @Nullable
    static RoadTemplateSlice slice(net.minecraft.client.Minecraft mc, net.minecraft.core.BlockPos second) {
        // Without a first corner there is no slice; past this point mc.player and mc.level are
        // used as non-null.
        if (first == null) {
            return null;
        }
        net.minecraft.world.phys.Vec3 look = mc.player.getLookAngle();
        // Only the horizontal look components are passed, so the orientation follows where the
        // player faces on the ground, not the pitch.
        return RoadTemplateSlice.of(mc.level, first, second, look.x, look.z);
    }

    /**
     * Corner one, then corner two closes the box, then clicks on the box's
     * handles grab and release them; a click on no handle takes the template.
     */
    static void use(net.minecraft.client.Minecraft mc, @Nullable net.minecraft.core.BlockPos at) {
        // Once the box is closed the aimed block is ignored; clicks act only on handles or take
        // the template.
        if (box != null) {
            /* A click on nothing takes; a click on a handle picks it up, and the
             * next click sets it down. */
            if (grabbed >= 0) {
                // Setting a handle down keeps the face where frame() left it; only attack() puts
                // the saved box back.
                grabbed = -1;
                grabbedWas = null;
            } else if (hovered < 0) {
                // take() swings the arm itself, and only on success, so this path returns without
                // swinging.
                take(mc);
                return;
            } else {
                grabbed = hovered;
                // A copy, because frame() writes into box during the drag and attack() needs the
                // untouched box to revert to.
                grabbedWas = box.clone();
                alongWas = alongSet;
                grabbedAt = along(mc, grabbed);
            }
            mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
        if (at == null) {
            return;
        }
        mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (first == null) {
            // immutable() makes sure a mutable hit position cannot change the stored corner later.
            first = at.immutable();
            return;
        }
        RoadTemplateSlice slice = slice(mc, at);
        if (slice == null) {
            // On a slice that is too wide, the message shows 32 and the first corner is dropped,
            // so the next click starts over.
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_too_wide",
                    32).withStyle(ChatFormatting.RED), false);
            first = null;
            return;
        }
        // The slice's box over its span becomes the editable corners, which fits() and face() read
        // as lower then upper. A fresh box resets alongSet, so the period is searched in the world
        // again.
        net.minecraft.core.BlockPos[] b = slice.box(mc.level, slice.span());
        box = new int[]{b[0].getX(), b[0].getY(), b[0].getZ(), b[1].getX(), b[1].getY(), b[1].getZ()};
        facing = slice.facing();
        alongSet = false;
        hovered = -1;
        grabbed = -1;
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_box",
                RoadEdit.CONFIRM.getTranslatedKeyMessage()), false);
    }

    /**
     * While a handle is dragged, puts the box back as it was and reports the
     * attack as handled; otherwise cancels the capture.
     */
    static boolean attack() {
        // While a handle is held, an attack restores the box copied at grab time and reports the
        // attack as handled.
        if (box != null && grabbed >= 0) {
            if (grabbedWas != null) {
                box = grabbedWas;
                alongSet = alongWas;
            }
            grabbed = -1;
            grabbedWas = null;
            return true;
        }
        // With no drag in progress, an attack abandons the whole capture and returns false.
        cancel();
        return false;
    }

    /**
     * Turns the facing a quarter; turned back with a message when the box
     * would no longer fit.
     */
    static void turn(Minecraft mc) {
        if (box == null || grabbed >= 0) {
            // no box, or a handle is being dragged
            return;
        }
        // This is (facing + 1) & 3, because + binds tighter than &, so 3 becomes 0. Width and
        // length swap with the facing's parity: a box 40 along X and 10 along Z fails at facing 0
        // (width 40) but fits at facing 1 (width 10, length 40).
        facing = facing + 1 & 3;
        if (fits() != null) {
            // turn back and say what does not fit
            facing = facing + 3 & 3;
            mc.gui.setOverlayMessage(fits().copy().withStyle(ChatFormatting.RED), false);
            return;
        }
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_turned",
                way(facing)), false);
    }

    /** The translated name of a facing. */
    private static Component way(int f) {
        // Masking with 3 maps any int to one of four names; 0 falls to the default, north.
        String s = switch (f & 3) {
            case 1 -> "east";
            case 2 -> "south";
            case 3 -> "west";
            default -> "north";
        };
        return Component.translatable("message.vettura.road.way_" + s);
    }

    /** Why the box will not fit a template, if it will not ({@code box} set). */
    @Nullable
    private static Component fits() {
        // Sizes are inclusive block counts, max minus min plus one. Odd facings run the length
        // along X, so X and Z swap roles. The limits are width 32, length 64 and height 24.
        int sx = box[3] - box[0] + 1, sy = box[4] - box[1] + 1, sz = box[5] - box[2] + 1;
        boolean alongX = (facing & 1) == 1;
        int width = alongX ? sz : sx, length = alongX ? sx : sz;
        if (width > 32 || length > 64 || sy > 24) {
            return Component.translatable("message.vettura.road.template_too_big",
                    width, length, sy, 32, 64, 24);
        }
        return null;
    }

    static void take(Minecraft mc) {
        if (box == null) {
            return;
        }
        /* Once the length was dragged the box's span is the period; otherwise
         * the period is found in the world. */
        RoadTemplateSlice slice = RoadTemplateSlice.ofBox(
                new net.minecraft.core.BlockPos(box[0], box[1], box[2]),
                new net.minecraft.core.BlockPos(box[3], box[4], box[5]), facing);
        // A dragged length makes the box's own span the period; otherwise the slice searches the
        // world for one. Only period.length() decides how much is taken.
        RoadTemplateSlice.Period period = alongSet
                ? new RoadTemplateSlice.Period(slice.span(), false, true)
                : slice.period(mc.level);
        RoadTemplate.Taken taken = slice.take(mc.level, period.length(),
                Component.translatable("screen.vettura.road_templates.default_name").getString());
        // On failure the box stays, so the player can resize or turn it and try again.
        if (taken.template() == null) {
            mc.gui.setOverlayMessage(Component.translatable(taken.problem(), taken.args())
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // The state is cleared before the screen opens; the screen gets the slice, period and
        // template it needs.
        cancel();
        mc.setScreen(new RoadTemplateNameScreen(slice, period, taken.template()));
    }

    /** Arrow ids: 0..5 are west east / down up / north south. */
    private static int axis(int arrow) {
        // Arrow pairs share an axis: 0 and 1 are X, 2 and 3 are Y, 4 and 5 are Z, and even ids are
        // the lower face.
        return arrow / 2;
    }

    private static int side(int arrow) {
        return arrow % 2 == 0 ? -1 : 1;
    }

    /** Where an arrow stands: the face of the box it moves, at its middle. */
    private static Vec3 face(int arrow) {
        // The centre of the box on block edges; the upper corner block ends at its coordinate plus
        // one.
        double[] c = {
                (box[0] + box[3] + 1) / 2.0, (box[1] + box[4] + 1) / 2.0, (box[2] + box[5] + 1) / 2.0};
        int a = axis(arrow);
        // Along its own axis the point sits on the face: the lower face at box[a], the upper at
        // box[a+3]+1. For example, box x 10..14 puts the west face at 10 and the east face at 15.
        c[a] = side(arrow) < 0 ? box[a] : box[a + 3] + 1;
        return new Vec3(c[0], c[1], c[2]);
    }

    private static Vec3 unit(int arrow) {
        int a = axis(arrow), s = side(arrow);
        // This unit vector points out of the face, so a positive along() means the face is pulled
        // outward.
        return new Vec3(a == 0 ? s : 0, a == 1 ? s : 0, a == 2 ? s : 0);
    }

    /** Handles grow with distance beyond 12 blocks. */
    private static double scale(Vec3 at, Vec3 cam) {
        // A distance of 6 gives 1 and a distance of 24 gives 2, so handles keep a steady on-screen
        // size and the hover tolerance grows with them.
        return Math.max(1.0, at.distanceTo(cam) / 12.0);
    }

    /** The position along an arrow's line that is nearest to the view ray. */
    private static double along(Minecraft mc, int arrow) {
        // Finds s for the point p + s·u nearest the ray eye + t·look, with both directions of
        // length one. With b = u·look, d = u·w and e = look·w, the result is s = (b·e − d)/(1 −
        // b²).
        Vec3 eye = mc.player.getEyePosition(1.0F), look = mc.player.getViewVector(1.0F);
        Vec3 p = face(arrow), u = unit(arrow);
        Vec3 toFace = p.subtract(eye);
        double uDotLook = u.dot(look), uDotW = u.dot(toFace), lookDotW = look.dot(toFace);
        double den = 1 - uDotLook * uDotLook;
        // Example: u = (1,0,0), look = (0,0,1), the eye at the origin and the face at (3,0,5).
        // Then b = 0, d = 3 and e = 5, so s = −3, which lands on (0,0,5) on the ray. When the
        // arrow is almost parallel to the look, den is near zero and 0 is returned.
        return den < 1e-6 ? 0 : (uDotLook * lookDotW - uDotW) / den;
    }

    /**
     * Moves the grabbed handle with the aim, or finds the handle under the
     * aim, the nearest one winning.
     */
    static void frame(Minecraft mc) {
        if (box == null) {
            return;
        }
        if (grabbed >= 0) {
            /* The face follows the aim from where it was grabbed, never past
             * the opposite face. */
            int a = axis(grabbed), i = side(grabbed) < 0 ? a : a + 3;
            int[] was = grabbedWas != null ? grabbedWas : box;
            int now = box[i];
            // The face goes back to its grab-time place while along() runs, so the arrow line is
            // the one grabbedAt was measured on and the movement is not counted twice.
            box[i] = was[i];
            double moved = along(mc, grabbed) - grabbedAt;
            box[i] = now;
            // The movement is rounded to whole blocks and signed by the side. Dragging the west
            // handle (arrow 0) by 2.4 along its outward unit moves box[0] from 10 to 8.
            int to = was[i] + side(grabbed) * (int) Math.round(moved);
            // A face may meet the opposite face, leaving the box one block thick, but may not
            // cross it.
            to = i < 3 ? Math.min(to, box[i + 3]) : Math.max(to, box[i - 3]);
            if (to != box[i]) {
                int keep = box[i];
                box[i] = to;
                /* Past the template limits the face stays. */
                if (fits() != null) {
                    // A move that breaks the template limits is rejected, and the face stays where
                    // it was.
                    box[i] = keep;
                } else {
                    /* A face moved along the length sets the period. */
                    if (a != 1 && ((facing & 1) == 1) == (a == 0)) {
                        alongSet = true;
                    }
                    mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_box_size",
                            size()[0], size()[1], size()[2]), false);
                }
            }
            // There is no hover while dragging, so only the grabbed handle is highlighted.
            hovered = -1;
            return;
        }
        Vec3 eye = mc.player.getEyePosition(1.0F), look = mc.player.getViewVector(1.0F);
        hovered = -1;
        double best = Double.POSITIVE_INFINITY;
        // Five points along each shaft, from OUT·k to (OUT+LEN)·k out of the face, are tested
        // against the view ray.
        for (int arrow = 0; arrow < 6; arrow++) {
            Vec3 f = face(arrow);
            double k = scale(f, eye);
            for (int j = 0; j <= 4; j++) {
                Vec3 p = f.add(unit(arrow).scale((OUT + LEN * j / 4.0) * k)).subtract(eye);
                // t is the depth along the look; points behind the eye are skipped.
                double t = p.dot(look);
                if (t <= 0) {
                    continue;
                }
                double off = p.subtract(look.scale(t)).length();
                // A point counts when it lies within 0.3·k of the ray. Of all hits, the one
                // nearest the eye wins, so a handle in front beats one behind it.
                if (off <= 0.3 * k && t < best) {
                    best = t;
                    hovered = arrow;
                }
            }
        }
    }

    /** The box as the template will count it: {@code [width, length, height]}. */
    static int[] size() {
        // Uses the same counts and the same X/Z swap as fits(); the result feeds the size message.
        int sx = box[3] - box[0] + 1, sy = box[4] - box[1] + 1, sz = box[5] - box[2] + 1;
        boolean alongX = (facing & 1) == 1;
        return new int[]{alongX ? sz : sx, alongX ? sx : sz, sy};
    }

    /**
     * Outlines the box or the pending selection: amber when fine, red when
     * the selection is too wide, a white line on the facing side, and the
     * drag handles once the box is closed.
     */
    static void draw(VertexConsumer out, org.joml.Matrix4f m, org.joml.Matrix3f n,
            Minecraft mc, @Nullable net.minecraft.core.BlockPos look) {
        net.minecraft.core.BlockPos lo, hi;
        int dir;
        boolean bad = false;
        if (box != null) {
            // frame() runs here, so hover and dragging update once per drawn frame.
            frame(mc);
            lo = new net.minecraft.core.BlockPos(box[0], box[1], box[2]);
            hi = new net.minecraft.core.BlockPos(box[3], box[4], box[5]);
            dir = facing;
        } else {
            // Before the first click, nothing is drawn while the aim hits no block.
            if (first == null && look == null) {
                return;
            }
            RoadTemplateSlice slice = first != null && look != null ? slice(mc, look) : null;
            // The outline turns red only when a second corner gives no slice, the same case use()
            // rejects as too wide.
            bad = first != null && look != null && slice == null;
            if (slice != null) {
                // This local box shadows the field only inside this branch. The handle block below
                // reads the field, so handles appear only for a closed box.
                net.minecraft.core.BlockPos[] box = slice.box(mc.level, slice.span());
                lo = box[0];
                hi = box[1];
                dir = slice.facing();
            } else {
                // a single block outline, at the first corner or under the aim
                lo = first != null ? first : look;
                hi = lo;
                // A dir of -1 skips the facing line, the handles and the direction arrow.
                dir = -1;
            }
        }
        double x0 = lo.getX(), y0 = lo.getY(), z0 = lo.getZ();
        // Adding one to the upper corner makes the outline wrap the whole upper block.
        double x1 = hi.getX() + 1, y1 = hi.getY() + 1, z1 = hi.getZ() + 1;
        float r = bad ? 1.0F : 0.88F, g = bad ? 0.25F : 0.66F, bl = bad ? 0.2F : 0.29F;
        // The footprint's four corners, in order; each pass draws one bottom edge, one top edge
        // and one vertical.
        double[][] corners = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (int i = 0; i < 4; i++) {
            double[] p = corners[i], q = corners[(i + 1) % 4];
            RoadPlannerPreview.line(out, m, n, p[0], y0, p[1], q[0], y0, q[1], r, g, bl, 1.0F);
            RoadPlannerPreview.line(out, m, n, p[0], y1, p[1], q[0], y1, q[1], r, g, bl, 1.0F);
            RoadPlannerPreview.line(out, m, n, p[0], y0, p[1], p[0], y1, p[1], r, g, bl, 1.0F);
        }
        if (dir < 0) {
            return;
        }
        /* The facing edge and the drag handles of a closed box. */
        if (box != null) {
            boolean alongX = (dir & 1) == 1;
            // The white line goes on the x0 side for facing 1, z0 for 2, x1 for 3 and z1 for 0.
            double d = switch (dir) {
                case 1 -> x0;
                case 2 -> z0;
                case 3 -> x1;
                default -> z1;
            };
            // The line is inset 0.02 from the bottom and the top, so it sits just inside the
            // outline edges.
            for (double y : new double[]{y0 + 0.02, y1 - 0.02}) {
                if (alongX) {
                    RoadPlannerPreview.line(out, m, n, d, y, z0, d, y, z1, 1, 1, 1, 1);
                } else {
                    RoadPlannerPreview.line(out, m, n, x0, y, d, x1, y, d, 1, 1, 1, 1);
                }
            }
            /* Handles. */
            net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            for (int arrow = 0; arrow < 6; arrow++) {
                Vec3 p = face(arrow);
                Vec3 u = unit(arrow);
                double k = scale(p, cam);
                boolean grab = grabbed == arrow, hover = !grab && hovered == arrow;
                int ax = axis(arrow);
                // A grabbed handle is orange and a hovered one yellow; otherwise X is red, Y green
                // and Z blue.
                float ar = grab ? 1 : hover ? 1 : ax == 0 ? .95f : ax == 1 ? .3f : .3f;
                float ag = grab ? .62f : hover ? .92f : ax == 0 ? .3f : ax == 1 ? .9f : .55f;
                float ab = grab ? .2f : hover ? .3f : ax == 0 ? .3f : ax == 1 ? .35f : 1f;
                // Each handle starts OUT·k off the face, matching the points frame() tests for
                // hover.
                arrow(out, m, n, p.add(u.scale(OUT * k)), u, LEN * k, ar, ag, ab);
            }
        }
        double cx = (x0 + x1) / 2.0, cz = (z0 + z1) / 2.0, y = y1 + 0.1;
        // Facing 0 points to −Z, 1 to +X, 2 to +Z and 3 to −X, the same order as way().
        int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        int dz = dir == 0 ? -1 : dir == 2 ? 1 : 0;
        double len = 2.5;
        double tx = cx + dx * len, tz = cz + dz * len;
        RoadPlannerPreview.line(out, m, n, cx, y, cz, tx, y, tz, r, g, bl, 1.0F);
        // The two head strokes run 0.8 back along the arrow and 0.6 to either side.
        RoadPlannerPreview.line(out, m, n, tx, y, tz, tx - dx * 0.8 - dz * 0.6, y, tz - dz * 0.8 + dx * 0.6, r, g, bl, 1.0F);
        RoadPlannerPreview.line(out, m, n, tx, y, tz, tx - dx * 0.8 + dz * 0.6, y, tz - dz * 0.8 - dx * 0.6, r, g, bl, 1.0F);
    }

    /** A handle: a shaft with a four-sided head. */
    private static void arrow(VertexConsumer out, org.joml.Matrix4f m, org.joml.Matrix3f n,
            Vec3 from, Vec3 u, double len, float r, float g, float b) {
        // The head's square base sits at 70% of the length, and its corners meet the tip.
        Vec3 tip = from.add(u.scale(len)), base = from.add(u.scale(len * 0.7));
        RoadPlannerPreview.line(out, m, n, from.x, from.y, from.z, tip.x, tip.y, tip.z, r, g, b, 1);
        // s1 is a side vector that is not parallel to u: X for vertical handles, Y for the rest.
        // The cross product gives s2, and both are perpendicular to the axis-aligned u.
        Vec3 s1 = Math.abs(u.y) > .5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s2 = u.cross(s1);
        double w = len * 0.16;
        Vec3[] around = {s1.scale(w), s2.scale(w), s1.scale(-w), s2.scale(-w)};
        for (int i = 0; i < 4; i++) {
            Vec3 p = base.add(around[i]), q = base.add(around[(i + 1) % 4]);
            RoadPlannerPreview.line(out, m, n, p.x, p.y, p.z, tip.x, tip.y, tip.z, r, g, b, 1);
            RoadPlannerPreview.line(out, m, n, p.x, p.y, p.z, q.x, q.y, q.z, r, g, b, 1);
        }
    }
}
