/*
 * Sets up and runs a sequence of in-game road checks on the server. A command or the login hook
 * creates a RoadWalkCheck. Its start() saves the player's state, forces chunks, levels the ground,
 * builds roads through RoadBuilder and queues Run objects. The static running field then lets the
 * server-tick hook drive the current Run one step per tick through step(). Each Run reports
 * through result() or fail(), which share the failed counter. When the queue is empty, or a
 * runtime error escapes a step, finish() removes the built pieces, unforces the chunks and
 * restores the player.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.road.RoadWalkClient;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Server-side road checks: builds a few test roads away from the player, walks and sprints a fake
/// player along and across each, compares the client's road shapes with the server's, and sends
/// mobs up and down every road. Every check logs a PASS or FAIL line; at the end the roads are
/// removed and the player is put back. Run by `/vettura dev walkcheck`, or on joining when the
/// `vettura.roadtest.walk` property is set.
@EventBusSubscriber(modid = "vettura")
public final class RoadWalkCheck {
    private static final int WIDTH = 7;

    // Walking and sprinting speeds, in blocks a tick.
    private static final double WALK  = 0.2158;
    private static final double SPRINT = 0.2806;

    /**
     * The one check in progress, or null. It is set at the end of start() and cleared first thing
     * in finish(). It both stops the command from starting a second check and is what tick()
     * drives.
     */
    private static RoadWalkCheck running;

    private final ServerPlayer player;
    private final ServerLevel level;
    private final RoadPieces pieces;

    /**
     * Pieces in the order they were built; finish() removes them in reverse.
     */
    private final List<RoadPieces.Piece>        built = new ArrayList<>();
    /**
     * Only roads whose piece was actually created are added here, so the later runs never visit a
     * road that failed to build.
     */
    private final List<Track>                   tracks = new ArrayList<>();
    /**
     * Queue of checks, polled one at a time by step(). A check stays current until its own step()
     * returns true.
     */
    private final Deque<Run>                    runs = new ArrayDeque<>();
    /**
     * True only on the login path with vettura.roadtest.quit set; the command always passes false.
     */
    private final boolean                       quit;

    /**
     * The run being stepped, or null between runs.
     */
    private Run                 now;
    /**
     * Counts FAIL lines, plus one for an error that stopped the whole check.
     */
    private int                 failed;
    /**
     * Game mode, held item and difficulty are saved by start() before it changes them, and
     * finish() puts them back.
     */
    private GameType            mode;
    private ItemStack           held;
    private Difficulty          difficulty;
    /**
     * Chunk x,z pairs this check forced. Only pairs for which setChunkForced returned true are
     * kept, and only those are unforced again.
     */
    private final List<int[]>   forced = new ArrayList<>();
    /**
     * Position the player is teleported back to at the end.
     */
    private Vec3                home;

    /// One built road, kept with the plan it was built from.
    private record Track(String name, RoadPlan plan, RoadPieces.Piece piece) {}

    /**
     * The piece store is looked up once for the player's level. build() reads the player's latest
     * piece from it, and finish() removes pieces through it.
     */
    private RoadWalkCheck(ServerPlayer player, boolean quit) {
        this.player = player;
        this.level = player.serverLevel();
        this.pieces = RoadPieces.of(level);
        this.quit = quit;
    }

    /// `/vettura dev walkcheck` runs the checks, unless they are already running.
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // getPlayerOrException makes the command fail for a source that is not a player, such as
        // the console.
        event.getDispatcher().register(Commands.literal("vettura")
                .then(Commands.literal("dev")
                .then(Commands.literal("walkcheck")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            if (running != null) {
                                return 0;
                            }
                            new RoadWalkCheck(context.getSource().getPlayerOrException(), false).start();
                            return 1;
                        }))));
    }

    /// With `vettura.roadtest.walk` set, runs the checks for the joining player; with
    /// `vettura.roadtest.quit` also set, closes the game at the end.
    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the check is switched on with -D at
        // launch, not through any in-game setting.
        if (!Boolean.getBoolean("vettura.roadtest.walk")) {
            return;
        }
        // Only server-side players start the check.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Handed to the server's executor rather than run inside the login event handler itself.
        player.server.execute(() -> {
            if (running == null) {
                new RoadWalkCheck(player, Boolean.getBoolean("vettura.roadtest.quit")).start();
            }
        });
    }

    /**
     * Runs after every server tick and advances the current Run by one step. Any RuntimeException
     * counts as one failure and goes straight to finish(), so the roads are removed and the player
     * restored even when a check throws.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Read into a local because finish(), reached from inside step(), clears running.
        RoadWalkCheck c = running;
        if (c == null) {
            return;
        }
        try {
            c.step();
        } catch (RuntimeException e) {
            Vettura.LOGGER.error("walk check: stopped by an error", e);
            c.failed++;
            c.finish();
        }
    }

    /**
     * Order matters here. home, mode, held item and difficulty are saved before anything changes
     * them. The player is made creative to build and only afterwards put in spectator. running is
     * set only once the roads exist, so tick() never steps a half-built check.
     */
    private void start() {
        home = player.position();
        BlockPos at = player.blockPosition();
        // 400 blocks away, with the chunks around the test site forced so they stay loaded.
        int bx = at.getX() + 400;
        int bz = at.getZ();
        // The sweep covers x from bx-16 to bx+76 and z from bz-64 to bz+76 in steps of 16,
        // enclosing the area ground() levels. With the player at x=0, bx is 400 and x visits 384
        // to 464, which are chunks 24 to 29.
        for (int x = bx - 16; x <= bx + 76; x += 16) {
            for (int z = bz - 64; z <= bz + 76; z += 16) {
                if (level.setChunkForced(x >> 4, z >> 4, true)) {
                    forced.add(new int[] {x >> 4, z >> 4});
                }
            }
        }
        // The ground level at the test site.
        int surface = level.getChunk(bx >> 4, bz >> 4)
                .getHeight(Heightmap.Types.WORLD_SURFACE, bx & 15, bz & 15);
        // Masking with & 15 gives the column inside the chunk that the heightmap expects. Only the
        // single column at bx,bz is sampled, and ground() then levels the whole area to gy.
        int gy = surface + 1;

        mode = player.gameMode.getGameModeForPlayer();
        held  = player.getMainHandItem().copy();
        difficulty = level.getDifficulty();
        if (difficulty == Difficulty.PEACEFUL) {
            // Zombies do not stay in a peaceful world.
            player.server.setDifficulty(Difficulty.EASY, true);
        }
        // The hand is emptied only after held has been copied; finish() gives the copy back.
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // The levelled area runs from bx-10 to bx+64 in x and from bz-56 to bz+66 in z. That holds
        // the straight roads, at z offsets -45 to 0, and the bend, which reaches bx+20.5 and
        // bz+46.
        ground(bx - 10, bx + 64, bz - 56, bz + 66, gy);

        BlockState grey = Blocks.GRAY_CONCRETE.defaultBlockState();
        // Four straight roads side by side: level and three slopes.
        road("level",  bx, bz - 45, gy, 30,  0, grey);
        // The grades work out as 6/40 = 0.15, 6/24 = 0.25 and 6/15 = 0.4, matching the names; the
        // level road has a rise of 0.
        road("15%",    bx, bz - 30, gy, 40,  6, grey);
        road("25%",    bx, bz - 15, gy, 24,  6, grey);
        road("40%",    bx, bz,      gy, 15,  6, grey);
        // A bend turning from +x to -z while rising three blocks.
        RoadSurvey.End from = new RoadSurvey.End(bx,      gy,     bz + 25.5, 1, 0, WIDTH, grey);
        RoadSurvey.End to   = new RoadSurvey.End(bx + 20.5, gy + 3, bz + 46, 0, -1, WIDTH, grey);
        // This uses the two-argument RoadPlan.bend; road() uses the long form with explicit
        // grades.
        build("bend", RoadPlan.bend(from, to), from, to, grey);
        // In spectator the real player has no collision. From bx+20, gy+30, bz it faces +x and
        // looks down over the roads.
        player.setGameMode(GameType.SPECTATOR);
        player.teleportTo(level, bx + 20, gy + 30, bz, -90, 60);

        Vettura.LOGGER.info("walk check: {} roads built at {} {} {}", tracks.size(), bx, gy, bz);
        running = this;
        // Give the new roads a few seconds before checking them.
        runs.add(new Wait(60));
        // Shapes runs once, after the wait and before any walking.
        runs.add(new Shapes());
        // With vettura.roadtest.walkMobs set, only the two mob runs per road are queued.
        boolean mobsOnly = Boolean.getBoolean("vettura.roadtest.walkMobs");
        for (Track t : tracks) {
            // Plan positions run from 0 to length; the walks along the road cover 1 to len-1.
            double len = t.plan.length();
            if (mobsOnly) {
                runs.add(new Go(t, true));
                runs.add(new Go(t, false));
                continue;
            }
            // Down the middle and back.
            runs.add(new Walk(t.name + ": walk along the middle", line(t.plan, 1.0, len - 1.0, 0), WALK));
            runs.add(new Walk(t.name + ": sprint back along the middle", line(t.plan, len - 1.0, 1.0, 0), SPRINT));
            // Along each edge, 0.6 blocks in from it.
            runs.add(new Walk(t.name + ": walk along the left edge", line(t.plan, 1.0, len - 1.0, 0, 0.6), WALK));
            runs.add(new Walk(t.name + ": sprint back along the right edge", line(t.plan, len - 1.0, 1.0, 0, -0.6), SPRINT));
            // Across, halfway along: past both edges on the level road, just inside them on the others.
            double mid = len / 2.0;
            double half = t.plan.halfAt(mid);
            double out = t.name.equals("level") ? half + 3 : half - 0.5;
            // across() spans -out to out through the road's centre at t = mid.
            runs.add(new Walk(t.name + ": walk across", across(t.plan, mid, out), WALK));
            // Mobs up and down the road.
            runs.add(new Go(t, true));
            runs.add(new Go(t, false));
        }
    }

    /// Clears the air over the test area and lays grass over dirt under it.
    private void ground(int x0, int x1, int z0, int z1, int gy) {
        BlockState air  = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState dirt  = Blocks.DIRT.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Each column gets 25 blocks of air from gy to gy+24, grass at gy-1 and dirt from gy-4 to
        // gy-2. Anything lower is left as it was.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = gy; y <= gy + 24; y++) {
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 4; y <= gy - 2; y++) {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }
    }

    /// One straight road `length` blocks along x, rising `rise` blocks end to end at an even grade.
    private void road(String name, int x0, int z, int gy, int length, int rise, BlockState material) {
        // Both ends sit at z+0.5, the middle of the block row. from faces +x, and to faces -x,
        // back toward the start.
        RoadSurvey.End from = new RoadSurvey.End(x0, gy, z + 0.5, 1, 0, WIDTH, material);
        RoadSurvey.End to   = new RoadSurvey.End(x0 + length, gy + rise, z + 0.5, -1, 0, WIDTH, material);
        // The double cast avoids integer division: 6/24 would otherwise give 0 instead of 0.25.
        double grade = (double) rise / length;
        // The same grade is passed for both ends, giving the even slope the method promises.
        build(name, RoadPlan.bend(from, to, 0.0, 0, 1, 1, grade, grade), from, to, material);
    }

    private void build(String name, RoadPlan plan, RoadSurvey.End from, RoadSurvey.End to, BlockState material) {
        // Success is detected by the player's latest piece changing. It is read before and after
        // RoadBuilder.bend, and a null or unchanged piece means nothing was built.
        RoadPieces.Piece before = pieces.latest(player.getUUID());
        // problem() is asked first only so its reason can be reported; the build is attempted
        // either way.
        Component why = RoadBuilder.problem(level, plan);
        Component result = RoadBuilder.bend(player, level, plan, material, List.of(from, to), null, null, 0);
        RoadPieces.Piece piece = pieces.latest(player.getUUID());
        if (piece == null || piece == before) {
            // Reports problem()'s reason when it gave one, otherwise the text the build returned.
            fail(name + ": road not built: " + (why != null ? why.getString() : result.getString()));
            return;
        }
        // Kept so that finish() removes it again.
        built.add(piece);
        tracks.add(new Track(name, plan, piece));
        // Count the road cells whose collision top reaches above their own block.
        int over = 0;
        int cells = 0;
        double most = 0;
        // Only road shape blocks in the piece count as cells. Cells with an empty collision shape
        // still count toward cells but not toward the top heights.
        for (BlockPos c : piece.cells()) {
            if (!level.getBlockState(c).is(VetturaBlocks.ROAD_SHAPE.get())) {
                continue;
            }
            cells++;
            VoxelShape s = level.getBlockState(c).getCollisionShape(level, c);
            if (s.isEmpty()) {
                continue;
            }
            double top = s.max(Direction.Axis.Y);
            most = Math.max(most, top);
            // A top above 1.0 means the shape rises into the block above. For example, 1.125
            // counts and 1.0 does not.
            if (top > 1.0) {
                over++;
            }
        }
        Vettura.LOGGER.info("walk check: {}: {} blocks long, {} road cells, {} with a top over their own block (highest {})",
                name, String.format("%.1f", plan.length()), cells, over, String.format("%.3f", most));
    }

    /// Points about a block apart along the plan from `t0` to `t1`, at offset `s` across the road.
    private static List<Vec3> line(RoadPlan plan, double t0, double t1, double s) {
        return line(plan, t0, t1, s, 0);
    }

    /// Like that, but a nonzero `edge` puts the points `|edge|` in from the road's edge on the side
    /// of its sign, following the road's width.
    private static List<Vec3> line(RoadPlan plan, double t0, double t1, double s, double edge) {
        List<Vec3> out = new ArrayList<>();
        // n is the number of whole blocks spanned, at least 1, giving n+1 evenly spaced points
        // that include both ends. From 1 to 29 that is 28 steps of exactly one block; from 29 back
        // to 1 it is the same points in reverse.
        int n = Math.max(1, (int) Math.ceil(Math.abs(t1 - t0)));
        for (int i = 0; i <= n; i++) {
            double t = t0 + (t1 - t0) * i / n;
            // In edge mode, across is sign(edge) * (halfAt(t) - |edge|). With a half width of 3.5
            // and an edge of -0.6, the point sits at -2.9, 0.6 inside the negative-side edge.
            // Because halfAt is read for each t, the line follows any change in width.
            double across = edge == 0 ? s : Math.signum(edge) * (plan.halfAt(t) - Math.abs(edge));
            double[] p = plan.point(t, across);
            out.add(new Vec3(p[0], p[1], p[2]));
        }
        return out;
    }

    /// Points about half a block apart across the road at `t`, from `-out` to `out`.
    private static List<Vec3> across(RoadPlan plan, double t, double out) {
        List<Vec3> pts = new ArrayList<>();
        // There are n = ceil(out * 4) steps over a span of 2 * out, so the points come out about
        // half a block apart. For example, out = 6.5 gives 26 steps of 0.5.
        int n = (int) Math.ceil(out * 4);
        for (int i = 0; i <= n; i++) {
            double s = -out + 2 * out * i / n;
            double[] p = plan.point(t, s);
            pts.add(new Vec3(p[0], p[1], p[2]));
        }
        return pts;
    }

    /**
     * A new run is pulled only when none is current. A run that ends reports through end() on its
     * last tick, and the next run starts on the following tick. An empty queue finishes the whole
     * check.
     */
    private void step() {
        if (now == null) {
            now = runs.poll();
            if (now == null) {
                finish();
                return;
            }
        }
        // end() is called exactly once, on the tick where step() first returns true.
        if (now.step()) {
            now.end();
            now = null;
        }
    }

    private void finish() {
        // Clearing this first stops tick() from stepping this check again, even if something below
        // throws.
        running = null;
        for (int i = built.size() - 1; i >= 0; i--) {
            pieces.remove(level, built.get(i), null);
        }
        for (int[] c : forced) {
            level.setChunkForced(c[0], c[1], false);
        }
        forced.clear();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setGameMode(mode);
        // The difficulty is set back only when it still differs from the saved one.
        if (difficulty != null && level.getDifficulty() != difficulty) {
            player.server.setDifficulty(difficulty, true);
        }
        // Only the saved position is restored; the player keeps its current view direction.
        player.teleportTo(level, home.x, home.y, home.z, player.getYRot(), player.getXRot());
        Vettura.LOGGER.info("walk check: done, {} failed", failed);
        player.displayClientMessage(Component.literal("Vettura walk check: " + failed + " failed (see the log)"), false);
        // Stopping the game only happens where a client exists, such as singleplayer. On a
        // dedicated server the quit flag has no effect.
        if (quit && FMLEnvironment.dist.isClient()) {
            Minecraft.getInstance().stop();
        }
    }

    /**
     * Every PASS or FAIL line goes through here or through fail(), and only failures raise the
     * count shown to the player.
     */
    private void result(String what, boolean ok, String detail) {
        if (!ok) {
            failed++;
        }
        Vettura.LOGGER.info("walk check: {} {}: {}", ok ? "PASS" : "FAIL", what, detail);
    }

    private void fail(String what) {
        failed++;
        Vettura.LOGGER.info("walk check: FAIL {}", what);
    }

    private static String at(Vec3 p) {
        return String.format("%.2f %.2f %.2f", p.x, p.y, p.z);
    }

    /**
     * The UUID is derived from fixed bytes, so the profile is identical on every run, and every
     * Walk asks FakePlayerFactory for the same identity.
     */
    private static final GameProfile WALKER = new GameProfile(
            UUID.nameUUIDFromBytes("vettura_walkcheck".getBytes()), "[VetturaWalkCheck]");

    /**
     * One queued check. step() is called once per server tick and returns true when the check is
     * done; end() then runs once to report.
     */
    private static abstract class Run {
        abstract boolean step();
        void end() {
        }
    }

    private static final class Wait extends Run {

        private int left;

        Wait(int ticks) {
            left = ticks;
        }

        @Override
        boolean step() {
            // Pre-decrement means Wait(60) returns true on its 60th call, and Wait(0) ends on its
            // first.
            return --left <= 0;
        }
    }

    /// Compares the collision shapes of the road cells on the server with the ones the client
    /// has, when there is a client.
    private final class Shapes extends Run {
        @Override
        boolean step() {
            // Every cell in each piece's spots() that is a road shape block is mapped to the boxes
            // of its collision shape.
            Map<BlockPos, List<AABB>> server = new HashMap<>();
            for (Track t : tracks) {
                for (BlockPos c : t.piece.spots().keySet()) {
                    BlockState s = level.getBlockState(c);
                    if (s.is(VetturaBlocks.ROAD_SHAPE.get())) { server.put(c, s.getCollisionShape(level, c).toAabbs()); }
                }
            }
            // RoadWalkClient.compare is only reached in a client distribution. A null from either
            // branch is logged as not compared, and an empty string means every shape matched.
            String differ = FMLEnvironment.dist.isClient() ? RoadWalkClient.compare(server) : null;
            if (differ == null) {
                Vettura.LOGGER.info("walk check: the client's shapes not compared (no client)");
            } else {
                result("the client's road shapes as the server's", differ.isEmpty(),
                        server.size() + " cells" + (differ.isEmpty() ? "" : ", " + differ));
            }
            // Always finishes within a single tick.
            return true;
        }
    }

    /// A fake player moved along the way one tick at a time, toward the next waypoint at the
    /// given speed, counting the ticks it is held back, the steps up it takes and the ticks it
    /// spends inside blocks.
    private final class Walk extends Run {

        private final String        name;
        private final List<Vec3>    way;
        private final double        speed;
        private final ServerPlayer  body;
        private final int           limit;
        /**
         * Index of the waypoint being headed for. It starts at 1 because the walker is placed at
         * point 0.
         */
        private int     next = 1;
        private int     ticks;
        /**
         * Consecutive held-back ticks on the ground. stuck counts each run of these that reached
         * two ticks.
         */
        private int     stuckFor;
        private int     stuck;
        private int     steps;
        private int     inside;
        /**
         * Consecutive ticks with little movement, on the ground or not; more than 60 ends the
         * walk.
         */
        private int     standing;
        /**
         * Vertical speed carried from one tick to the next by move().
         */
        private double  vy;
        /**
         * Largest rise in a single tick. It is reported but never fails a walk by itself.
         */
        private double  lift;
        /**
         * Horizontal length of the way, summed in the constructor.
         */
        private double  length;
        private Vec3    firstStuck;
        private Vec3    firstStep;
        private Vec3    firstInside;
        /**
         * Why the walk ended early; empty when it reached the last point.
         */
        private String  end = "";

        Walk(String name, List<Vec3> way, double speed) {
            this.name = name;
            this.way = way;
            this.speed = speed;
            for (int i = 1; i < way.size(); i++) {
                length += Math.hypot(way.get(i).x - way.get(i - 1).x, way.get(i).z - way.get(i - 1).z);
            }
            // One and a half times the time at full speed, plus some slack.
            limit = (int) (length / speed * 1.5) + 40;
            // The body is fetched when the run is queued. The first step() resets its position,
            // motion, mode and vy, so nothing carries over from an earlier Walk.
            body = FakePlayerFactory.get(level, WALKER);
        }

        @Override
        boolean step() {
            if (ticks == 0) {
                Vec3 s = way.get(0);
                body.setSilent(true);
                body.setGameMode(GameType.SURVIVAL);
                // The walker is dropped in from 0.3 above the first point.
                body.setPos(s.x, s.y + 0.3, s.z);
                body.setDeltaMovement(Vec3.ZERO);
                body.setOnGround(false);
                vy = 0;
            }
            ticks++;
            // The first ticks let it drop onto the road before it starts walking.
            if (ticks <= 5) {
                // These five ticks apply gravity only. They are left out of the reported tick
                // count, which is ticks - 5.
                move(0, 0);
                return false;
            }
            Vec3 to = way.get(next);
            double dx = to.x - body.getX();
            double dz = to.z - body.getZ();
            double d = Math.hypot(dx, dz);
            // Skips every waypoint already within 0.4 horizontally, but never past the last one,
            // so a body that cuts a corner or overshoots does not turn back.
            while (d < 0.4 && next < way.size() - 1) {
                to = way.get(++next);
                dx = to.x - body.getX();
                dz = to.z - body.getZ();
                d = Math.hypot(dx, dz);
            }
            // The walk is done only at the last waypoint and within 0.25 of it.
            if (next == way.size() - 1 && d < 0.25) {
                return true;
            }
            // Head for the waypoint, but never past it.
            double f = Math.min(speed, d) / Math.max(d, 1e-9);
            double mx = dx * f;
            double mz = dz * f;
            double want = Math.hypot(mx, mz);
            boolean was = body.onGround();
            double x0 = body.getX();
            double y0 = body.getY();
            double z0 = body.getZ();
            move(mx, mz);
            double moved = Math.hypot(body.getX() - x0, body.getZ() - z0);
            double rise = body.getY() - y0;
            // Held back on the ground: counted once it lasts two ticks running.
            if ((was || body.onGround()) && moved < want * 0.35) {
                if (++stuckFor == 2) {
                    stuck++;
                    if (firstStuck == null) {
                        firstStuck = body.position();
                    }
                }
            } else {
                stuckFor = 0;
            }
            standing = moved < want * 0.35 ? standing + 1 : 0;
            // A rise of more than 0.3 in one tick counts as a step up.
            lift = Math.max(lift, rise);
            if (rise > 0.3) {
                steps++;
                if (firstStep == null) {
                    firstStep = body.position();
                }
            }
            // The box is shrunk by 0.001 so that merely touching a surface does not count as being
            // inside it.
            if (!level.noCollision(body, body.getBoundingBox().deflate(0.001))) {
                inside++;
                if (firstInside == null) {
                    firstInside = body.position();
                }
            }
            // Falling off means being more than 4 below both the start point and the current
            // target. Checking both keeps a walk down a slope from counting as a fall.
            if (body.getY() < way.get(0).y - 4 && body.getY() < to.y - 4) {
                end = ", fell off at " + at(body.position());
                return true;
            }
            if (standing > 60) {
                end = ", stopped at " + at(body.position());
                return true;
            }
            if (ticks > limit) {
                end = ", not there in " + limit + " ticks (at " + at(body.position()) + ")";
                return true;
            }
            return false;
        }

        /// One tick of movement: the horizontal push and the current fall, then gravity and drag.
        private void move(double mx, double mz) {
            // The horizontal speed is set fresh each tick and not carried over, so only the
            // vertical part has momentum.
            body.setDeltaMovement(mx, vy, mz);
            body.move(MoverType.SELF, body.getDeltaMovement());
            // After move() the delta movement holds the motion that was actually possible. Landing
            // on the road zeroes the vertical part, so the next vy is (0 - 0.08) * 0.98 = -0.0784.
            vy = (body.getDeltaMovement().y - 0.08) * 0.98;
        }

        @Override
        void end() {
            // A walk passes only with no early end and no stuck, step-up or inside-block counts.
            boolean ok = end.isEmpty() && stuck == 0 && steps == 0 && inside == 0;
            result("player, " + name, ok,
                    String.format("%d ticks for %.1f blocks (%.0f at full speed), stuck %d%s, stepped up %d%s, highest lift a tick %.3f, inside the ground %d%s%s",
                            ticks - 5, length, length / speed, stuck, firstStuck == null ? "" : " (first at " + at(firstStuck) + ")",
                            steps, firstStep == null ? "" : " (first at " + at(firstStep) + ")", lift,
                            inside, firstInside == null ? "" : " (first at " + at(firstInside) + ")", end));
        }
    }

    /// A zombie, a cow and a pig, each in its own lane, sent up or down the road by their
    /// navigation with all their goals removed. Each must arrive without jumping.
    private final class Go extends Run {

        /**
         * Kept in step with LANES: the zombie walks 2 to one side, the cow in the middle and the
         * pig 2 to the other side.
         */
        private final EntityType<?>[] KINDS = {
                EntityType.ZOMBIE, EntityType.COW, EntityType.PIG
        };
        /// Offsets across the road of the mobs' lanes.
        private final double[] LANES = {2, 0, -2};
        /// Ticks the mobs get to arrive.
        private static final int LIMIT = 1200;

        private final Track    track;
        private final boolean  up;
        private final List<Mob> mobs = new ArrayList<>();
        private final List<List<Vec3>> ways = new ArrayList<>();
        private int ticks;
        private int waited;
        /**
         * For each mob, the index just past its furthest waypoint within two blocks. It only ever
         * grows.
         */
        private int[]     near;
        private int[]     jumps;
        private int[]     noPath;
        private int[]     stall;
        private int[]     longest;

        /**
         * The tick the mob arrived on, or 0 until then. ticks is at least 1 when a mob arrives, so
         * 0 always means not yet.
         */
        private int[]     arrived;
        private boolean[] wasOnGround;
        private Vec3[]    firstJump;
        private Vec3[]    last;

        Go(Track track, boolean up) {
            this.track = track;
            this.up = up;
        }

        @Override
        boolean step() {
            // Set-up branch: mobs stays empty until spawning, so this branch repeats while waiting
            // for the ends to tick.
            if (mobs.isEmpty()) {
                double len = track.plan.length();
                // Wait up to 200 ticks for both ends of the road to tick entities.
                if (waited++ < 200) {
                    double[] a = track.plan.point(1.5, 0.0);
                    double[] z = track.plan.point(len - 1.5, 0.0);
                    if (!level.isPositionEntityTicking(BlockPos.containing(a[0], a[1], a[2]))
                            || !level.isPositionEntityTicking(BlockPos.containing(z[0], z[1], z[2]))) {
                        return false;
                    }
                }
                for (int i = 0; i < KINDS.length; i++) {
                    // Up runs from t=1.5 to len-1.5 and down is the reverse, with each mob in its
                    // own lane.
                    List<Vec3> way = line(track.plan, up ? 1.5 : len - 1.5, up ? len - 1.5 : 1.5, LANES[i]);
                    // create may return null. That kind is then skipped, and the arrays below are
                    // sized to fewer mobs.
                    Mob m = (Mob) KINDS[i].create(level);
                    if (m == null) {
                        continue;
                    }
                    Vec3 s = way.get(0);
                    // Below, atan2(-dx, dz) in degrees is the yaw facing from s toward n, where
                    // yaw 0 faces +z.
                    Vec3 n = way.get(1);
                    // Slightly off the first point, facing the second.
                    m.moveTo(s.x + 0.13, s.y + 0.3, s.z + 0.11,
                            (float) Math.toDegrees(Math.atan2(-(n.x - s.x), n.z - s.z)), 0);
                    // Persistent and invulnerable, so despawning and damage cannot remove the mob
                    // during the run.
                    m.setPersistenceRequired();
                    m.setInvulnerable(true);
                    m.setSilent(true);
                    // No goals: only the navigation this run gives it moves the mob.
                    m.goalSelector.removeAllGoals(g -> true);
                    m.targetSelector.removeAllGoals(g -> true);
                    if (!level.addFreshEntity(m)) {
                        fail("pathfinding, " + track.name + ": " + EntityType.getKey(KINDS[i]).getPath()
                                + " not added to the world");
                    }
                    mobs.add(m);
                    ways.add(way);
                }
                // The counters are sized only once the mobs exist. This tick only spawns, so
                // movement is counted from the next tick.
                int n = mobs.size();
                near        = new int[n];
                jumps       = new int[n];
                noPath      = new int[n];
                stall       = new int[n];
                longest     = new int[n];
                arrived     = new int[n];
                wasOnGround = new boolean[n];
                firstJump   = new Vec3[n];
                last        = new Vec3[n];
                return false;
            }
            ticks++;
            boolean all = true;
            for (int i = 0; i < mobs.size(); i++) {
                Mob m = mobs.get(i);
                List<Vec3> way = ways.get(i);
                if (arrived[i] > 0) {
                    continue;
                }
                all = false;
                // The furthest waypoint within two blocks of the mob marks its progress.
                for (int k = way.size() - 2; k >= near[i]; k--) {
                    if (way.get(k).distanceToSqr(m.position()) < 4) {
                        near[i] = k + 1;
                        break;
                    }
                }
                Vec3 end = way.get(way.size() - 1);
                // Arrival means within 2 horizontally and 1.5 vertically of the last waypoint. The
                // navigation is then stopped so the mob stays there.
                if (Math.hypot(end.x - m.getX(), end.z - m.getZ()) < 2 && Math.abs(end.y - m.getY()) < 1.5) {
                    arrived[i] = ticks;
                    m.getNavigation().stop();
                    continue;
                }
                // Every ten ticks, a new path to the waypoint eight ahead of its progress.
                if (ticks % 10 == 1) {
                    // ticks % 10 == 1 fires on ticks 1, 11, 21 and so on, so the first path is set
                    // on the first moving tick. The goal is capped at the last waypoint.
                    Vec3 goal = way.get(Math.min(way.size() - 1, near[i] + 8));
                    boolean ok = m.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.0);
                    Path p = m.getNavigation().getPath();
                    // Counts a miss when moveTo refuses, leaves no path, or gives a path that
                    // stops short of the goal.
                    if (!ok || p == null || !p.canReach()) {
                        noPath[i]++;
                    }
                }
                boolean onGround = m.onGround();
                // A jump is a tick where the mob leaves the ground moving up faster than 0.3 a
                // tick.
                if (wasOnGround[i] && !onGround && m.getDeltaMovement().y > 0.3) {
                    jumps[i]++;
                    if (firstJump[i] == null) {
                        firstJump[i] = m.position();
                    }
                }
                wasOnGround[i] = onGround;
                // The longest run of ticks it stood still.
                if (last[i] != null && Math.hypot(m.getX() - last[i].x, m.getZ() - last[i].z) < 0.01) {
                    stall[i]++;
                    longest[i] = Math.max(longest[i], stall[i]);
                } else {
                    stall[i] = 0;
                }
                last[i] = m.position();
            }
            // Ends once every mob has arrived or after LIMIT moving ticks; the waiting ticks
            // before spawning do not count.
            return all || ticks >= LIMIT;
        }

        @Override
        void end() {
            for (int i = 0; i < mobs.size(); i++) {
                Mob m = mobs.get(i);
                String kind = EntityType.getKey(m.getType()).getPath();
                // A mob passes only if it arrived and never jumped. The diagnostics from why() and
                // goalWhy() are built only for mobs that did not arrive.
                boolean ok = arrived[i] > 0 && jumps[i] == 0;
                result("pathfinding, " + track.name + (up ? " up" : " down") + ", " + kind, ok,
                        String.format("%s, jumped %d%s, no whole path %d times, longest stand %d ticks%s",
                                arrived[i] > 0 ? "there in " + arrived[i] + " ticks"
                                        : "not there in " + LIMIT + " ticks (at " + at(m.position()) + ")",
                                jumps[i], firstJump[i] == null ? "" : " (first at " + at(firstJump[i]) + ")",
                                noPath[i], longest[i],
                                arrived[i] > 0 ? "" : "; " + why(m) + "; " + goalWhy(m, i)));
                // Every mob is discarded after its report, whether it arrived or not.
                m.discard();
            }
        }

        /// The mob's start node, its neighbours, and the path types and floor heights of the cells
        /// beside it in the four directions. The evaluator is always released afterwards.
        private String around(Mob m) {
            StringBuilder b = new StringBuilder();
            // prepare() and done() bracket the evaluator's use. The region reaches 4 blocks each
            // way around the mob's block.
            NodeEvaluator ev = m.getNavigation().getNodeEvaluator();
            BlockPos c = m.blockPosition();
            ev.prepare(new PathNavigationRegion(level, c.offset(-4, -4, -4), c.offset(4, 4, 4)), m);
            try {
                Node start = ev.getStart();
                if (start == null) {
                    return "no start";
                }
                b.append("start ").append(start.x).append(',').append(start.y).append(',').append(start.z)
                        .append(' ').append(start.type).append(" floor ")
                        .append(String.format("%.3f", WalkNodeEvaluator.getFloorLevel(level, new BlockPos(start.x, start.y, start.z))));
                // Thirty-two slots for getNeighbors to fill; n is how many it filled.
                Node[] out = new Node[32];
                int n = ev.getNeighbors(out, start);
                b.append(", ").append(n).append(" neighbours:");
                for (int k = 0; k < n; k++) {
                    // Each neighbour is given as x/y/z offsets from the start node, followed by
                    // its path type.
                    b.append(' ').append(out[k].x - start.x).append('/').append(out[k].y - start.y).append('/')
                            .append(out[k].z - start.z).append(out[k].type);
                }
                // The cells one step away in each direction, a block below to a block above.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    b.append(" | ").append(d.getName()).append(':');
                    for (int dy = -1; dy <= 1; dy++) {
                        // For each horizontal direction, the cells at dy -1, 0 and 1, with their
                        // floor heights shown relative to start.y.
                        BlockPos q = new BlockPos(start.x + d.getStepX(), start.y + dy, start.z + d.getStepZ());
                        b.append(' ').append(dy).append('=').append(WalkNodeEvaluator.getPathTypeStatic(m, q))
                                .append('@').append(String.format("%.2f",
                                        WalkNodeEvaluator.getFloorLevel(level, q) - start.y));
                    }
                }
            } finally {
                ev.done();
            }
            return b.toString();
        }

        /// The mob's current goal, whether a fresh path reaches it, and the mob's AI state.
        private String goalWhy(Mob m, int i) {
            List<Vec3> way = ways.get(i);
            // The same goal step() aims at: eight waypoints past near, capped at the last one.
            Vec3 goal = way.get(Math.min(way.size() - 1, near[i] + 8));
            StringBuilder b = new StringBuilder();
            b.append("way ").append(near[i]).append('/').append(way.size()).append(" goal ").append(at(goal));
            // createPath builds a fresh path without replacing the mob's current one.
            Path p = m.getNavigation().createPath(goal.x, goal.y, goal.z, 1);
            if (p == null) {
                b.append(", new path none");
            } else {
                b.append(", new path ").append(p.getNodeCount()).append(" nodes to ").append(p.getTarget().toShortString())
                        .append(p.canReach() ? " reaching" : " not reaching")
                        .append(", ends");
                Node e = p.getEndNode();
                if (e != null) {
                    b.append(' ').append(e.x).append(',').append(e.y).append(',').append(e.z).append(' ').append(e.type);
                }
            }
            b.append("; ai ").append(m.isEffectiveAi()).append(" noAi ").append(m.isNoAi())
                    .append(" dead ").append(m.isDeadOrDying()).append(" passenger ").append(m.isPassenger())
                    .append(" ticking ").append(level.isPositionEntityTicking(m.blockPosition()))
                    .append(" nav done ").append(m.getNavigation().isDone())
                    .append(" wanted ").append(m.getMoveControl().hasWanted())
                    .append(" speed ").append(String.format("%.3f", m.getSpeed()))
                    .append(" zza ").append(String.format("%.3f", m.zza))
                    .append(" ticked ").append(m.tickCount)
                    .append(" baby ").append(m.isBaby())
                    .append(" leashed ").append(m.isLeashed());
            return b.toString();
        }

        /// The mob's current path around its next node, the nodes around it, and where it stands.
        private String why(Mob m) {
            StringBuilder b = new StringBuilder();
            Path p = m.getNavigation().getPath();
            if (p == null) {
                b.append("no path");
            } else {
                // Lists from two nodes before the next node to two after, clipped to the path,
                // with the next node in brackets. For example, next 0 in a 10-node path lists
                // nodes 0 to 2.
                int next = p.getNextNodeIndex();
                b.append("path ").append(p.getNodeCount()).append(" nodes, next ").append(next)
                        .append(p.canReach() ? "" : " (not reaching)").append(':');
                for (int k = Math.max(0, next - 2); k < Math.min(p.getNodeCount(), next + 3); k++) {
                    Node n = p.getNode(k);
                    b.append(k == next ? " [" : " ").append(n.x).append(',').append(n.y).append(',')
                            .append(n.z).append(' ').append(n.type).append(k == next ? "]" : "");
                }
            }
            b.append("; ").append(around(m));
            BlockPos feet = m.blockPosition();
            // standingTop is given the mob's x and z offset within its feet block.
            b.append("; feet in ").append(feet.toShortString()).append(' ')
                    .append(level.getBlockState(feet).getBlock().getName().getString())
                    .append(", stands at ")
                    .append(String.format("%.3f", RoadShapeBlock.standingTop(level, feet, level.getBlockState(feet),
                            m.getX() - feet.getX(), m.getZ() - feet.getZ())))
                    .append(", on ground ").append(m.onGround())
                    .append(", inside ").append(!level.noCollision(m, m.getBoundingBox().deflate(0.001)));
            return b.toString();
        }
    }
}
