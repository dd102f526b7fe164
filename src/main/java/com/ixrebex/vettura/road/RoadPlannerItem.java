/*
 * Plans and lays roads from a hand-held item, keeping every per-stack setting in the stack's tag
 * through StackTags: the stored start, ramp run, width, pending widen, fill, keep, magnet,
 * template and pattern phase. A click first goes through target(), which reads the level and the
 * stack and resolves into a Slope, Bend, Start, Widen or NeedBlock record without changing
 * anything. use() then applies that record on the server through RoadBuilder and updates the
 * stored start and phase. usePath and rebuild take node lists from the client, check every node
 * and leg before anything is built, then lay the legs in order and carry the template phase from
 * leg to leg. The grade helpers (endGrade, pathGrades, surface) and the position helpers (onto,
 * roadBeside, edge, onRoad) probe the level to fit ends onto existing roads and terrain.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Road planner. The first click stores a start (a free point or an
 * existing road end), the next lays a road to the clicked point. Also
 * lays ramps, widens roads, and lays or rebuilds paths sent by the client.
 */
public final class RoadPlannerItem extends Item {

    /**
     * Bounds for a ramp's run, which target() passes to RoadSurvey.ramp; run() falls back to 4
     * when the tag has no Run key.
     */
    public static final int DEFAULT_RUN = 4, MIN_RUN = 2, MAX_RUN = 8;
    public static final double RANGE = 128.0;
    /**
     * Largest straight-line distance allowed between the player and any node in usePath or
     * rebuild; the path_far message shows it cast to an int.
     */
    public static final double PATH_REACH = 280.0;

    public RoadPlannerItem(Properties properties) {
        super(properties);
    }

    /** Client-side mesh renderer for the item. */
    @Override
    public void initializeClient(java.util.function.Consumer<net.neoforged.neoforge.client.extensions.common.IClientItemExtensions> consumer) {
        // The renderer is built lazily on the first request and then reused by this extension
        // instance.
        consumer.accept(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            private net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new com.ixrebex.vettura.client.render.MeshItemRenderer(
                            "road_planner", "road_planner_mesh",
                            0f, 0.368f, 0f, -30f, 1.05f);
                }
                return renderer;
            }
        });
    }

    /** The stored start; null -> the next click sets one. */
    public static @Nullable RoadSurvey.End start(ItemStack stack) {
        // A missing tag or a missing Start key both read as no start, so the next click stores
        // one.
        CompoundTag t = StackTags.get(stack);
        return t != null && t.contains("Start") ? RoadSurvey.End.load(t.getCompound("Start")) : null;
    }

    /**
     * A null end removes Start and StartFree together, so a stale StartFree flag can never outlive
     * its start; this only touches the tag when one exists. A non-null end writes both keys.
     */
    public static void setStart(ItemStack stack, @Nullable RoadSurvey.End end, boolean free) {
        if (end == null) {
            if (StackTags.get(stack) != null) {
                StackTags.remove(stack, "Start");
                StackTags.remove(stack, "StartFree");
            }
        } else {
            StackTags.edit(stack, t -> t.put("Start", end.save()));
            StackTags.edit(stack, t -> t.putBoolean("StartFree", free));
        }
    }

    /** Stores a start that is not free. */
    public static void setStart(ItemStack stack, @Nullable RoadSurvey.End end) {
        setStart(stack, end, false);
    }

    /** Whether the stored start is a free end. */
    public static boolean startFree(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        return t != null && t.getBoolean("StartFree");
    }

    public static int run(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        // The stored value is clamped again on read, so a tag holding 12 reads as 8 and one
        // holding 0 reads as 2.
        return t != null && t.contains("Run")
                ? Math.max(MIN_RUN, Math.min(MAX_RUN, t.getInt("Run"))) : DEFAULT_RUN;
    }

    public static void setRun(ItemStack stack, int run) {
        // The value is clamped before it is stored, e.g. setRun(stack, 1) stores 2.
        StackTags.edit(stack, t -> t.putInt("Run", Math.max(MIN_RUN, Math.min(MAX_RUN, run))));
    }

    /** Width of new roads in cells, 1-64 (default 4). */
    public static final int DEFAULT_WIDTH = 4, MIN_WIDTH = 1, MAX_WIDTH = 64;

    public static int width(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        // Same scheme as run(): clamped into 1–64 on read, with 4 when the key is absent.
        return t != null && t.contains("Width")
                ? Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, t.getInt("Width"))) : DEFAULT_WIDTH;
    }

    public static void setWidth(ItemStack stack, int width) {
        StackTags.edit(stack, t -> t.putInt("Width", Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width))));
    }

    /** The pending widen width, valid only for the road with the given
     *  id; null otherwise. */
    public static @Nullable Integer widenTo(ItemStack stack, long id) {
        CompoundTag t = StackTags.get(stack);
        // A pending widen applies only to the road whose id matches WidenId, so a width picked on
        // one road is never applied to another.
        if (t == null || !t.contains("WidenTo") || t.getLong("WidenId") != id) return null;
        // Clamped on read as well, so a hand-edited tag cannot push the result outside 1–64.
        return Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, t.getInt("WidenTo")));
    }

    public static void setWidenTo(ItemStack stack, long id, int width) {
        // An id of 0 means clear; use() calls setWidenTo(stack, 0, 0) once a widen has been sent
        // to RoadBuilder.
        if (id == 0L) {
            if (StackTags.get(stack) != null) {
                StackTags.remove(stack, "WidenTo");
                StackTags.remove(stack, "WidenId");
            }
            return;
        }
        StackTags.edit(stack, t -> t.putLong("WidenId", id));
        StackTags.edit(stack, t -> t.putInt("WidenTo", Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width))));
    }

    public static boolean fill(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        // Fill is on unless the tag explicitly stores false: no tag and no Fill key both give
        // true.
        return t == null || !t.contains("Fill") || t.getBoolean("Fill");
    }

    public static boolean keep(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        // Keep is off unless the tag explicitly stores true.
        return t != null && t.getBoolean("Keep");
    }

    /** Magnet toggle: free end points snap to fixed angles around the
     *  start's heading. Off by default. */
    public static boolean snap(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        return t != null && t.getBoolean("Snap");
    }

    public static void setSnap(ItemStack stack, boolean on) {
        StackTags.edit(stack, t -> t.putBoolean("Snap", on));
    }

    /**
     * Pull for a circular arc between two ends, from the turn angle
     * between their headings. 1.0 when either heading is degenerate.
     */
    public static double arcPull(RoadSurvey.End from, RoadSurvey.End to) {
        // The turn is the angle between the start's heading and the reversed far heading. For
        // example, from (1,0) to an end facing (-1,0) gives -(1·-1)/1 = 1, so acos gives 0 and the
        // road counts as straight.
        double la = Math.hypot(from.dx(), from.dz());
        double lb = Math.hypot(to.dx(), to.dz());
        // A zero-length heading has no angle, so the neutral pull 1.0 is returned.
        if (la < 1.0e-6 || lb < 1.0e-6) return 1.0;
        // The cosine is clamped to [-1, 1] so rounding error cannot push acos out of its domain
        // and give NaN.
        return arcPull(Math.acos(Math.max(-1, Math.min(1,
                -(from.dx() * to.dx() + from.dz() * to.dz()) / (la * lb)))));
    }

    /** {@link #arcPull(RoadSurvey.End, RoadSurvey.End)} from a known
     *  turn angle: the arc's control share of the chord (1/3 when
     *  straight), divided by 0.45 and clamped to 0.2-3.0. */
    public static double arcPull(double turn) {
        // Below 1e-3 rad the exact formula tends to 0/0, so its limit of 1/3 is used. For a
        // quarter turn, tan(π/8) = 0.4142 gives 4/3·0.4142 = 0.5523, and 2·sin(π/4) = 1.4142, so
        // share = 0.3905.
        double share = turn < 1.0e-3
                ? 1.0 / 3
                : 4.0 / 3 * Math.tan(turn / 4) / (2.0 * Math.sin(turn / 2));
        // Continuing the quarter-turn example, 0.3905 / 0.45 = 0.868; a straight road gives 0.741.
        // The 0.2–3.0 clamp matches PULL_MIN and PULL_MAX.
        return Math.max(PULL_MIN, Math.min(PULL_MAX, share / 0.45));
    }

    /**
     * Magnet: rounds the direction from the start to the hit to 22.5°
     * steps off the start's heading (at most 90° either way), keeps the
     * distance, and looks for a surface within three blocks up or down
     * in that column. Returns the raw hit when it is under two blocks
     * away, the heading is degenerate, the snap moves nothing, or no
     * surface is found.
     */
    static BlockHitResult snapped(Level level, RoadSurvey.End from, BlockHitResult ground) {
        BlockPos b = ground.getBlockPos();
        double vx = b.getX() + 0.5 - from.x(), vz = b.getZ() + 0.5 - from.z();
        double far = Math.hypot(vx, vz), la = Math.hypot(from.dx(), from.dz());
        // Hits closer than two blocks, or a start with no heading, are not snapped because the
        // angle would be unreliable.
        if (far < 2 || la < 1.0e-6) return ground;
        double tx = from.dx() / la, tz = from.dz() / la;                  // heading unit
        double step = Math.PI / 8;                                        // 22.5 deg
        // atan2 of the cross and dot products gives the signed angle from the heading to the aim,
        // in (-π, π].
        double angle = Math.atan2(tx * vz - tz * vx, tx * vx + tz * vz);  // signed turn off heading
        // Example: an angle of 0.5 rad is 1.27 steps, which rounds to 1 step (22.5°); 2.0 rad
        // rounds to 5 steps (112.5°) and is clamped to 90°.
        double to = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, Math.round(angle / step) * step));
        double c = Math.cos(to), s = Math.sin(to);
        // The heading unit is rotated by the snapped angle, scaled by the original distance and
        // floored to a block column.
        int x = (int) Math.floor(from.x() + far * (tx * c - tz * s));
        int z = (int) Math.floor(from.z() + far * (tx * s + tz * c));
        if (x == b.getX() && z == b.getZ()) return ground;                // nothing moved
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The first non-air block with air above it, scanned from 3 above the hit down to 3 below,
        // becomes the new hit on its top face at the column centre.
        for (int dy = 3; dy >= -3; dy--) {                                // top-down: first solid block with air above
            p.set(x, b.getY() + dy, z);
            if (level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()) continue;
            return new BlockHitResult(
                    new Vec3(x + 0.5, p.getY() + 1, z + 0.5), Direction.UP, p.immutable(), false);
        }
        return ground;
    }

    /**
     * Writes both flags on every call, so each setting is stored explicitly from then on.
     */
    public static void setOptions(ItemStack stack, boolean fill, boolean keep) {
        StackTags.edit(stack, t -> t.putBoolean("Fill", fill));
        StackTags.edit(stack, t -> t.putBoolean("Keep", keep));
    }

    /** The planted template, decoded once and cached by its stored id. */
    private static volatile @Nullable RoadTemplate LAST_TEMPLATE;
    private static volatile int LAST_TEMPLATE_ID;

    public static @Nullable RoadTemplate template(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        if (t == null || !t.contains("Template")) return null;
        // CompoundTag.getInt returns 0 for a missing key, so a Template without a TemplateId is
        // cached under id 0.
        int id = t.getInt("TemplateId");
        synchronized (RoadPlannerItem.class) {
            RoadTemplate cached = LAST_TEMPLATE;
            if (cached != null && id == LAST_TEMPLATE_ID) return cached;
        }
        // The template is decoded against the built-in block registry, so block references resolve
        // without a level.
        RoadTemplate loaded = RoadTemplate.load(t.getCompound("Template"),
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup());
        synchronized (RoadPlannerItem.class) {
            LAST_TEMPLATE = loaded;
            LAST_TEMPLATE_ID = id;
        }
        return loaded;
    }

    /** Plants a template (or clears it) and drops any stored start. */
    public static void setTemplate(ItemStack stack, @Nullable RoadTemplate template) {
        StackTags.edit(stack, t -> {
            if (template == null) {
                t.remove("Template");
                t.remove("TemplateId");
            } else {
                CompoundTag saved = template.save();
                t.put("Template", saved);
                // Content hash mixed with the clock, so a newly planted
                // template gets a new id and the cache decodes it again.
                t.putInt("TemplateId", saved.hashCode() * 31
                        + (int) (System.nanoTime() & 0x7fff));
            }
            // A new template starts its pattern from phase 0.
            t.remove("Phase");
        });
        // Clearing the start means the next click picks a fresh start under the new template's
        // width and material.
        setStart(stack, null);
    }

    /** Where on the template's repeating pattern the next road starts,
     *  so consecutive roads continue the pattern. */
    public static double phase(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        // A missing Phase key reads as 0.0 through CompoundTag.getDouble.
        return t != null ? t.getDouble("Phase") : 0.0;
    }

    public static void setPhase(ItemStack stack, double phase) {
        StackTags.edit(stack, t -> t.putDouble("Phase", phase));
    }

    /**
     * The off-hand block's default state when it is a usable road
     * material, else null.
     */
    public static @Nullable BlockState offHandBlock(net.minecraft.world.entity.player.Player player) {
        ItemStack off = player.getOffhandItem();
        // Only block items can be road material; anything else in the off hand, including an empty
        // hand, gives null.
        if (off.getItem() instanceof net.minecraft.world.item.BlockItem bi) {
            BlockState state = bi.getBlock().defaultBlockState();
            // The material check runs against the player's own position, not the clicked block.
            return RoadBuilder.material(state, player.level(), player.blockPosition()) ? state : null;
        }
        return null;
    }

    /** Natural terrain, which never counts as road. */
    private static boolean natural(BlockState s) {
        // Used to reject terrain as a road anchor, ramp or probe hit, so a click on plain ground
        // is never taken for an existing road.
        return s.is(net.minecraft.tags.BlockTags.DIRT)
                || s.is(net.minecraft.tags.BlockTags.SAND)
                || s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)
                || s.is(net.minecraft.tags.BlockTags.BASE_STONE_NETHER)
                || s.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
                || s.is(net.minecraft.world.level.block.Blocks.CLAY);
    }

    /** What a click resolves into. */
    public sealed interface Target {
    }

    /** A ramp on an existing slope, with its plan. */
    public record Slope(RoadSurvey.Ramp ramp, RoadPlan plan) implements Target {
    }

    /** A road from -> to with its plan, which ends are free, and the
     *  grade at each end. */
    public record Bend(RoadSurvey.End from, RoadSurvey.End to, RoadPlan plan, boolean freeFrom,
                       boolean freeTo, double gradeFrom, double gradeTo) implements Target {
    }

    /** Stores {@code end} as the start; free when it is not an existing road end. */
    public record Start(RoadSurvey.End end, boolean free) implements Target {
    }

    /** No template and no usable off-hand block: show a hint, change nothing. */
    public record NeedBlock() implements Target {
    }

    /**
     * Widening of a road chain to {@code width}, with the widened legs
     * and their plans; {@code side} picks where the lanes grow (-1, 0 or 1).
     */
    public record Widen(List<RoadPieces.Link> chain, List<RoadPieces.Leg> legs, List<RoadPlan> plans,
                        int width, int side) implements Target {
    }

    /** Road piece ends near a clicked block. */
    public interface PieceEnds {
        /**
         * Implementations return the candidate ends for the clicked block; pieceEnd then filters
         * them by distance and height.
         */
        List<RoadSurvey.End> at(BlockPos click);

        /** The chain of linked pieces through the block; empty by default. */
        default List<RoadPieces.Link> chain(BlockPos click) {
            return List.of();
        }
    }

    /** The server-side source: every end of the piece under the click. */
    public static PieceEnds piecesOf(ServerLevel level) {
        // Each call looks up RoadPieces.of(level) again, so results always reflect the level's
        // current pieces.
        return new PieceEnds() {
            @Override
            public List<RoadSurvey.End> at(BlockPos click) {
                RoadPieces.Piece piece = RoadPieces.of(level).at(click);
                return piece == null ? List.of() : piece.ends();
            }

            @Override
            public List<RoadPieces.Link> chain(BlockPos click) {
                return RoadPieces.of(level).chain(click);
            }
        };
    }

    /**
     * The widen proposal for the chain under the aim, or null when a leg
     * is templated, no widen is pending for this road, or there is
     * nothing to add. The side follows which side of the road is aimed at.
     */
    @Nullable
    static Widen widen(ItemStack stack, BlockHitResult hit, List<RoadPieces.Link> chain,
                       @Nullable Target last) {
        // The chain must be non-empty; target() calls this only after checking that.
        RoadPieces.Leg first = chain.get(0).leg();
        for (RoadPieces.Link l : chain) {
            if (l.leg().templated()) return null; // templated roads are not widened
        }
        // The pending widen is keyed by the first link's id, the id the client stored through
        // setWidenTo.
        Integer to = widenTo(stack, chain.get(0).id());
        if (to == null) return null; // no pending widen for this road
        // The change is measured against the first leg's start width. Example: a pending 10 on a
        // road that starts at 4 gives more = 6.
        int more = to - first.startWidth();
        for (RoadPieces.Link l : chain) { // clamped over the whole chain, so every leg grows alike
            int lo = Math.min(l.leg().startWidth(), l.leg().endWidth());
            int hi = Math.max(l.leg().startWidth(), l.leg().endWidth());
            // Each leg narrows the allowed range. Continuing the example, a leg with widths 3 and
            // 62 caps more at 64 − 62 = 2, and allows shrinking down to 1 − 3 = −2, so every leg
            // changes by 2.
            more = Math.max(MIN_WIDTH - lo, Math.min(MAX_WIDTH - hi, more));
        }
        if (more == 0) return null; // nothing to add
        RoadPlan now = first.plan();
        double across = now.across(hit.getLocation().x, hit.getLocation().z);
        // Half the road's mean width. For widths 4 and 4, half = 2, so the centre dead zone is
        // max(0.1, 0.4) = 0.4: an across of 0.3 gives side 0, and −1 gives side −1.
        double half = (first.startWidth() + first.endWidth()) / 4.0;
        int side = Math.abs(across) < Math.max(0.1, half * 0.2) ? 0 : (across > 0 ? 1 : -1);
        int width = first.startWidth() + more;
        // Same width, side and chain means the previous proposal's legs and plans are still valid.
        if (last instanceof Widen w && w.width() == width && w.side() == side && w.chain().equals(chain)) {
            return w; // unchanged aim: reuse the previous proposal
        }
        List<RoadPieces.Leg> legs = new java.util.ArrayList<>();
        List<RoadPlan> plans = new java.util.ArrayList<>();
        for (RoadPieces.Link l : chain) {
            // A link laid against the chain's direction has its left and right swapped, so its
            // side is negated to grow on the same physical side.
            RoadPieces.Leg leg = l.leg().widened(more, l.reversed() ? -side : side);
            legs.add(leg);
            plans.add(leg.plan());
        }
        return new Widen(chain, legs, plans, width, side);
    }

    /** The nearest piece end to the clicked block centre, within 1.5
     *  blocks (or half the end's width plus 0.5) and 1.5 blocks of height. */
    private static @Nullable RoadSurvey.End pieceEnd(BlockHitResult ground, PieceEnds ends) {
        RoadSurvey.End best = null;
        double nearest = Double.POSITIVE_INFINITY;
        double x = ground.getBlockPos().getX() + 0.5, z = ground.getBlockPos().getZ() + 0.5;
        for (RoadSurvey.End e : ends.at(ground.getBlockPos())) {
            double d = Math.hypot(e.x() - x, e.z() - z);
            // The radius grows with the end's width: a 6-wide end accepts clicks up to 3.5 blocks
            // from its centre, while narrow ends still get 1.5.
            if (d <= Math.max(1.5, e.width() / 2.0 + 0.5)
                    && Math.abs(e.y() - ground.getLocation().y) <= 1.5
                    && d < nearest) {
                nearest = d;
                best = e;
            }
        }
        return best;
    }

    /** An end on an existing road of non-natural, non-shaped material
     *  at the click, or null. */
    private static @Nullable RoadSurvey.End roadEnd(Level level, BlockHitResult ground) {
        // A click on a shaped road block never anchors a road end; only piece ends found by
        // pieceEnd do.
        if (level.getBlockState(ground.getBlockPos()).is(com.ixrebex.vettura.registry.VetturaBlocks.ROAD_SHAPE.get())) {
            return null; // a shaped road block is not an anchor
        }
        RoadSurvey.End e = RoadSurvey.end(level, ground);
        // Ends whose material is natural terrain or the shaped road block are rejected, so dirt or
        // stone is not taken for a road.
        return e != null && !natural(e.material())
                && !e.material().is(com.ixrebex.vettura.registry.VetturaBlocks.ROAD_SHAPE.get()) ? e : null;
    }

    /**
     * The facing of a free end at {@code ground}: with {@code lock}, the
     * given facing (turned round if it points back to the start); else
     * the start's heading mirrored across the chord.
     */
    public static int arrival(RoadSurvey.End from, BlockHitResult ground, int facing, boolean lock) {
        double cx = ground.getBlockPos().getX() + 0.5 - from.x();
        double cz = ground.getBlockPos().getZ() + 0.5 - from.z();
        double l = Math.hypot(cx, cz);
        // When the aim sits in the start's own column there is no chord, so the start's heading is
        // reused.
        if (l < 1.0e-6) return RoadSurvey.facing(from.dx(), from.dz()); // standing on it
        cx /= l;
        cz /= l;
        if (lock) {
            int[] f = RoadSurvey.way(facing);
            // way(facing) gives the facing's direction vector; a negative dot with the chord means
            // it points back toward the start, so the opposite of the eight facings is used, e.g.
            // 2 becomes 6.
            return f[0] * cx + f[1] * cz < 0 ? (facing + 4) % 8 : facing;
        }
        double la = Math.hypot(from.dx(), from.dz());
        double tx = from.dx() / la, tz = from.dz() / la;
        double d = tx * cx + tz * cz;
        // Reflecting the heading t across the chord c gives 2(t·c)c − t. Example: heading (1,0)
        // with chord (0.707, 0.707) gives d = 0.707 and a result of (0, 1), the tangent a circular
        // arc has when it arrives.
        return RoadSurvey.facing(2 * d * cx - tx, 2 * d * cz - tz); // mirrored, as a circular arc leaves
    }

    /**
     * What a click resolves to, with nothing applied.
     *
     * <p>{@code last} is returned again while the aim is unchanged, so
     * the plan is not rebuilt.
     */
    public static @Nullable Target target(net.minecraft.world.entity.player.Player player,
                                          BlockHitResult hit, int facing, boolean lock,
                                          PieceEnds ends, @Nullable Target last) {
        Level level = player.level();
        ItemStack stack = player.getMainHandItem();
        // Without a usable ground hit the click resolves to nothing, and use() shows aim_ground or
        // nothing_here.
        BlockHitResult ground = RoadSurvey.ground(level, hit);
        if (ground == null) return null;

        RoadSurvey.End from = start(stack);
        RoadTemplate template = template(stack);
        if (from != null) {
            boolean freeFrom = startFree(stack);
            if (template != null) {
                // The template's width and main block replace the stored start's on every resolve,
                // so a template change applies to an already stored start.
                from = onto(level, from.with(template.width, template.main()));
            } else if (freeFrom) {
                // An off-hand block sets a free start's material.
                BlockState off = offHandBlock(player);
                from = onto(level, from.with(width(stack), off != null ? off : from.material()));
            }
            // Land on a piece end, else on an existing road, else a free end.
            RoadSurvey.End to = pieceEnd(ground, ends);
            if (to == null) to = roadEnd(level, ground);
            boolean freeTo = to == null;
            boolean groundTo = false;
            if (freeTo) {
                // With the magnet on, only free far ends are snapped; ends that land on roads keep
                // their exact position.
                BlockHitResult aim = snap(stack) ? snapped(level, from, ground) : ground;
                RoadSurvey.End free = RoadSurvey.free(aim, arrival(from, aim, facing, lock),
                        from.width() > 0 ? from.width() : width(stack), from.material(), true);
                to = onto(level, free);
                // groundTo is true whenever onto returned the end unchanged; the far grade is then
                // fitted to the terrain rather than read from a road.
                groundTo = to.equals(free);
            }
            // Ends less than a block apart make no road.
            if (Math.hypot(to.x() - from.x(), to.z() - from.z()) < 1.0) return null;
            // The same start and far end give the same plan, so the earlier Bend is returned
            // without rebuilding.
            if (last instanceof Bend b && b.from().equals(from) && b.to().equals(to)) return last;
            // Grade at each end; free ends off a road read the terrain.
            boolean groundFrom = freeFrom && !onRoadAt(level, from);
            double chord = chord(from, to);
            double ga = endGrade(level, from, true, groundFrom, chord);
            // The far end's grade is read from its flipped form, with atStart false selecting the
            // sample ahead of it instead of behind.
            double gb = endGrade(level, to.flip(), false, groundTo, chord);
            // With the magnet on, a free end's pull follows the turn.
            double pull = freeTo && snap(stack) ? arcPull(from, to) : 1.0;
            return new Bend(from, to,
                    RoadPlan.bend(from, curvedTo(from, to, freeTo, pull, pull), 0, 0, pull, pull, ga, gb),
                    freeFrom, freeTo, ga, gb);
        }

        // With no start stored, the click checks in order: a ramp on non-natural material, a piece
        // end, a widen on the chain under the click, a road end, then a free start from the
        // template or the off-hand block.
        RoadSurvey.Ramp ramp = RoadSurvey.ramp(level, ground, run(stack));
        if (ramp != null && !natural(ramp.material())) {
            // A ramp equal to the last one reuses the last Slope and its plan.
            return last instanceof Slope s && s.ramp().equals(ramp)
                    ? last : new Slope(ramp, RoadPlan.ramp(ramp));
        }
        RoadSurvey.End end = pieceEnd(ground, ends);
        if (end == null) {
            // The widen chain is consulted only when no piece end is near, so clicks close to an
            // end always start a road from it.
            List<RoadPieces.Link> chain = ends.chain(ground.getBlockPos());
            if (!chain.isEmpty()) {
                Widen w = widen(stack, hit, chain, last);
                if (w != null) return w;
            }
            end = roadEnd(level, ground);
        }
        // Starts on existing ends are never free; a template still overrides their width and
        // material.
        if (end != null) return new Start(
                template != null ? end.with(template.width, template.main()) : end, false);
        if (template != null) {
            // A free start takes the player's facing and the template's width and main block.
            return new Start(onto(level, RoadSurvey.free(ground, facing, template.width, template.main(), false)), true);
        }
        // Without a template, the off-hand block paves a new free start.
        BlockState off = offHandBlock(player);
        if (off != null) {
            return new Start(onto(level, RoadSurvey.free(ground, facing, width(stack), off, false)), true);
        }
        return new NeedBlock();
    }

    /**
     * Moves an end that sits at an existing road back along its heading,
     * a block at a time, until its middle and both sides are on that
     * road. Ends without width or with a known grade, and ends not at a
     * road, are returned unchanged.
     */
    public static RoadSurvey.End onto(Level level, RoadSurvey.End to) {
        // Ends with no width have no sides to probe, so they are left as they are.
        if (to.width() <= 0) return to;
        // A finite grade marks an end taken from a finished road, such as the continued start that
        // use() stores; moving it would break that join.
        if (Double.isFinite(to.grade())) return to;     // a known grade stays where it is
        {
            double l = Math.hypot(to.dx(), to.dz()), ux = to.dx() / l, uz = to.dz() / l;
            BlockState road = null;
            // Probes step along the heading: just ahead, just behind, then up to 1.5 blocks back;
            // the first probe that finds road at the end's height fixes the road material.
            for (double s : new double[]{0.05, -0.05, -0.5, -1, -1.5}) {
                double mx = to.x() + ux * s, mz = to.z() + uz * s;
                BlockPos at = BlockPos.containing(mx, to.y() - 0.01, mz);
                if (level.getBlockEntity(at) instanceof RoadShapeBlockEntity cell) {
                    var layer = cell.at(mx - at.getX(), mz - at.getZ());
                    // A shaped cell counts only when a layer covers that point and its surface is
                    // within 0.5 of the end's height.
                    if (layer != null && Math.abs(at.getY() + layer.shape().height(mx - at.getX(), mz - at.getZ()) - to.y()) < 0.5) {
                        road = layer.material();
                        break;
                    }
                } else {
                    BlockState b = level.getBlockState(at);
                    // A plain block counts when it is not terrain, is usable as material, and its
                    // top face is within 0.5 of the end's height.
                    if (!natural(b) && RoadBuilder.material(b, level, at)
                            && Math.abs(at.getY() + 1 - to.y()) < 0.5) {
                        road = b;
                        break;
                    }
                }
            }
            if (road == null) return to; // no road here
            // The side probes sit 0.05 inside each edge, so a road exactly as wide as the end
            // still passes.
            double half = to.width() / 2.0 - 0.05;
            double cx = -uz * half, cz = ux * half; // offset to either side edge
            boolean was = false;
            // Example: a 4-wide end is tried at up to 6 steps back, with side probes at ±1.95
            // across; each step moves by the raw heading vector, nudged 0.05 forward.
            int most = to.width() + 2;
            for (int step = 0; step <= most; step++) {
                double ex = to.x() - to.dx() * step + ux * 0.05, ez = to.z() - to.dz() * step + uz * 0.05;
                boolean middle = onRoad(level, road, ex, to.y(), ez);
                if (middle && onRoad(level, road, ex + cx, to.y(), ez + cz) && onRoad(level, road, ex - cx, to.y(), ez - cz)) {
                    // The first step where the middle and both sides are on the road wins; at step
                    // 0 the original end is returned as is.
                    return step == 0 ? to : new RoadSurvey.End(to.x() - to.dx() * step, to.y(),
                            to.z() - to.dz() * step, to.dx(), to.dz(), to.width(), to.material());
                }
                // Once the middle has been on the road and then leaves it, the search stops, so an
                // end is never carried across a gap onto a second road.
                if (was && !middle) break; // left the road again
                was |= middle;
            }
            return to;                                  // never fully on the road: keep the end
        }
    }

    /** The road material right at the end, or null. */
    public static @Nullable BlockState roadBeside(Level level, RoadSurvey.End to) {
        double l = Math.hypot(to.dx(), to.dz());
        double ux = to.dx() / l, uz = to.dz() / l;
        // The same probe order as onto, but the first match is returned directly.
        for (double s : new double[]{0.05, -0.05, -0.5, -1, -1.5}) { // probe just ahead, then behind the end
            double mx = to.x() + ux * s, mz = to.z() + uz * s;
            BlockPos at = BlockPos.containing(mx, to.y() - 0.01, mz);
            if (level.getBlockEntity(at) instanceof RoadShapeBlockEntity cell) {
                var layer = cell.at(mx - at.getX(), mz - at.getZ());
                if (layer != null && Math.abs(at.getY() + layer.shape().height(mx - at.getX(), mz - at.getZ()) - to.y()) < 0.5) {
                    return layer.material();
                }
            } else {
                BlockState b = level.getBlockState(at);
                if (!natural(b) && RoadBuilder.material(b, level, at)
                        && Math.abs(at.getY() + 1 - to.y()) < 0.5) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Points across the end, each pushed forward to where the road
     *  beside the end stops; a straight line when there is no road. */
    public static List<double[]> edge(Level level, RoadSurvey.End e) {
        // A zero-width end is drawn one block wide and without road probing, since road is null.
        int w = Math.max(1, e.width());
        double l = Math.hypot(e.dx(), e.dz());
        double ux = e.dx() / l, uz = e.dz() / l;     // forward
        double sx = -uz, sz = ux;                    // sideways
        double half = w / 2.0;
        BlockState road = e.width() > 0 ? roadBeside(level, e) : null;
        // Example: width 3 gives k = 12, so 13 points from −1.5 to 1.5 across, spaced 0.25.
        int k = Math.max(2, w * 4);
        List<double[]> out = new ArrayList<>(k + 1);
        for (int i = 0; i <= k; i++) {
            double t = -half + 2.0 * half * i / k;
            double x = e.x() + sx * t, z = e.z() + sz * t;
            double go = 0.0;                         // how far forward the road continues
            if (road != null) {
                // The probe's position across the road is kept 0.02 inside each edge, so the
                // outermost points still test the road rather than the block beside it.
                double ti = Math.max(-half + 0.02, Math.min(half - 0.02, t));
                double bx = e.x() + sx * ti, bz = e.z() + sz * ti;
                // The march forward goes in 0.05 steps up to width + 3 blocks; go ends just past
                // the last point still on the road.
                for (double f = 0.02; f <= w + 3; f += 0.05) {
                    if (!onRoad(level, road, bx + ux * f, e.y(), bz + uz * f)) break;
                    go = f + 0.05;
                }
            }
            out.add(new double[]{x + ux * go, e.y(), z + uz * go});
        }
        return out;
    }

    public static boolean onRoad(Level level, BlockState road, double x, double y, double z) {
        BlockPos at = BlockPos.containing(x, y - 0.01, z);
        if (level.getBlockEntity(at) instanceof RoadShapeBlockEntity cell) {
            // On a shaped cell any layer at the right height counts, whatever its material.
            var layer = cell.at(x - at.getX(), z - at.getZ());
            return layer != null && Math.abs(at.getY() + layer.shape().height(x - at.getX(), z - at.getZ()) - y) < 0.5;
        }
        BlockState s = level.getBlockState(at);
        // Plain blocks match by block, not by state, and their top face must be within 0.5 of y.
        return s.is(road.getBlock()) && Math.abs(at.getY() + 1 - y) < 0.5;
    }

    public static void use(ServerPlayer player, BlockHitResult hit, int facing, boolean lock) {
        ItemStack stack = player.getMainHandItem();
        // Calls with anything other than the planner in the main hand are ignored.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) return;

        ServerLevel level = player.serverLevel();
        // Passing null as last forces a fresh resolve instead of reusing a preview.
        Target target = target(player, hit, facing, lock, piecesOf(level), null);

        if (target instanceof Slope s) {
            player.displayClientMessage(RoadBuilder.ramp(player, level, s.plan(), s.ramp().material()), true);
        } else if (target instanceof Bend b) {
            List<RoadSurvey.End> open = new ArrayList<>();
            // Same pull as target() used for the Bend, so the curved end here matches b.plan().
            double pull = b.freeTo() && snap(stack) ? arcPull(b.from(), b.to()) : 1.0;
            // Free ends are left open for later connections.
            RoadSurvey.End end = curvedTo(b.from(), b.to(), b.freeTo(), pull, pull);
            // Free ends are passed flipped as open ends, so later roads can attach to them.
            if (b.freeFrom()) open.add(b.from().flip());
            if (b.freeTo()) open.add(end.flip());
            RoadTemplate template = template(stack);
            double phase = phase(stack);
            Component result = RoadBuilder.bend(player, level, b.plan(), b.from().material(), open,
                    new RoadPieces.Leg(b.from(), end, 0.0, 0, template != null, pull, pull,
                            b.gradeFrom(), b.gradeTo()),
                    template, phase, RoadMarkOptions.of(stack));
            // Results that are not translatable give an empty key and count as neither done nor
            // partial.
            String key = result.getContents() instanceof TranslatableContents t ? t.getKey() : "";
            if (key.endsWith(".done") && b.freeTo()) {
                // Continue from the far end of the finished road.
                setStart(stack, end.flip().graded(b.gradeTo()), false);
                // The phase moves on by the plan length, wrapped by the template length or by
                // 5040.0 without a template, so the next road continues the pattern.
                setPhase(stack, (phase + b.plan().length())
                        % (template != null ? template.length : 5040.0));
                result = Component.translatable("message.vettura.road.done_next");
            } else if (key.endsWith(".done") || key.endsWith(".partial")) {
                setStart(stack, null);
            }
            player.displayClientMessage(result, true);
        } else if (target instanceof Start s) {
            setStart(stack, s.end(), s.free());
            setPhase(stack, 0.0); // a new road begins at phase 0
            player.displayClientMessage(Component.translatable(s.free()
                    ? "message.vettura.road.start_free" : "message.vettura.road.start"), true);
        } else if (target instanceof Widen w) {
            // The pending widen is cleared before RoadBuilder runs, whatever its result.
            setWidenTo(stack, 0, 0); // clear the pending widen
            player.displayClientMessage(RoadBuilder.widen(player, level, w), true);
        } else if (target instanceof NeedBlock) {
            player.displayClientMessage(Component.translatable("message.vettura.road.need_block"), true);
        } else {
            // A null target means no ground hit; the message depends on whether a start is
            // waiting.
            player.displayClientMessage(Component.translatable(
                    start(stack) != null ? "message.vettura.road.aim_ground"
                            : "message.vettura.road.nothing_here"), true);
        }
    }

    /** Grade at each interior node from its two neighbours, clamped to
     *  ±1; the first and last stay 0. */
    public static double[] pathGrades(List<RoadSurvey.End> points) {
        int n = points.size();
        double[] g = new double[n];
        // Paths with fewer than three nodes have no interior node and come back all zeros.
        for (int i = 1; i + 1 < n; i++) {
            RoadSurvey.End a = points.get(i - 1), b = points.get(i), c = points.get(i + 1);
            double run = Math.hypot(b.x() - a.x(), b.z() - a.z()) + Math.hypot(c.x() - b.x(), c.z() - b.z());
            // Example: neighbours at y 64 and 66 with runs of 4 and 4 give 2 / 8 = 0.25; a zero
            // run gives 0.
            g[i] = run < 1.0e-6 ? 0 : Mth.clamp((c.y() - a.y()) / run, -1, 1);
        }
        return g;
    }

    /** Path grades with the first and last read from the world. */
    public static double[] pathGrades(Level level, List<RoadSurvey.End> points, boolean freeFrom, boolean freeTo) {
        double[] g = pathGrades(points);
        int n = points.size();
        // A single node has no neighbour to measure its end grade against, so the interior-only
        // grades are returned.
        if (n < 2) return g;
        RoadSurvey.End first = points.get(0), last = points.get(n - 1);
        // Each end grade uses the chord of its own leg as the reference line for endGrade.
        g[0] = endGrade(level, first, true, freeFrom && !onRoadAt(level, first), chord(first, points.get(1)));
        g[n - 1] = endGrade(level, last, false, freeTo && !onRoadAt(level, last), chord(points.get(n - 2), last));
        return g;
    }

    /** Rise over run from a to b; 0 when they share a column. */
    static double chord(RoadSurvey.End a, RoadSurvey.End b) {
        double run = Math.hypot(b.x() - a.x(), b.z() - a.z());
        // Example: a rise of 2 over a run of 8 gives 0.25.
        return run < 1.0e-6 ? 0 : (b.y() - a.y()) / run;
    }

    // -- the as-built path --------------------------------------------------

    /** Most nodes a path may have. */
    public static final int PATH_MOST = 24;

    /** Bounds for a leg's pull. */
    public static final double PULL_MIN = 0.2, PULL_MAX = 3.0;

    /** How far along the heading the terrain is sampled for a free end's grade. */
    private static final int GROUND_REACH = 6;
    /** How far along the heading a road end's grade is read. */
    private static final int ROAD_REACH = 2;
    /** How far a free end's terrain grade may differ from the chord. */
    private static final double GRADE_OFF_CHORD = 0.25;
    /** Terrain samples further than this from the chord line are ignored. */
    private static final double GROUND_OFF = 2.0;

    /** Whether the end rests on a shaped road block. */
    private static boolean onRoadAt(Level level, RoadSurvey.End e) {
        // Only the shaped road block counts here, not plain blocks used as road material.
        return level.getBlockState(BlockPos.containing(e.x(), e.y() - 0.01, e.z()))
                .is(com.ixrebex.vettura.registry.VetturaBlocks.ROAD_SHAPE.get());
    }

    /** Surface height in the column at x,z, searched from {@code reach}
     *  above y down to {@code reach + 1} below; a shaped road counts at
     *  its layer height. {@code ground} skips leaves and logs. NaN when
     *  the column isn't loaded or nothing is found. */
    private static double surface(Level level, double x, double y, double z, int reach, boolean ground) {
        int bx = net.minecraft.util.Mth.floor(x), bz = net.minecraft.util.Mth.floor(z);
        int top = net.minecraft.util.Mth.floor(y) + reach;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The scan covers floor(y)+reach down to floor(y)−reach−1. Example: reach 2 at y 64.3
        // checks 66 down to 61.
        for (int by = top; by >= top - 2 * reach - 1; by--) {
            p.set(bx, by, bz);
            // An unloaded block stops the scan at once, so unloaded terrain never gives a height.
            if (!level.isLoaded(p)) return Double.NaN;
            if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity cell) {
                var layer = cell.at(x - bx, z - bz);
                // A shaped cell with no layer at this point does not stop the scan, which goes on
                // downward.
                if (layer != null) return by + layer.shape().height(x - bx, z - bz);
            } else {
                BlockState s = level.getBlockState(p);
                if (!s.isAir() && s.blocksMotion()
                        // trees are not ground
                        && (!ground || (!s.is(BlockTags.LEAVES) && !s.is(BlockTags.LOGS)))) return by + 1;
            }
        }
        return Double.NaN;
    }

    /**
     * The grade at an end, clamped to ±1. A free end fits a line to the
     * terrain along its heading (samples far off the chord are skipped,
     * the chord is used with fewer than three samples) and stays within
     * 0.25 of the chord; an end with a known grade keeps it; any other
     * end reads the surface two blocks along its heading.
     */
    public static double endGrade(Level level, RoadSurvey.End e, boolean atStart,
                                  boolean free, double chord) {
        double l = Math.hypot(e.dx(), e.dz());
        // With no heading there is no direction to sample, so the grade is flat.
        if (l < 1.0e-6) return 0; // a degenerate heading knows no slope
        double ux = e.dx() / l, uz = e.dz() / l;
        double grade;
        if (free) {
            double sk = 0, sh = 0, skk = 0, skh = 0;
            int n = 0;
            for (int k = -GROUND_REACH; k <= GROUND_REACH; k += 2) {
                // Each sample searches 10 blocks up and 11 down, and skips leaves and logs so
                // trees do not count as ground.
                double h = surface(level, e.x() + ux * k, e.y(), e.z() + uz * k, 10, true);
                // Samples more than 2 blocks off the line through the end at the chord's slope are
                // dropped, e.g. the top of a wall beside the road.
                if (Double.isNaN(h) || Math.abs(h - (e.y() + chord * k)) > GROUND_OFF) continue;
                n++;
                sk += k;
                sh += h;
                skk += k * k;
                skh += k * h;
            }
            double var = n * skk - sk * sk;
            // A least-squares slope of height over distance. If all seven samples lie on h = y +
            // 0.5k the slope is 0.5; with fewer than three samples, or no spread, the chord is
            // used.
            grade = n >= 3 && var >= 1.0e-9 ? (n * skh - sk * sh) / var : chord;
            // Continuing the example, a chord of 0.1 clamps that 0.5 to 0.35.
            grade = net.minecraft.util.Mth.clamp(grade, chord - GRADE_OFF_CHORD, chord + GRADE_OFF_CHORD);
        } else if (Double.isFinite(e.grade())) {
            grade = e.grade(); // a stored grade
        } else {
            // A start reads the surface 2 blocks behind it, and a far end 2 ahead. Example: a
            // start at y 64 with a surface at 63 behind gives (64 − 63) / 2 = 0.5.
            double s = atStart ? -2 : 2;
            double h = surface(level, e.x() + ux * s, e.y(), e.z() + uz * s, ROAD_REACH, false);
            grade = Double.isNaN(h) ? 0
                    : (atStart ? e.y() - h : h - e.y()) / 2;
        }
        // Every branch is limited to ±1, a rise of at most one block per block.
        return net.minecraft.util.Mth.clamp(grade, -1, 1);
    }

    /** The end b, curved toward a's exit when {@code open}; else b unchanged. */
    public static RoadSurvey.End curvedTo(RoadSurvey.End a, RoadSurvey.End b, boolean open,
                                          double pullA, double pullB) {
        // Only free far ends are bent; a bound end keeps its heading so it meets the road it
        // joins.
        return open ? b.curved(RoadPlan.curveInto(a, b, pullA, pullB)) : b;
    }

    /** The two ends of leg i in {@code material}, the second turned to
     *  face back along the leg. */
    public static RoadSurvey.End[] pathEnds(List<RoadSurvey.End> nodes, int i, BlockState material) {
        RoadSurvey.End a = nodes.get(i), b = nodes.get(i + 1);
        // Both ends take the given material; the second's heading is negated so it faces back
        // along the leg.
        return new RoadSurvey.End[]{
                new RoadSurvey.End(a.x(), a.y(), a.z(), a.dx(), a.dz(), a.width(), material),
                new RoadSurvey.End(b.x(), b.y(), b.z(), -b.dx(), -b.dz(), b.width(), material)};
    }

    /**
     * Lays a path of nodes sent by the client from the stored start.
     * Every leg is checked before any is built.
     */
    public static void usePath(ServerPlayer player, List<RoadSurvey.End> nodes,
                               double[] pullIn, double[] pullOut, boolean freeTo) {
        ItemStack stack = player.getMainHandItem();
        // Malformed requests are dropped without a message: wrong item, 2–24 nodes not met, or
        // pull arrays shorter than the node list.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())
                || nodes.size() < 2 || nodes.size() > PATH_MOST
                || pullIn.length < nodes.size() || pullOut.length < nodes.size()) return;
        ServerLevel level = player.serverLevel();
        RoadSurvey.End from = start(stack);
        // Without a stored start the client's path was planned from a start that no longer exists.
        if (from == null) {
            player.displayClientMessage(Component.translatable("message.vettura.road.path_stale"), true);
            return;
        }
        RoadTemplate template = template(stack);
        boolean freeFrom = startFree(stack);
        // The start is prepared exactly as in target(), so the first node is compared with the
        // same end the client previewed.
        if (template != null) {
            from = onto(level, from.with(template.width, template.main()));
        } else if (freeFrom) {
            BlockState off = offHandBlock(player);
            from = onto(level, from.with(width(stack), off != null ? off : from.material()));
        }
        RoadSurvey.End first = nodes.get(0);
        // The first node must lie within 0.75 of the start horizontally and vertically; a bound
        // start must also face the same way.
        if (Math.hypot(first.x() - from.x(), first.z() - from.z()) > 0.75
                || Math.abs(first.y() - from.y()) > 0.75
                || (!freeFrom && !from.sameWay(first.dx(), first.dz()))) {
            player.displayClientMessage(Component.translatable("message.vettura.road.path_stale"), true);
            return;
        }
        List<RoadSurvey.End> points = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            RoadSurvey.End e = nodes.get(i);
            if (!Double.isFinite(e.x()) || !Double.isFinite(e.y())
                    || !Double.isFinite(e.z()) || !(Math.hypot(e.dx(), e.dz()) > 1.0e-6)) return;
            if (player.position().distanceTo(new Vec3(e.x(), e.y(), e.z()))
                    > RoadPlannerItem.PATH_REACH) {
                player.displayClientMessage(Component.translatable("message.vettura.road.path_far",
                        (int) RoadPlannerItem.PATH_REACH), true);
                return;
            }
            // Only a bound last node keeps its own width, clamped to 0–64; every other node takes
            // the start's width.
            int w = i == nodes.size() - 1 && !freeTo
                    ? Math.max(0, Math.min(MAX_WIDTH, e.width())) : from.width();
            // A free start moves to the first node's position and heading; a bound start is used
            // exactly as stored.
            points.add(i == 0 ? (freeFrom ? from.moved(e.x(), e.y(), e.z(), e.dx(), e.dz()) : from)
                    : new RoadSurvey.End(e.x(), e.y(), e.z(), e.dx(), e.dz(), w, from.material()));
        }
        List<RoadPieces.Leg> legs = new ArrayList<>();
        List<RoadPlan> plans = new ArrayList<>();
        double[] grades = pathGrades(level, points, freeFrom, freeTo);
        for (int i = 0; i + 1 < points.size(); i++) {
            RoadSurvey.End[] ab = pathEnds(points, i, from.material());
            // Only the last leg of a path with a free far end is curved; inner legs run node to
            // node.
            if (i == points.size() - 2 && freeTo) {
                ab[1] = curvedTo(ab[0], ab[1], true,
                        net.minecraft.util.Mth.clamp(pullOut[i], PULL_MIN, PULL_MAX),
                        net.minecraft.util.Mth.clamp(pullIn[i + 1], PULL_MIN, PULL_MAX));
            }
            // Any leg shorter than a block cancels the whole path before anything is built.
            if (Math.hypot(ab[1].x() - ab[0].x(), ab[1].z() - ab[0].z()) < 1.0) {
                player.displayClientMessage(Component.translatable("message.vettura.road.path_short"), true);
                return;
            }
            RoadPieces.Leg leg = new RoadPieces.Leg(ab[0], ab[1], 0, 0, template != null,
                    net.minecraft.util.Mth.clamp(pullOut[i], PULL_MIN, PULL_MAX),
                    net.minecraft.util.Mth.clamp(pullIn[i + 1], PULL_MIN, PULL_MAX),
                    grades[i], grades[i + 1]);
            RoadPlan plan = leg.plan();
            // Each plan is checked before any leg is built, so a problem on a later leg leaves the
            // world untouched.
            Component wrong = RoadBuilder.problem(level, plan);
            if (wrong != null) {
                player.displayClientMessage(wrong, true);
                return;
            }
            legs.add(leg);
            plans.add(plan);
        }
        double phase = phase(stack);
        Component result = Component.empty();
        boolean all = true;
        // Legs are built in order and the loop stops at the first result that is not done; earlier
        // legs stay built.
        for (int i = 0; i < legs.size(); i++) {
            RoadPieces.Leg leg = legs.get(i);
            List<RoadSurvey.End> open = new ArrayList<>();
            if (i == 0 && freeFrom) open.add(leg.from().flip());
            if (i == legs.size() - 1 && freeTo) open.add(leg.to().flip());
            result = RoadBuilder.bend(player, level, plans.get(i), from.material(), open,
                    leg, template, phase, RoadMarkOptions.of(stack));
            // The phase moves on after every leg, so the pattern runs on across node joins.
            phase = (phase + plans.get(i).length())
                    % (template != null ? template.length : 5040.0);
            String key = result.getContents() instanceof TranslatableContents t ? t.getKey() : "";
            if (!key.endsWith(".done")) {
                all = false;
                break;
            }
        }
        // The far end becomes the next start only when every leg finished and that end is free;
        // otherwise the start is cleared.
        if (all && freeTo) {
            setStart(stack, legs.get(legs.size() - 1).to().flip()
                    .graded(legs.get(legs.size() - 1).gradeTo()), false);
            setPhase(stack, phase);
            result = Component.translatable("message.vettura.road.done_next");
        } else {
            setStart(stack, null);
        }
        player.displayClientMessage(result, true);
    }

    /**
     * Path grades for a rebuild: an end still at the old leg's end,
     * facing the same way, keeps the old leg's grade there.
     */
    public static double[] rebuildGrades(Level level, List<RoadSurvey.End> points,
                                         RoadPieces.Leg old, boolean freeFrom, boolean freeTo) {
        double[] g = pathGrades(level, points, freeFrom, freeTo);
        int n = points.size();
        RoadSurvey.End s = old.start(), e = old.end();
        RoadSurvey.End a = points.get(0), b = points.get(n - 1);
        // near compares each axis within 0.01, so only an end left where the old one was keeps the
        // old grade.
        if (near(a, s.x(), s.y(), s.z()) && a.sameWay(s.dx(), s.dz())) g[0] = old.gradeFrom();
        // The old end's heading faces back along the leg, so it is negated before comparing with
        // the new last node.
        if (near(b, e.x(), e.y(), e.z()) && b.sameWay(-e.dx(), -e.dz())) g[n - 1] = old.gradeTo();
        return g;
    }

    private static boolean near(RoadSurvey.End a, double x, double y, double z) {
        return Math.abs(a.x() - x) < 0.01 && Math.abs(a.y() - y) < 0.01
                && Math.abs(a.z() - z) < 0.01;
    }

    /**
     * Rebuilds road piece {@code id} along new nodes. All legs, material
     * and dye are checked before the old piece is removed; if the first
     * leg then fails without laying anything, the old piece is laid again.
     */
    public static void rebuild(ServerPlayer player, long id, List<RoadSurvey.End> nodes,
                               double[] pullIn, double[] pullOut) {
        ItemStack stack = player.getMainHandItem();
        // Same silent input checks as usePath.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())
                || nodes.size() < 2 || nodes.size() > PATH_MOST
                || pullIn.length < nodes.size() || pullOut.length < nodes.size()) return;
        ServerLevel level = player.serverLevel();
        RoadPieces pieces = RoadPieces.of(level);
        RoadPieces.Piece piece = pieces.get(id);
        if (piece == null || piece.leg() == null) {
            player.displayClientMessage(Component.translatable("message.vettura.road.rebuild_gone"), true);
            return;
        }
        RoadPieces.Leg old = piece.leg();
        // A templated piece can only be rebuilt with a template planted in the planner.
        RoadTemplate template = old.templated() ? template(stack) : null;
        if (old.templated() && template == null) {
            player.displayClientMessage(Component.translatable("message.vettura.road.rebuild_template"), true);
            return;
        }
        // Which ends of the old piece are free.
        boolean[] open = pieces.open(piece);
        RoadSurvey.End s = old.start(), e = old.end();
        BlockState material = template != null ? template.main() : old.from().material();
        int startW = template != null ? template.width : s.width();
        int endW = template != null ? template.width : e.width();
        int last = nodes.size() - 1;
        RoadSurvey.End first = nodes.get(0), end = nodes.get(last);
        // Bound ends must stay within 0.75 of the old ones and face the same way; free ends may
        // move anywhere within reach.
        if ((!open[0] && (Math.hypot(first.x() - s.x(), first.z() - s.z()) > 0.75
                || !first.sameWay(s.dx(), s.dz())))
                || (!open[1] && (Math.hypot(end.x() - e.x(), end.z() - e.z()) > 0.75
                || !end.sameWay(-e.dx(), -e.dz())))) {
            player.displayClientMessage(Component.translatable("message.vettura.road.rebuild_gone"), true);
            return;
        }
        List<RoadSurvey.End> points = new ArrayList<>(nodes.size());
        for (int i = 0; i <= last; i++) {
            RoadSurvey.End n = nodes.get(i);
            if (!Double.isFinite(n.x()) || !Double.isFinite(n.y())
                    || !Double.isFinite(n.z()) || !(Math.hypot(n.dx(), n.dz()) > 1.0e-6)) return;
            if (player.position().distanceTo(new Vec3(n.x(), n.y(), n.z())) > RoadPlannerItem.PATH_REACH) {
                player.displayClientMessage(Component.translatable("message.vettura.road.path_far",
                        (int) RoadPlannerItem.PATH_REACH), true);
                return;
            }
            // Anchored ends keep the old piece's position; every point takes
            // the rebuilt material and the old start or end width.
            if (i == 0 && !open[0]) {
                points.add(new RoadSurvey.End(s.x(), s.y(), s.z(), s.dx(), s.dz(), startW, material));
            } else if (i == last && !open[1]) {
                points.add(new RoadSurvey.End(e.x(), e.y(), e.z(), -e.dx(), -e.dz(), endW, material));
            } else {
                // Inner nodes take the start width and the last node the end width, so the rebuilt
                // road keeps the old widths.
                points.add(new RoadSurvey.End(n.x(), n.y(), n.z(), n.dx(), n.dz(), i == last ? endW : startW, material));
            }
        }
        double[] grades = rebuildGrades(level, points, old, open[0], open[1]);
        List<RoadPieces.Leg> legs = new ArrayList<>();
        List<RoadPlan> plans = new ArrayList<>();
        // Total cells across all legs, compared with the material available.
        int cells = 0;
        for (int i = 0; i < last; i++) {
            RoadSurvey.End[] ab = pathEnds(points, i, material);
            if (i == last - 1 && open[1]) {
                ab[1] = curvedTo(ab[0], ab[1], true,
                        net.minecraft.util.Mth.clamp(pullOut[i], PULL_MIN, PULL_MAX),
                        net.minecraft.util.Mth.clamp(pullIn[i + 1], PULL_MIN, PULL_MAX));
            }
            if (Math.hypot(ab[1].x() - ab[0].x(), ab[1].z() - ab[0].z()) < 1.0) {
                player.displayClientMessage(Component.translatable("message.vettura.road.path_short"), true);
                return;
            }
            RoadPieces.Leg leg = new RoadPieces.Leg(ab[0], ab[1], 0, 0, template != null,
                    net.minecraft.util.Mth.clamp(pullOut[i], PULL_MIN, PULL_MAX),
                    net.minecraft.util.Mth.clamp(pullIn[i + 1], PULL_MIN, PULL_MAX), grades[i], grades[i + 1]);
            RoadPlan plan = leg.plan();
            Component wrong = RoadBuilder.problem(level, plan);
            if (wrong != null) {
                player.displayClientMessage(wrong, true);
                return;
            }
            legs.add(leg);
            plans.add(plan);
            cells += plan.cells.size();
        }
        // Blocks of the old piece still in place come back on removal.
        if (template == null && !player.getAbilities().instabuild) {
            Item item = material.getBlock().asItem();
            int back = 0;
            for (var sp : piece.spots().entrySet()) {
                // Blocks of the old piece still placed as laid, and paid with this item, are
                // counted as coming back. Example: 120 cells, 100 carried and 30 back gives 130,
                // which is enough.
                if (sp.getValue().cost() == item && level.getBlockState(sp.getKey()).equals(sp.getValue().placed())) back++;
            }
            if (RoadBuilder.carried(player, item) + back < cells) {
                player.displayClientMessage(Component.translatable("message.vettura.road.no_material"), true);
                return;
            }
        }
        // Dye for all legs is checked before the old piece is removed.
        if (!player.getAbilities().instabuild) {
            // Dye cost is summed per item across every leg before comparing with what is carried.
            Map<Item, Integer> dyes = new HashMap<>();
            for (RoadPlan p : plans) {
                RoadBuilder.markCost(level, p, template, RoadMarkOptions.of(stack))
                        .forEach((k, v) -> dyes.merge(k, v, Integer::sum));
            }
            for (var need : dyes.entrySet()) {
                if (RoadBuilder.carried(player, need.getKey()) < need.getValue()) {
                    player.displayClientMessage(Component.translatable("message.vettura.road.no_dye"), true);
                    return;
                }
            }
        }
        // Removal happens only after every check has passed.
        pieces.remove(level, piece, player);
        // A rebuilt piece restarts its pattern at phase 0.
        double phase = 0;
        // Shown when every leg is done; otherwise the first failing leg's result replaces it.
        Component result = Component.translatable("message.vettura.road.rebuilt");
        for (int i = 0; i < legs.size(); i++) {
            RoadPieces.Leg leg = legs.get(i);
            List<RoadSurvey.End> ends = new ArrayList<>();
            if (i == 0 && open[0]) ends.add(leg.from().flip());
            if (i == legs.size() - 1 && open[1]) ends.add(leg.to().flip());
            Component r = RoadBuilder.bend(player, level, plans.get(i), material, ends, leg,
                    template, phase, RoadMarkOptions.of(stack));
            phase = (phase + plans.get(i).length())
                    % (template != null ? template.length : 5040.0);
            String key = r.getContents() instanceof TranslatableContents t ? t.getKey() : "";
            if (!key.endsWith(".done")) {
                result = r;
                // If the first leg fails without laying anything, the old plan is laid again with
                // its original open ends at phase 0; a failure on a later leg leaves the earlier
                // legs in place.
                if (i == 0 && !key.endsWith(".partial")) {
                    RoadBuilder.bend(player, level, old.plan(), old.from().material(), piece.ends(), old, template, 0, RoadMarkOptions.of(stack));
                }
                break;
            }
        }
        player.displayClientMessage(result, true);
    }

    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Off-hand uses and uses without a player are passed on to other handlers.
        if (player == null || context.getHand() != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // While RoadMarker reports painting, the click is used up without planning anything.
            if (RoadMarker.painting(context.getItemInHand())) return InteractionResult.CONSUME;
            use(serverPlayer, new BlockHitResult(
                            context.getClickLocation(), context.getClickedFace(),
                            context.getClickedPos(), context.isInside()),
                    RoadSurvey.facing(player.getYRot()), player.isShiftKeyDown());
            return InteractionResult.CONSUME;
        }
        // On the client the click reports success, and the server performs the actual work.
        return InteractionResult.SUCCESS;
    }

    @Override public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return false; // the planner never breaks blocks
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
        // The tooltip is the same fixed gray line for every stack, whatever its stored settings.
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.vettura.road_planner")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
