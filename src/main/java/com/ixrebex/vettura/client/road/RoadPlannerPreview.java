/*
 * Draws the road planner's line preview each frame while the planner is held in the main hand. The
 * stage handler picks one mode in a fixed order: template capture, then marking paint (which draws
 * nothing), then an active edit, and otherwise normal targeting. In normal targeting it builds a
 * target from the block under the aim and asks the server for the piece cells there. The server's
 * answer is read from RoadPackets statics in a later frame, and the handler then draws plan
 * outlines, ends, cells, ghost blocks and a label. Static fields carry state between frames: the
 * current target, the problem text and cached costs, each keyed by the identity of the target or
 * edit key. countAgain and askAgain reset those caches.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadBuilder;
import com.ixrebex.vettura.road.RoadMarkOptions;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPieces;
import com.ixrebex.vettura.road.RoadPlan;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.ixrebex.vettura.road.RoadSurvey;
import com.ixrebex.vettura.road.RoadTemplate;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The road planner's preview, drawn as lines after translucent blocks: the
 * planned course, its ends and the piece cells under the aim, plus the
 * material cost or problem of what is aimed at.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RoadPlannerPreview {

    /**
     * Red, green and blue of the one accent colour used for centerlines, end edges, arrows and
     * piece cell tops.
     */
    private static final float AR = 0.88F, AG = 0.66F, AB = 0.29F;

    /** The target aimed at this frame. */
    @Nullable
    static RoadPlannerItem.Target current;

    /** Whether the server reported piece cells under the aim. */
    static boolean piece;

    /** The links of an existing piece under the aim, as the server reported them. */
    static List<RoadPieces.Link> chain = List.of();

    /** Piece ends and chains as last reported by the server. */
    private static final RoadPlannerItem.PieceEnds SHOWN = new RoadPlannerItem.PieceEnds() {
        @Override
        public List<RoadSurvey.End> at(BlockPos pos) {
            // Returns whatever RoadPackets last stored for this position, so target selection sees
            // only what the server has already reported.
            return RoadPackets.shownEnds(pos);
        }

        @Override
        public List<RoadPieces.Link> chain(BlockPos pos) {
            return RoadPackets.shownChain(pos);
        }
    };

    /**
     * The last aim sent in a PieceAt request. A null value makes the next frame send again
     * whatever the aim is.
     */
    @Nullable
    private static BlockPos asked;
    /**
     * Wall-clock milliseconds at which asked was sent, used for the one-second resend.
     */
    private static long askedAt;
    /**
     * The RoadEdit.key() that editCost was summed for, compared by identity. Null forces the sum
     * to be recomputed.
     */
    private static Object editCostOf;

    private RoadPlannerPreview() {}

    /**
     * Returns at once for every stage except AFTER_TRANSLUCENT_BLOCKS, so the preview is drawn
     * once per frame and over translucent geometry.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Nothing is drawn during a shader shadow pass, so the lines appear only in the main view.
        if (ShaderCompat.activeShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        // Clears the target when the planner is not held, so readers of current never see a target
        // from an earlier hold.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get()) || mc.level == null) {
            current = null;
            return;
        }
        // Reset every frame. Only the paths that reach label or editLabel set it again, so
        // capture, painting and early returns leave it null.
        shownCost = null;
        HitResult look = look(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Misses and entity hits both become a null hit, and every later step treats null as no
        // aim.
        BlockHitResult hit = look instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null;

        // Capture mode comes first. It clears the shared target fields so other readers see no
        // target while it draws its own outline.
        if (RoadTemplateCapture.active) {
            // Template capture draws its own outline instead of the course.
            current = null;
            piece = false;
            chain = List.of();
            Vec3 cam = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // Translating by the negative camera position lets every later vertex be given in
            // world coordinates.
            pose.translate(-cam.x, -cam.y, -cam.z);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            RoadTemplateCapture.draw(buffers.getBuffer(RenderType.lines()), pose.last().pose(),
                    pose.last().normal(), mc, hit != null ? hit.getBlockPos() : null);
            // Flushes the line buffer here, so the lines render in this stage rather than with a
            // later batch.
            buffers.endBatch(RenderType.lines());
            pose.popPose();
            return;
        }

        // Painting markings with the planner shows no course, and the target state is cleared as
        // in the other modes.
        if (RoadMarker.painting(stack)) {
            current = null;
            piece = false;
            chain = List.of();
            return;
        }

        if (RoadEdit.active()) {
            // While an edit is active, only the edit's plans are drawn.
            current = null;
            piece = false;
            chain = List.of();
            // The edit advances with this frame's partial tick before its plans are read, so the
            // plans drawn match this frame.
            RoadEdit.frame(mc, event.getPartialTick().getGameTimeDeltaPartialTick(false));
            List<RoadPlan> plans = RoadEdit.plans(mc);
            // One flag colours all edit plans. Any edit problem makes every plan use the problem
            // colour.
            boolean ok = RoadEdit.problem == null;
            Vec3 cam = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            pose.translate(-cam.x, -cam.y, -cam.z);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            VertexConsumer out = buffers.getBuffer(RenderType.lines());
            Matrix4f m = pose.last().pose();
            Matrix3f n = pose.last().normal();
            for (RoadPlan p : plans) {
                plan(out, m, n, mc, p, ok);
            }
            // The edit's own handles are added to the same buffer before the single flush.
            RoadEdit.draw(out, m, n, cam);
            buffers.endBatch(RenderType.lines());
            // Ghost blocks are drawn after the line flush and use the buffer source for their own
            // render types.
            RoadGhost.draw(pose, buffers, mc, RoadEdit.key(), plans, RoadEdit.material(), RoadEdit.template(),
                    RoadEdit.phase(), ok);
            // editLabel picks the plan at index size / 2, so an empty list must not reach it.
            if (!plans.isEmpty()) {
                editLabel(pose, buffers, mc, event.getCamera(), plans);
            }
            pose.popPose();
            return;
        }
        // The player's yaw becomes a facing. The modifier input and the previous frame's target
        // are passed along with the reported piece ends.
        current = hit != null
                ? RoadPlannerItem.target(mc.player, hit, RoadSurvey.facing(mc.player.getYRot()),
                        RoadPlannerInput.modifier(), SHOWN, current)
                : null;
        // The start end stored on the held stack, or null when none is set.
        RoadSurvey.End start = RoadPlannerItem.start(stack);
        // Aim at the ground under the hit when there is one, else at the hit block.
        BlockHitResult ground = hit != null ? RoadSurvey.ground(mc.level, hit) : null;
        BlockPos aim = ground != null ? ground.getBlockPos()
                : hit != null ? hit.getBlockPos() : null;
        // Ask the server for the piece at the aim when the aim changes, and
        // again every second; the answer arrives in a later frame.
        long now = System.currentTimeMillis();
        // A new aim is sent at once, and an unchanged aim is sent again once more than 1000 ms
        // have passed. For example, if a request went out at t = 0 and the aim stays put, the next
        // one goes out on the first frame after t = 1000.
        if (aim != null && (!aim.equals(asked) || now - askedAt > 1_000L)) {
            asked = aim;
            askedAt = now;
            VetturaNetwork.toServer(new RoadPackets.PieceAt(aim));
        }
        // An answer counts only when its position equals this frame's aim. After the aim moves, no
        // cells show until the matching reply arrives.
        RoadPackets.PieceCells answer = RoadPackets.shown;
        List<BlockPos> cells = aim != null && answer != null && answer.pos().equals(aim)
                ? answer.cells() : List.of();
        piece = !cells.isEmpty();
        // The chain of the piece under the aim is looked up only while no start is set. Otherwise
        // it is empty.
        chain = aim != null && start == null
                ? RoadPackets.shownChain(aim) : List.of();

        // No piece cells are outlined while a start is set or when widening.
        if (start != null || current instanceof RoadPlannerItem.Widen) {
            cells = List.of();
        }
        // piece is taken before cells are cleared, so a reported piece alone keeps the draw path
        // going to outline its cells.
        if (current == null && start == null && !piece) {
            return;
        }

        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(RenderType.lines());
        Matrix4f m = pose.last().pose();
        Matrix3f n = pose.last().normal();

        // The stored start end.
        if (start != null) {
            // The stored start is drawn at full alpha, and a candidate start below is drawn at
            // 0.6.
            end(out, m, n, start, 1.0F);
        }
        // The plan shown for the current target; a widening shows its first plan.
        RoadPlan shown = current instanceof RoadPlannerItem.Slope sl ? sl.plan()
                : current instanceof RoadPlannerItem.Bend b ? b.plan()
                : current instanceof RoadPlannerItem.Widen w ? w.plans().get(0) : null;
        // The problem is recomputed only when the target object changes. For a widening, the plans
        // are checked in order and the first problem found is kept.
        if (current != problemOf) {
            problemOf = current;
            Component was = problem;
            problem = shown != null ? RoadBuilder.problem(mc.level, shown) : null;
            if (problem == null && current instanceof RoadPlannerItem.Widen w1) {
                for (RoadPlan p : w1.plans()) {
                    if (problem == null) {
                        problem = RoadBuilder.problem(mc.level, p);
                    }
                }
            }
            // A problem whose text differs from the last one resets problemSaid to 0. Since now -
            // 0 exceeds 1500, it is shown on this same frame.
            if (problem != null && (was == null || !problem.getString().equals(was.getString()))) {
                problemSaid = 0;
            }
        }
        // For example, a problem shown at t is shown again on the first frame after t + 1500 for
        // as long as it holds.
        if (problem != null && now - problemSaid > 1500) {
            // Repeat the problem on the action bar every 1.5 seconds while it holds.
            problemSaid = now;
            mc.gui.setOverlayMessage(problem.copy().withStyle(ChatFormatting.RED), false);
        } else if (problem == null && problemSaid != 0) {
            problemSaid = 0;
            // Clear the action bar once the problem is gone.
            mc.gui.setOverlayMessage(Component.empty(), false);
        }
        // A widening draws every one of its plans. A bend passes the road blocks beside both ends,
        // so cells and centerline already on the joined road are left out.
        if (current instanceof RoadPlannerItem.Widen w1) {
            for (RoadPlan p : w1.plans()) {
                plan(out, m, n, mc, p, problem == null);
            }
        } else if (current instanceof RoadPlannerItem.Bend b && shown != null) {
            plan(out, m, n, mc, shown, problem == null, beside(mc, b.from()), beside(mc, b.to()));
        } else if (shown != null) {
            plan(out, m, n, mc, shown, problem == null);
        }
        // Only a bend's target end or a start candidate gets an end marker here.
        if (current instanceof RoadPlannerItem.Bend b) {
            end(out, m, n, b.to(), 1.0F);
        } else if (current instanceof RoadPlannerItem.Start s) {
            end(out, m, n, s.end(), 0.6F);
        }
        // The cells list is empty when a start is set or while widening.
        for (BlockPos c : cells) {
            top(out, m, n, mc, c);
        }
        // Lines are flushed before the ghosts and label, which use other render types.
        buffers.endBatch(RenderType.lines());

        // Ghost blocks of what the course will lay.
        RoadGhost.draw(pose, buffers, mc, current, problem == null);

        // Labelled only when there is a problem or cells to lay.
        if (shown != null && (problem != null || !shown.cells.isEmpty())) {
            // The label shows the problem in red, or otherwise sets shownCost.
            label(pose, buffers, mc, event.getCamera(), shown);
        }

        pose.popPose();
    }

    /**
     * Shows the edit's problem above the middle plan, or sums the cost of all
     * edit plans, recomputed when the edit changes.
     */
    private static void editLabel(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc, Camera camera, List<RoadPlan> plans) {
        // The label anchors on the middle plan. With 3 plans that is index 1, and with 4 plans it
        // is index 2. The caller guarantees the list is not empty.
        RoadPlan middle = plans.get(plans.size() / 2);
        if (RoadEdit.problem != null) {
            draw(pose, buffers, mc, camera, middle, RoadEdit.problem.copy().withStyle(ChatFormatting.RED));
            return;
        }
        // The sum is cached per edit key by identity. The same key on later frames reuses
        // editCost.
        if (editCostOf != RoadEdit.key()) {
            editCostOf = RoadEdit.key();
            Map<Item, Integer> sum = new LinkedHashMap<>();
            // Template phase carries across plans. Each plan's template cost starts at the phase
            // the previous plans left. For example, phase 0 with template length 4 and a first
            // plan of length 10 gives phase 2 for the second plan.
            double phase = RoadEdit.phase();
            RoadTemplate t = RoadEdit.template();
            boolean fill = RoadPlannerItem.fill(mc.player.getMainHandItem());
            for (RoadPlan p : plans) {
                Map<Item, Integer> c = t != null
                        ? RoadBuilder.templateCost(mc.level, p, t, phase, fill)
                        : RoadBuilder.bendCost(mc.level, p, RoadEdit.material(), fill);
                c.forEach((k, v) -> sum.merge(k, v, Integer::sum));
                // Marking cost is added for every plan, with a null template when the edit has
                // none.
                RoadBuilder.markCost(mc.level, p, t, RoadMarkOptions.of(mc.player.getMainHandItem()))
                        .forEach((k, v) -> sum.merge(k, v, Integer::sum));
                if (t != null) {
                    phase = (phase + p.length()) % t.length;
                }
            }
            editCost = sum;
        }
        // Set even on a cache hit, so the edit's cost is shown every frame the label draws.
        shownCost = editCost;
    }

    /**
     * Casts a pick ray from the player up to 128 blocks at the given partial tick.
     */
    static HitResult look(Minecraft mc, float partialTick) {
        // Never hits fluid.
        return mc.player.pick(128, partialTick, false);
    }

    /** The cost of the current target, recomputed when the target changes. */
    private static Map<Item, Integer> cost = Map.of();
    /**
     * The target that cost was computed for, compared by identity. Null forces a recompute.
     */
    @Nullable
    private static Object costOf;

    /** The summed cost of the edit plans. */
    private static Map<Item, Integer> editCost = Map.of();

    /**
     * The target that problem was computed for, compared by identity.
     */
    private static Object problemOf;
    /**
     * Milliseconds at which the problem was last put on the action bar. Zero means it was not
     * shown or is due now.
     */
    private static long problemSaid;
    @Nullable
    private static Component problem;

    /** The cost shown this frame, if any. */
    @Nullable
    static Map<Item, Integer> shownCost;

    /** Forces both costs to be recomputed. */
    static void countAgain() {
        // The problem cache is not touched. Only the two cost caches are reset.
        costOf = null;
        editCostOf = null;
    }

    /** Recomputed only when the course changes, not every frame. */
    private static void label(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc, Camera camera, RoadPlan plan) {
        // While there is a problem the cost is neither recomputed nor shown, and costOf keeps its
        // old value.
        if (problem != null) {
            draw(pose, buffers, mc, camera, plan, problem.copy().withStyle(ChatFormatting.RED));
            return;
        }
        if (current != costOf) {
            costOf = current;
            // The cases run in order. A slope pays ramp cost in its ramp's material. A bend with a
            // template on the stack pays template cost at the stack's phase and fill. Any other
            // bend pays bend cost in its from-end's material. A widening pays widenCost, and
            // anything else pays nothing. Stack settings are read only on recompute, because the
            // cache key is the target alone.
            cost = current instanceof RoadPlannerItem.Slope s
                    ? RoadBuilder.rampCost(mc.level, s.plan(), s.ramp().material())
                    : current instanceof RoadPlannerItem.Bend b
                    && RoadPlannerItem.template(mc.player.getMainHandItem()) != null
                    ? RoadBuilder.templateCost(mc.level, b.plan(),
                            RoadPlannerItem.template(mc.player.getMainHandItem()),
                            RoadPlannerItem.phase(mc.player.getMainHandItem()),
                            RoadPlannerItem.fill(mc.player.getMainHandItem()))
                    : current instanceof RoadPlannerItem.Bend b1
                    ? RoadBuilder.bendCost(mc.level, b1.plan(), b1.from().material(),
                            RoadPlannerItem.fill(mc.player.getMainHandItem()))
                    : current instanceof RoadPlannerItem.Widen w
                    ? widenCost(mc, w)
                    : Map.of();
            // A bend also pays for its markings.
            if (current instanceof RoadPlannerItem.Bend b2) {
                // The merge goes into a fresh copy, so the map returned by the cost methods is
                // never modified.
                Map<Item, Integer> all = new LinkedHashMap<>(cost);
                RoadBuilder.markCost(mc.level, b2.plan(),
                        RoadPlannerItem.template(mc.player.getMainHandItem()),
                        RoadMarkOptions.of(mc.player.getMainHandItem()))
                        .forEach((k, v) -> all.merge(k, v, Integer::sum));
                cost = all;
            }
        }
        shownCost = cost;
    }

    /** Counts one item for every block the widening lays. */
    private static Map<Item, Integer> widenCost(Minecraft mc, RoadPlannerItem.Widen w) {
        // Plans and chain links are walked in parallel by index, so the chain needs at least as
        // many entries as plans. Each plan takes its material from the from-end of its link's leg.
        Map<Item, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < w.plans().size(); i++) {
            for (BlockState look : RoadBuilder.widenLooks(mc.level, w.plans().get(i),
                    w.chain().get(i).leg().from().material()).values()) {
                // Each block state the widening lays adds one of its item. For example, three
                // states of one block give that item a count of 3.
                out.merge(look.getBlock().asItem(), 1, Integer::sum);
            }
        }
        return out;
    }

    /**
     * Labels are anchored 1.2 above the middle point of the plan's centerline and turned to face
     * the camera.
     */
    private static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc, Camera camera, RoadPlan plan, Component text) {
        List<Vec3> middle = plan.middle();
        Vec3 at = middle.get(middle.size() / 2);
        pose.pushPose();
        pose.translate(at.x, at.y + 1.2, at.z);
        pose.mulPose(camera.rotation());
        // Beyond six blocks it grows with the distance, keeping its apparent size.
        float k = 0.025F * (float) Math.max(1.0, camera.getPosition().distanceTo(at) / 6.0);
        // The negative x and y flip the font's layout to read correctly after the camera rotation.
        pose.scale(-k, -k, k);
        Font font = mc.font;
        // Shifts left by half the text width, so the text is centred on the anchor.
        float x = -font.width(text) / 2.0F;
        Matrix4f mat = pose.last().pose();
        // Drawn twice: faint and seen through blocks, then solid where visible.
        font.drawInBatch(text, x, 0, 0x40FFFFFF, false, mat, buffers,
                Font.DisplayMode.SEE_THROUGH, 0x50000000, LightTexture.FULL_BRIGHT);
        font.drawInBatch(text, x, 0, 0xFFFFFFFF, false, mat, buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        // Flushes every pending batch, including the text, before the pose is popped.
        buffers.endBatch();
        pose.popPose();
    }

    /** Makes the next frame ask the server again. */
    static void askAgain() {
        // Clearing asked makes the next frame send a PieceAt request even if the aim has not
        // moved.
        asked = null;
    }

    /** Outlines the top of a cell, or the shapes of a road block in it. */
    private static void top(VertexConsumer out, Matrix4f m, Matrix3f n, Minecraft mc, BlockPos c) {
        // A road block entity has each part's outline traced on its surface height plus 0.02, with
        // the last point joined back to the first. Air gets nothing. Any other block gets a square
        // 1.02 above its base, just over its top face.
        if (mc.level.getBlockEntity(c) instanceof RoadShapeBlockEntity road) {
            for (RoadShapeBlockEntity.Part part : road.parts()) {
                RoadShape s = part.shape();
                List<double[]> outline = s.outline();
                for (int i = 0; i < outline.size(); i++) {
                    double[] p = outline.get(i);
                    double[] q = outline.get((i + 1) % outline.size());
                    line(out, m, n,
                            c.getX() + p[0], c.getY() + s.height(p[0], p[1]) + 0.02, c.getZ() + p[1],
                            c.getX() + q[0], c.getY() + s.height(q[0], q[1]) + 0.02, c.getZ() + q[1],
                            AR, AG, AB, 0.9F);
                }
            }
            return;
        }
        if (mc.level.getBlockState(c).isAir()) {
            return;
        }
        double y = c.getY() + 1.02;
        line(out, m, n, c.getX(), y, c.getZ(), c.getX() + 1, y, c.getZ(), AR, AG, AB, 0.9F);
        line(out, m, n, c.getX() + 1, y, c.getZ(), c.getX() + 1, y, c.getZ() + 1, AR, AG, AB, 0.9F);
        line(out, m, n, c.getX() + 1, y, c.getZ() + 1, c.getX(), y, c.getZ() + 1, AR, AG, AB, 0.9F);
        line(out, m, n, c.getX(), y, c.getZ() + 1, c.getX(), y, c.getZ(), AR, AG, AB, 0.9F);
    }

    /** The road block beside an end, if the end has a width. */
    @Nullable
    private static BlockState beside(Minecraft mc, RoadSurvey.End e) {
        // An end with no width yields null, which turns off the skipping in plan for that side.
        return e.width() > 0 ? RoadPlannerItem.roadBeside(mc.level, e) : null;
    }

    /** Draws the course: the world state of each cell, then the centerline. */
    private static void plan(VertexConsumer out, Matrix4f m, Matrix3f n, Minecraft mc, RoadPlan plan, boolean ok) {
        // Passing no onto blocks means no cell or segment is skipped.
        plan(out, m, n, mc, plan, ok, null, null);
    }

    /**
     * Like the plain form, but cells of the {@code onto} blocks that are
     * roughly level, and centerline segments lying on them, are not drawn.
     */
    private static void plan(VertexConsumer out, Matrix4f m, Matrix3f n, Minecraft mc, RoadPlan plan, boolean ok,
            @Nullable BlockState onto0, @Nullable BlockState onto1) {
        // A plan marked tooLong draws no cells but still draws its centerline.
        for (RoadPlan.Cell c : plan.tooLong ? List.<RoadPlan.Cell>of() : plan.cells) {
            BlockState was = mc.level.getBlockState(c.pos());
            // Skip cells that already are the road being joined, when roughly level.
            if ((onto0 != null && was.is(onto0.getBlock()) || onto1 != null && was.is(onto1.getBlock()))
                    && Math.abs(1 - c.shape().height(0.5, 0.5)) <= 0.5) {
                continue;
            }
            // Steep cells and cells the builder cannot replace get one colour. Other cells get a
            // second colour when ok and a third when there is a problem.
            boolean bad = c.steep() || !RoadBuilder.replaceable(mc.level, c.pos());
            float r = bad ? 1.0F : ok ? 0.35F : 0.75F;
            float g = bad ? 0.20F : ok ? 0.90F : 0.35F;
            float b = bad ? 0.15F : ok ? 0.40F : 0.30F;
            // Only the parts not already covered by an existing road piece are outlined.
            List<RoadShape> parts = List.of(c.shape());
            if (!bad) {
                // Only cells that are not bad are checked against existing road. COVERED draws
                // nothing, and EDGE draws only the parts the block entity there reports as
                // uncovered.
                switch (RoadBuilder.over(mc.level, c.pos(), c.shape(), null)) {
                    case COVERED -> parts = List.of();
                    case EDGE -> parts = ((RoadShapeBlockEntity) mc.level.getBlockEntity(c.pos()))
                            .uncovered(c.shape());
                    default -> {}
                }
            }
            for (RoadShape s : parts) {
                List<double[]> outline = s.outline();
                for (int i = 0; i < outline.size(); i++) {
                    double[] p = outline.get(i);
                    double[] q = outline.get((i + 1) % outline.size());
                    line(out, m, n,
                            c.pos().getX() + p[0], c.pos().getY() + s.height(p[0], p[1]) + 0.02, c.pos().getZ() + p[1],
                            c.pos().getX() + q[0], c.pos().getY() + s.height(q[0], q[1]) + 0.02, c.pos().getZ() + q[1],
                            r, g, b, 0.8F);
                }
            }
        }
        List<Vec3> middle = plan.middle();
        // A segment is skipped only when both of its ends lie on the same joined road. It is
        // raised 0.06, above the cell outlines at 0.02.
        for (int i = 0; i + 1 < middle.size(); i++) {
            Vec3 a = middle.get(i), b = middle.get(i + 1);
            // Segments lying on the road being joined are not drawn.
            if (onto0 != null
                    && RoadPlannerItem.onRoad(mc.level, onto0, a.x, a.y, a.z)
                    && RoadPlannerItem.onRoad(mc.level, onto0, b.x, b.y, b.z)) {
                continue;
            }
            if (onto1 != null
                    && RoadPlannerItem.onRoad(mc.level, onto1, a.x, a.y, a.z)
                    && RoadPlannerItem.onRoad(mc.level, onto1, b.x, b.y, b.z)) {
                continue;
            }
            line(out, m, n, a.x, a.y + 0.06, a.z, b.x, b.y + 0.06, b.z, AR, AG, AB, 1.0F);
        }
    }

    private static void end(VertexConsumer out, Matrix4f m, Matrix3f n, RoadSurvey.End e, float alpha) {
        double y = e.y() + 0.04;
        // The 1e-9 floor prevents division by zero for a zero direction. The arrow then collapses
        // to zero-length lines, which line drops.
        double ul = Math.max(Math.hypot(e.dx(), e.dz()), 1e-9);
        double ux = e.dx() / ul, uz = e.dz() / ul;
        // (sx, sz) is the direction turned a quarter turn in the horizontal plane and is used for
        // the arrowhead's sides.
        double sx = -uz, sz = ux;
        // The end's edge.
        List<double[]> edge = RoadPlannerItem.edge(Minecraft.getInstance().level, e);
        for (int i = 0; i + 1 < edge.size(); i++) {
            double[] p = edge.get(i), q = edge.get(i + 1);
            line(out, m, n, p[0], y, p[2], q[0], y, q[2], AR, AG, AB, alpha);
        }
        // An arrow from the middle of the edge along the end's direction.
        double[] mid = edge.get(edge.size() / 2);
        double ox = mid[0], oz = mid[2];
        // The shaft is 1.4 long and each head stroke goes back 0.5 and out 0.35. For dx = 1, dz =
        // 0 the tip is at ox + 1.4, and the strokes end at tx - 0.5 with z ± 0.35.
        double tx = ox + ux * 1.4, tz = oz + uz * 1.4;
        line(out, m, n, ox, y, oz, tx, y, tz, AR, AG, AB, alpha);
        line(out, m, n, tx, y, tz, tx - ux * 0.5 + sx * 0.35, y, tz - uz * 0.5 + sz * 0.35, AR, AG, AB, alpha);
        line(out, m, n, tx, y, tz, tx - ux * 0.5 - sx * 0.35, y, tz - uz * 0.5 - sz * 0.35, AR, AG, AB, alpha);
    }

    /**
     * Adds one segment as two vertices to a lines buffer, transformed by m, with the normal
     * carried through n.
     */
    static void line(VertexConsumer out, Matrix4f m, Matrix3f n,
                     double x0, double y0, double z0, double x1, double y1, double z1,
                     float r, float g, float b, float a) {
        // Each vertex carries the segment's own direction as its normal.
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-6 are dropped, since their direction could not be normalised.
        if (l < 1e-6F) {
            return;
        }
        VertexNormals.put(out.addVertex(m, (float) x0, (float) y0, (float) z0).setColor(r, g, b, a), n, dx / l, dy / l, dz / l);
        VertexNormals.put(out.addVertex(m, (float) x1, (float) y1, (float) z1).setColor(r, g, b, a), n, dx / l, dy / l, dz / l);
    }
}
