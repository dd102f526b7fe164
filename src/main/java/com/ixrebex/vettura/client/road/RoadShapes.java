/*
 * Holds the shape builder's parameters and turns them, together with the planner's start, into the
 * node chain handed to the road editor. RoadShapeScreen edits the static fields, and begin reads
 * the held planner, adjusts the start for a template or a free start, then calls nodes and passes
 * the result to RoadEdit.beginShape. nodes returns the nodes and writes the start's pull into a
 * one-element array, so the caller must supply that array and read it afterwards.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadSurvey;
import com.ixrebex.vettura.road.RoadTemplate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The shape builder's parameters, and turning a kind plus the planner's start
 *  into the node chain handed to the road editor. Curves are built from arcs
 *  of at most 90° each. */
final class RoadShapes {
    enum Kind { BRIDGE, TURN, LOOP, ROUNDABOUT }

    /** Parameter state the buttons edit; the builder reads the same values. */
    static Kind kind = Kind.BRIDGE;
    static int length = 24;
    static int radius = 32;
    static int angle = 90;
    static int height = 6;
    static final int MOST_HEIGHT = 48;
    static boolean right = true;

    /** Bridge ramp length per block of height. */
    private static final int RAMP = 5;

    private RoadShapes() {
    }

    /** Bezier tangent length for an arc of angle {@code t}, scaled by 1 / 0.45. */
    private static double pull(double t) {
        // (4/3)·tan(θ/4) is the cubic Bézier handle for a unit-radius arc, and 2·sin(θ/2) is that
        // arc's chord. Their ratio gives the handle as a fraction of the chord. For 90° that is
        // 0.5523 / 1.4142 ≈ 0.390, which becomes ≈ 0.868 after dividing by 0.45.
        return (4.0 / 3.0) * Math.tan(t / 4.0) / (2 * Math.sin(t / 2)) / 0.45;
    }

    /** The node chain for this kind with {@code from} as the start; the start
     *  pull is returned through the one-element array. */
    static List<RoadEdit.Node> nodes(RoadSurvey.End from, double[] startPull) {
        // The floor keeps a zero-length start direction from dividing by zero.
        double l = Math.max(Math.hypot(from.dx(), from.dz()), 1e-9);
        double dx = from.dx() / l, dz = from.dz() / l;
        double x = from.x(), z = from.z();
        int width = from.width();
        List<RoadEdit.Node> out = new ArrayList<>();

        if (kind == Kind.BRIDGE) {
            // Ramp up, straight deck at the bridge's height, ramp back down.
            startPull[0] = 1.0;
            // Each ramp covers 5 blocks per block of height, but never less than 8. For height 6
            // and length 24 the ramp is 30, so the nodes sit 30, 54 and 84 blocks out at +6, +6
            // and 0.
            double run = Math.max(8, Math.abs(height) * RAMP);
            double[] along = {run, run + length, 2 * run + length};
            double[] up = {height, height, 0};
            for (int i = 0; i < 3; i++)
                out.add(new RoadEdit.Node(x + dx * along[i], from.y() + up[i], z + dz * along[i],
                        dx, dz, width, false, false));
            return out;
        }

        // Split the sweep into equal pieces of at most 90°; the height rises
        // evenly over them, except for a roundabout, which stays flat.
        int total = kind == Kind.TURN ? angle : kind == Kind.LOOP ? 270 : 360;
        // Rounds up to whole quarter turns. A 270° loop becomes three 90° pieces and a 135° turn
        // becomes two of 67.5°, so no piece goes over 90°.
        int pieces = (total + 89) / 90;
        double each = Math.toRadians((double) total / pieces);
        double sin = Math.sin(each), cos = Math.cos(each);
        double pull = pull(each);
        int rise = kind == Kind.ROUNDABOUT ? 0 : height;
        startPull[0] = pull;

        for (int i = 1; i <= pieces; i++) {
            // The unit normal points toward the arc's centre, right or left of the current
            // heading, and is recomputed from the heading each piece turns.
            double nx = right ? -dz : dz, nz = right ? dx : -dx; // centre side
            // Moving radius·sin along the heading and radius·(1 − cos) toward the centre lands on
            // the arc's end point. A 90° piece of radius 32 advances 32 forward and 32 sideways.
            x += radius * (sin * dx + (1 - cos) * nx);
            z += radius * (sin * dz + (1 - cos) * nz);
            // Rotates the heading by the piece angle toward the centre, so the next piece starts
            // tangent to the arc.
            double tx = cos * dx + sin * nx, tz = cos * dz + sin * nz;
            dx = tx;
            dz = tz;
            // Height rises linearly by piece index. For example a 6-block rise over three pieces
            // gives +2, +4 and +6.
            RoadEdit.Node node = new RoadEdit.Node(x, from.y() + rise * (double) i / pieces, z,
                    dx, dz, width, false, false);
            node.pullIn = pull;
            node.pullOut = pull;
            out.add(node);
        }
        return out;
    }

    /** Hand the nodes to the road editor. */
    static boolean begin(Minecraft mc) {
        // Without a player or level there is no stack to read, so nothing begins.
        if (mc.player == null || mc.level == null) return false;
        ItemStack stack = mc.player.getMainHandItem();
        RoadSurvey.End from = RoadPlannerItem.start(stack);
        if (from == null) {
            mc.gui.setOverlayMessage(
                    Component.translatable("screen.vettura.road_shapes.need_start"), false);
            return false;
        }
        RoadTemplate template = RoadPlannerItem.template(stack);
        // A template sets the start's width and main material. Without one, a free start takes the
        // stack's width and the off-hand block, falling back to the start's own material. In both
        // cases the adjusted start is passed through RoadPlannerItem.onto with the level.
        if (template != null) {
            from = RoadPlannerItem.onto(mc.level,
                    from.with(template.width, template.main()));
        } else if (RoadPlannerItem.startFree(stack)) {
            BlockState off = RoadPlannerItem.offHandBlock(mc.player);
            from = RoadPlannerItem.onto(mc.level,
                    from.with(RoadPlannerItem.width(stack), off != null ? off : from.material()));
        }
        double[] startPull = new double[1];
        RoadEdit.beginShape(mc, from, nodes(from, startPull), startPull[0]);
        return true;
    }
}
