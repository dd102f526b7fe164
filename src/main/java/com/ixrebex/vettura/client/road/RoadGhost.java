/*
 * Draws a translucent preview of road plans in the world. Both draw entry points compare what they
 * are asked to show with the key, template, phase and marks the current model was built from. On a
 * change they ask ready() whether to rebuild now; build() then lays the plans out into per-block
 * quads and colours, upload() bakes them into one shared vertex buffer relative to an origin
 * block, and render() redraws that buffer every frame. All state is static and shared by both
 * paths, so a target preview and a plan-set preview replace each other's model. How long the last
 * build took decides whether the next rebuild waits.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.road.RoadBuilder;
import com.ixrebex.vettura.road.RoadMark;
import com.ixrebex.vettura.road.RoadMarkOptions;
import com.ixrebex.vettura.road.RoadPlan;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.ixrebex.vettura.road.RoadTemplate;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The see-through preview of what the planner will build. The preview is baked once into a
 * vertex buffer, sorted for the camera, and redrawn from it each frame; it is rebuilt only when
 * what it shows changes. A red tint is laid over the lot when the build is not allowed. */
final class RoadGhost {
    /**
     * Alpha written into every baked vertex; the translucent render type blends the ghost over the
     * world.
     */
    private static final float ALPHA = 0.55F;
    /**
     * Raises every piece a little so its faces sit just above the real surfaces they coincide
     * with.
     */
    private static final float LIFT = 0.012F;
    /** Cells laid out per rebuild, across all plans; the rest are skipped. */
    private static final int MOST = 1500;
    /** What the current model was built from, compared by identity. */
    private static @Nullable Object builtFor;
    /**
     * Template compared by identity and phase compared exactly, like the key.
     */
    private static @Nullable Object builtWith;
    private static double builtPhase;
    /**
     * One block's quads with a parallel array of packed 0xRRGGBB colours, where colours[i] belongs
     * to quads.get(i).
     */
    private record Piece(BlockPos pos, List<BakedQuad> quads, int[] colours) {}
    /**
     * Stays empty until a build produces quads; render() skips drawing while it is empty.
     */
    private static List<Piece> pieces = List.of();
    /**
     * Created on the first non-empty upload and reused for every later one.
     */
    private static @Nullable VertexBuffer buffer;
    /** Where the model was baked, around which it is drawn. */
    private static BlockPos origin = BlockPos.ZERO;

    private RoadGhost() {}

    /** Shows whatever the planner has pointed at. */
    static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc,
            @Nullable RoadPlannerItem.Target target, boolean ok) {
        drawTarget(pose, buffers, mc, target, ok);
    }

    /** One preview for a set of plans, rebuilt when the key, template, phase or marks change. */
    static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc, Object key,
            List<RoadPlan> plans, BlockState material, @Nullable RoadTemplate template, double phase, boolean ok) {
        // An empty plan list draws nothing and leaves the current model as it is.
        if (plans.isEmpty()) return;
        // With no player the marks fall back to OFF.
        var marks = mc.player != null ? RoadMarkOptions.of(mc.player.getMainHandItem()) : RoadMarkOptions.OFF;
        // Key and template are compared by identity, so a new but equal list object still triggers
        // a rebuild; marks are compared with equals.
        if (key != builtFor || template != builtWith || phase != builtPhase || !marks.equals(builtMarks)) {
            /* Slow rebuilds wait until the key has held still for a moment. */
            if (!ready(key)) return;
            builtFor = key;
            builtWith = template;
            builtPhase = phase;
            builtMarks = marks;
            // The timing covers both layout and upload, and ready() uses it to decide about the
            // next change.
            long t = System.nanoTime();
            pieces = build(mc, plans, material, template, phase, marks);
            upload(mc);
            lastBuild = System.nanoTime() - t;
        }
        render(pose, ok);
    }

    /** Whether to rebuild for this key now: always if the last build was quick, otherwise only
     * once the same key has been wanted for {@link #HOLD_NS}. */
    private static @Nullable Object wanted;
    /**
     * wantedSince is when the current wanted key first appeared. lastBuild holds the last build
     * time in nanoseconds and starts at 0, so the first build is always immediate.
     */
    private static long wantedSince;
    private static long lastBuild;
    /** A build faster than this is redone at once. */
    private static final long QUICK_NS = 12_000_000L;
    /**
     * 180 ms of holding the same key before a slow rebuild; QUICK_NS is 12 ms.
     */
    private static final long HOLD_NS = 180_000_000L;

    private static boolean ready(Object key) {
        long now = System.nanoTime();
        // A new key restarts the hold timer; asking again for the same key keeps its start time.
        if (key != wanted) {
            wanted = key;
            wantedSince = now;
        }
        // Example: the last build took 30 ms, so a new key is built only after 180 ms of frames
        // asking for that same key, and each frame with a different key resets the wait.
        return lastBuild < QUICK_NS || now - wantedSince >= HOLD_NS;
    }

    /**
     * Previews one planner target. Only a bend or a slope is shown; null or any other target draws
     * nothing. The target object itself serves as the identity key.
     */
    private static void drawTarget(PoseStack pose, MultiBufferSource.BufferSource buffers, Minecraft mc,
            @Nullable RoadPlannerItem.Target target, boolean ok) {
        @Nullable RoadTemplate template = null;
        double phase = 0;
        RoadPlan plan; @Nullable BlockState material;
        // A bend takes its material from b.from(), and its template and phase from the held item.
        // A slope keeps a null template and phase 0, so it is drawn with plain material.
        if (target instanceof RoadPlannerItem.Bend b) { plan = b.plan(); material = b.from().material();
            template = RoadPlannerItem.template(mc.player.getMainHandItem());
            phase = RoadPlannerItem.phase(mc.player.getMainHandItem()); }
        else if (target instanceof RoadPlannerItem.Slope s) { plan = s.plan(); material = s.ramp().material(); }
        else return;
        // A null or empty plan draws nothing and keeps the current model.
        if (plan == null || plan.cells.isEmpty()) return;
        /* Only bends carry the held item's line marks. */
        var marks = target instanceof RoadPlannerItem.Bend
                ? RoadMarkOptions.of(mc.player.getMainHandItem()) : RoadMarkOptions.OFF;
        // Same rebuild rule as the plan-set path, keyed on the target.
        if (target != builtFor || template != builtWith || phase != builtPhase
                || !marks.equals(builtMarks)) {
            if (!ready(target)) return;
            builtFor = target;
            builtWith = template;
            builtPhase = phase;
            builtMarks = marks;
            long t = System.nanoTime();
            pieces = build(mc, List.of(plan), material, template, phase, marks);
            upload(mc);
            lastBuild = System.nanoTime() - t;
        }
        render(pose, ok);
    }

    /** Bakes the pieces into the one vertex buffer the preview is drawn from, sorted for the
     * current camera position. */
    private static void upload(Minecraft mc) {
        // Quads are counted first so both byte buffers can be sized exactly: 4 block-format
        // vertices per quad, and 6 four-byte indices per quad for the sorted index buffer.
        int quads = 0;
        for (Piece p : pieces) quads += p.quads().size();
        // With nothing to bake, the buffer keeps its old contents. pieces is empty in that case,
        // so render() does not draw them.
        if (quads == 0) return;
        // Vertices are stored relative to the first piece's block so their float values stay
        // small; render() translates back by origin.
        origin = pieces.get(0).pos();
        var bytes = new ByteBufferBuilder(quads * 4 * DefaultVertexFormat.BLOCK.getVertexSize());
        var index = new ByteBufferBuilder(quads * 6 * 4);
        var b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        /* Full-bright. */
        int light = 0xF000F0;
        var local = new PoseStack();
        for (Piece p : pieces) {
            local.pushPose();
            local.translate(p.pos().getX() - origin.getX(),
                p.pos().getY() - origin.getY() + LIFT, p.pos().getZ() - origin.getZ());
            PoseStack.Pose last = local.last();
            for (int i = 0; i < p.quads().size(); i++) {
                // Unpacks 0xRRGGBB into 0..1 channels; for example 0xCC8000 gives 0.8, about
                // 0.502, and 0.
                int c = p.colours()[i];
                b.putBulkData(last, p.quads().get(i),
                    (c >> 16 & 0xFF) / 255F, (c >> 8 & 0xFF) / 255F, (c & 0xFF) / 255F, ALPHA,
                    light, OverlayTexture.NO_OVERLAY, false);
            }
            local.popPose();
        }
        /* Translucent quads are sorted back to front from the camera, relative to the origin. */
        var cam = mc.gameRenderer.getMainCamera().getPosition();
        // The quad-count check above keeps this from being reached with no vertices.
        MeshData mesh = b.buildOrThrow();
        // Sorted once per rebuild for the camera position at that moment; later camera movement is
        // not re-sorted until the next rebuild.
        mesh.sortQuads(index, VertexSorting.byDistance((float) (cam.x - origin.getX()),
            (float) (cam.y - origin.getY()), (float) (cam.z - origin.getZ())));
        // The buffer is created once and uploaded into again on each rebuild.
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(mesh);
        // Both builders are closed once the mesh has been uploaded, their last use.
        bytes.close();
        index.close();
        VertexBuffer.unbind();
    }

    private static void render(PoseStack pose, boolean ok) {
        var vb = buffer;
        // Reads the shared buffer once; nothing is drawn before the first upload or while the
        // model is empty.
        if (vb == null || pieces.isEmpty()) return;
        pose.pushPose();
        pose.translate(origin.getX(), origin.getY(), origin.getZ());
        var type = RenderType.translucent();
        // Translucent render state is set up around the draw and cleared afterwards.
        type.setupRenderState();
        // When the build is not allowed, this tint multiplies every fragment: full red, 0.42
        // green, 0.38 blue, alpha kept.
        if (!ok) RenderSystem.setShaderColor(1f, 0.42f, 0.38f, 1f);
        vb.bind();
        vb.drawWithShader(pose.last().pose(), RenderSystem.getProjectionMatrix(),
            GameRenderer.getRendertypeTranslucentShader());
        VertexBuffer.unbind();
        // Resets the colour to white so later drawing is not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        type.clearRenderState();
        pose.popPose();
    }

    /**
     * Marks the current model was built with; OFF until the first build.
     */
    private static RoadMarkOptions builtMarks = RoadMarkOptions.OFF;

    /** Lays the plans out into per-block data, as the road would be placed, and turns each block
     * into its quads and colours. Blocks holding only details or copies stand on an empty shape. */
    private static List<Piece> build(Minecraft mc, List<RoadPlan> plans, BlockState material,
            @Nullable RoadTemplate template, double phase0, RoadMarkOptions marks) {
        // Linked maps keep insertion order, so pieces come out in cell order and the first block
        // with quads becomes the bake origin.
        var at = new LinkedHashMap<BlockPos, RoadShapeBlockEntity.Data>();
        var upper = new LinkedHashMap<BlockPos, List<RoadShapeBlockEntity.Layer>>();
        var copies = new LinkedHashMap<BlockPos, List<RoadShapeBlockEntity.Copy>>();
        /* One budget for the whole preview, not per plan. */
        int n = 0;
        // Phase carries from plan to plan, so patterns continue across consecutive plans.
        double phase = phase0;
        for (RoadPlan plan : plans) {
            /* Without a template, the plan is painted with the held item's marks. */
            var paint = RoadMark.Paint.NONE;
            if (template == null && marks.any() && mc.level != null) {
                /* What the run meets is sampled once per plan, not per cell. */
                double[] meet = RoadBuilder.meets(mc.level, plan, null);
                paint = marks.paint(plan, meet[0], meet[1]);
            }
            for (RoadPlan.Cell cell : plan.cells) {
                // Example: two plans of 1000 cells each show all of the first and 500 cells of the
                // second.
                if (n++ >= MOST) break;
                BlockPos pos = cell.pos();
                // Without a template each cell becomes one block: the plan's shape in the given
                // material, with marks from the paint at this phase.
                if (template == null) {
                    at.put(pos, new RoadShapeBlockEntity.Data(cell.shape(), material, List.of(), null,
                        List.of(), List.of(), RoadMark.marks(plan, cell, paint, phase)));
                    continue;
                }
                /* The same layout the placement uses. */
                var laid = template.lay(cell, phase, plan);
                List<RoadShapeBlockEntity.Layer> layers = laid.layers();
                /* Details at dy 0 belong to this cell; the rest go to the block dy above it. */
                var own = new ArrayList<RoadShapeBlockEntity.Layer>();
                for (RoadTemplate.Placed d : laid.details()) {
                    if (d.dy() == 0) own.add(d.layer());
                    else upper.computeIfAbsent(pos.above(d.dy()), k -> new ArrayList<>()).add(d.layer());
                }
                // The first laid layer gives the base shape and material, and the remaining layers
                // go to more, so lay() must return at least one layer.
                at.put(pos, new RoadShapeBlockEntity.Data(layers.get(0).shape(), layers.get(0).material(),
                    List.copyOf(layers.subList(1, layers.size())), null, List.copyOf(own), List.of(),
                    laid.marks()));
                /* The column's blocks above the surface, turned to the cell's facing. */
                for (RoadTemplate.Obj o : laid.column().above()) {
                    // Rounds to the nearest block; for example cell y 64 with top 0.5 and over 1
                    // gives floor(66.0) = 66.
                    BlockPos p = new BlockPos(pos.getX(), Mth.floor(pos.getY() + laid.top() + o.over() + 0.5), pos.getZ());
                    copies.computeIfAbsent(p, k -> new ArrayList<>()).add(new RoadShapeBlockEntity.Copy(
                        RoadTemplate.turned(o.state(), laid.facing()), 0, 0, 0));
                }
                /* The column's blocks below, as deep as the bed reaches; air is skipped. */
                List<BlockState> under = laid.column().under();
                // Depth is limited by both the column's length and the bed depth RoadBuilder
                // reports here.
                int depth = Math.min(under.size(), RoadBuilder.templateBedDepth(mc.level, pos, under, false));
                for (int dy = 1; dy <= depth; dy++) {
                    BlockState b = under.get(dy - 1);
                    if (b.isAir()) continue;
                    copies.computeIfAbsent(pos.below(dy), k -> new ArrayList<>())
                        .add(new RoadShapeBlockEntity.Copy(RoadTemplate.turned(b, laid.facing()), 0, 0, 0));
                }
            }
            /* The template's point objects, each offset within the block it lands in. */
            if (template != null) RoadBuilder.forPoints(plan, template, phase, (v, state) -> {
                // The 0.001 nudge puts points that fall a hair below a whole y, from rounding,
                // into the block above.
                BlockPos spot = BlockPos.containing(v.x, v.y + 0.001, v.z);
                // Offsets are from the block's centre in x and z and from its bottom in y; for
                // example v (10.75, 64.25, 3.5) lands in (10, 64, 3) with offset (0.25, 0.25, 0).
                copies.computeIfAbsent(spot, k -> new ArrayList<>())
                    .add(new RoadShapeBlockEntity.Copy(state,
                        (float) (v.x - spot.getX() - 0.5), (float) (v.y - spot.getY()),
                        (float) (v.z - spot.getZ() - 0.5)));
            });
            // Phase advances by the plan's length and wraps at the template length; without a
            // template it wraps at 5040.
            if (template != null) phase = (phase + plan.length()) % template.length;
            else phase = (phase + plan.length()) % 5040;
        }
        // Details from below are appended after a block's own details. A block with no road data
        // gets an empty shape with stone as its material.
        upper.forEach((spot, list) -> {
            RoadShapeBlockEntity.Data was = at.get(spot);
            List<RoadShapeBlockEntity.Layer> details = new ArrayList<>(was != null ? was.details() : List.of());
            details.addAll(list);
            at.put(spot, was != null
                ? new RoadShapeBlockEntity.Data(was.shape(), was.material(), was.more(), was.ground(),
                details, was.copies(), was.marks())
                : data(RoadShape.EMPTY, Blocks.STONE.defaultBlockState(), List.of(), details));
        });
        // Copies replace an existing entry's copy list outright. Every entry made above starts
        // with no copies, so nothing is dropped.
        copies.forEach((spot, list) -> {
            RoadShapeBlockEntity.Data was = at.get(spot);
            at.put(spot, was != null
                ? new RoadShapeBlockEntity.Data(was.shape(), was.material(), was.more(), was.ground(),
                was.details(), list, was.marks())
                : new RoadShapeBlockEntity.Data(RoadShape.EMPTY, Blocks.STONE.defaultBlockState(),
                List.of(), null, List.of(), list, List.of()));
        });
        var out = new ArrayList<Piece>(at.size());
        at.forEach((spot, entry) -> {
            // Blocks that produce no quads get no Piece.
            List<BakedQuad> quads = RoadShapeModel.ghost(entry);
            if (quads.isEmpty()) return;
            var colours = new int[quads.size()];
            for (int i = 0; i < quads.size(); i++) colours[i] = colour(mc, entry, spot, quads.get(i));
            out.add(new Piece(spot, quads, colours));
        });
        return out;
    }

    /**
     * Makes a block with no ground, no copies and no marks.
     */
    private static RoadShapeBlockEntity.Data data(RoadShape shape, BlockState material,
            List<RoadShapeBlockEntity.Layer> more, List<RoadShapeBlockEntity.Layer> details) {
        return new RoadShapeBlockEntity.Data(shape, material, List.copyOf(more), null,
            List.copyOf(details), List.of(), List.of());
    }

    /** One face's colour: its block tint with directional shade applied, read when the model is
     * built. */
    private static int colour(Minecraft mc, RoadShapeBlockEntity.Data d, BlockPos pos, BakedQuad q) {
        // White by default, so untinted quads keep their texture colours.
        int tint = 0xFFFFFF;
        BlockState look = RoadShapeModel.tinted(d, q.getTintIndex());
        if (look != null) {
            // A result of -1 means no block colour applies, so the tint stays white.
            int c = mc.getBlockColors().getColor(look, mc.level, pos, RoadShapeModel.tintOf(q.getTintIndex()));
            if (c != -1) tint = c;
        }
        // Fixed directional shading; for example a white north face becomes 0xCCCCCC (255 × 0.8 =
        // 204). UP faces and unshaded quads keep full brightness.
        float shade = q.isShade() ? switch (q.getDirection()) {
            case DOWN -> 0.5F;
            case NORTH, SOUTH -> 0.8F;
            case EAST, WEST -> 0.6F;
            default -> 1F;
        } : 1F;
        // Channels are truncated, not rounded.
        int r = (int) ((tint >> 16 & 0xFF) * shade), g = (int) ((tint >> 8 & 0xFF) * shade),
            b = (int) ((tint & 0xFF) * shade);
        return (r << 16) | (g << 8) | b;
    }
}
