/*
 * Keeps one client-side draft of a road path in static fields and lets the player reshape it in
 * the world before sending it to the server. begin, beginShape or beginRebuild fill the node list
 * and the draft settings. Then frame runs hit testing or the drag each render frame, use, attack,
 * pick and scroll react to input, tick ends the draft when the held planner no longer matches it,
 * and draw renders the grips. Every shape change replaces the identity key, so plans recomputes
 * the span plans and the first problem only once per change. confirm packs the ends and pulls into
 * a path packet and clears the draft through end.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadBuilder;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPieces;
import com.ixrebex.vettura.road.RoadPlan;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadSurvey;
import com.ixrebex.vettura.road.RoadTemplate;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client-side editor for a planned road path: points and their handles can be grabbed, moved and
 *  then confirmed to the server. */
public final class RoadEdit {
    /** Key that confirms the edited path; Enter by default. */
    public static final KeyMapping CONFIRM = new KeyMapping("key.vettura.road_confirm", RoadTemplateCapture.HOLDING,
            InputConstants.Type.KEYSYM, InputConstants.KEY_ENTER, "key.categories.vettura");
    /** Height of the drawn markers above a point. */
    static final double MARK = 0.4;
    /** Step in degrees that headings snap and scroll by. */
    private static final double TURN = 15.0;
    /** How close in degrees a dragged heading must be to a step to snap onto it. */
    private static final double SNAP = 3.5;
    /** Extra lift of the raise handle above its endpoint. */
    static final double UP_LEN = 1.3;

    /** One editable point of the path: position, heading and handles. [pullIn] faces back at the node
     *  before, [pullOut] faces ahead. */
    static final class Node {
        /**
         * Position in world coordinates; y is the point's ground height, and all markers are drawn
         * MARK above it.
         */
        double x, y, z;
        /**
         * Stays unit length because the constructor normalises it and way writes a cosine and sine
         * pair.
         */
        double dx, dz;      // unit heading
        /**
         * Pull factors of the two handles; the drag clamps them to 0.2..3.0, and they go unchanged
         * into RoadPlan.bend and the confirm packet.
         */
        double pullIn = 1, pullOut = 1;
        final int width;
        /** The point can't be moved or raised. */
        final boolean pinned;
        /** The heading can't be turned; its handles only change their pull. */
        final boolean fixedWay;

        Node(double x, double y, double z, double dx, double dz, int width, boolean pinned, boolean fixedWay) {
            this.x = x;
            this.y = y;
            this.z = z;
            // A zero heading is divided by 1e-9 instead of 0, which leaves dx and dz at zero
            // rather than NaN.
            double l = Math.max(Math.hypot(dx, dz), 1e-9);
            this.dx = dx / l;
            this.dz = dz / l;
            this.width = width;
            this.pinned = pinned;
            this.fixedWay = fixedWay;
        }

        /**
         * Taken when a grip is grabbed, so that attack can swap the whole point back, pulls
         * included.
         */
        Node copy() {
            Node n = new Node(x, y, z, dx, dz, width, pinned, fixedWay);
            n.pullIn = pullIn;
            n.pullOut = pullOut;
            return n;
        }

        /**
         * Every point of the draft carries the same material; the heading is the node's own,
         * facing along the path.
         */
        RoadSurvey.End end(BlockState material) {
            return new RoadSurvey.End(x, y, z, dx, dz, width, material);
        }
    }

    /**
     * Grips of a point: the point itself, the handle back toward the previous point, the handle
     * toward the next point, and the raise handle above it.
     */
    enum Part { POINT, IN, OUT, UP }

    /**
     * Null means no draft is active; every entry point checks this first.
     */
    private static @Nullable List<Node> nodes;
    /**
     * Whether the last point is a free end; used for grades, for a new point's width in pick, and
     * sent with the path.
     */
    private static boolean freeTo;
    private static BlockState material;
    private static @Nullable RoadTemplate template;
    /**
     * Template id read from the planner when the draft began; tick ends the draft when the held
     * stack's id differs.
     */
    private static int templateId;
    /**
     * Start edge stored on the planner when the draft began, compared every tick; null during a
     * rebuild, where tick never reads it.
     */
    private static @Nullable RoadSurvey.End startAt;
    private static double phase;
    /** Id of the leg being rebuilt, or 0 for a new path. */
    private static long replace;
    /** The leg being rebuilt, as it stands. */
    private static @Nullable RoadPieces.Leg replaced;
    /** Whether the first point is a free end. */
    private static boolean freeFrom;
    /**
     * Index of the point whose grip is held, or -1; while set, frame drags instead of hit testing.
     */
    static int grabbed = -1;
    static Part grabPart = Part.POINT;
    /**
     * State of the held point before the grab, restored by attack.
     */
    private static @Nullable Node grabbedWas;

    /**
     * Index and grip under the crosshair from the last frame, or -1.
     */
    static int hovered = -1;
    static Part hoverPart = Part.POINT;

    /** Replaced whenever the shape changes; the plans recompute behind it instead of every frame. */
    private static Object key = new Object();
    /**
     * The key the cached plans belong to; compared by identity, so any changed() call invalidates
     * them.
     */
    private static Object plannedFor;
    private static List<RoadPlan> plans = List.of();
    /** Span index of each entry in plans. */
    private static List<Integer> planSpans = List.of();
    /**
     * First problem from the last planning; confirm refuses to send while this is set.
     */
    static @Nullable Component problem;

    private RoadEdit() {
    }

    public static boolean active() {
        return nodes != null;
    }

    /** Identifies the current shape. Compare by identity. */
    static Object key() {
        return key;
    }

    static BlockState material() {
        return material;
    }

    static @Nullable RoadTemplate template() {
        return template;
    }

    static double phase() {
        return phase;
    }

    /**
     * Starts a draft for a two-ended bend. The first point is always pinned, and its heading is
     * fixed unless the planner allows a free start. The far end is pinned and fixed only when it
     * isn't free. With snapping on, a free far end gets matching pulls for an arc between the
     * ends, while a fixed far end goes through fillet.
     */
    static void begin(Minecraft mc, RoadPlannerItem.Bend b) {
        ItemStack stack = mc.player.getMainHandItem();
        boolean startFree = RoadPlannerItem.startFree(stack);
        RoadSurvey.End from = b.from();
        RoadSurvey.End to = b.to();
        List<Node> list = new ArrayList<>();
        list.add(new Node(from.x(), from.y(), from.z(), from.dx(), from.dz(), from.width(), true, !startFree));
        // The far end's survey heading faces into the road, so it is negated to face along the
        // path like every other node.
        list.add(new Node(to.x(), to.y(), to.z(), -to.dx(), -to.dz(), to.width(), !b.freeTo(), !b.freeTo()));
        if (b.freeTo() && mc.player != null && RoadPlannerItem.snap(mc.player.getMainHandItem())) {
            // Open far end: fit an arc between the two ends.
            double pull = RoadPlannerItem.arcPull(from, to);
            list.get(0).pullOut = pull;
            list.get(1).pullIn = pull;
        } else if (!b.freeTo() && mc.player != null && RoadPlannerItem.snap(mc.player.getMainHandItem())) {
            // Both ends fixed: round the corner where their headings cross.
            fillet(list);
        }
        // All draft state is replaced together, the rebuild fields are cleared and grips dropped,
        // and changed() makes the first plans call recompute.
        nodes = list;
        freeTo = b.freeTo();
        material = from.material();
        template = RoadPlannerItem.template(stack);
        templateId = templateId(stack);
        startAt = RoadPlannerItem.start(stack);
        phase = RoadPlannerItem.phase(stack);
        replace = 0;
        replaced = null;
        freeFrom = startFree;
        hovered = -1;
        grabbed = -1;
        changed();
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_editing",
                CONFIRM.getTranslatedKeyMessage()), false);
    }

    /** Rounds the corner where the two fixed headings cross: an arc, plus a straight stretch on the
     *  longer side when the crossing isn't about equally far from both ends. */
    private static void fillet(List<Node> list) {
        Node a = list.get(0);
        Node b = list.get(1);
        double det = a.dx * b.dz - a.dz * b.dx; // sine of the angle between the headings
        if (Math.abs(det) < Math.sin(Math.toRadians(5.0))) return; // nearly parallel: no corner to round
        double ex = b.x - a.x;
        double ez = b.z - a.z;
        double s = (ex * b.dz - ez * b.dx) / det; // distance from a along its heading to the crossing
        double t = (a.dx * ez - a.dz * ex) / det; // distance from the crossing on to b
        if (s <= 0 || t <= 0) return; // the headings point away from the crossing
        // The dot product is clamped because rounding can push it just past ±1, where acos returns
        // NaN.
        double turn = Math.acos(Mth.clamp(a.dx * b.dx + a.dz * b.dz, -1, 1));
        double pull = RoadPlannerItem.arcPull(turn);
        double straight = RoadPlannerItem.arcPull(0);
        // An arc needs equal tangent lengths on both sides, so it takes the shorter distance to
        // the crossing; the difference stays straight on the longer side. Example: a at (0,0)
        // heading +x and b at (4,10) heading +z give s=4 and t=10, so tangent=4 and rest=6.
        double tangent = Math.min(s, t);
        double rest = Math.abs(s - t);
        if (rest < 1) {      // crossing nearly central: a single arc fits
            a.pullOut = pull;
            b.pullIn = pull;
            return;
        }
        // A middle point splits the straight stretch on the longer side from the arc; its height is
        // interpolated by its share of the length along the path.
        double arc = tangent / Math.tan(turn / 2) * turn;
        // k is the path length from a to the middle point over the whole length. In the example
        // s<t, so the arc comes first and k = 6.28/12.28 ≈ 0.51, and the middle point sits at
        // (4,4), 6 back from b along b's heading.
        double k = (s > t ? rest : arc) / (rest + arc);
        Node m = s > t
                ? new Node(a.x + a.dx * rest, Mth.lerp(k, a.y, b.y), a.z + a.dz * rest, a.dx, a.dz, a.width, false, false)
                : new Node(b.x - b.dx * rest, Mth.lerp(k, a.y, b.y), b.z - b.dz * rest, b.dx, b.dz, b.width, false, false);
        // The arc side gets the arc pull and the straight side gets the zero-turn pull; in the
        // example a and m share the arc pull and m to b is straight.
        a.pullOut = s > t ? straight : pull;
        m.pullIn = s > t ? straight : pull;
        m.pullOut = s > t ? pull : straight;
        b.pullIn = s > t ? pull : straight;
        list.add(1, m);
    }

    /** Starts editing a shape made of the given start end followed by the given points. */
    static void beginShape(Minecraft mc, RoadSurvey.End from, List<Node> rest, double startPull) {
        ItemStack stack = mc.player.getMainHandItem();
        boolean startFree = RoadPlannerItem.startFree(stack);
        List<Node> list = new ArrayList<>();
        Node first = new Node(from.x(), from.y(), from.z(), from.dx(), from.dz(), from.width(),
                true, !startFree);
        first.pullOut = startPull;
        list.add(first);
        list.addAll(rest);
        nodes = list;
        freeTo = true;
        material = from.material();
        template = RoadPlannerItem.template(stack);
        templateId = templateId(stack);
        startAt = RoadPlannerItem.start(stack);
        phase = RoadPlannerItem.phase(stack);
        replace = 0;
        replaced = null;
        freeFrom = startFree;
        hovered = -1;
        grabbed = -1;
        changed();
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_editing",
                CONFIRM.getTranslatedKeyMessage()), false);
    }

    /** Starts editing an already built leg. Ends joined to other legs of the chain stay pinned. */
    static void beginRebuild(Minecraft mc, List<RoadPieces.Link> chain) {
        RoadPieces.Link link = chain.get(0);
        RoadPieces.Leg leg = link.leg();
        ItemStack stack = mc.player.getMainHandItem();
        // A template is read from the held planner only for a templated leg; a plain leg keeps its
        // own widths and material.
        RoadTemplate t = leg.templated() ? RoadPlannerItem.template(stack) : null;
        if (leg.templated() && t == null) {
            // A templated leg needs a template in hand.
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.rebuild_template")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        List<RoadPieces.Leg> others = new ArrayList<>();
        for (int i = 1; i < chain.size(); i++) others.add(chain.get(i).leg());
        // RoadPieces.open decides for each end whether it is free of the other legs in the chain;
        // open ends are neither pinned nor fixed in heading.
        boolean openFrom = RoadPieces.open(leg, link.ends(), others, true);
        boolean openTo = RoadPieces.open(leg, link.ends(), others, false);
        RoadSurvey.End s = leg.start();
        RoadSurvey.End e = leg.end();
        // With a template in hand, its width replaces the widths stored on the leg.
        int sw = t != null ? t.width : s.width();
        int ew = t != null ? t.width : e.width();
        List<Node> list = new ArrayList<>();
        // The stored pulls are put back so the draft starts as the leg's current shape.
        Node a = new Node(s.x(), s.y(), s.z(), s.dx(), s.dz(), sw, !openFrom, !openFrom);
        a.pullOut = leg.pullFrom();
        Node b = new Node(e.x(), e.y(), e.z(), -e.dx(), -e.dz(), ew, !openTo, !openTo);
        b.pullIn = leg.pullTo();
        list.add(a);
        list.add(b);
        nodes = list;
        freeFrom = openFrom;
        freeTo = openTo;
        material = t != null ? t.main() : leg.from().material();
        template = t;
        templateId = templateId(stack);
        // startAt stays null and phase 0, because tick only compares the start for new paths.
        startAt = null;
        phase = 0;
        replace = link.id();
        replaced = leg;
        hovered = -1;
        grabbed = -1;
        changed();
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.rebuild_editing",
                CONFIRM.getTranslatedKeyMessage()), false);
    }

    static boolean rebuilding() {
        return nodes != null && replace != 0;
    }

    /**
     * -1 when the stack has no tag or no "Template" entry, which tick treats as a template id like
     * any other.
     */
    private static int templateId(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        return t != null && t.contains("Template") ? t.getInt("TemplateId") : -1;
    }

    /**
     * Clears the grips, cached plans, problem and rebuild fields. Material, template and the free
     * flags stay as they were but are only read while nodes is set. The next begin always calls
     * changed(), so the emptied cache is never returned for a new draft.
     */
    static void end() {
        nodes = null;
        replace = 0;
        replaced = null;
        hovered = -1;
        grabbed = -1;
        grabbedWas = null;
        plans = List.of();
        problem = null;
    }

    /**
     * Only identity matters: a fresh object never equals plannedFor, so the next plans call
     * recomputes.
     */
    private static void changed() {
        key = new Object();
    }

    /** Plans each span between neighbouring points, cached until the shape changes, and records the
     *  first problem found. */
    static List<RoadPlan> plans(Minecraft mc) {
        if (nodes == null) return List.of();
        if (plannedFor == key) return plans;
        plannedFor = key;
        List<RoadSurvey.End> ends = ends();
        List<RoadPlan> out = new ArrayList<>();
        List<Integer> spans = new ArrayList<>();
        problem = null;
        double[] grades = replaced != null
                ? RoadPlannerItem.rebuildGrades(mc.level, ends, replaced, freeFrom, freeTo)
                : RoadPlannerItem.pathGrades(mc.level, ends, freeFrom, freeTo);
        for (int i = 0; i + 1 < ends.size(); i++) {
            // pathEnds gives the two ends of span i with the draft's material.
            RoadSurvey.End[] ab = RoadPlannerItem.pathEnds(ends, i, material);
            if (Math.hypot(ab[1].x() - ab[0].x(), ab[1].z() - ab[0].z()) < 1) {
                // Spans shorter than a block are reported and left out.
                if (problem == null) problem = Component.translatable("message.vettura.road.path_short");
                continue;
            }
            // Spans skipped as too short get no entry, so the returned list can be shorter than
            // the number of spans.
            RoadPlan plan = RoadPlan.bend(ab[0], ab[1], 0, 0,
                    nodes.get(i).pullOut, nodes.get(i + 1).pullIn, grades[i], grades[i + 1]);
            // Only the first problem is kept; later spans are still planned and drawn.
            if (problem == null) problem = RoadBuilder.problem(mc.level, plan);
            out.add(plan);
            spans.add(i);
        }
        plans = out;
        planSpans = spans;
        return plans;
    }

    private static List<RoadSurvey.End> ends() {
        List<RoadSurvey.End> ends = new ArrayList<>(nodes.size());
        for (Node n : nodes) ends.add(n.end(material));
        return ends;
    }

    /** Horizontal distance from a point to the previous (IN) or next point. */
    private static double apart(int i, Part part) {
        Node a = nodes.get(i);
        Node b = nodes.get(part == Part.IN ? i - 1 : i + 1);
        return Math.hypot(b.x - a.x, b.z - a.z);
    }

    /**
     * World position of a grip. Handles sit along the heading at a distance that RoadPlan.handle
     * derives from the span length and the pull; IN is negated so it sits behind the point.
     */
    static Vec3 at(int i, Part part) {
        Node n = nodes.get(i);
        if (part == Part.POINT) return new Vec3(n.x, n.y + MARK, n.z);
        if (part == Part.UP) return new Vec3(n.x, n.y + MARK + UP_LEN, n.z);
        double k = RoadPlan.handle(apart(i, part), part == Part.IN ? n.pullIn : n.pullOut)
                * (part == Part.IN ? -1 : 1);
        return new Vec3(n.x + n.dx * k, n.y + MARK, n.z + n.dz * k);
    }

    /**
     * The first and last points can never be removed, only inner ones.
     */
    static boolean removable(int i) {
        return nodes != null && i > 0 && i < nodes.size() - 1;
    }

    /**
     * IN exists only with a previous point and OUT only with a next one, and a pinned point has no
     * raise handle.
     */
    private static boolean has(int i, Part part) {
        return part == Part.POINT
                || (part == Part.IN && i > 0)
                || (part == Part.OUT && i < nodes.size() - 1)
                || (part == Part.UP && !nodes.get(i).pinned);
    }

    /** Hit testing and the grab drag. */
    static void frame(Minecraft mc, float partialTick) {
        if (nodes == null) return;
        Vec3 eye = mc.player.getEyePosition(partialTick);
        Vec3 look = mc.player.getViewVector(partialTick);
        // While a grip is held, hovering is left as it was at the grab and only the drag runs.
        if (grabbed >= 0) {
            drag(mc, eye, look, partialTick);
            return;
        }
        hovered = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nodes.size(); i++) {
            for (Part part : Part.values()) {
                if (!has(i, part)) continue;
                // p is the grip relative to the eye, d its distance along the look ray, and off
                // its distance from the ray.
                Vec3 p = at(i, part).subtract(eye);
                double d = p.dot(look);
                // Grips behind the eye or more than 128 blocks along the ray are ignored.
                if (d <= 0 || d > 128) continue;
                double off = p.subtract(look.scale(d)).length();
                // Pick radius per grip kind, growing with distance.
                double reach = (part == Part.POINT ? 0.45 : part == Part.UP ? 0.4 : 0.35) * Math.max(1, d / 12);
                // Among grips within reach, the one nearest along the ray wins, so a handle in
                // front of a point takes precedence.
                if (off <= reach && d < best) {
                    best = d;
                    hovered = i;
                    hoverPart = part;
                }
            }
        }
    }

    private static void drag(Minecraft mc, Vec3 eye, Vec3 look, float partialTick) {
        Node n = nodes.get(grabbed);
        if (grabPart == Part.UP) {
            // Height where the look ray passes the point's vertical line.
            double at = vertical(n, eye, look);
            if (Double.isNaN(at)) return;
            // The offset from the grab is subtracted so the point keeps its height at the moment
            // of grabbing instead of jumping to the aimed height.
            double y = at - grabbedUp;
            // Snap to whole blocks when close, otherwise to sixteenths.
            double whole = Math.rint(y);
            // Example: 64.9 is within 0.12 of 65 and becomes 65; 64.3 becomes round(1028.8)/16 =
            // 64.3125.
            y = Math.abs(y - whole) < 0.12 ? whole : Math.round(y * 16) / 16d;
            // An unchanged height returns early, so the key and the plans stay as they are.
            if (Math.abs(y - n.y) < 1.0E-6) return;
            n.y = y;
            changed();
            // The message shows the absolute height and the change since the grab.
            double ground = grabbedWas != null ? grabbedWas.y : y;
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_height",
                    String.format("%.2f", y), String.format("%+.2f", y - ground)), false);
            return;
        }
        if (grabPart == Part.POINT) {
            // Move the point onto the ground under the crosshair; a miss holds it still.
            HitResult h = RoadPlannerPreview.look(mc, partialTick);
            if (h instanceof BlockHitResult b && h.getType() == HitResult.Type.BLOCK) {
                // When no ground is found under the hit, the point stays where it was.
                BlockHitResult ground = RoadSurvey.ground(mc.level, b);
                if (ground == null) return;
                Vec3 g = ground.getLocation();
                if (Math.abs(g.x - n.x) < 1.0E-6 && Math.abs(g.z - n.z) < 1.0E-6 && Math.abs(g.y - n.y) < 1.0E-6) return;
                n.x = g.x;
                n.y = g.y;
                n.z = g.z;
                // Snapping follows the move; points with a fixed heading aren't snapped.
                snap(n);
                changed();
            }
            return;
        }
        // Heading handles: aim lands on the horizontal plane of the markers.
        double y0 = n.y + MARK;
        // Rays that can't cross the plane nearby fall back to a fixed distance.
        double t = Math.abs(look.y) < 1.0E-4 ? -1 : (y0 - eye.y) / look.y;
        // A hit behind the eye or further than 128 blocks is replaced by 64 blocks along the ray.
        if (t <= 0 || t > 128) t = 64;
        double hx = eye.x + look.x * t - n.x;
        double hz = eye.z + look.z * t - n.z;
        double len = Math.hypot(hx, hz);
        // Aiming within a quarter block of the point would give an unstable direction, so it is
        // ignored.
        if (len < 1 / 4d) return;
        // The IN handle points opposite to the heading.
        double wx = grabPart == Part.OUT ? hx / len : -hx / len;
        double wz = grabPart == Part.OUT ? hz / len : -hz / len;
        double ox = n.dx;
        double oz = n.dz;
        double was = grabPart == Part.IN ? n.pullIn : n.pullOut;
        if (!n.fixedWay) {
            // Snap the heading to whole steps when close to one.
            double angle = Math.toDegrees(Math.atan2(wz, wx));
            double round = Math.round(angle / TURN) * TURN;
            way(n, Math.abs(angle - round) <= SNAP ? round : angle);
        } else {
            // Fixed heading: only the length along it counts.
            len = Math.abs(hx * n.dx + hz * n.dz);
        }
        // The pull is the handle length over 45% of the span length, with a divisor of at least 1.
        // Example: a 6 block handle on a 20 block span gives 6/9 ≈ 0.67, clamped to 0.2..3.0.
        double pull = Mth.clamp(len / Math.max(1, apart(grabbed, grabPart) * 0.45), 0.2, 3.0);
        if (grabPart == Part.IN) n.pullIn = pull;
        else n.pullOut = pull;
        // Only a real change replaces the key and shows the message, so a still aim doesn't make
        // plans recompute.
        if (n.dx != ox || n.dz != oz || pull != was) {
            changed();
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_handle",
                    bearing(n), String.format("%.2f", pull)), false);
        }
    }

    /**
     * Returns {x, y, z, tangent x, tangent z, span index, sample index, sample count} for the
     * centre-line sample nearest the aimed ground. Returns null when the aim isn't at a block,
     * there is no inner sample, or the sample is off the road or too close to a point.
     */
    private static @Nullable double[] nearest(Minecraft mc) {
        HitResult h = RoadPlannerPreview.look(mc, 1);
        if (!(h instanceof BlockHitResult b) || h.getType() != HitResult.Type.BLOCK) return null;
        BlockHitResult ground = RoadSurvey.ground(mc.level, b);
        // With no ground found under the hit, the hit location itself is used.
        Vec3 g = ground != null ? ground.getLocation() : b.getLocation();
        // Nearest inner sample of the planned centre lines, with its tangent.
        List<RoadPlan> list = plans(mc);
        double[] best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (int i = 0; i < list.size(); i++) {
            List<Vec3> mid = list.get(i).middle();
            // End samples are skipped; every inner sample has a neighbour on each side for the
            // central difference below.
            for (int j = 1; j + 1 < mid.size(); j++) {
                Vec3 p = mid.get(j);
                double d = Math.hypot(p.x - g.x, p.z - g.z);
                if (d >= bestD) continue;
                Vec3 a = mid.get(j - 1);
                Vec3 c = mid.get(j + 1);
                // The tangent is the central difference of the two neighbouring samples; the 1e-9
                // floor keeps repeated samples from dividing by zero.
                double tx = c.x - a.x;
                double tz = c.z - a.z;
                double l = Math.max(Math.hypot(tx, tz), 1.0E-9);
                bestD = d;
                best = new double[]{p.x, p.y, p.z, tx / l, tz / l, planSpans.get(i), j, mid.size()};
            }
        }
        if (best == null) return null;
        int seg = (int) best[5];
        // Only within half the road width, plus a little, of the centre line.
        double half = Math.max(nodes.get(seg).width, nodes.get(seg + 1).width) / 2.0;
        if (bestD > half + 0.5) return null;
        // Not right next to an existing point.
        Node a = nodes.get(seg);
        Node c = nodes.get(seg + 1);
        if (Math.hypot(best[0] - a.x, best[2] - a.z) < 1.5 || Math.hypot(best[0] - c.x, best[2] - c.z) < 1.5) return null;
        return best;
    }

    /** Removes the hovered inner point, or inserts a new point where the crosshair meets the road. */
    static void pick(Minecraft mc) {
        if (nodes == null || grabbed >= 0) return;
        // Only inner points are removed by clicking; the ends stay.
        if (hovered > 0 && hovered < nodes.size() - 1 && hoverPart == Part.POINT) {
            nodes.remove(hovered);
            hovered = -1;
            changed();
            return;
        }
        double[] n = nearest(mc);
        if (n == null) return;
        // A draft holds at most 24 points.
        if (nodes.size() >= 24) {
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_full",
                    24), false);
            return;
        }
        int seg = (int) n[5];
        // The new point takes the road's tangent as its heading and the width of the span's first
        // point.
        Node node = new Node(n[0], n[1], n[2], n[3], n[4], nodes.get(seg).width, false, false);
        // On the last span into a fixed end, take the start's width.
        if (seg == nodes.size() - 2 && !freeTo) node = new Node(n[0], n[1], n[2], n[3], n[4], nodes.get(0).width, false, false);
        snap(node);
        // Inserted right after the span's first point, so it splits that span into two.
        nodes.add(seg + 1, node);
        changed();
    }

    /** Turns the held or hovered point's heading by whole steps. Returns whether the scroll was used. */
    static boolean scroll(Minecraft mc, int step) {
        if (nodes == null) return false;
        // A held grip takes precedence over the hovered one.
        int i = grabbed >= 0 ? grabbed : hovered;
        if (i < 0) return false;
        Node n = nodes.get(i);
        // A fixed heading still consumes the scroll, so the hotbar doesn't change; only a message
        // is shown.
        if (n.fixedWay) {
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_pinned_way"), false);
            return true;
        }
        // The current heading is rounded to a whole step before the step is added. Example: 50°
        // rounds to 45°, and one step up gives 60°.
        double angle = Math.round(Math.toDegrees(Math.atan2(n.dz, n.dx)) / TURN) * TURN + step * TURN;
        way(n, angle);
        changed();
        mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_angle", bearing(n)), false);
        return true;
    }

    /** Height where the look ray passes closest to the point's vertical line, or NaN when looking
     *  straight up or down. */
    private static double vertical(Node n, Vec3 eye, Vec3 look) {
        double h = Math.hypot(look.x, look.z);
        if (h < 1.0E-3) return Double.NaN;
        double wx = n.x - eye.x;
        double wz = n.z - eye.z;
        double t = (wx * look.x + wz * look.z) / (h * h);
        return eye.y + look.y * t;
    }

    /** Offset between the aimed height and the point's height when the raise handle was grabbed. */
    private static double grabbedUp;

    /**
     * Measured clockwise from -z: a heading of (0,-1) gives 0, (1,0) gives 90 and (0,1) gives 180.
     * The double modulo maps negatives into 0..360, and the last % turns a rounded 360 into 0.
     */
    private static long bearing(Node n) {
        return Math.round((Math.toDegrees(Math.atan2(n.dx, -n.dz)) % 360 + 360) % 360) % 360;
    }

    /**
     * Components within 1e-9 of zero are zeroed so that snap's axis tests see exact axes after a
     * turn by whole steps.
     */
    private static void way(Node n, double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.cos(r);
        double s = Math.sin(r);
        if (Math.abs(c) < 1.0E-9) c = 0;
        if (Math.abs(s) < 1.0E-9) s = 0;
        n.dx = c;
        n.dz = s;
        snap(n);
    }

    /** Rounds a point onto the block grid to suit its heading: axis-aligned points with an odd width
     *  sit on block centres across the road, everything else on block edges. */
    static void snap(Node n) {
        if (n.fixedWay) return;
        double ax = Math.abs(n.dx);
        double az = Math.abs(n.dz);
        if (az < 1.0E-6) {
            n.x = Math.rint(n.x);
            n.z = n.width % 2 == 0 ? Math.rint(n.z) : Math.floor(n.z) + 0.5;
        } else if (ax < 1.0E-6) {
            n.z = Math.rint(n.z);
            n.x = n.width % 2 == 0 ? Math.rint(n.x) : Math.floor(n.x) + 0.5;
        } else if (Math.abs(ax - az) < 1.0E-6) {
            // Diagonal: both coordinates on block corners.
            n.x = Math.rint(n.x);
            n.z = Math.rint(n.z);
        } else if (ax > az) {
            n.x = Math.rint(n.x);
        } else {
            n.z = Math.rint(n.z);
        }
    }

    /** Use key: drops a held grip, grabs the hovered one, or confirms when aiming at the road. */
    static void use(Minecraft mc) {
        if (nodes == null) return;
        // A second press releases the grip where it is.
        if (grabbed >= 0) {
            grabbed = -1;
            grabbedWas = null;
            return;
        }
        if (hovered >= 0) {
            Node n = nodes.get(hovered);
            // A pinned point can't be grabbed, though its handles can.
            if (hoverPart == Part.POINT && n.pinned) {
                mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.path_pinned"), false);
                return;
            }
            grabbed = hovered;
            grabPart = hoverPart;
            // The copy is taken before any drag so attack can restore it.
            grabbedWas = n.copy();
            // Remember where on the raise line the grab happened, so the point doesn't jump.
            if (grabPart == Part.UP) {
                Vec3 eye = mc.player.getEyePosition(1);
                Vec3 look = mc.player.getViewVector(1);
                double at = vertical(n, eye, look);
                grabbedUp = Double.isNaN(at) ? MARK + UP_LEN : at - n.y;
            }
            mc.player.swing(InteractionHand.MAIN_HAND);
            return;
        }
        // Aiming at the planned road confirms; elsewhere, hint at the confirm key.
        if (nearest(mc) != null) {
            confirm(mc);
        } else {
            mc.gui.setOverlayMessage(Component.translatable(
                    "message.vettura.road.path_confirm_hint", CONFIRM.getTranslatedKeyMessage()), false);
        }
    }

    /** A grabbed grip goes back where it was; with nothing held the whole draft is scrapped. */
    static void attack(Minecraft mc) {
        if (nodes == null) return;
        if (grabbed >= 0) {
            // The whole node is swapped back, so both pulls and the heading return too.
            if (grabbedWas != null) nodes.set(grabbed, grabbedWas);
            grabbed = -1;
            grabbedWas = null;
            changed();
            return;
        }
        // Read before end(), which clears replace.
        boolean again = replace != 0;
        end();
        mc.gui.setOverlayMessage(Component.translatable(
                again ? "message.vettura.road.rebuild_exit" : "message.vettura.road.path_exit"), false);
    }

    static void confirm(Minecraft mc) {
        if (nodes == null) return;
        plans(mc); // refresh the problem for the current shape
        if (problem != null) {
            mc.gui.setOverlayMessage(problem.copy().withStyle(ChatFormatting.RED), false);
            return;
        }
        // Pulls are gathered in list order so they line up with ends().
        double[] in = new double[nodes.size()];
        double[] out = new double[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            in[i] = nodes.get(i).pullIn;
            out[i] = nodes.get(i).pullOut;
        }
        // A replace of 0 sends a new path; otherwise the packet names the leg to rebuild.
        VetturaNetwork.toServer(new RoadPackets.Path(ends(), in, out, freeTo, replace));
        mc.player.swing(InteractionHand.MAIN_HAND);
        end();
        // Called after end(), once the draft is gone.
        RoadPlannerPreview.askAgain();
    }

    /**
     * Runs each client tick and ends the draft when it no longer matches the held planner.
     */
    static void tick(Minecraft mc) {
        if (nodes == null || mc.player == null) return;
        ItemStack stack = mc.player.getMainHandItem();
        // With another item in hand, the draft is kept and only the grips are dropped.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) {
            // Planner put away: drop the grab but keep the draft.
            hovered = -1;
            grabbed = -1;
            grabbedWas = null;
            return;
        }
        if (replace != 0) {
            // A rebuild only ends when the template in hand changes.
            if (template != null && templateId(stack) != templateId) end();
            return;
        }
        RoadSurvey.End start = RoadPlannerItem.start(stack);
        // A new path ends when the planner has no start, its start edge differs, or its template
        // id changed.
        if (start == null || startAt == null || !start.sameEdge(startAt) || templateId(stack) != templateId) {
            end();
        }
    }

    static void draw(VertexConsumer out, Matrix4f m, Matrix3f n, Vec3 cam) {
        if (nodes == null) return;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            for (Part part : Part.values()) {
                if (!has(i, part)) continue;
                Vec3 p = at(i, part);
                // Grow with distance so far grips stay visible.
                double k = Math.max(1, p.distanceTo(cam) / 12);
                boolean grab = grabbed == i && grabPart == part;
                boolean hover = !grab && hovered == i && hoverPart == part;
                // A held grip is orange, a hovered one yellow, and others near white.
                float r = grab ? 1.0f : hover ? 1f : 0.95f;
                float g = grab ? 0.62f : hover ? 0.92f : 0.95f;
                float b = grab ? 0.2f : hover ? 0.30f : 0.95f;
                if (part == Part.UP) {
                    // Raise handle: a stem with an arrow head.
                    if (!grab && !hover) {
                        // An idle raise handle is green.
                        r = 0.30f; g = 0.9f; b = 0.35f;
                    }
                    Vec3 o = at(i, Part.POINT);
                    double tip = p.y + 0.25 * k;
                    RoadPlannerPreview.line(out, m, n, o.x, o.y + 0.32 * k, o.z, o.x, tip, o.z, r, g, b, 1f);
                    double w = 0.16 * k;
                    // Four corners around the stem form a pyramid: each corner is joined to the
                    // tip and to the next corner.
                    double[][] q = {{w, 0}, {0, w}, {-w, 0}, {0, -w}};
                    for (int j = 0; j < 4; j++) {
                        double[] u = q[j];
                        double[] v = q[(j + 1) % 4];
                        RoadPlannerPreview.line(out, m, n, o.x + u[0], tip - 0.35 * k, o.z + u[1], o.x, tip, o.z, r, g, b, 1f);
                        RoadPlannerPreview.line(out, m, n, o.x + u[0], tip - 0.35 * k, o.z + u[1],
                                o.x + v[0], tip - 0.35 * k, o.z + v[1], r, g, b, 1f);
                    }
                } else if (part == Part.POINT) {
                    if (node.pinned && !grab && !hover) {
                        r = b = g = 0.65f; // grey for pinned points
                    }
                    // Line down to the point's ground height.
                    RoadPlannerPreview.line(out, m, n, p.x, node.y + 0.02, p.z, p.x, p.y, p.z, r, g, b, 1f);
                    ring(out, m, n, p, 0.32 * k, r, g, b);
                    // Short tick showing the heading.
                    RoadPlannerPreview.line(out, m, n, p.x + node.dx * 0.32 * k, p.y, p.z + node.dz * 0.32 * k,
                            p.x + node.dx * 0.6 * k, p.y, p.z + node.dz * 0.6 * k, r, g, b, 1f);
                } else {
                    Vec3 o = at(i, Part.POINT);
                    // Handles are joined to their point by a light blue line, whatever their
                    // state.
                    RoadPlannerPreview.line(out, m, n, o.x, o.y, o.z, p.x, p.y, p.z, 0.55f, 0.8f, 1f, 0.9f);
                    diamond(out, m, n, p, 0.2 * k, r, g, b);
                }
            }
        }
    }

    /**
     * A horizontal circle of 16 straight segments at the given centre.
     */
    private static void ring(VertexConsumer out, Matrix4f m, Matrix3f n, Vec3 c, double rad, float r, float g, float b) {
        int k = 16;
        for (int i = 0; i < k; i++) {
            double a0 = Math.PI * 2 * i / k;
            double a1 = Math.PI * 2 * (i + 1) / k;
            RoadPlannerPreview.line(out, m, n, c.x + Math.cos(a0) * rad, c.y, c.z + Math.sin(a0) * rad,
                    c.x + Math.cos(a1) * rad, c.y, c.z + Math.sin(a1) * rad, r, g, b, 1f);
        }
    }

    /**
     * An octahedron outline: a square in the horizontal plane, with each corner joined to a point
     * above and one below.
     */
    private static void diamond(VertexConsumer out, Matrix4f m, Matrix3f n, Vec3 c, double s, float r, float g, float b) {
        double[][] p = {{s, 0, 0}, {0, 0, s}, {-s, 0, 0}, {0, 0, -s}};
        for (int i = 0; i < 4; i++) {
            double[] a = p[i];
            double[] q = p[(i + 1) % 4];
            RoadPlannerPreview.line(out, m, n, c.x + a[0], c.y, c.z + a[2], c.x + q[0], c.y, c.z + q[2], r, g, b, 1f);
            RoadPlannerPreview.line(out, m, n, c.x + a[0], c.y, c.z + a[2], c.x, c.y + s, c.z, r, g, b, 1f);
            RoadPlannerPreview.line(out, m, n, c.x + a[0], c.y, c.z + a[2], c.x, c.y - s, c.z, r, g, b, 1f);
        }
    }

    /** Bends the current draft into a sample shape: turns the last heading, lengthens the first
     *  handle and adds a point off to the side of the middle. */
    static void testShape(Minecraft mc) {
        if (nodes == null || nodes.size() < 2) return;
        Node last = nodes.get(nodes.size() - 1);
        if (!last.fixedWay) way(last, Math.toDegrees(Math.atan2(last.dz, last.dx)) - 30);
        nodes.get(0).pullOut = 1.3;
        Node a = nodes.get(0);
        double mx = (a.x + last.x) / 2;
        double mz = (a.z + last.z) / 2;
        double tx = last.x - a.x;
        double tz = last.z - a.z;
        double l = Math.hypot(tx, tz);
        // The new point lies 3 blocks from the midpoint, perpendicular to the line between the
        // ends, at the first point's height and heading along that line.
        Node mid = new Node(mx + tz / l * 3, a.y, mz - tx / l * 3, tx, tz, a.width, false, false);
        snap(mid);
        nodes.add(nodes.size() - 1, mid);
        changed();
    }
}
