/*
 * Keeps a per-block beam light map for up to four lit trucks near the camera, which render code
 * reads through level, lightColor and litChunk. Each client tick, or each frame during replay
 * rendering, cast collects the trucks and snapshots their poses. It compares them with the
 * previous snapshot to decide whether to re-cast. A re-cast runs every lamp through HeadlightBeam
 * into one float map, converts it with HeadlightBeam.levels and swaps the published field. It then
 * marks the render sections whose cells changed and stamps the chunk times that litChunk checks.
 * The private state is written only by cast and by the level-change reset in tick.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.light.DynamicLights;
import com.ixrebex.vettura.client.render.ReplayRender;
import com.ixrebex.vettura.vehicle.HeadlightBeam;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The client cast driver: casts the headlight, high-beam and reverse-lamp
 * beams of the nearest lit trucks through {@code HeadlightBeam} over a
 * {@code World} view of the client level, and publishes the result as one
 * immutable light-level snapshot.
 * <ul>
 *   <li>The tick handler re-casts when a truck pose moves more than 0.2
 *       blocks or turns more than 1.5 degrees (at most once per tick), and
 *       refreshes an unchanged field every 20 ticks.</li>
 *   <li>While replay rendering is active, the casts run per frame from the
 *       camera-angle event instead.</li>
 *   <li>{@link #litChunk} reports a chunk as lit for a few ticks after the
 *       beam last reached it.</li>
 *   <li>{@link #level(long)} / {@link #lightColor} read the current
 *       snapshot.</li>
 * </ul>
 * While paused the field holds its last snapshot.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class HeadlightField {

    private HeadlightField() {}

    /**
     * Compared squared against distanceToSqr, so a truck 128 blocks or more from the camera is
     * never cast.
     */
    private static final double RANGE = 128.0;
    private static final int MAX_TRUCKS = 4;
    /**
     * With a value of 1, a changed pose is skipped by the tick caster only when it falls in the
     * same game tick as the last cast.
     */
    private static final int MIN_TICKS = 1;
    private static final int IDLE_TICKS = 20;
    /**
     * Scales the truck's last-tick displacement to push lamp origins forward; the frame caster
     * passes 0 instead.
     */
    private static final double LEAD = 1.5;
    private static final double MOVE = 0.2;
    private static final double TURN = 1.5;
    /**
     * litChunk's hold window; stamps are pruned only after four times this, 160 ticks.
     */
    private static final long CHUNK_LIT_TICKS = 40;
    /**
     * ORed into pose slot 6 above the two low lamp bits, so toggling the reverse lamp counts as a
     * pose change.
     */
    private static final int REVERSE_BIT = 4096;
    /** Shared empty snapshot, published when no cell is lit. */
    private static final Long2ByteOpenHashMap EMPTY = new Long2ByteOpenHashMap(0);
    /** The current beam field — immutable once published; {@link #EMPTY} when dark. Volatile cross-thread read. */
    private static volatile Long2ByteOpenHashMap field = EMPTY;
    /** Chunk key → last in-field game tick, for the static-geometry relight hold. */
    private static final Long2LongOpenHashMap LIT_CHUNKS = new Long2LongOpenHashMap();
    /**
     * Compared by identity in tick; any change, including to null, clears every cached structure.
     */
    private static ClientLevel lastLevel;
    /**
     * Long.MIN_VALUE means nothing has been cast yet, which bypasses the throttle in cast.
     */
    private static long lastCast = Long.MIN_VALUE;
    /**
     * One array per truck in nearest-first order; changed compares them index by index.
     */
    private static List<double[]> lastPoses = List.of();

    /** Stats of the last cast: lit cell count and wall time (µs). */
    public static int lastCells;
    /**
     * Measured from the start of light accumulation through levels, so section marking is not
     * included.
     */
    public static long lastMicros;

    /** The beam light-level (0–15) at a cell, 0 in the dark. */
    public static int level(BlockPos pos) {
        // Reading the volatile once keeps isEmpty and get on the same snapshot if a cast swaps
        // field in between.
        Long2ByteOpenHashMap f = field;
        return f.isEmpty() ? 0 : f.get(pos.asLong());
    }

    /** The beam level (0–15) at a {@code BlockPos.asLong} key. */
    public static int level(long pos) {
        Long2ByteOpenHashMap f = field;
        return f.isEmpty() ? 0 : f.get(pos);
    }

    /** Raises the block-light nibble of a packed light value to the beam
        level wherever the beam is brighter; otherwise returns it unchanged. */
    public static int lightColor(int packed, BlockPos pos) {
        Long2ByteOpenHashMap f = field;
        if (f.isEmpty()) return packed;
        int d = f.get(pos.asLong());
        if (d <= 0) return packed;
        // Example: packed 0x50 has block nibble 5; a beam level of 9 gives 0x90, while a level of
        // 3 leaves 0x50.
        int block = (packed >> 4) & 0xF;
        return d > block ? (packed & ~0xF0) | (d << 4) : packed;
    }

    /** True for a few ticks after the last cast put the beam in a chunk. */
    public static boolean litChunk(int cx, int cz, long now) {
        if (LIT_CHUNKS.isEmpty()) return false;
        // Long.MIN_VALUE marks a chunk that was never stamped.
        long t = LIT_CHUNKS.getOrDefault(ChunkPos.asLong(cx, cz), Long.MIN_VALUE);
        // Example: stamped at tick 100, this is true through tick 140 and false from 141.
        return t != Long.MIN_VALUE && now - t <= CHUNK_LIT_TICKS;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs before the null and pause checks, so leaving a world empties the field even while
        // paused.
        if (level != lastLevel) {
            field = EMPTY;
            LIT_CHUNKS.clear();
            lastPoses = List.of();
            lastCast = Long.MIN_VALUE;
            lastLevel = level;
        }
        // Returning here leaves field, poses and stamps untouched until play resumes.
        if (level == null || mc.isPaused()) return;
        if (ReplayRender.rendering()) return;   // the per-frame caster runs during replay rendering
        // A partial tick of 1.0 takes the end-of-tick pose, and the lead extrapolates from it.
        cast(mc, level, 1.0f, LEAD, false);
    }

    /** Per-frame re-cast during replay — the tick caster leaves the view to this path then. */
    @SubscribeEvent
    public static void frame(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Only cast against the level the tick handler has already taken over.
        if (mc.level == null || mc.level != lastLevel || !ReplayRender.rendering()) return;
        // The frame flag lets this caster skip the once-per-tick limit, and it uses no lead.
        cast(mc, mc.level, (float) event.getPartialTick(), 0.0, true);
    }

    private static void cast(Minecraft mc, ClientLevel level, float pt, double lead, boolean frame) {
        long now = level.getGameTime();
        Entity camera = mc.getCameraEntity();
        if (camera == null) return;

        List<PickupTruckEntity> lit = new ArrayList<>();
        // Keeps trucks with headlights or the reverse lamp on inside RANGE, then sorts them
        // nearest first and keeps four; subList is a view of the sorted list.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof PickupTruckEntity t
                    && (t.headlights() || t.reverseLit())
                    && t.distanceToSqr(camera) < RANGE * RANGE) lit.add(t);
        }
        lit.sort(Comparator.comparingDouble(t -> t.distanceToSqr(camera)));
        if (lit.size() > MAX_TRUCKS) lit = lit.subList(0, MAX_TRUCKS);
        // With per-pixel dynamic lights active no truck is cast, so the field empties.
        if (DynamicLights.perPixel()) lit = List.of();

        // Pose snapshots: truck id, lamp position, yaw, pitch and lamp bits.
        List<double[]> poses = new ArrayList<>(lit.size());
        for (PickupTruckEntity t : lit) {
            // Uses the low-lamp x and z offsets with lateral 0, the point between the two lamps.
            // Yaw comes from atan2 of the forward axis; the clamp keeps asin from returning NaN
            // when rounding pushes -ahead.y past ±1.
            Vec3 at = t.framePoint(t.layout().lamps.low()[0], 0, t.layout().lamps.low()[2], pt);
            Vec3 ahead = t.frameDirection(1.0, 0, 0, pt);
            poses.add(new double[] {t.getId(), at.x, at.y, at.z,
                    Math.toDegrees(Math.atan2(-ahead.x, ahead.z)),
                    Math.toDegrees(Math.asin(Mth.clamp(-ahead.y, -1, 1))),
                    (t.lamps() & 3) | (t.reverseLit() ? REVERSE_BIT : 0)});
        }

        boolean changed = changed(lastPoses, poses);
        // If game time moved backwards (now < lastCast), neither throttle applies and the cast
        // runs.
        if (lastCast != Long.MIN_VALUE && now >= lastCast) {
            // Unchanged poses keep the old field until 20 ticks have passed, then it is refreshed.
            if (!changed && now - lastCast < IDLE_TICKS) return;
            // The tick caster re-casts a moving truck at most once per tick; the frame caster every frame.
            if (changed && now - lastCast < MIN_TICKS && !frame) return;
        }

        // With nothing lit and nothing to clear, the cast is skipped, but the empty poses are
        // still recorded.
        if (lit.isEmpty() && field.isEmpty()) { lastPoses = poses; return; }

        long t0 = System.nanoTime();
        Long2FloatOpenHashMap light = new Long2FloatOpenHashMap();
        // One cache is shared by every lamp cast of this pass and dropped afterwards.
        Long2ObjectOpenHashMap<HeadlightBeam.Cell> cache = new Long2ObjectOpenHashMap<>();
        // Reused by both World callbacks, so each call overwrites the previous coordinates.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        HeadlightBeam.World world = new HeadlightBeam.World() {
            @Override
            public HeadlightBeam.Cell cell(int x, int y, int z) {
                return HeadlightField.cell(level, p.set(x, y, z));
            }

            @Override
            public double surfaceTop(int x, int y, int z) {
                BlockPos at = p.set(x, y, z);
                // Caps the collision top at 1.0, so shapes taller than a block report a full
                // block.
                return Math.min(1.0, level.getBlockState(at).getCollisionShape(level, at).max(Direction.Axis.Y));
            }
        };
        for (PickupTruckEntity t : lit) {
            // The forward axis is local x and up is local z; reverse lamps cast along the negated
            // forward axis.
            Vec3 f = t.frameDirection(1.0, 0, 0, pt);
            Vec3 u = t.frameDirection(0, 0, 1.0, pt);
            // Example: a truck that moved 0.4 blocks last tick shifts its lamp origins 0.6 blocks
            // along that motion.
            Vec3 ahead = new Vec3(t.getX() - t.xo, t.getY() - t.yo, t.getZ() - t.zo).scale(lead);
            double[] fwd = {f.x, f.y, f.z};
            double[] back = {-f.x, -f.y, -f.z};
            double[] up = {u.x, u.y, u.z};
            // Side -1 and +1 mirror the lateral offset [1] to give the left and right lamp of each
            // pair.
            for (int side = -1; side <= 1; side += 2) {
                if (t.headlights()) {
                    Vec3 o = t.framePoint(t.layout().lamps.low()[0], side * t.layout().lamps.low()[1], t.layout().lamps.low()[2], pt).add(ahead);
                    HeadlightBeam.cast(o.x, o.y, o.z, fwd, up, HeadlightBeam.LOW, world, light, cache);
                }
                if (t.highBeam()) {
                    Vec3 o = t.framePoint(t.layout().lamps.high()[0], side * t.layout().lamps.high()[1], t.layout().lamps.high()[2], pt).add(ahead);
                    HeadlightBeam.cast(o.x, o.y, o.z, fwd, up, HeadlightBeam.HIGH, world, light, cache);
                }
                if (t.reverseLit()) {
                    Vec3 o = t.framePoint(t.layout().lamps.reverse()[0], side * t.layout().lamps.reverse()[1], t.layout().lamps.reverse()[2], pt).add(ahead);
                    HeadlightBeam.cast(o.x, o.y, o.z, back, up, HeadlightBeam.REVERSE, world, light, cache);
                }
            }
        }

        // Every lamp of every truck writes into the one light map; levels turns it into the byte
        // field.
        Long2ByteOpenHashMap next = HeadlightBeam.levels(light);
        lastMicros = (System.nanoTime() - t0) / 1000L;
        lastCells = next.size();

        // Publish the field with a single volatile store.
        Long2ByteOpenHashMap old = field;
        // An empty result becomes the shared EMPTY, so the readers' isEmpty fast path and the next
        // diff's old map both stay cheap.
        field = next.isEmpty() ? EMPTY : next;
        lastCast = now;
        lastPoses = poses;

        // Mark the sections around every cell whose level changed, either
        // way, one block out for the smooth-lighting neighbourhood.
        LongOpenHashSet sections = new LongOpenHashSet();
        for (Long2ByteMap.Entry e : next.long2ByteEntrySet())
            if (old.get(e.getLongKey()) != e.getByteValue()) dirty(e.getLongKey(), sections);
        for (Long2ByteMap.Entry e : old.long2ByteEntrySet())
            if (!next.containsKey(e.getLongKey())) dirty(e.getLongKey(), sections);
        for (long s : sections)
            mc.levelRenderer.setSectionDirty(SectionPos.x(s), SectionPos.y(s), SectionPos.z(s));

        // Stamp chunks the beam footprint touches, then evict stale holds and
        // any stamped later than the current game time.
        for (long key : next.keySet())
            LIT_CHUNKS.put(ChunkPos.asLong(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4), now);
        // Stamps older than 160 ticks are dropped; stamps ahead of now only occur after game time
        // went backwards.
        LIT_CHUNKS.long2LongEntrySet().removeIf(e -> now - e.getLongValue() > CHUNK_LIT_TICKS * 4 || e.getLongValue() > now);
    }

    /** Classifies a block for the beam: air and blocks without a collision
        shape are OPEN, solid-render blocks OPAQUE, the rest SURFACE. */
    private static HeadlightBeam.Cell cell(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return HeadlightBeam.Cell.OPEN;
        if (state.isSolidRender(level, pos)) return HeadlightBeam.Cell.OPAQUE;
        return state.getCollisionShape(level, pos).isEmpty()
                ? HeadlightBeam.Cell.OPEN : HeadlightBeam.Cell.SURFACE;
    }

    private static void dirty(long key, LongOpenHashSet sections) {
        int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
        // Arithmetic shifts floor negative values: x=16 spans sections 0..1, x=20 only 1, and x=0
        // spans -1..0.
        for (int sx = (x - 1) >> 4; sx <= (x + 1) >> 4; sx++)
            for (int sy = (y - 1) >> 4; sy <= (y + 1) >> 4; sy++)
                for (int sz = (z - 1) >> 4; sz <= (z + 1) >> 4; sz++)
                    sections.add(SectionPos.asLong(sx, sy, sz));
    }

    private static boolean changed(List<double[]> a, List<double[]> b) {
        // A different truck count, for example a lamp switching on, is always a change.
        if (a.size() != b.size()) return true;
        for (int i = 0; i < a.size(); i++) {
            double[] p = a.get(i), q = b.get(i);
            // Slot 0 is the entity id and slot 6 the lamp bits; a new truck order or a lamp toggle
            // forces a re-cast.
            if (p[0] != q[0] || p[6] != q[6]) return true;
            double dx = p[1] - q[1], dy = p[2] - q[2], dz = p[3] - q[3];
            if (dx * dx + dy * dy + dz * dz > MOVE * MOVE) return true;
            // Yaw is wrapped, so 359° to 1° counts as 2° and exceeds TURN; pitch is compared
            // directly.
            if (Math.abs(Mth.wrapDegrees(p[4] - q[4])) > TURN || Math.abs(p[5] - q[5]) > TURN) return true;
        }
        return false;
    }

}
