/*
 * Builds and checks a test site well away from the player. It flattens ground, lays pairs of roads
 * that cross at two heights and checks each pair, then cuts a road through a stone mound. The
 * check runs from a command or, when a system property is set, on login. The `built` list and the
 * `failed` count carry state across the steps. `road` records each piece it builds so that `check`
 * can inspect it and `run` can remove it afterwards, newest first. The player's game mode and held
 * item are swapped out for the run and put back in a `finally` block.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/// Builds a bridge over a road in both orders, plain and from a template, and
/// reports whether the road built first stays unchanged, whether the way under
/// the bridge stays open and whether the bridge rests on its bed; then builds a
/// road through a mound and checks it is cut open. Run with
/// {@code -Dvettura.roadtest.interchange} or {@code /vettura dev interchange}.
@EventBusSubscriber(modid = "vettura")
public final class RoadInterchangeCheck {

    /**
     * The bridge deck is raised this many blocks above the ground level `gy`. That leaves six free
     * blocks between a ground road at `gy` and the deck at `gy + 7`.
     */
    private static final int UP = 7;
    /**
     * The width of a road laid without a template. It is also the length of the template sample
     * and the half-band that `mound` inspects.
     */
    private static final int WIDTH = 7;

    private final ServerPlayer player;
    private final ServerLevel level;
    private final RoadPieces pieces;
    /**
     * Every piece `road` built, in build order, so that `run` can remove them in reverse.
     */
    private final List<RoadPieces.Piece> built = new ArrayList<>();
    /**
     * Counts failing results and outright failures; the total is logged and shown to the player at
     * the end.
     */
    private int failed;

    private RoadInterchangeCheck(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
        this.pieces = RoadPieces.of(level);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Registers `/vettura dev interchange` for permission level 2. `getPlayerOrException`
        // throws when the source is not a player, so the command fails rather than running without
        // a player.
        event.getDispatcher().register(Commands.literal("vettura").then(Commands.literal("dev")
                .then(Commands.literal("interchange")
                .requires(s -> s.hasPermission(2)).executes(c -> {
                    new RoadInterchangeCheck(c.getSource().getPlayerOrException()).run();
                    return 1;
                }))));
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // `Boolean.getBoolean` is true only when the system property is set to "true". Non-player
        // entities are ignored.
        if (!Boolean.getBoolean("vettura.roadtest.interchange")
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The check is queued on the server thread so that it runs after login handling has
        // finished.
        player.server.execute(() -> {
            new RoadInterchangeCheck(player).run();
            // The extra quit property stops the client only on the client distribution, where the
            // server is integrated.
            if (Boolean.getBoolean("vettura.roadtest.quit")
                    && FMLEnvironment.dist.isClient()) {
                Minecraft.getInstance().stop();
            }
        });
    }

    private void run() {
        var at = player.blockPosition();
        // The site is 400 blocks east of the player, so the player's own surroundings are not
        // touched.
        int bx = at.getX() + 400, bz = at.getZ();
        // Loads every chunk in x from `bx-16` to `bx+190` and z from `bz-70` to `bz+70`. This
        // covers the ground area, the template site at `bx+170` and the mound at `bx+150` before
        // blocks are set.
        for (int x = bx - 16; x <= bx + 190; x += 16)
            for (int z = bz - 70; z <= bz + 70; z += 16) level.getChunk(x >> 4, z >> 4);
        // `gy` is one above the surface at `(bx, bz)`; a surface at 63 gives `gy` 64, and `ground`
        // then puts grass at 63.
        int gy = level.getChunk(bx >> 4, bz >> 4)
                .getHeight(Heightmap.Types.WORLD_SURFACE, bx & 15, bz & 15) + 1;
        // The mode and item are saved before they change, so `finally` can restore them even if a
        // step throws.
        GameType mode = player.gameMode.getGameModeForPlayer();
        player.setGameMode(GameType.CREATIVE);
        ItemStack held = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            ground(bx - 10, bx + 180, bz - 64, bz + 64, gy);
            BlockState red = Blocks.RED_TERRACOTTA.defaultBlockState();
            RoadPieces.Piece upper, lower;

            // 1 The bridge first, the road under it after.
            upper = road(bx, bx + 60, bz - 30, gy + UP, red, null, true);
            lower = road(bx + 30, bx + 30, bz - 30, gy, red, null, false);
            check("plain, bridge first", upper, lower, true);

            // 2 Road first, bridge after.
            lower = road(bx + 30, bx + 30, bz + 30, gy, red, null, false);
            upper = road(bx, bx + 60, bz + 30, gy + UP, red, null, true);
            check("plain, road under it first", upper, lower, false);

            RoadTemplate t = template(bx + 170, bz - 40, gy);
            if (t == null) fail("template not taken"); else {
                // The template pairs cross at x `bx+100`, between the plain pairs and the mound.
                upper = road(bx + 70, bx + 130, bz - 30, gy + UP, t.main(), t, true);
                lower = road(bx + 100, bx + 100, bz - 30, gy, t.main(), t, false);
                check("template, bridge first", upper, lower, true);
                lower = road(bx + 100, bx + 100, bz + 30, gy, t.main(), t, false);
                upper = road(bx + 70, bx + 130, bz + 30, gy + UP, t.main(), t, true);
                check("template, road under it first", upper, lower, false);
            }
            mound(bx + 150, bz, gy);
        } finally {
            // Pieces are removed newest first, reversing the order in which they were laid.
            for (int i = built.size() - 1; i >= 0; i--) pieces.remove(level, built.get(i), null);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            player.setGameMode(mode);
        }
        Vettura.LOGGER.info("interchange check: done, {} failed", failed);
        player.displayClientMessage(
                Component.literal("Vettura interchange check: " + failed + " failed (see the log)"), false);
    }

    /**
     * In each column, clears `gy..gy+24` to air, puts grass at `gy-1` and dirt at `gy-4..gy-2`.
     * Flags 18 are 2 (send to clients) plus 16 (skip neighbour shape updates).
     */
    private void ground(int x0, int x1, int z0, int z1, int gy) {
        var air = Blocks.AIR.defaultBlockState();
        var grass = Blocks.GRASS_BLOCK.defaultBlockState();
        var dirt = Blocks.DIRT.defaultBlockState();
        var p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                for (int y = gy; y <= gy + 24; y++) level.setBlock(p.set(x, y, z), air, 18);
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 4; y <= gy - 2; y++) level.setBlock(p.set(x, y, z), dirt, 18);
            }
    }

    /// A straight road at height {@code y}: east-west from {@code x0} to {@code x1}
    /// at {@code z} when {@code eastward}, else north-south from {@code z-25} to
    /// {@code z+25} at {@code x0}; as wide as the template, or {@code 7}.
    private RoadPieces.Piece road(int x0, int x1, int z, int y, BlockState material, RoadTemplate t, boolean eastward) {
        int w = (t != null ? t.width : WIDTH);
        RoadSurvey.End start, goal;
        if (eastward) {
            // The ends sit on block centres. The start faces `+x` and the goal faces `-x`, so the
            // two ends face each other. A north-south road does the same along z over 50 blocks.
            start = new RoadSurvey.End(x0, y, z + 0.5, 1, 0, w, material);
            goal = new RoadSurvey.End(x1, y, z + 0.5, -1, 0, w, material);
        } else {
            start = new RoadSurvey.End(x0 + 0.5, y, z - 25, 0, 1, w, material);
            goal = new RoadSurvey.End(x0 + 0.5, y, z + 25, 0, -1, w, material);
        }
        // A road counts as built only if the player's latest piece changes; the text `bend`
        // returns is used only in the failure message.
        var previous = pieces.latest(player.getUUID());
        var plan = RoadPlan.bend(start, goal);
        // The problem is worked out before building so that the failure message can give it in
        // preference to the builder's result.
        var why = RoadBuilder.problem(level, plan);
        var result = RoadBuilder.bend(player, level, plan, material,
                List.of(start, goal), null, t, 0.0);
        var piece = pieces.latest(player.getUUID());
        if (piece == null || piece == previous) {
            fail("road not built at " + x0 + " " + y + " " + z + ": "
                    + (why != null ? why.getString() : result.getString()));
            return null;
        }
        built.add(piece);
        return piece;
    }

    /// Takes a {@code 7}-wide template of concrete with a wall at each side,
    /// clears the site again, and returns the template reloaded from its save,
    /// or {@code null} where it couldn't be taken.
    private RoadTemplate template(int x, int z, int gy) {
        var concrete = Blocks.GRAY_CONCRETE.defaultBlockState();
        var wall = Blocks.COBBLESTONE_WALL.defaultBlockState();
        // The sample is a row of seven concrete blocks along z at `gy-1`, with a wall on each end
        // at `gy`. It is taken as a box one block long in x and two blocks high.
        for (int c = 0; c < WIDTH; c++) level.setBlock(new BlockPos(x, gy - 1, z + c), concrete, 2);
        level.setBlock(new BlockPos(x, gy, z), wall, 2);
        level.setBlock(new BlockPos(x, gy, z + WIDTH - 1), wall, 2);
        var t = RoadTemplate.take(level, new BlockPos(x, gy - 1, z),
                new BlockPos(x, gy, z + WIDTH - 1), 1, "walled");
        // Puts the site back to air over grass before anything else is built there.
        for (int c = 0; c < WIDTH; c++) {
            level.setBlock(new BlockPos(x, gy, z + c), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(new BlockPos(x, gy - 1, z + c), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
        if (t.template() == null) {
            Vettura.LOGGER.warn("interchange check: template: {}",
                    Component.translatable(t.problem(), t.args()).getString());
            return null;
        }
        // Reloading from the saved form means the roads are built with the template as it comes
        // back from a save.
        return RoadTemplate.load(t.template().save(), level.holderLookup(Registries.BLOCK));
    }

    /// Whether the road built first survived and what the second left in its way.
    private void check(String name, RoadPieces.Piece upper, RoadPieces.Piece lower, boolean bridgeFirst) {
        // A missing road has already been counted by `fail`, so its checks are skipped.
        if (upper == null || lower == null) return;
        RoadPieces.Piece first = bridgeFirst ? upper : lower;

        // The first road is untouched: every cell and every wall it placed holds
        // its block.
        Map<Long, Integer> floor = new HashMap<>();
        for (BlockPos c : first.cells())
            floor.merge(column(c), c.getY(), Math::min);
        int changed = 0, of = 0;
        for (var e : first.spots().entrySet()) {
            var placed = e.getValue().placed();
            var p = e.getKey();
            boolean wall = placed.is(VetturaBlocks.ROAD_SHAPE.get())
                    && p.getY() > floor.getOrDefault(column(p), Integer.MAX_VALUE);
            if (placed.isAir() || (!first.cells().contains(p) && !wall)) continue;
            of++;
            // Only the block type is compared, not the full state.
            if (level.getBlockState(e.getKey()).getBlock() != placed.getBlock()) changed++;
        }
        result(name + ": the first road's cells and walls kept", changed == 0,
                changed + " of " + of + " changed");

        // The way under the bridge is open: in every column both roads cross,
        // nothing stands between the lower road and the bridge but blocks the
        // lower road placed there itself.
        Map<Long, Integer> top = new HashMap<>();
        Map<Long, Integer> bottom = new HashMap<>();
        for (BlockPos c : upper.cells()) top.merge(column(c), c.getY(), Math::min);
        for (BlockPos c : lower.cells()) bottom.merge(column(c), c.getY(), Math::max);
        int columns = 0, blocked = 0, least = Integer.MAX_VALUE;
        String where = "";
        for (var e : bottom.entrySet()) {
            Integer y1 = top.get(e.getKey());
            if (y1 == null) continue;
            columns++;
            BlockPos c = BlockPos.of(e.getKey());
            least = Math.min(least, y1 - e.getValue() - 1);
            for (int y = e.getValue() + 1; y < y1; y++) {
                BlockPos p = new BlockPos(c.getX(), y, c.getZ());
                var own = lower.spots().get(p);
                // A block in the gap is allowed if it is air or a non-air block the lower road
                // itself placed at that spot.
                if (level.getBlockState(p).isAir() || own != null && !own.placed().isAir()) continue;
                blocked++;
                // Only the first blocker is reported.
                if (where.isEmpty()) where = " (first at " + p.toShortString() + ": "
                        + level.getBlockState(p).getBlock() + ")";
            }
        }
        // At least one crossed column is required, so roads that never cross cannot pass.
        result(name + ": the way under the bridge open", columns > 0 && blocked == 0,
                columns + " columns crossed, " + blocked + " blocks in the way" + where
                        + ", the least clearance " + least);

        // Away from the crossing, every cell of the bridge rests on a block.
        int bedded = 0, away = 0;
        for (BlockPos c : upper.cells()) {
            // Skips bridge cells within 9 blocks in x of the lower road. For the plain pairs that
            // means x from `bx+21` to `bx+39`.
            if (Math.abs(c.getX() - lowerX(lower)) <= 9) continue;
            away++;
            if (!level.getBlockState(c.below()).isAir()) bedded++;
        }
        result(name + ": the bridge's bed away from the crossing",
                away > 0 && bedded == away, bedded + " of " + away + " cells on a bed");
    }

    /// The mean x of a {@code lower} road's cells.
    private static int lowerX(RoadPieces.Piece lower) {
        long sum = 0;
        for (BlockPos c : lower.cells()) sum += c.getX();
        // An empty piece gives 0. The integer division truncates toward zero.
        return lower.cells().isEmpty() ? 0 : (int) (sum / lower.cells().size());
    }

    private static long column(BlockPos c) {
        // Packs `x` and `z` with `y` set to 0, so every cell of one column maps to the same key.
        return new BlockPos(c.getX(), 0, c.getZ()).asLong();
    }

    /// A solid mound filling the [x-8,x+8]×[z-10,z+10]×[gy,gy+7] box, and a road
    /// through it that must leave nothing above its cells near the middle.
    private void mound(int x, int z, int gy) {
        // Builds a 17 × 21 × 8 block of stone, from `gy` up to `gy+7`.
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -10; dz <= 10; dz++)
                for (int y = gy; y < gy + 8; y++)
                    level.setBlock(new BlockPos(x + dx, y, z + dz), Blocks.STONE.defaultBlockState(), 18);
        var cut = road(x - 20, x + 20, z, gy, Blocks.RED_TERRACOTTA.defaultBlockState(), null, true);
        if (cut == null) return;
        int left = 0, of = 0;
        for (BlockPos c : cut.cells()) {
            // Only cells within 6 blocks in x of the mound's centre are inspected. Each counts the
            // non-air blocks from just above the cell up to the mound's top at `gy+7`.
            if (Math.abs(c.getX() - x) > WIDTH - 1) continue;
            of++;
            for (int y = c.getY() + 1; y < gy + 8; y++)
                if (!level.getBlockState(new BlockPos(c.getX(), y, c.getZ())).isAir()) left++;
        }
        result("a road through a mound: cut open to the sky", of > 0 && left == 0,
                left + " blocks left over " + of + " cells");
    }

    private void result(String what, boolean pass, String detail) {
        // A failing result adds to `failed`; every result, pass or fail, is logged.
        if (!pass) failed++;
        Vettura.LOGGER.info("interchange check: {} {}: {}", pass ? "PASS" : "FAIL", what, detail);
    }

    private void fail(String what) {
        failed++;
        Vettura.LOGGER.info("interchange check: FAIL {}", what);
    }
}
