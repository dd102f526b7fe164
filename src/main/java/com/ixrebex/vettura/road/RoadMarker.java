/*
 * Handles the road planner's painting on the server. The brush and the painting flag live in the
 * item's tags. use() checks the press, takes a direction from yaw or a drag, may reuse a recent
 * line's anchor through the per-player LOCKS, checks for dye, and calls paint(). It then charges a
 * dye per stamp, or draws line blocks from the per-player CREDIT balance. paint() walks the blocks
 * under the band and hands each one's corner coordinates to put(), which merges them through add()
 * into at most 8 marks per block. erase() lifts the nearest mark, and for a stamp it lifts every
 * piece nearby.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the road planner's painting mode.
 *
 * <p>A <b>line</b> is painted as a band along one of sixteen directions, either around the press
 * (a tap) or from the press to where a drag ended. Every block it touches is clipped against the
 * band and merged with a matching mark already there, so painting over a run only lengthens it.</p>
 *
 * <p>A <b>stamp</b> is painted once per press, at its configured size.</p>
 */
public final class RoadMarker {

    /** The default line id. */
    public static final String DEFAULT = "vettura:line/white_solid";

    public static final double RANGE = 24;

    /** Default distance a tapped line reaches ahead of and behind the press. */
    public static final double LINE_REACH = 0.75;

    /** How long, and how close across its axis, a follow-up tap keeps the previous line's anchor. */
    private static final int LOCK_TICKS = 12;
    /**
     * Measured across the previous line's direction, in blocks.
     */
    private static final double LOCK_NEAR = 0.6;
    /** Bound on a brush's across offsets, stamp half size and reach. */
    private static final double MOST_HALF = 8;

    /**
     * x0 and x1 are offsets across the direction of travel. half is a stamp's half size. lead is a
     * fixed texture phase, or -1 to derive it from position. reach is how far a tapped line
     * extends each way.
     */
    public record Brush(String id, double x0, double x1, double half,
                        double lead, double reach) {
        public Brush(String id, double x0, double x1, double half) {
            this(id, x0, x1, half, -1, LINE_REACH);
        }
        /**
         * Tests the path after the namespace colon; with no colon indexOf gives -1, so the test
         * starts at index 0. Example: "vettura:line/white_solid" checks from index 8 and is a
         * line.
         */
        public boolean line() { return id.startsWith("line/", id.indexOf(':') + 1); }
    }

    /** Where someone last laid a line, so that a quick follow-up tap near it continues the same line. */
    private record Lock(double x, double z, int rot, long time, String id) {}

    /**
     * Weak keys let an entry go once the player object is no longer referenced.
     */
    private static final Map<Player, Lock> LOCKS = new WeakHashMap<>();

    private RoadMarker() {}

    /** Whether the tool is in painting mode. */
    public static boolean painting(ItemStack stack) {
        // A stack without tags counts as not painting.
        var t = StackTags.get(stack);
        return t != null && t.getBoolean("Painting");
    }

    public static void setPainting(ItemStack stack, boolean on) {
        // Switching off removes the key rather than storing false, and only touches existing tags.
        if (on) StackTags.edit(stack, t -> t.putBoolean("Painting", true));
        else if (StackTags.get(stack) != null) StackTags.remove(stack, "Painting");
    }

    /** What this tool is dipped in. Defaults to a solid white line. */
    public static Brush brush(ItemStack stack) {
        var t = StackTags.get(stack);
        // Untagged tools paint a 0.16-block-wide white line centred on the axis.
        if (t == null || !t.contains("Marking")) return new Brush(DEFAULT, -.08, .08, 0);
        var m = t.getCompound("Marking");
        return new Brush(
                m.getString("Id"), m.getDouble("X0"), m.getDouble("X1"), m.getDouble("Half"),
                m.contains("Lead") ? m.getDouble("Lead") : -1,
                m.contains("Reach") ? m.getDouble("Reach") : LINE_REACH);
    }

    /**
     * Dips the tool. Only {@code line/} and {@code stamp/} ids with finite values and {@code x1 > x0}
     * are accepted; the values are clamped before they are stored.
     *
     * @param half the stamp's half size; ignored for lines
     */
    public static boolean setBrush(ItemStack stack, String id, double x0, double x1,
                                   double half, double lead, double reach) {
        // Ids over 256 characters are refused before parsing; tryParse gives null for a malformed
        // id.
        var rl = id.length() <= 256 ? ResourceLocation.tryParse(id) : null;
        if (rl == null || (!rl.getPath().startsWith("line/") && !rl.getPath().startsWith("stamp/")))
            return false;
        // Rejects NaN and infinities, and requires a non-empty across range before clamping.
        if (!Double.isFinite(x0) || !Double.isFinite(x1) || !Double.isFinite(half) || x1 <= x0
            || !Double.isFinite(lead) || !Double.isFinite(reach))
            return false;
        var m = new CompoundTag();
        m.putString("Id", rl.toString());
        // Across offsets are held to ±MOST_HALF blocks.
        m.putDouble("X0", Mth.clamp(x0, -MOST_HALF, MOST_HALF));
        m.putDouble("X1", Mth.clamp(x1, -MOST_HALF, MOST_HALF));
        // Lines have no half size of their own.
        m.putDouble("Half", rl.getPath().startsWith("line/") ? 0 : Mth.clamp(half, 0.05, MOST_HALF));
        // Phase: -1 means "derived from where the line is placed".
        m.putDouble("Lead", lead < 0 ? -1 : Math.min(lead, 64 * 64));
        // Reach is kept between a quarter block and MOST_HALF.
        m.putDouble("Reach", Mth.clamp(reach, .25, MOST_HALF));
        StackTags.edit(stack, t -> t.put("Marking", m));
        return true;
    }

    public static boolean setBrush(ItemStack stack, String id, double x0, double x1, double half) {
        return setBrush(stack, id, x0, x1, half, -1, LINE_REACH);
    }

    /**
     * A press or a drag of paint.
     *
     * @param clicked the block that was pressed
     * @param hit     the exact point on its surface
     * @param yaw     the player's yaw, giving the direction of a tapped line or stamp
     * @param erase   true to lift the mark under the press instead
     * @param end     where a drag ended; null for a tap
     */
    public static void use(ServerPlayer player, BlockPos clicked, Vec3 hit, float yaw,
                           boolean erase, @Nullable Vec3 end) {
        var stack = player.getMainHandItem();
        if (!stack.is(VetturaItems.ROAD_PLANNER.get()) || !painting(stack)) return;
        var level = player.serverLevel();
        // The hit must lie within 2.5 of the pressed block's centre, so a reported point far from
        // that block is ignored.
        if (!level.isLoaded(clicked) || Vec3.atCenterOf(clicked).distanceTo(hit) > 2.5) return;
        // Refuse blocks the player may not interact with, e.g. spawn protection.
        if (!player.mayInteract(level, clicked)) return;
        var b = brush(stack);

        if (erase) {
            if (erase(level, clicked, hit))
                level.playSound(null, clicked, SoundEvents.BRUSH_GENERIC,
                        SoundSource.BLOCKS, .6f, 1.2f);
            return;
        }

        // Snaps yaw to sixteenths of a turn, e.g. 100° / 22.5 = 4.44 → 4, and -30° → -1 → floorMod
        // gives 15.
        int rot = Math.floorMod(Math.round(yaw / 22.5f), 16);
        // Snaps the anchor to eighths of a block, e.g. 10.37 × 8 = 82.96 → 83 → 10.375.
        double ax = Math.round(hit.x * 8) / 8.0, az = Math.round(hit.z * 8) / 8.0;

        // A drag of a line gives its direction and length.
        double[] drag = b.line() && end != null ? drag(ax, az, end) : null;
        // A drag overrides the yaw direction; drag[0] holds the snapped rot.
        if (drag != null) rot = (int) drag[0];

        // A tapped line close to the previous one's axis, shortly after it, keeps that line's anchor
        // and direction.
        if (b.line() && drag == null) {
            var last = LOCKS.get(player);
            long now = level.getGameTime();
            if (last != null && last.id().equals(b.id()) && now - last.time() <= LOCK_TICKS) {
                double[] f = way(last.rot());
                // Dotting the offset with (-f[1], f[0]), the across direction, gives distance from
                // the old axis. Example: old rot 0 makes that (-1, 0); a hit 0.4 blocks off in x
                // gives 0.4 ≤ 0.6, so the old anchor is kept.
                if (Math.abs((hit.x - last.x()) * -f[1] + (hit.z - last.z()) * f[0]) <= LOCK_NEAR) {
                    ax = last.x();
                    az = last.z();
                    rot = last.rot();
                }
            }
            // Stored on every tapped line, so taps each within LOCK_TICKS of the last keep
            // extending one line.
            LOCKS.put(player, new Lock(ax, az, rot, now, b.id()));
        }

        // Creative players paint for free.
        var payer = player.getAbilities().instabuild ? null : player;

        // The labelled block lets the no-dye case leave before painting.
        block:
        {
            // A line may still run on credit left from an earlier bottle.
            Item dye = RoadMark.dye(b.id());
            // A stamp always needs a dye in hand; a line needs one only when no positive credit
            // remains.
            if (payer != null
                && !(b.line() && CREDIT.getOrDefault(payer, 0) > 0)
                && RoadBuilder.carried(payer, dye) < 1) {
                payer.displayClientMessage(Component.translatable("message.vettura.road.no_dye"),
                        true);
                break block;
            }
            // Counts the blocks that got new paint.
            final int[] fresh = new int[1];
            // n counts blocks holding the paint afterwards, whether new or already there.
            int n;
            if (drag != null) {
                // The drag runs from the press's height to the height where it ended.
                int y = (level.getBlockState(clicked).is(VetturaBlocks.ROAD_MARKING.get())
                        ? clicked.below() : clicked).getY();
                // The end height adds the rounded rise of the drag, e.g. y 64 with end.y - hit.y =
                // 2.4 gives 66; the span runs from the anchor to the drag length.
                n = paint(level, y, y + (int) Math.round(end.y - hit.y),
                        ax, az, rot, b, 0, drag[1], fresh);
            } else {
                n = paint(level, clicked, hit, ax, az, rot, b, fresh);
            }

            // Nothing is charged when every block was already covered.
            if (payer != null && fresh[0] > 0) {
                if (!b.line()) {
                    RoadBuilder.take(payer, dye, 1);
                } else {
                    // Example: credit 3, 13 new blocks gives -10; one dye makes -2, a second makes
                    // 6, which is stored. If dye runs out the negative balance is kept, and the
                    // credit test above then requires dye in hand.
                    int credit = CREDIT.getOrDefault(payer, 0) - fresh[0];
                    while (credit < 0 && RoadBuilder.carried(payer, dye) > 0) {
                        RoadBuilder.take(payer, dye, 1);
                        credit += 8;
                    }
                    CREDIT.put(payer, credit);
                }
            }

            // Re-painting covered ground stays silent; the message appears only when no block took
            // the paint.
            if (fresh[0] > 0) {
                level.playSound(null, clicked, SoundEvents.DYE_USE,
                        SoundSource.BLOCKS, .5f, 1.0f);
            } else if (n == 0) {
                player.displayClientMessage(Component.translatable(
                        "message.vettura.road_marker.nowhere"), true);
            }
        }
    }

    /** Painted line blocks a player has left paid for; one dye covers 8 blocks of line. */
    private static final Map<Player, Integer> CREDIT = new WeakHashMap<>();

    /** The longest a single drag can make a line. */
    public static final double MOST_DRAG = 64;
    /** A drag shorter than this is read as a tap. */
    public static final double LEAST_DRAG = 0.5;

    /**
     * Unit vector along a direction in sixteenths of a turn: +z for 0, following the player's yaw.
     */
    public static double[] way(int rot) {
        // rot 0 gives (0, 1), i.e. +z; rot 4 (90°) gives (-1, 0), i.e. -x, matching the game's
        // yaw.
        double a = Math.toRadians(rot * 22.5);
        return new double[] {-Math.sin(a), Math.cos(a)};
    }

    /**
     * Paints at a tap: a line reaches {@link Brush#reach()} ahead and behind the press, a stamp
     * covers its configured size.
     */
    public static int paint(ServerLevel level, BlockPos clicked, Vec3 hit,
                            double ax, double az, int rot, Brush b) {
        // Same as the full tap overload but without counting new blocks.
        return paint(level, clicked, hit, ax, az, rot, b, null);
    }

    public static int paint(ServerLevel level, BlockPos clicked, Vec3 hit,
                            double ax, double az, int rot, Brush b, @Nullable int[] fresh) {
        // A press on a marking block paints at the road level below it.
        BlockPos base = level.getBlockState(clicked).is(VetturaBlocks.ROAD_MARKING.get())
                ? clicked.below() : clicked;

        // Where along the line the press fell; a stamp does not use it.
        double[] f = way(rot);
        // Position of the hit along the line from the anchor; non-zero mainly when the lock kept
        // an older anchor. Example: hit 1 block ahead with reach 0.75 gives the span 0.25 to 1.75.
        double yHit = b.line() ? (hit.x - ax) * f[0] + (hit.z - az) * f[1] : 0;
        double lo = b.line() ? yHit - b.reach() : -b.half();
        double hi = b.line() ? yHit + b.reach() : b.half();
        // A tap stays flat, so both heights match.
        return paint(level, base.getY(), base.getY(), ax, az, rot, b, lo, hi, fresh);
    }

    /**
     * The line a drag describes.
     *
     * @return the direction and the length along it, or null if the drag is too short
     */
    @Nullable
    public static double[] drag(double ax, double az, Vec3 end) {
        double dx = end.x - ax, dz = end.z - az;
        if (Math.hypot(dx, dz) < LEAST_DRAG) return null;
        // atan2(-dx, dz) inverts way(), whose vector is (-sin a, cos a). Example: dx -3, dz 3
        // gives atan2(3, 3) = 45°, so rot 2.
        int rot = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz)) / 22.5), 16);
        double[] f = way(rot);
        // Length measured along the snapped direction, rounded to eighths of a block.
        return new double[] {rot, Math.round(Mth.clamp(dx * f[0] + dz * f[1], LEAST_DRAG, MOST_DRAG) * 8) / 8.0};
    }

    /**
     * Paints the brush from {@code from} to {@code to} along direction {@code rot} starting at
     * ({@code ax}, {@code az}). Every block it touches is clipped against the band and merged with
     * what is already there; the height is interpolated from {@code yStart} to {@code yEnd}.
     *
     * @return the number of blocks that hold the paint afterwards
     */
    public static int paint(ServerLevel level, int yStart, int yEnd,
                            double ax, double az, int rot, Brush b,
                            double from, double to, @Nullable int[] fresh) {
        double[] f = way(rot);
        double fx = f[0], fz = f[1];
        double rx = -fz, rz = fx;   // across the line
        boolean line = b.line();

        // A line's texture phase: fixed by the brush, or taken from the position along the line.
        double along = ax * fx + az * fz;
        // my below is relative to the anchor, so adding the anchor's along-axis position (reduced
        // modulo a fixed period to stay non-negative) makes the phase depend on world position,
        // letting separate strokes on one axis line up.
        double yBase = !line ? 0 : b.lead() >= 0 ? b.lead() : along - 5040.0 * Math.floor(along / 5040.0);
        // A stamp ignores from and to and spans its own half size.
        double lo = line ? from : -b.half(), hi = line ? to : b.half();

        // Bounding box of the band's four corners.
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (double across : new double[] {b.x0(), b.x1()})
            for (double ahead : new double[] {lo, hi}) {
                double wx = ax + rx * across + fx * ahead, wz = az + rz * across + fz * ahead;
                minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
                minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
            }

        int done = 0;
        // One extra block on each side so edge blocks are not missed.
        for (int x = Mth.floor(minX) - 1; x <= Mth.floor(maxX) + 1; x++)
            for (int z = Mth.floor(minZ) - 1; z <= Mth.floor(maxZ) + 1; z++) {
                // The block's corners in the paint frame: across, and along plus the phase.
                float[] at = new float[8];
                double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY;
                double ay0 = Double.POSITIVE_INFINITY, ay1 = Double.NEGATIVE_INFINITY;
                for (int k = 0; k < 4; k++) {
                    // Corners go (x,z), (x+1,z), (x+1,z+1), (x,z+1); frame() and erase() rely on
                    // this order, reading corner 1 as the +x edge and corner 3 as the +z edge.
                    double dx = x + (k == 1 || k == 2 ? 1 : 0) - ax, dz = z + (k >= 2 ? 1 : 0) - az;
                    double mx = dx * rx + dz * rz, my = dx * fx + dz * fz;
                    at[2 * k] = (float) mx;
                    at[2 * k + 1] = (float) (my + yBase);
                    ax0 = Math.min(ax0, mx); ax1 = Math.max(ax1, mx);
                    ay0 = Math.min(ay0, my); ay1 = Math.max(ay1, my);
                }

                // Blocks outside the band are skipped.
                if (ax1 <= b.x0() + .001 || ax0 >= b.x1() - .001 || ay1 <= lo + .001 || ay0 >= hi - .001)
                    continue;

                // Only a line is clipped along itself.
                float mlo = line ? (float) (lo + yBase) : Float.NEGATIVE_INFINITY;
                float mhi = line ? (float) (hi + yBase) : Float.POSITIVE_INFINITY;
                // Height at this block's position along the band.
                double t = hi > lo ? Mth.clamp(((ay0 + ay1) / 2 - lo) / (hi - lo), 0, 1) : 0;
                int put = put(level, new BlockPos(x, (int) Math.round(Mth.lerp(t, yStart, yEnd)), z),
                        b.id(), at, mlo, mhi);
                if (put > 0) done++;
                if (put == 2 && fresh != null) fresh[0]++;
            }
        return done;
    }

    /**
     * Puts one block's mark on a road shape near {@code p}, or on a marking block above {@code p}.
     *
     * @return 0 if it would not go, 1 if it was already covered, 2 if this put something new on the block
     */
    private static int put(ServerLevel level, BlockPos p, String id,
                           float[] at, float lo, float hi) {
        // Tries the height, then one above, then one below; the first road shape found takes the
        // mark.
        for (int dy : new int[] {0, 1, -1}) {
            // Road shapes carry their marks themselves.
            if (level.getBlockEntity(p.above(dy)) instanceof RoadShapeBlockEntity be) {
                var marks = new ArrayList<>(be.marks());
                int a = add(marks, new RoadMark(id, 0, at, lo, hi));
                // When more() is non-empty the mark is also added on a layer numbered by its size;
                // otherwise that layer counts as covered.
                int b = be.more().isEmpty() ? 1 : add(marks, new RoadMark(id, be.more().size(), at, lo, hi));
                if (a == 2 || b == 2) be.setMarks(marks);
                // 2 if either layer changed; otherwise the smaller result, so a full layer gives
                // 0.
                return Math.max(a, b) == 2 ? 2 : Math.min(a, b);
            }
        }

        // Without a road shape, a marking block can only be used where RoadMarkingBlock.holds
        // accepts p.
        if (!RoadMarkingBlock.holds(level, p)) return 0;
        BlockPos up = p.above();
        var over = level.getBlockState(up);
        boolean placed = false;
        if (!over.is(VetturaBlocks.ROAD_MARKING.get())) {
            // Only place into air or a replaceable block without fluid.
            if (!over.isAir() && (!over.canBeReplaced() || !over.getFluidState().isEmpty())) return 0;
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(up, VetturaBlocks.ROAD_MARKING.get().defaultBlockState(), 3);
            placed = true;
        }
        if (!(level.getBlockEntity(up) instanceof RoadMarkingBlockEntity be)) return 0;

        var marks = new ArrayList<>(be.marks());
        int put = add(marks, new RoadMark(id, 0, at, lo, hi));
        if (put == 2) be.setMarks(marks);
        else if (placed) level.removeBlock(up, false);
        return put;
    }

    /**
     * Merges {@code m} into {@code marks}. A mark with the same layer, id and frame whose span touches
     * it is extended to cover both, so a long line stays one mark per block.
     *
     * @return 0 full, 1 already covered, 2 the list changed
     */
    private static int add(List<RoadMark> marks, RoadMark m) {
        // Both marks sit on the same block, so frames are compared against origin 0,0.
        double[] fr = frame(m, 0, 0);
        for (int i = 0; i < marks.size(); i++) {
            var o = marks.get(i);
            if (o.layer() != m.layer() || !o.id().equals(m.id())) continue;
            if (!same(frame(o, 0, 0), fr)) continue;
            // Spans that overlap or nearly touch along the run are merged.
            if (m.lo() > o.hi() + .02f || m.hi() < o.lo() - .02f) continue;

            float lo = Math.min(o.lo(), m.lo()), hi = Math.max(o.hi(), m.hi());
            // The merged span lies within the existing one within .001, so nothing changes.
            if (lo >= o.lo() - .001f && hi <= o.hi() + .001f) return 1;
            marks.set(i, o.withSpan(lo, hi));
            return 2;
        }
        // A ninth distinct mark is refused, matching RoadMarkingBlockEntity's limit.
        if (marks.size() >= 8) return 0;
        marks.add(m);
        return 2;
    }

    /**
     * The affine frame of a mark's corner points, expressed relative to block ({@code cx}, {@code cz}):
     * the two edge vectors and the origin. Copies of one stroke on different blocks share the same
     * frame when expressed against their own block positions.
     */
    static double[] frame(RoadMark m, int cx, int cz) {
        // u is the change per +x (corner 1 minus corner 0) and v the change per +z (corner 3 minus
        // corner 0). Subtracting cx·u + cz·v moves the origin to world 0,0. For example, one
        // stroke's pieces at blocks (10,5) and (11,5) then give equal frames.
        double ux = m.at(2) - m.at(0), uy = m.at(3) - m.at(1);
        double vx = m.at(6) - m.at(0), vy = m.at(7) - m.at(1);
        return new double[] {ux, uy, vx, vy,
                m.at(0) - ux * cx - vx * cz, m.at(1) - uy * cx - vy * cz};
    }

    private static boolean same(double[] a, double[] b) {
        // All six components must agree within .02.
        for (int i = 0; i < 6; i++) if (Math.abs(a[i] - b[i]) > .02) return false;
        return true;
    }

    /** The marks held at a block, by a road shape or a marking block. */
    private static List<RoadMark> marksAt(ServerLevel level, BlockPos p) {
        var be = level.getBlockEntity(p);
        return be instanceof RoadShapeBlockEntity s ? s.marks()
             : be instanceof RoadMarkingBlockEntity m ? m.marks() : List.of();
    }

    private static void setMarksAt(ServerLevel level, BlockPos p, List<RoadMark> marks) {
        var be = level.getBlockEntity(p);
        if (be instanceof RoadShapeBlockEntity s) s.setMarks(marks);
        else if (be instanceof RoadMarkingBlockEntity m) {
            // Emptying a marking block removes the block itself; a road shape simply keeps an
            // empty list.
            if (marks.isEmpty()) level.removeBlock(p, false); else m.setMarks(marks);
        }
    }

    /**
     * Lifts the mark nearest the press, if one is within reach.
     */
    public static boolean erase(ServerLevel level, BlockPos clicked, Vec3 hit) {
        // A press on bare road hits the block below the marking block.
        BlockPos p = clicked;
        // Moves up only when the pressed block holds no marks and a marking block sits on it.
        if (marksAt(level, p).isEmpty() && level.getBlockState(p.above()).is(VetturaBlocks.ROAD_MARKING.get()))
            p = p.above();
        var marks = marksAt(level, p);

        // Nearest mark wins.
        RoadMark best = null;
        double least = Double.POSITIVE_INFINITY;
        // The press relative to the block's corner, from 0 to 1 inside it.
        double lx = hit.x - p.getX(), lz = hit.z - p.getZ();
        for (var m : marks) {
            // The press in the mark's own frame.
            double mx = m.at(0) + (m.at(2) - m.at(0)) * lx + (m.at(6) - m.at(0)) * lz;
            double my = m.at(1) + (m.at(3) - m.at(1)) * lx + (m.at(7) - m.at(1)) * lz;
            // A line counts only if the press is within a quarter block of its span.
            if (m.line() && (my < m.lo() - .25 || my > m.hi() + .25)) continue;
            // Lines use the distance across the axis; stamps use the larger of the two offsets
            // from their centre.
            double d = m.line() ? Math.abs(mx) : Math.max(Math.abs(mx), Math.abs(my));
            if (d < least && d <= (m.line() ? .75 : MOST_HALF)) {
                least = d;
                best = m;
            }
        }
        if (best == null) return false;

        // A line lifts only on the pressed block.
        if (best.line()) {
            final var gone = best;
            var kept = new ArrayList<>(marks);
            double[] fr = frame(gone, 0, 0);
            // Layer is not compared, so a matching stroke goes from every layer on this block.
            kept.removeIf(o -> o.id().equals(gone.id()) && o.lo() == gone.lo() && o.hi() == gone.hi()
                    && same(frame(o, 0, 0), fr));
            setMarksAt(level, p, kept);
            return true;
        }

        // A stamp lifts from every nearby block that holds a piece of the same stamp.
        double[] fr = frame(best, p.getX(), p.getZ());
        String id = best.id();
        // Searches a 21×21 area from two blocks below to two above the mark.
        int r = 10;
        for (var q : BlockPos.betweenClosed(p.offset(-r, -2, -r), p.offset(r, 2, r))) {
            var there = marksAt(level, q);
            if (there.isEmpty()) continue;
            var kept = new ArrayList<>(there);
            int cx = q.getX(), cz = q.getZ();
            // immutable() because betweenClosed hands out a reused mutable position.
            if (kept.removeIf(o -> o.id().equals(id) && same(frame(o, cx, cz), fr)))
                setMarksAt(level, q.immutable(), kept);
        }
        return true;
    }

    /**
     * Dips the tool and, if the brush was accepted, switches it to painting.
     */
    public static void choose(ServerPlayer player, String id, double x0, double x1,
                              double half, double lead, double reach) {
        var stack = player.getMainHandItem();
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) return;
        // Painting is switched on only if setBrush accepted the brush.
        if (setBrush(stack, id, x0, x1, half, lead, reach)) setPainting(stack, true);
    }

    /** Leaves painting or comes back to it, keeping what the tool is dipped in. */
    public static void mode(ServerPlayer player, boolean painting) {
        var stack = player.getMainHandItem();
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) return;
        setPainting(stack, painting);
        // Entering painting clears the planner's start point.
        if (painting) RoadPlannerItem.setStart(stack, null);
    }
}
