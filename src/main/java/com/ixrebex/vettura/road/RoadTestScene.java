/*
 * Builds test layouts for the road tools around a server player, in blocks of the world, and logs
 * the result of every step. Each run makes a RoadTestScene from the player, which fixes an origin
 * (ox, oz) at the player's block and a ground height gy one block above the surface there. Every
 * layout method places blocks relative to that origin, then calls RoadPlan, RoadBuilder,
 * RoadMarker, RoadTemplate and RoadPlannerItem the way a player using the tools would, and writes
 * one log line per piece. The commands under /vettura dev and the login hook choose which layout
 * is built, and build() picks between the full scene and single parts using a system property.
 * Values other code reads afterwards are left in public static volatile fields, such as built,
 * raceTemplate and hillViews.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.CabStowage;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A test scene for the road tools, built by {@code /vettura dev roadtest},
 * or on login when the {@code vettura.roadtest} system property is set.
 */
@EventBusSubscriber (modid = "vettura")
public final class RoadTestScene
{
    // The main ground's extent in x: ground() clears from ox + 6 up to ox + LENGTH.
    private static final int LENGTH = 150;
    // Half the cleared ground's extent in z, so it runs from oz - 72 to oz + 72, 145 columns in
    // all.
    private static final int HALF = 72;
    // ground() turns this many layers above gy to air, from gy up to gy + 14 inclusive.
    private static final int CLEAR = 14;

    /** Where the last scene was built: x, ground y, z. */
    public static volatile int[] built;

    // The player's position fixes the origin. The player is also switched to creative, holds the
    // planner during the planner layouts, and is passed as the builder to every RoadBuilder call.
    private final ServerPlayer player;
    private final ServerLevel level;
    // The player's block x and z at construction time; every layout is placed relative to them.
    private final int ox;
    private final int oz;
    // The ground height, the first block above the surface at the player's column. Roads therefore
    // replace the block at gy - 1 and are laid on top of it.
    private final int gy;

    // Captures the player, level and origin once. A build run later by the same object keeps this
    // origin even if the player moves in the meantime.
    private RoadTestScene (final ServerPlayer who)
    {
        player = who;
        level = who.serverLevel();
        final BlockPos at = who.blockPosition();
        ox = at.getX();
        oz = at.getZ();
        // getHeight gives the top block on the heightmap that ignores leaves, so adding one puts
        // gy in the first free block above the ground, and tree canopies don't raise it.
        gy = level.getChunkAt(at).getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.getX(), at.getZ()) + 1;
    }

    // Needs permission level 2. getPlayerOrException makes the command fail when its source is not
    // a player, for example the console.
    @SubscribeEvent
    public static void register (final RegisterCommandsEvent event)
    {
        // Brigadier merges literal nodes that share a name, so this method, registerTrack and
        // registerCircuit each add one child under the same vettura dev path.
        event.getDispatcher().register(Commands.literal("vettura")
            .then(Commands.literal("dev")
                .then(Commands.literal("roadtest")
                    .requires(s -> s.hasPermission(2))
                    .executes(c ->
                    {
                        // Runs build(), which honours the vettura.roadtest.only selections as
                        // well. The command always reports 1.
                        new RoadTestScene(c.getSource().getPlayerOrException()).build();
                        return 1;
                    }))));
    }

    /** The test track, laid 30 blocks east of the player. */
    @SubscribeEvent
    public static void registerTrack (final RegisterCommandsEvent event)
    {
        // Shares the vettura dev literals with the other two registrations; only the track child
        // is new.
        event.getDispatcher().register(Commands.literal("vettura")
            .then(Commands.literal("dev")
                .then(Commands.literal("track")
                    .requires(s -> s.hasPermission(2))
                    .executes(c ->
                    {
                        // The scene object only fixes the origin here; build() is not run, so no
                        // other layout is touched.
                        final RoadTestScene s = new RoadTestScene(
                                c.getSource().getPlayerOrException());
                        // The track's origin is 30 blocks east of the player, at the player's own
                        // z.
                        s.track(s.ox + 30, s.oz);
                        return 1;
                    }))));
    }

    /** The circuit, laid 140 blocks east of the player. */
    @SubscribeEvent
    public static void registerCircuit (final RegisterCommandsEvent event)
    {
        event.getDispatcher().register(Commands.literal("vettura")
            .then(Commands.literal("dev")
                .then(Commands.literal("circuit")
                    .requires(s -> s.hasPermission(2))
                    .executes(c ->
                    {
                        // Only the large circuit is laid; circuitMap is not called from this
                        // command.
                        final RoadTestScene s = new RoadTestScene(
                                c.getSource().getPlayerOrException());
                        s.circuit(s.ox + 140, s.oz);
                        return 1;
                    }))));
    }

    /** The circuit's points: {x, z, heading in degrees}, relative to its origin. */
    private static final double[][] CIRCUIT = {
        {0, 0, 0},
        {400, 0, 0},
        {800, 0, 0},
        {896, 96, 90},
        {896, 256, 90},
        {832, 320, 180},
        {704, 320, 180},
        {647.43, 343.43, 135},
        {590.86, 366.86, 180},
        {184.24, 366.86, 180},
        {72.24, 478.86, 90},
        {72.24, 574.86, 90},
        {16.24, 630.86, 180},
        {-39.76, 574.86, 270},
        {-39.76, 414.86, 270},
        {-67.88, 346.98, 225},
        {-96.0, 279.1, 270},
        {-96.0, 96, 270},
    };

    // The start line's x offset from the circuit's origin. It lies on the first straight, which
    // runs east from {0, 0} to {400, 0}.
    private static final int CIRCUIT_START = 60;

    // Lays the large circuit with its origin at (tx, tz) and returns the ground height it used.
    // The steps run in order: clear the ground, build a sample stretch, take the stretch as a
    // template, remove the stretch, lay the eighteen pieces from the template, then paint a start
    // line. The player is kept in creative during the work and restored on both exits that follow
    // the ground check.
    private int circuit (final int tx, final int tz)
    {
        // The height is read at (tx, tz), not at the player, so gy can differ from the field gy.
        // tx >> 4 selects the chunk and tx & 15 the column inside it, which also holds for
        // negative coordinates. This heightmap counts leaves.
        final int gy = level.getChunk(tx >> 4, tz >> 4).getHeight(
                Heightmap.Types.WORLD_SURFACE, tx & 15, tz & 15) + 1;

        // A column with no blocks reports a height at the bottom of the world, which puts gy at or
        // near the minimum build height. The method returns before changing anything.
        if (gy <= level.getMinBuildHeight() + 1)
        {
            player.displayClientMessage(Component.literal(
                    "Vettura circuit: no ground at its start ("
                    + tx + " " + tz + ")"), false);
            return gy;
        }

        // The current mode is saved so it can be restored on either exit below.
        final GameType mode = player.gameMode.getGameModeForPlayer();
        player.setGameMode(GameType.CREATIVE);

        // Load every chunk of the area first.
        for (int x = tx - 130; x <= tx + 940; x += 16)
        {
            for (int z = tz - 50; z <= tz + 670; z += 16)
            {
                // A 16-block step visits each chunk column of the area once. getChunk loads each
                // one, so the block loops below read and write loaded chunks.
                level.getChunk(x >> 4, z >> 4);
            }
        }

        final BlockState asphalt = VetturaBlocks.ASPHALT.get().defaultBlockState();
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        int cleared = 0;
        // Covers x from tx - 130 to tx + 940 and z from tz - 50 to tz + 670. The entity sweep
        // below uses the same box, extended by one on the high sides.
        for (int x = tx - 130; x <= tx + 940; x++)
        {
            for (int z = tz - 50; z <= tz + 670; z++)
            {
                // Clears 31 layers, gy to gy + 30. A block is written only where one is present,
                // so cleared counts actual removals.
                for (int y = gy; y <= gy + 30; y++)
                {
                    if (!level.getBlockState(p.set(x, y, z)).isAir())
                    {
                        // Flag 18 is 2 (send to clients) plus 16 (skip neighbour shape updates),
                        // so clearing this many blocks doesn't spread shape updates into the
                        // blocks around them.
                        level.setBlock(p, air, 18);
                        cleared++;
                    }
                }

                // Grass on top, with dirt under it.

                if (level.getBlockState(p.set(x, gy - 1, z)) != grass)
                {
                    // The comparison is against the default grass state, so grass in any other
                    // state, such as snowy, is rewritten too.
                    level.setBlock(p, grass, 18);
                }

                // Only gy - 3 and gy - 2 become dirt; deeper layers keep whatever they held.
                for (int y = gy - 3; y <= gy - 2; y++)
                {
                    if (level.getBlockState(p.set(x, y, z)) != dirt)
                    {
                        level.setBlock(p, dirt, 18);
                    }
                }
            }
        }

        // Mobs and dropped items in the area are removed.

        final AABB area = new AABB(tx - 130, gy - 4, tz - 50,
                tx + 941, gy + 40, tz + 671);
        // Only mobs and dropped items match, so players stay. The box runs from 4 below gy to 40
        // above it.
        for (final Entity e : level.getEntitiesOfClass(Entity.class, area,
                candidate -> candidate instanceof Mob || candidate instanceof ItemEntity))
        {
            e.discard();
        }

        Vettura.LOGGER.info("road test: circuit ground cleared, {} blocks taken away", cleared);

        // A sample stretch of the track, to take its template from; the
        // ground under it is put back afterwards.

        final int sx = tx + 300;
        // The sample covers x from tx + 300 to tx + 315 and z from tz + 150 to tz + 175.
        final int sz = tz + 150;
        // wide is the width across z and rows the length along x. under holds one saved top block
        // per cell, at index r * wide + c.
        final int wide = 26;
        final int rows = 16;
        final BlockState[] under = new BlockState[rows * wide];
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < wide; c++)
            {
                final int x = sx + r;
                final int z = sz + c;
                // side is the distance to the nearer edge. With wide = 26 it is 0 at c = 0 and c =
                // 25 and rises to 12 in the middle, so the cross-section is mirrored.
                final int side = Math.min(c, wide - 1 - c);
                // The top block is saved before anything changes, so the ground can be restored
                // once the template is taken.
                under[r * wide + c] = level.getBlockState(p.set(x, gy - 1, z));
                for (int y = gy; y <= gy + 4; y++)
                {
                    // Five layers above are cleared, so no leftover block ends up inside the
                    // template.
                    level.setBlock(p.set(x, y, z), air, 18);
                }

                level.setBlock(p.set(x, gy - 2, z), Blocks.STONE.defaultBlockState(), 2);

                // Cross-section by side: 0 is a concrete barrier, 1 to 3 gravel, 4 a kerb, 5 and
                // above asphalt. For example, c = 4 and c = 21 are kerb, and c = 5 to 20 are 16
                // columns of asphalt.
                final BlockState top = switch (side)
                {
                    case 0 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
                    case 1, 2, 3 -> Blocks.GRAVEL.defaultBlockState();
                    // The kerb's colour changes every two rows: r % 4 < 2 gives red for r = 0, 1,
                    // 4, 5 and white for r = 2, 3, 6, 7.
                    case 4 -> (r % 4 < 2 ? Blocks.RED_CONCRETE : Blocks.WHITE_CONCRETE)
                            .defaultBlockState();
                    default -> asphalt;
                };
                level.setBlock(p.set(x, gy - 1, z), top, 2);

                // At the two outermost columns the barrier rises, with concrete at gy and two iron
                // bars above it, reaching gy + 2.
                if (side == 0)
                {
                    level.setBlock(p.set(x, gy, z), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 1, z), Blocks.IRON_BARS.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 2, z), Blocks.IRON_BARS.defaultBlockState(), 2);
                }
            }
        }

        // Let the iron bars connect to each other.

        for (int r = 0; r < rows; r++)
        {
            // Bars stand only in columns 0 and wide - 1.
            for (final int c : new int[] {0, wide - 1})
            {
                for (int y = gy + 1; y <= gy + 2; y++)
                {
                    final BlockPos at = new BlockPos(sx + r, y, sz + c);
                    // Each bar was placed in its default state, which has no connections.
                    // updateFromNeighbourShapes recomputes the state from the bars and concrete
                    // now beside it.
                    level.setBlock(at, net.minecraft.world.level.block.Block.updateFromNeighbourShapes(
                            level.getBlockState(at), level, at), 2);
                }
            }
        }

        // The edge lines along the sample stretch.
        final RoadMarker.Brush edge = new RoadMarker.Brush(
                "vettura:line/white_edge", -0.094, 0.094, 0.0, -1.0, 0.5);
        int edged = 0;
        // Each line runs 0.3 inside the first asphalt column on its side. Column 5 spans sz + 5 to
        // sz + 6, giving sz + 5.3; column 20 spans sz + 20 to sz + 21, giving sz + 20.7.
        for (final double ez : new double[] {sz + 5 + 0.3, sz + wide - 5 - 0.3})
        {
            for (int r = 0; r < rows; r++)
            {
                // One paint per row, at the row's middle. Every call passes the same origin (sx +
                // 0.5, ez) and turn 12, as drawn() does for a single line.
                final Vec3 hit = new Vec3(sx + r + 0.5, gy, ez);
                edged += RoadMarker.paint(level, BlockPos.containing(hit.x, gy - 1, hit.z),
                        hit, sx + 0.5, ez, 12, edge);
            }
        }
        Vettura.LOGGER.info("road test: circuit edge lines, {} cell uses", edged);

        // Its template.

        RoadTemplate t = null;
        // The slice is the stretch's first row across, from (sx, gy, sz) to (sx, gy, sz + 25).
        // take() is given the length of the period the slice finds.
        final RoadTemplateSlice slice = RoadTemplateSlice.of(level,
                new BlockPos(sx, gy, sz), new BlockPos(sx, gy, sz + wide - 1), 1, 0);
        // When the slice is null, t stays null and no piece is laid further down.
        if (slice != null)
        {
            final RoadTemplate.Taken taken = slice.take(level,
                    slice.period(level).length(), "circuit");
            t = taken.template();
            if (t == null)
            {
                // problem() is a translation key with arguments; translating it here gives
                // readable text for the log.
                Vettura.LOGGER.warn("road test: circuit template not taken: {}",
                        net.minecraft.network.chat.Component.translatable(
                                taken.problem(), taken.args()).getString());
            }
        }
        else
        {
            Vettura.LOGGER.warn("road test: circuit slice not taken");
        }

        // Remove the markings just past both ends of the sample stretch,
        // then the stretch itself, putting the ground back.

        for (final int r : new int[] {-1, rows})
        {
            // Checks the rows just outside the stretch, x = sx - 1 and x = sx + 16, at height gy.
            // Only road marking blocks there are cleared.
            for (int c = 0; c < wide; c++)
            {
                if (level.getBlockState(p.set(sx + r, gy, sz + c))
                        .is(VetturaBlocks.ROAD_MARKING.get()))
                {
                    level.setBlock(p, air, 2);
                }
            }
        }

        // Restores each cell. Air goes from gy to gy + 2, covering the barrier and bars. The saved
        // block returns to gy - 1. At gy - 2, the stone is replaced by dirt where grass was saved,
        // or by the saved block otherwise.
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < wide; c++)
            {
                final int x = sx + r;
                final int z = sz + c;
                for (int y = gy; y <= gy + 2; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 2);
                }
                level.setBlock(p.set(x, gy - 1, z), under[r * wide + c], 2);
                level.setBlock(p.set(x, gy - 2, z), under[r * wide + c].is(Blocks.GRASS_BLOCK)
                        ? Blocks.DIRT.defaultBlockState() : under[r * wide + c], 2);
            }
        }

        // Without a template no piece is laid. The mode is restored and the player told, and gy is
        // still returned so build() can draw the map.
        if (t == null)
        {
            player.setGameMode(mode);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Vettura circuit: the track's template could not be taken (see the log)"), false);
            return gy;
        }
        Vettura.LOGGER.info("road test: circuit template {} x {} x {}, main {}",
                t.width, t.length, t.height, t.main());

        // The track, piece by piece round the points.

        double phase = 0;
        // phase carries the template's position from one piece into the next; length sums the
        // whole loop.
        double length = 0;
        final int n = CIRCUIT.length;
        int problems = 0;
        // Piece i runs from point i to point i + 1. (i + 1) % n closes the loop from the last
        // point back to {0, 0}.
        for (int i = 0; i < n; i++)
        {
            final double[] f = CIRCUIT[i];
            final double[] g = CIRCUIT[(i + 1) % n];

            // Headings are degrees, with cos giving x and sin giving z: 0 faces east, 90 south
            // (+z), 180 west and 270 north.
            final double fa = Math.toRadians(f[2]);
            final double ga = Math.toRadians(g[2]);

            // Both ends sit at gy, so the circuit is flat. The start end faces along the point's
            // own heading.
            final RoadSurvey.End from = new RoadSurvey.End(tx + f[0], gy, tz + f[1],
                    Math.cos(fa), Math.sin(fa), t.width, t.main());
            // The far end's direction is negated and points back along the piece. For piece 0,
            // ending at {400, 0, 0}, that gives (-1, 0).
            final RoadSurvey.End to = new RoadSurvey.End(tx + g[0], gy, tz + g[1],
                    -Math.cos(ga), -Math.sin(ga), t.width, t.main());

            final RoadPlan plan = RoadPlan.bend(from, to);
            // problem() is asked first. A non-null reason is counted and logged in place of the
            // build result, but bend is still called for that piece.
            final net.minecraft.network.chat.Component why = RoadBuilder.problem(level, plan);
            if (why != null)
            {
                problems++;
            }

            // Builds with the template's main block, the two ends, no leg record (null), the
            // template itself and the current phase.
            final Component result = RoadBuilder.bend(player, level, plan, t.main(),
                    List.of(from, to), null, t, phase);
            Vettura.LOGGER.info("road test: circuit piece {} of {}, {} m, {} cells: {}",
                    i + 1, n, String.format("%.0f", plan.length()), plan.cells.size(),
                    why != null ? "problem: " + why.getString() : result.getString());

            // phase stays within [0, t.length). With t.length 16 and a piece 100.4 long, a phase
            // of 0 becomes 100.4 % 16 = 4.4 for the next piece.
            phase = (phase + plan.length()) % t.length;
            length += plan.length();
        }

        // A start line across the first straight, painted only on asphalt.
        final int lx = tx + CIRCUIT_START;
        // Counts hits that painted something, not cells.
        int chequers = 0;
        final RoadMarker.Brush bar = new RoadMarker.Brush(
                "vettura:stamp/stop_line", -0.5, 0.5, 0.25);
        // Sixteen columns across, z from tz - 8 to tz + 7, centred on the first straight's middle
        // line at z = tz.
        for (int c = -8; c <= 7; c++)
        {
            p.set(lx, gy - 1, tz + c);
            // A column counts as asphalt if its block is plain asphalt, or a road shape cell whose
            // material is asphalt. Anything else, such as the kerb, gets no stripe.
            if (level.getBlockState(p).is(asphalt.getBlock())
                    || level.getBlockEntity(p) instanceof RoadShapeBlockEntity cell
                            && cell.material() != null
                            && cell.material().is(asphalt.getBlock()))
            {
                // Seven hits spread along the block's x: (k + 0.5) / 7 gives lx + 0.071 for k = 0,
                // up to lx + 0.929 for k = 6.
                for (int k = 0; k < 7; k++)
                {
                    final double x = lx + (k + 0.5) / 7.0;
                    final double z = tz + c + 0.5;
                    // Adds 1 for each hit that landed on at least one cell. p is copied with
                    // immutable because the mutable position is reused.
                    chequers += RoadMarker.paint(level, p.immutable(),
                            new Vec3(x, gy, z), x, z, 12, bar) > 0 ? 1 : 0;
                }
            }
        }
        Vettura.LOGGER.info("road test: circuit start line, {} stop line pieces painted", chequers);

        // Mode first, then the player is moved 8 blocks before the start line and 3.5 into the
        // track, at yaw -90 (facing +x, east) and pitch 10 (tilted down).
        player.setGameMode(mode);
        player.teleportTo(level, lx - 8 + 0.5, gy, tz + 3.5, -90, 10);

        Vettura.LOGGER.info("road test: circuit built, {} m round ({} pieces with a problem),"
                + " start line at {} {} {}", String.format("%.0f", length), problems, lx, gy, tz);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Vettura circuit: " + Math.round(length) + " m round, start line at " + lx + " "
                + gy + " " + tz + " heading east" + (problems > 0 ? " (" + problems
                + " pieces not laid, see the log)" : "")), false);

        return gy;
    }

    /** A top-down map of the circuit's area, written as a PNG under screenshots. */
    private void circuitMap (final int tx, final int gy, final int tz)
    {
        // One pixel per block column, covering x from tx - 130 to tx + 939 and z from tz - 50 to
        // tz + 669.
        final int x1 = tx - 130;
        final int z1 = tz - 50;
        final int w = 940 + 130;
        final int h = 670 + 50;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < w; i++)
        {
            for (int j = 0; j < h; j++)
            {
                // The colour of the highest block near the ground.
                int rgb = 0;
                // Looks only from gy + 2 down to gy - 1. A column that is air on all four layers
                // stays black (0).
                for (int y = gy + 2; y >= gy - 1; y--)
                {
                    final BlockState s = level.getBlockState(p.set(x1 + i, y, z1 + j));
                    if (!s.isAir())
                    {
                        // getMapColor gives the block's colour as it appears on in-game maps; col
                        // is that colour as packed RGB.
                        rgb = s.getMapColor(level, p).col;
                        break;
                    }
                }
                img.setRGB(i, j, rgb);
            }
        }
        try
        {
            // Written into the screenshots folder under the server directory. A later run replaces
            // the file, since the name is fixed.
            final File out = new File(level.getServer().getServerDirectory().toFile(),
                    "screenshots/vettura_roadtest_circuit_map.png");
            // Creates the screenshots folder if it is missing. A write failure is only logged.
            out.getParentFile().mkdirs();
            ImageIO.write(img, "png", out);
            Vettura.LOGGER.info("road test: circuit map {}", out);
        }
        catch (final IOException e)
        {
            Vettura.LOGGER.warn("road test: circuit map not written", e);
        }
    }

    /** The test track's points: {x, z, rise, way index into {@link #WAYS}}. */
    private static final int[][] TRACK = {
        {20, 0, 0, 0},
        {300, 0, 0, 0},     {360, 60, 0, 1},
        {300, 120, 0, 2},   {200, 120, 0, 2},
        {160, 160, 3, 1},   {120, 200, 3, 2},
        {40, 200, 0, 2},    {-40, 120, 0, 3},
        {-40, 60, 0, 3},
    };

    /** Directions as {x, z} steps: east, south, west, north. */
    private static final int[][] WAYS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /** The middle line of the test track laid from the given origin. */
    public static java.util.List<net.minecraft.world.phys.Vec3> trackLine (
            final int tx, final int gy, final int tz)
    {
        // Uses the same points, ways and width 12 as track(), but only plans the pieces and
        // returns their middle lines in order. The world is not changed.
        final java.util.List<net.minecraft.world.phys.Vec3> out = new java.util.ArrayList<>();
        // The material is needed only to construct each End; nothing is placed, so any block does.
        final net.minecraft.world.level.block.state.BlockState any = Blocks.STONE.defaultBlockState();
        for (int i = 0; i < TRACK.length; i++)
        {
            final int[] p = TRACK[i];
            // The last point wraps to the first, so the line closes on itself.
            final int[] q = TRACK[(i + 1) % TRACK.length];
            // p[3] indexes WAYS (0 east, 1 south, 2 west, 3 north). For example {300, 0, 0, 0}
            // faces east and {360, 60, 0, 1} faces south.
            final int[] pw = WAYS[p[3]];
            final int[] qw = WAYS[q[3]];
            // p[2] raises the end. Points {160, 160} and {120, 200} sit 3 above gy, so the pieces
            // into and out of them climb and then fall.
            final RoadSurvey.End from = new RoadSurvey.End(
                    tx + p[0], gy + p[2], tz + p[1], pw[0], pw[1], 12, any);
            final RoadSurvey.End to = new RoadSurvey.End(
                    tx + q[0], gy + q[2], tz + q[1], -qw[0], -qw[1], 12, any);
            // The far end's way is negated, as in track(), and the middles are added piece after
            // piece.
            out.addAll(RoadPlan.bend(from, to).middle());
        }
        return out;
    }

    // Lays the test track from (tx, tz): ten points round a loop, width 12, plain asphalt with
    // marks set by a RoadMarkOptions. The player is then told where the track starts.
    private void track (final int tx, final int tz)
    {
        final int[][] points = TRACK;
        final int[][] ways = WAYS;

        // Loads chunks over x from tx - 80 to tx + 400 and z from tz - 40 to tz + 240, an area
        // that holds every TRACK point.
        for (int x = tx - 80; x <= tx + 400; x += 16)
        {
            for (int z = tz - 40; z <= tz + 240; z += 16)
            {
                level.getChunk(x >> 4, z >> 4);
            }
        }

        final BlockState asphalt = VetturaBlocks.ASPHALT.get().defaultBlockState();
        final RoadMarkOptions marks = new RoadMarkOptions(1, false, true, 0);
        // The mode is saved and creative set for the whole track; it is restored after the last
        // piece.
        final GameType mode = player.gameMode.getGameModeForPlayer();
        player.setGameMode(GameType.CREATIVE);

        double phase = 0;
        double length = 0;
        final int width = 12;
        for (int i = 0; i < points.length; i++)
        {
            final int[] p = points[i];
            final int[] q = points[(i + 1) % points.length];
            final int[] pw = ways[p[3]];
            final int[] qw = ways[q[3]];

            final RoadSurvey.End from = new RoadSurvey.End(
                    tx + p[0], gy + p[2], tz + p[1], pw[0], pw[1], width, asphalt);
            final RoadSurvey.End to = new RoadSurvey.End(
                    tx + q[0], gy + q[2], tz + q[1], -qw[0], -qw[1], width, asphalt);

            final RoadPlan plan = RoadPlan.bend(from, to);
            // No template is passed (null), so asphalt is the surface. The marks options go last.
            final Component result = RoadBuilder.bend(player, level, plan, asphalt,
                    List.of(from, to), null, null, phase, marks);
            Vettura.LOGGER.info("road test: track piece {} of {}, {} blocks: {}",
                    i + 1, points.length, String.format("%.0f", plan.length()), result.getString());

            // With no template, the phase wraps at 5040 instead of at a template length.
            phase = (phase + plan.length()) % 5040.0;
            length += plan.length();
        }

        player.setGameMode(mode);
        // The start is reported at tx + 20, the first point's x.
        Vettura.LOGGER.info("road test: track built, {} blocks round, its start straight from {} {} {} east",
                String.format("%.0f", length), tx + 20, gy, tz);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Vettura test track: " + Math.round(length) + " blocks round, start at "
                + (tx + 20) + " " + gy + " " + tz + " heading east"), false);
    }

    @SubscribeEvent
    public static void joined (final PlayerEvent.PlayerLoggedInEvent event)
    {
        // Does nothing unless the JVM was started with vettura.roadtest set to true
        // (Boolean.getBoolean reads a system property) and the entity is a server player.
        if (!Boolean.getBoolean("vettura.roadtest")
                || !(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }
        // Built once per player, unless vettura.roadtest.shots asks for it again.
        final CompoundTag data = player.getPersistentData();
        // The flag lives in the player's persistent data, so a player who logs in again is skipped
        // unless vettura.roadtest.shots is also true.
        if (data.getBoolean("VetturaRoadTest") && !Boolean.getBoolean("vettura.roadtest.shots"))
        {
            return;
        }
        // The flag is set before the build runs, so it is stored even if building throws.
        data.putBoolean("VetturaRoadTest", true);
        // server.execute queues the build as a server task, so it runs outside the login event
        // handler.
        player.server.execute(() -> new RoadTestScene(player).build());
    }

    // Chooses what to build from the vettura.roadtest.only system property, read as a
    // comma-separated list. If every entry starts with circuit_, only the big circuit and its map
    // are built; all track_ builds only the test track; all marks_ builds only the markings.
    // Anything else builds the full scene, including an empty value or a mix such as
    // circuit_a,track_b. Each path sets built last.
    private void build ()
    {
        // The full scene and the markings start 10 blocks east of the player.
        final int x0 = ox + 10;

        // isEmpty is checked first because splitting an empty string yields one empty entry.
        if (!System.getProperty("vettura.roadtest.only", "").isEmpty()
                && Arrays.stream(System.getProperty(
                        "vettura.roadtest.only", "").split(","))
                .allMatch(v -> v.trim().startsWith("circuit_")))
        {
            // The circuit goes 1500 east and 600 south of the player. Its returned ground height,
            // not gy, is used for the map and recorded in built.
            final int sx = ox + 1500;
            final int sz = oz + 600;
            final int top = circuit(sx, sz);
            circuitMap(sx, top, sz);
            built = new int[] { sx, top, sz };
            return;
        }

        if (!System.getProperty("vettura.roadtest.only", "").isEmpty()
                && Arrays.stream(System.getProperty(
                        "vettura.roadtest.only", "").split(","))
                .allMatch(v -> v.trim().startsWith("track_")))
        {
            // The track goes 700 east and 400 south of the player, at the player's ground height
            // gy.
            final int sx = ox + 700;
            final int sz = oz + 400;
            track(sx, sz);
            built = new int[] { sx - 20, gy, sz };
            return;
        }

        // Only the markings, when nothing else is asked for.

        final String only = System.getProperty("vettura.roadtest.only", "");
        if (!only.isEmpty() && Arrays.stream(only.split(","))
                .allMatch(v -> v.trim().startsWith("marks_")))
        {
            // Only the markings path needs creative set here; the mode is put back straight after.
            final GameType keep = player.gameMode.getGameModeForPlayer();
            player.setGameMode(GameType.CREATIVE);
            markings(x0, oz - 150);
            player.setGameMode(keep);
            built = new int[] { x0, gy, oz };
            return;
        }

        // ground() clears the main area first; the slot layouts are built on the fresh ground.
        ground();
        // Eight slots in two rows of four.
        final int[][] slot = new int[8][];
        for (int i = 0; i < 8; i++)
        {
            // Slot i sits in column i % 4 and row i / 4, 34 blocks apart in x and 32 in z. Slot 5,
            // for example, is at (x0 + 34, oz - 34).
            slot[i] = new int[] { x0 + (i % 4) * 34, oz - 66 + (i / 4) * 32 };
        }

        // 1: a step.
        oneStep(slot[0][0], slot[0][1]);

        // 2: several steps.
        staircase(slot[1][0], slot[1][1]);

        // 3: steep steps.
        steepStairs(slot[2][0], slot[2][1]);

        // 4: a right angle on level ground.
        rightAngle(slot[3][0], slot[3][1], 0, Blocks.COBBLESTONE);

        // 5: a tee.
        tee(slot[4][0], slot[4][1]);

        // 6: the same right angle, 2 higher.
        rightAngle(slot[5][0], slot[5][1], 2, Blocks.COBBLESTONE);

        // 7: a wide bend.
        wideBend(slot[6][0], slot[6][1]);

        // 8: an S bend.
        sBend(slot[7][0], slot[7][1]);

        // The small loop, with straights at z oz + 12 and oz + 52. It and the slots above are
        // built before the player is switched to creative.
        circuit(x0, oz + 12, oz + 52);

        final GameType mode = player.gameMode.getGameModeForPlayer();
        player.setGameMode(GameType.CREATIVE);

        // The planner layouts run east of x0: free roads at x0, odd roads 160 further east,
        // template roads 270 further.
        freeRoad(x0, oz);
        oddRoads(x0 + 160, oz);
        templateRoads(x0 + 270, oz);

        // raceTemplate is assigned even when the race track returns null. The hill track needs the
        // template and is skipped in that case.
        final RoadTemplate race = raceTrack(x0 + 270, oz + 80);
        raceTemplate = race;
        if (race != null)
        {
            hillTrack(x0 + 270, oz + 300, race);
        }

        // The markings go 150 north of the player, away from the slots.
        markings(x0, oz - 150);

        player.setGameMode(mode);

        player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "Vettura road test scene built"), false);

        built = new int[] { x0, gy, oz };
    }

    /** Roads with painted lines, stamps and the marker tool, on cleared ground. */
    private void markings (final int mx, final int mz)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Clears x from mx - 4 to mx + 132 and z from mz - 114 to mz + 52: air up to gy + 14,
        // grass at gy - 1, dirt from gy - 4 to gy - 2.
        for (int x = mx - 4; x <= mx + 132; x++)
        {
            for (int z = mz - 114; z <= mz + 52; z++)
            {
                for (int y = gy; y <= gy + 14; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 4; y <= gy - 2; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }

        // All roads here are grey concrete. w and y are id prefixes for the white and yellow
        // lines.
        final BlockState grey = Blocks.GRAY_CONCRETE.defaultBlockState();
        final String w = "vettura:line/white_";
        final String y = "vettura:line/yellow_";

        // A long straight.
        final int az = mz - 30;

        // A straight from (mx + 4, az) to (mx + 124, az), width 8, with a double yellow at offset
        // 0 and edges given 0.3. As everywhere in this class, each far end faces back along its
        // piece. The wide bend below ends facing (0, -1), so it arrives heading south after
        // leaving heading east. The slope climbs 8 over 50 blocks.
        lined(new RoadSurvey.End(mx + 4, gy, az, 1, 0, 8, grey),
              new RoadSurvey.End(mx + 124, gy, az, -1, 0, 8, grey),
              List.of(RoadMark.Line.middle(y + "double", 0)),
              RoadMark.Line.edges(w + "edge", 0.3));

        // A wide bend with lane lines.
        lined(new RoadSurvey.End(mx + 4, gy, mz, 1, 0, 14, grey),
              new RoadSurvey.End(mx + 44, gy, mz + 40, 0, -1, 14, grey),
              List.of(RoadMark.Line.middle(y + "double", 0),
                      RoadMark.Line.middle(w + "dashed_short", 3.5),
                      RoadMark.Line.middle(w + "dashed_short", -3.5)),
              RoadMark.Line.edges(w + "edge", 0.3));

        // A slope.
        lined(new RoadSurvey.End(mx + 60, gy, mz + 10, 1, 0, 6, grey),
              new RoadSurvey.End(mx + 110, gy + 8, mz + 10, -1, 0, 6, grey),
              List.of(RoadMark.Line.middle(w + "dashed_long", 0)),
              RoadMark.Line.edges(w + "edge", 0.3));

        // A straight running north to south.
        lined(new RoadSurvey.End(mx + 40, gy, mz - 58, 0, 1, 8, grey),
              new RoadSurvey.End(mx + 40, gy, mz - 6, 0, -1, 8, grey),
              List.of(RoadMark.Line.middle(w + "dashed_short", 0)),
              RoadMark.Line.edges(w + "edge", 0.3));

        // Eight zebra bars one block apart, from az - 3.5 to az + 3.5. At yaw -90, stamp() gives
        // forward (1, 0) and across (0, 1), so each bar is 0.5 wide in z and 5 long in x. The bar
        // at az - 3.5 lands on road cells in row az - 4 from mx + 17 to mx + 22.
        for (int i = 0; i < 8; i++)
        {
            stamp("vettura:stamp/zebra_bar", mx + 20, az - 3.5 + i, -90, 0.25, 2.5);
        }

        // Four squares at mx + 70, one block wide in z and half a block long in x, covering rows
        // az + 0.5 to az + 3.5: the half of the 8-wide road south of its middle.
        for (int i = 0; i < 4; i++)
        {
            stamp("vettura:stamp/stop_line", mx + 70, az + 0.5 + i, -90, 0.5, 0.25);
        }

        // Arrows at yaw -90 point east and sit at az + 2, south of the middle. Those at yaw 90 get
        // forward (-1, 0), point west and sit at az - 2.
        stamp("vettura:stamp/arrow_straight", mx + 64, az + 2, -90, 0.75, 2.5);
        stamp("vettura:stamp/arrow_left", mx + 56, az + 2, -90, 0.75, 2.5);
        stamp("vettura:stamp/arrow_straight_right", mx + 48, az + 2, -90, 0.75, 2.5);
        stamp("vettura:stamp/arrow_uturn", mx + 90, az - 2, 90, 0.75, 2.5);
        stamp("vettura:stamp/arrow_right", mx + 100, az - 2, 90, 0.75, 2.5);

        // Roads marked by the planner's own marking options.

        tooled(new RoadSurvey.End(mx + 112, gy, mz - 60, 0, 1, 14, grey),
               new RoadSurvey.End(mx + 112, gy, az, 0, -1, 14, grey),
               new RoadMarkOptions(6, true, true, 1));

        // A narrow quarter turn, width 6, from (mx + 72, mz - 8) heading east to (mx + 90, az).
        // Its far end faces (0, 1), so the road arrives heading north.
        tooled(new RoadSurvey.End(mx + 72, gy, mz - 8, 1, 0, 6, grey),
               new RoadSurvey.End(mx + 90, gy, az, 0, 1, 6, grey),
               new RoadMarkOptions(1, true, true, 1));

        // marker() and templated() use their own spots inside this cleared area.
        marker(mx, mz, az);

        templated(mx, mz);
    }

    /**
     * A short marked stretch, taken as a template, saved and loaded again,
     * then laid round a bend and up a slope.
     */
    private void templated (final int mx, final int mz)
    {
        final BlockState black = Blocks.BLACK_CONCRETE.defaultBlockState();

        // The sample is 6 blocks along x and 10 across z: black concrete at gy - 1 from (x0, z0)
        // to (x0 + 5, z0 + 9).
        final int x0 = mx + 46;
        final int z0 = mz - 46;

        for (int x = x0; x < x0 + 6; x++)
        {
            for (int z = z0; z < z0 + 10; z++)
            {
                level.setBlock(new BlockPos(x, gy - 1, z), black, 2);
            }
        }

        // east is the turn passed to drawn and stamped here. Each line has length 6, so drawn
        // makes 7 hits, from x0 to x0 + 6.
        final int east = 12;
        // The double yellow runs on z0 + 5, the boundary between the two 5-wide halves. The dashes
        // at z0 + 2.5 and z0 + 7.5 sit in the middle of each half.
        drawn(new RoadMarker.Brush("vettura:line/yellow_double", -0.25, 0.25, 0),
                x0, z0 + 5, east, 6);

        final RoadMarker.Brush dashed = new RoadMarker.Brush(
                "vettura:line/white_dashed_short", -0.07, 0.1, 0);
        drawn(dashed, x0, z0 + 2.5, east, 6);
        drawn(dashed, x0, z0 + 7.5, east, 6);

        stamped("vettura:stamp/arrow_straight", x0 + 3, z0 + 6.25, east);
        // A short solid line at turn 0 from (x0 + 1.5, z0 + 5.5), 4 long, beside the arrow.
        drawn(new RoadMarker.Brush("vettura:line/white_solid", -0.07, 0.1, 0),
                x0 + 1.5, z0 + 5.5, 0, 4);

        // A one-row slice at x0 across all ten columns, used only to log its span and found
        // period. The template itself is taken from the fixed box below.
        final RoadTemplateSlice slice = RoadTemplateSlice.of(level,
                new BlockPos(x0, gy - 1, z0), new BlockPos(x0, gy - 1, z0 + 9), 1, 0);
        if (slice != null)
        {
            final RoadTemplateSlice.Period per = slice.period(level);
            Vettura.LOGGER.info("road test: marked template's stretch {} repeats in {} (found {})",
                    slice.span(), per.length(), per.found());
        }

        // The box runs from (x0, gy - 1, z0) to (x0 + 5, gy, z0 + 9). It covers the concrete layer
        // plus the layer above it, six rows long and ten wide.
        final RoadTemplate.Taken taken = RoadTemplate.take(level,
                new BlockPos(x0, gy - 1, z0), new BlockPos(x0 + 5, gy, z0 + 9),
                1, "marked");
        if (taken.template() == null)
        {
            Vettura.LOGGER.warn("road test: marked template not taken: {}",
                    net.minecraft.network.chat.Component
                            .translatable(taken.problem(), taken.args()).getString());
            return;
        }
        // Round trip through save and load.
        final RoadTemplate t = RoadTemplate.load(taken.template().save(),
                level.holderLookup(Registries.BLOCK));
        // Stops on a failed load. Everything laid below uses the reloaded t, so the save and load
        // round trip is what shows up on the ground.
        if (t == null)
        {
            Vettura.LOGGER.warn("road test: marked template did not load again");
            return;
        }

        final StringBuilder what = new StringBuilder();
        // along() selects the label, either runs on or once, for each mark in the log.
        for (final RoadTemplate.Mark m : t.marks())
        {
            what.append(' ').append(m.id()).append(m.along() ? " (runs on)" : " (once)");
        }
        Vettura.LOGGER.info("road test: marked template {} x {} x {}, {} markings after save and load:{}",
                t.width, t.length, t.height, t.marks().size(), what);

        // Round a bend.
        final RoadSurvey.End a = new RoadSurvey.End(mx + 8, gy, mz - 104, 1, 0, t.width, t.main());
        // From (mx + 8, mz - 104) heading east to (mx + 46, mz - 68). b faces (0, -1), so the road
        // arrives heading south, a quarter turn.
        final RoadSurvey.End b = new RoadSurvey.End(mx + 46, gy, mz - 68, 0, -1, t.width, t.main());
        Vettura.LOGGER.info("road test: marked template round a bend: {}",
                RoadBuilder.bend(player, level, RoadPlan.bend(a, b), t.main(),
                        List.of(a, b), null, t, 0).getString());

        // Up a slope.
        final RoadSurvey.End c = new RoadSurvey.End(mx + 64, gy, mz - 104, 1, 0, t.width, t.main());
        // 60 blocks east and 6 up, a 10% average. Both pieces start at phase 0, so each begins the
        // template pattern afresh.
        final RoadSurvey.End d = new RoadSurvey.End(mx + 124, gy + 6, mz - 104, -1, 0, t.width, t.main());
        Vettura.LOGGER.info("road test: marked template up a slope: {}",
                RoadBuilder.bend(player, level, RoadPlan.bend(c, d), t.main(),
                        List.of(c, d), null, t, 0).getString());
    }

    /** Lines and stamps painted as the marker tool paints them, and one erased again. */
    private void marker (final int mx, final int mz, final int az)
    {
        final RoadMarker.Brush solid = new RoadMarker.Brush(
                "vettura:line/white_solid", -0.07, 0.1, 0);
        // Six short lines at mz - 55, three blocks apart, each at turn 1 and 5 long, so drawn
        // makes 6 hits for each. Then one more line at turn 4, 17 long.
        for (int i = 0; i < 6; i++)
        {
            drawn(solid, mx + 58 + 3 * i, mz - 55, 1, 5);
        }
        drawn(solid, mx + 74, mz - 55, 4, 17);

        stamped("vettura:stamp/arrow_left", mx + 84, mz - 48, 2);
        stamped("vettura:stamp/arrow_straight", mx + 92, mz - 50, 1);

        final RoadMarker.Brush yellow = new RoadMarker.Brush(
                "vettura:line/yellow_solid", -0.07, 0.1, 0);
        // Three yellow lines at turn 2 near the start of the long straight, two blocks apart, each
        // on az + 0.5.
        for (int i = 0; i < 3; i++)
        {
            drawn(yellow, mx + 7 + 2 * i, az + 0.5, 2, 4);
        }

        stamped("vettura:stamp/arrow_straight", mx + 30, az - 2, 5);

        // Oil stains at several turns.
        final RoadMarker.Brush oil = new RoadMarker.Brush(
                "vettura:stamp/oil_stain_black", -0.5, 0.5, 0.5);
        // Each stain is {x, z, turn}. The turn is cast to int when painted.
        final double[][] stains = {
            {mx + 13.3, az - 2.2, 3}, {mx + 15.1, az - 1.4, 9},
            {mx + 17.2, az + 0.1, 14}, {mx + 19.4, az + 1.6, 6},
            {mx + 16.0, az + 5.3, 1}
        };
        for (final double[] st : stains)
        {
            final Vec3 hit = new Vec3(st[0], gy, st[1]);
            // The cell is the block under the hit, found with BlockPos.containing, which floors
            // fractional coordinates.
            RoadMarker.paint(level, BlockPos.containing(st[0], gy - 1, st[1]),
                    hit, st[0], st[1], (int) st[2], oil);
        }

        // A square of white concrete to paint crossing lines on.
        for (final BlockPos q : BlockPos.betweenClosed(
                mx + 96, gy - 1, mz - 58, mx + 110, gy - 1, mz - 44))
        {
            // A 15 by 15 white concrete square, mx + 96 to mx + 110 by mz - 58 to mz - 44,
            // replacing the top ground block.
            level.setBlock(q, Blocks.WHITE_CONCRETE.defaultBlockState(), 2);
        }

        // The dashes brush takes two more values than the others; what they mean is up to
        // RoadMarker.
        final RoadMarker.Brush twice = new RoadMarker.Brush(
                "vettura:line/yellow_double", -0.25, 0.25, 0);
        final RoadMarker.Brush dashes = new RoadMarker.Brush(
                "vettura:line/white_dashed_short", -0.08, 0.08, 0, 7.5, 0.75);

        // Lines at assorted turns and lengths on the white square. A length of 0 still paints
        // once, because drawn loops from 0 to length inclusive.
        drawn(twice, mx + 98, mz - 57, 1, 8);
        drawn(dashes, mx + 101, mz - 57, 0, 11);
        drawn(solid, mx + 103, mz - 57, 15, 0);

        drawn(twice, mx + 103, mz - 53, 3, 0);
        drawn(dashes, mx + 103, mz - 49, 2, 0);
        stamped("vettura:stamp/arrow_left", mx + 106, mz - 54, 0);
        stamped("vettura:stamp/arrow_uturn", mx + 108, mz - 48, 1);
        stamped("vettura:stamp/arrow_straight_right", mx + 100, mz - 47, 6);

        drawn(twice, mx + 113, mz - 57, 1, 0);
        drawn(dashes, mx + 115, mz - 57, 3, 0);
        drawn(twice, mx + 113, mz - 52, 0, 6);
        drawn(dashes, mx + 116, mz - 52, 15, 12);

        // A stamp painted and erased, counting the marking blocks left.
        final int laid = stamped("vettura:stamp/arrow_uturn", mx + 60, mz - 42, 3);
        // The erase hit is at (mx + 60.2, mz - 41.8), inside the stamp's anchor cell and 0.2 off
        // the anchor in each axis.
        final boolean gone = RoadMarker.erase(level,
                new BlockPos(mx + 60, gy - 1, mz - 42),
                new Vec3(mx + 60.2, gy, mz - 41.8));
        // Counts road marking blocks at height gy in a 17 by 13 box around the stamp, mx + 52 to
        // mx + 68 by mz - 48 to mz - 36.
        int left = 0;
        for (final BlockPos q : BlockPos.betweenClosed(
                mx + 52, gy, mz - 48, mx + 68, gy, mz - 36))
        {
            if (level.getBlockState(q).is(VetturaBlocks.ROAD_MARKING.get()))
            {
                left++;
            }
        }
        Vettura.LOGGER.info("road test: marker, a stamp on {} cells erased ({}), {} marking blocks left",
                laid, gone, left);
    }

    /** A line painted from {x, z} in way {@code rot}, one step per block. */
    private void drawn (final RoadMarker.Brush brush, final double x, final double z,
            final int rot, final int length)
    {
        // way(rot) gives the step per block for that turn. Each hit is i steps from (x, z), and
        // every hit passes the same origin and turn to paint.
        final double[] f = RoadMarker.way(rot);
        int cells = 0;
        // The loop is inclusive: a length of n paints n + 1 times, at offsets 0 to n.
        for (int i = 0; i <= length; i++)
        {
            final Vec3 hit = new Vec3(x + f[0] * i, gy, z + f[1] * i);
            // The target cell is the block under the hit, at gy - 1, while the hit itself is on
            // top at gy. paint's return values are summed as cell uses.
            cells += RoadMarker.paint(level,
                    BlockPos.containing(hit.x, gy - 1, hit.z),
                    hit, x, z, rot, brush);
        }
        Vettura.LOGGER.info("road test: marker, {} turned {} for {}: {} cell uses",
                brush.id(), rot, length, cells);
    }

    /** One stamp painted at {x, z}; returns the cells it landed on. */
    private int stamped (final String id, final double x, final double z, final int rot)
    {
        // The hit and the origin are the same point, so the stamp is anchored where it is clicked.
        final Vec3 hit = new Vec3(x, gy, z);
        // Every stamp here uses the same brush numbers; only the id and turn vary.
        final int cells = RoadMarker.paint(level,
                BlockPos.containing(x, gy - 1, z), hit, x, z, rot,
                new RoadMarker.Brush(id, -0.75, 0.75, 2.5));
        Vettura.LOGGER.info("road test: marker, {} turned {}: {} cells", id, rot, cells);
        return cells;
    }

    /** A bend built with the planner's marking options. */
    private void tooled (final RoadSurvey.End from, final RoadSurvey.End to,
            final RoadMarkOptions marks)
    {
        // The plan is made once and used for the meets query, the build and the arrow count.
        final RoadPlan plan = RoadPlan.bend(from, to);
        // meets is computed before the bend is built, so it sees only the pieces RoadPieces
        // already holds. Its two values are logged against the plan's length.
        final double[] meet = RoadBuilder.meets(level, plan, RoadPieces.of(level));
        // No leg and no template; the marks options go last.
        final Component result = RoadBuilder.bend(player, level, plan,
                from.material(), List.of(from, to), null, null, 0, marks);
        // marks.paint is called again here only to count its stamps for the log.
        Vettura.LOGGER.info("road test: markings, the planner's {}: meets {} / {} of {}, {} arrows: {}",
                marks, meet[0], meet[1], plan.length(),
                marks.paint(plan, meet[0], meet[1]).stamps().size(), result.getString());
    }

    /** A bend built with the given middle and edge lines. */
    private void lined (final RoadSurvey.End from, final RoadSurvey.End to,
            final List<RoadMark.Line> middle, final List<RoadMark.Line> edges)
    {
        // middle is copied so the caller's list, a List.of in every call here, is left unchanged.
        // The edge lines are appended after it.
        final List<RoadMark.Line> lines = new java.util.ArrayList<>(middle);
        lines.addAll(edges);
        // The Paint gets the combined lines and an empty list of stamps.
        final Component result = RoadBuilder.bend(player, level,
                RoadPlan.bend(from, to),
                from.material(), List.of(from, to), null, null, 0,
                new RoadMark.Paint(lines, List.of()));
        Vettura.LOGGER.info("road test: markings, {} lines: {}",
                lines.size(), result.getString());
    }

    /**
     * A stamp added straight to the road cells it covers, turned by
     * {@code yaw}; each cell gets its corners in the stamp's frame.
     */
    private void stamp (final String id, final double ax, final double az,
            final float yaw, final double halfAcross, final double halfAlong)
    {
        // Follows Minecraft's yaw convention: forward is (-sin yaw, cos yaw), so 0 faces south
        // (+z) and -90 east (+x). The across axis (rx, rz) = (-fz, fx) is forward turned a
        // quarter.
        final double fx = -Math.sin(Math.toRadians(yaw));
        final double fz = Math.cos(Math.toRadians(yaw));
        final double rx = -fz;
        final double rz = fx;
        int cells = 0;
        // Only cells within 4 blocks of the anchor's block, in x and z, are considered.
        for (int x = (int) Math.floor(ax) - 4; x <= (int) Math.floor(ax) + 4; x++)
        {
            for (int z = (int) Math.floor(az) - 4; z <= (int) Math.floor(az) + 4; z++)
            {
                RoadShapeBlockEntity road = null;
                // Looks for a road cell at gy first, then at gy - 1, and stops at the first one
                // found. Columns without one are skipped.
                for (int dy = 0; dy >= -1 && road == null; dy--)
                {
                    if (level.getBlockEntity(new BlockPos(x, gy + dy, z))
                            instanceof RoadShapeBlockEntity r)
                    {
                        road = r;
                    }
                }
                if (road == null)
                {
                    continue;
                }
                // The cell's corners in the stamp's frame, and their bounds.
                final float[] at = new float[8];
                // Bounds start at plus or minus 9, beyond any corner of the searched cells, so the
                // first corner always replaces them. They then track the cell's extent in the
                // stamp's frame.
                double x0 = 9, x1 = -9, y0 = 9, y1 = -9;
                final double[][] corner = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
                for (int k = 0; k < 4; k++)
                {
                    final double dx = x + corner[k][0] - ax;
                    final double dz = z + corner[k][1] - az;
                    // at holds each corner as (across, along): the corner's offset from the anchor
                    // projected onto r and onto f.
                    at[2 * k] = (float) (dx * rx + dz * rz);
                    at[2 * k + 1] = (float) (dx * fx + dz * fz);
                    x0 = Math.min(x0, at[2 * k]);
                    x1 = Math.max(x1, at[2 * k]);
                    y0 = Math.min(y0, at[2 * k + 1]);
                    y1 = Math.max(y1, at[2 * k + 1]);
                }
                // A cell is skipped when its extent lies wholly outside the stamp's rectangle,
                // with 0.001 slack so cells that only touch an edge are left out. For a bar at az
                // - 3.5 with halfAcross 0.25, row z = az - 5 has an across range of -1.5 to -0.5,
                // and -0.5 <= -0.249, so that row is skipped.
                if (x0 >= halfAcross - 0.001 || x1 <= -halfAcross + 0.001
                        || y0 >= halfAlong - 0.001 || y1 <= -halfAlong + 0.001)
                {
                    continue;
                }
                final List<RoadMark> marks = new ArrayList<>();
                // The new mark goes first, ahead of the cell's existing marks, with 0 as its
                // second value and its corners in the stamp's frame.
                marks.add(new RoadMark(id, 0, at));
                marks.addAll(road.marks());
                road.setMarks(marks);
                // Counts only the cells the stamp was added to.
                cells++;
            }
        }
        Vettura.LOGGER.info("road test: markings, {} on {} cells", id, cells);
    }

    /** Clears the ground of the main scene: air above, grass on top, dirt below. */
    private void ground ()
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // x from ox + 6 to ox + LENGTH and z from oz - HALF to oz + HALF: air up to gy + CLEAR,
        // grass at gy - 1, dirt three deep below it.
        for (int x = ox + 6; x <= ox + LENGTH; x++)
        {
            for (int z = oz - HALF; z <= oz + HALF; z++)
            {
                for (int y = gy; y <= gy + CLEAR; y++)
                {
                    // Flag 18 sends the change to clients and skips neighbour shape updates while
                    // so many blocks change.
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 4; y <= gy - 2; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }
    }

    // Fills a box of one block type. Each pair of bounds is taken min to max, so corners can come
    // in either order. The box runs from gy - 1 up to gy - 1 + rise: rise 0 replaces the grass
    // top, and rise 1 adds a block at gy, one step up.
    private void road (final net.minecraft.world.level.block.Block block,
                       final int x0, final int x1, final int z0, final int z1,
                       final int rise)
    {
        final BlockState s = block.defaultBlockState();
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
        {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
            {
                for (int y = gy - 1; y <= gy - 1 + rise; y++)
                {
                    // Flag 2 sends the change to clients without updating neighbour blocks.
                    level.setBlock(new BlockPos(x, y, z), s, 2);
                }
            }
        }
    }

    /** 1: A step. */
    private void oneStep (final int sx, final int sz)
    {
        // Ten blocks at ground level, then ten one block up, all 4 wide: a single step at sx + 10.
        road(Blocks.STONE_BRICKS, sx, sx + 9, sz, sz + 3, 0);
        road(Blocks.STONE_BRICKS, sx + 10, sx + 19, sz, sz + 3, 1);
    }

    /** 2: Several steps. */
    private void staircase (final int sx, final int sz)
    {
        // Heights 0, 1, 2 and 3 over runs of 6, 3, 3 and 6 blocks, 18 in all, so the middle steps
        // are three blocks apart.
        road(Blocks.COBBLESTONE, sx, sx + 5, sz, sz + 3, 0);
        road(Blocks.COBBLESTONE, sx + 6, sx + 8, sz, sz + 3, 1);
        road(Blocks.COBBLESTONE, sx + 9, sx + 11, sz, sz + 3, 2);
        road(Blocks.COBBLESTONE, sx + 12, sx + 17, sz, sz + 3, 3);
    }

    /** 3: Steep steps, one block each. */
    private void steepStairs (final int sx, final int sz)
    {
        road(Blocks.POLISHED_ANDESITE, sx, sx + 5, sz, sz + 3, 0);
        // For k = 1 to 3, a one-block-long column one higher, at sx + 6, sx + 7 and sx + 8: a rise
        // of one block per block.
        for (int k = 1; k <= 3; k++)
        {
            road(Blocks.POLISHED_ANDESITE, sx + 5 + k, sx + 5 + k, sz, sz + 3, k);
        }

        // A landing at the top.
        road(Blocks.POLISHED_ANDESITE, sx + 9, sx + 14, sz, sz + 3, 3);
    }

    /** 4 and 6: A right angle, raised by {@code rise} or not. */
    private void rightAngle (final int sx, final int sz, final int rise,
                             final net.minecraft.world.level.block.Block block)
    {
        // A 4-wide strip running south for 10 blocks, then a 4-wide strip running east for 12
        // blocks at z sz + 16 to sz + 19, raised by rise. The two ends are left 6 blocks apart in
        // both x and z for a bend to join them.
        road(block, sx, sx + 3, sz, sz + 9, 0);
        road(block, sx + 10, sx + 21, sz + 16, sz + 19, rise);
    }

    /** 5: A tee. */
    private void tee (final int sx, final int sz)
    {
        // A 26-long bar, and a 4-wide stem at sx + 11 to sx + 14, centred on the bar's middle at
        // sx + 12.5. The z gap from sz + 4 to sz + 9 is left open.
        road(Blocks.STONE_BRICKS, sx, sx + 25, sz, sz + 3, 0);
        road(Blocks.STONE_BRICKS, sx + 11, sx + 14, sz + 10, sz + 19, 0);
    }

    /** 7: Two wide road ends for a wide bend. */
    private void wideBend (final int sx, final int sz)
    {
        // Two 8 by 8 squares, the second offset 14 in x and 16 in z.
        road(Blocks.STONE_BRICKS, sx, sx + 7, sz, sz + 7, 0);
        road(Blocks.STONE_BRICKS, sx + 14, sx + 21, sz + 16, sz + 23, 0);
    }

    /** 8: Two road ends offset for an S bend. */
    private void sBend (final int sx, final int sz)
    {
        // Two 4-wide ends offset 10 in x, with 10 blocks of z between them: the first runs to sz +
        // 7 and the second starts at sz + 18.
        road(Blocks.COBBLESTONE, sx, sx + 3, sz, sz + 7, 0);
        road(Blocks.COBBLESTONE, sx + 10, sx + 13, sz + 18, sz + 27, 0);
    }

    /**
     * A small loop: two straights joined by bends, one with a raised deck
     * reached by ramps, and a pickup parked on it ready to drive.
     */
    private void circuit (final int x0, final int z1, final int z2)
    {
        final net.minecraft.world.level.block.Block concrete = Blocks.GRAY_CONCRETE;
        // a and b are the straights' west and east x, 89 apart. Both straights are 8 wide, at z1
        // to z1 + 7 and z2 to z2 + 7.
        final int a = x0 + 20;
        final int b = x0 + 89 + 20;

        road(concrete, a, b, z1, z1 + 7, 0);
        road(concrete, a, b, z2, z2 + 7, 0);
        // The deck on the first straight: runs of 4 blocks rising 1, 2 and 3 from x0 + 40, and
        // runs falling from x0 + 52 back to 1 at x0 + 60 to x0 + 63. A 3-high top from x0 + 48 to
        // x0 + 55 joins them.
        for (int k = 1; k <= 3; k++)
        {
            road(concrete, x0 + 16 + 20 + 4 * k, x0 + 16 + 23 + 4 * k, z1, z1 + 7, k);
            road(concrete, x0 + 64 - 4 * k, x0 + 67 - 4 * k, z1, z1 + 7, k);
        }
        road(concrete, x0 + 48, x0 + 55, z1, z1 + 7, 3);

        // The ramps go on the straight's middle row, z1 + 4: one at x0 + 39, just before the first
        // rise, sloping east, and one at x0 + 64, just after the last step, sloping west.
        final int mid = z1 + 4;
        slope(x0 + 16 + 23, mid, Direction.EAST);
        slope(x0 + 64, mid, Direction.WEST);

        // Each bend joins the two straights' ends found on the middle rows, z1 + 4 and z2 + 4, at
        // b and then at a.
        bend(b, z1 + 4, b, z2 + 4);
        bend(a, z1 + 4, a, z2 + 4);

        // A white line across the second straight.
        road(Blocks.WHITE_CONCRETE, x0 + 70, x0 + 70, z2, z2 + 7, 0);

        // The pickup stands on the second straight's middle at x0 + 74, just past the white line
        // at x0 + 70. It is added after everything under it is built.
        final PickupTruckEntity truck = PickupTruckEntity.create(level,
                new Vec3(x0 + 74, gy, z2 + 4), 90.0f);
        // A full tank and the key at the ignition spot, so it can be driven straight away.
        truck.setFuel(truck.tank());
        truck.setKeySpot(CabStowage.KeySpot.IGNITION);
        level.addFreshEntity(truck);
    }

    /**
     * Roads laid with the road planner over uneven ground: a dirt hump,
     * a pit, a stone block and a chest, one click per leg.
     */
    private void freeRoad (final int x0, final int oz)
    {
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockState stone = Blocks.STONE.defaultBlockState();

        // A dirt hump.
        for (int x = x0 + 8; x <= x0 + 14; x++)
        {
            for (int z = oz - 1; z <= oz + 6; z++)
            {
                // h is 3 at x0 + 11 and falls by one per block in each direction: columns of 0, 1,
                // 2, 3, 2, 1, 0 dirt blocks from x0 + 8 to x0 + 14.
                final int h = 3 - Math.abs(x - (x0 + 11));
                for (int y = gy; y < gy + h; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), dirt, 2);
                }
            }
        }

        // A pit.
        for (int x = x0 + 18; x <= x0 + 24; x++)
        {
            for (int z = oz - 1; z <= oz + 6; z++)
            {
                // The pit removes gy - 4 to gy - 1, grass included, for x0 + 18 to x0 + 24.
                for (int y = gy - 4; y <= gy - 1; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        // A stone block.
        for (int x = x0 + 70; x <= x0 + 74; x++)
        {
            for (int z = oz - 1; z <= oz + 4; z++)
            {
                // The stone block fills gy to gy + 2, so its top is at gy + 2, where the fourth
                // click lands.
                for (int y = gy; y <= gy + 2; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), stone, 2);
                }
            }
        }

        // A chest at ground level, in place of the grass at (x0 + 20, oz - 5).
        level.setBlock(new BlockPos(x0 + 20, gy - 1, oz - 5), Blocks.CHEST.defaultBlockState(), 2);

        // The player's hands are put back afterwards.
        final ItemStack main = player.getMainHandItem().copy();
        final ItemStack off = player.getOffhandItem().copy();
        final ItemStack planner = new ItemStack(VetturaItems.ROAD_PLANNER.get());
        // A new planner stack set to width 4 goes in the main hand.
        RoadPlannerItem.setWidth(planner, 4);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, planner);

        // Polished andesite goes in the off hand while the planner is used.
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                new ItemStack(Blocks.POLISHED_ANDESITE));

        // Clicks: {x, y, z, facing}.
        final int[][] legs = {
            {x0 + 2, gy - 1, oz + 2, 6},
            {x0 + 28, gy - 1, oz + 2, 6},
            {x0 + 50, gy - 1, oz + 6, 6},
            {x0 + 72, gy + 2, oz + 1, 6},
            {x0 + 100, gy - 1, oz + 1, 6},
            {x0 + 112, gy - 1, oz + 7, 7},
            {x0 + 113, gy - 1, oz + 4, 2}
        };
        // Each click hits the top face at the block's centre, y + 1. target() is asked first with
        // the same arguments, only to describe what the click would do; use() then makes the real
        // click.
        for (final int[] leg : legs)
        {
            final BlockHitResult hit = new BlockHitResult(
                    new Vec3(leg[0] + 0.5, leg[1] + 1, leg[2] + 0.5), Direction.UP,
                    new BlockPos(leg[0], leg[1], leg[2]), false);
            final RoadPlannerItem.Target t = RoadPlannerItem.target(player, hit, leg[3],
                    false, RoadPlannerItem.piecesOf(level), null);
            String what = t == null ? "nothing" : t.getClass().getSimpleName();
            // For a Bend target, its cell count and any problem text are added to the log line.
            if (t instanceof RoadPlannerItem.Bend b)
            {
                final net.minecraft.network.chat.Component why = RoadBuilder.problem(level, b.plan());
                what += " " + b.plan().cells.size() + " cells" + (why != null ? ", " + why.getString() : "");
            }
            RoadPlannerItem.use(player, hit, leg[3], false);
            Vettura.LOGGER.info("road test: free road at {} {} {} facing {}: {}",
                    leg[0], leg[1], leg[2], leg[3], what);
        }

        // The copies taken at the start go back into both hands.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, main);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, off);
    }

    /**
     * Odd roads laid with the planner: chains of legs of many widths,
     * widened roads, and branches off a bend.
     */
    private void oddRoads (final int ex, final int oz)
    {
        final net.minecraft.world.level.block.state.BlockState air = Blocks.AIR.defaultBlockState();
        final net.minecraft.world.level.block.state.BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final net.minecraft.world.level.block.state.BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Clears ex - 6 to ex + 96 by oz - 44 to oz + 116, with dirt from gy - 8 to gy - 2 under
        // the grass.
        for (int x = ex - 6; x <= ex + 96; x++)
        {
            for (int z = oz - 44; z <= oz + 116; z++)
            {
                for (int y = gy; y <= gy + 14; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 8; y <= gy - 2; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }

        // A pit and a stone block in the way.
        for (int x = ex + 40; x <= ex + 47; x++)
        {
            // The pit removes gy - 3 to gy - 1 for ex + 40 to ex + 47 by oz + 3 to oz + 13.
            for (int z = oz + 3; z <= oz + 13; z++)
            {
                for (int y = gy - 3; y <= gy - 1; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 2);
                }
            }
        }
        for (int x = ex + 60; x <= ex + 64; x++)
        {
            for (int z = oz + 5; z <= oz + 11; z++)
            {
                // The stone block stands 4 high, gy to gy + 3, so its top face is at g + 4, where
                // one chain climbs onto it.
                for (int y = gy; y <= gy + 3; y++)
                {
                    level.setBlock(p.set(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }

        final net.minecraft.world.item.ItemStack main = player.getMainHandItem().copy();
        final net.minecraft.world.item.ItemStack off = player.getOffhandItem().copy();
        final net.minecraft.world.item.ItemStack planner = new net.minecraft.world.item.ItemStack(
                com.ixrebex.vettura.registry.VetturaItems.ROAD_PLANNER.get());
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, planner);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                new net.minecraft.world.item.ItemStack(Blocks.POLISHED_ANDESITE));

        // g is the ground block's y; clicks on flat ground use it.
        final int g = gy - 1;

        // Chains of clicks: the first entry is the width, then {x, y, z, facing, lock}.
        final int[][][] chains = {
            {{1},
             {ex,        g, oz - 32, 7, 0},
             {ex + 10,   g, oz - 22, 6, 1},
             {ex + 18,   g, oz - 30, 5, 1},
             {ex + 27,   g, oz - 21, 7, 1}},
            {{16},
             {ex + 42, g, oz - 34, 7, 0},
             {ex + 74, g, oz - 12, 7, 1}},
            {{6},
             {ex,      g, oz - 4,  6, 0},
             {ex + 8,  g, oz + 1,  7, 1},
             {ex + 15, g, oz - 4,  5, 1},
             {ex + 22, g, oz + 2,  7, 1},
             {ex + 30, g, oz - 3,  6, 0}},
            {{4},
             {ex + 32, g,     oz + 8, 6, 0},
             {ex + 52, g,     oz + 8, 6, 0},
             {ex + 62, g + 4, oz + 8, 6, 0},
             {ex + 80, g,     oz + 8, 6, 0}},
            {{5},
             {ex,     g, oz + 26, 6, 0},
             {ex + 3, g, oz + 34, 2, 1}},
            {{3},
             {ex + 12, g, oz - 14, 0, 0},
             {ex + 12, g, oz + 14, 0, 0}},
            {{2},
             {ex + 30, g, oz + 26, 6, 0},
             {ex + 36, g, oz + 31, 6, 1}},
            {{8},
             {ex + 50,     g,     oz + 24, 6, 0},
             {ex + 70,     g + 2, oz + 38, 1, 1},
             {ex + 86, g,         oz + 22, 4, 0}}
        };
        // setStart(null) before each chain, so it doesn't continue from the previous chain's last
        // click. The width applies to every click in the chain.
        for (final int[][] chain : chains)
        {
            RoadPlannerItem.setStart(planner, null);
            RoadPlannerItem.setWidth(planner, chain[0][0]);
            // Entry 0 is the width, so the clicks start at index 1.
            for (int i = 1; i < chain.length; i++)
            {
                final int[] c = chain[i];
                final BlockHitResult hit = new BlockHitResult(
                        new Vec3(c[0] + 0.5, c[1] + 1, c[2] + 0.5), Direction.UP,
                        new BlockPos(c[0], c[1], c[2]), false);
                // The lock flag is passed to both target and use.
                final boolean lock = c[4] != 0;
                final RoadPlannerItem.Target t = RoadPlannerItem.target(
                        player, hit, c[3], lock,
                        RoadPlannerItem.piecesOf(level), null);
                String what = t == null ? "nothing" : t.getClass().getSimpleName();
                if (t instanceof RoadPlannerItem.Bend b)
                {
                    final net.minecraft.network.chat.Component why = RoadBuilder.problem(level, b.plan());
                    what += " " + b.plan().cells.size() + " cells"
                            + (why != null ? ", " + why.getString() : "");
                }
                RoadPlannerItem.use(player, hit, c[3], lock);
                // Logged coordinates are relative to ex, g and oz.
                Vettura.LOGGER.info("road test: odd road w{} at {} {} {} facing {}{}: {}",
                        chain[0][0], c[0] - ex, c[1] - g, c[2] - oz, c[3],
                        lock ? " lock" : "", what);
            }
        }

        // Roads to widen: the first entry is {width, widened width, side},
        // then the clicks. Each is laid twice; the second copy is widened.
        RoadPlannerItem.setStart(planner, null);
        // Each entry starts with {width, widened width, side}; side sets which side of the middle
        // the widening click lands on.
        final int[][][] widen = {
            {{1, 4, -1},
             {ex + 2,  g, oz + 50, 6, 0},
             {ex + 22, g, oz + 56, 6, 0},
             {ex + 40, g, oz + 50, 6, 0}},
            {{2, 6, -1},
             {ex + 52, g, oz + 48, 7, 0},
             {ex + 62, g, oz + 56, 6, 1},
             {ex + 74, g, oz + 52, 5, 1}}
        };
        for (final int[][] w : widen)
        {
            // Copy 0 is laid as given and copy 1 12 blocks further south. Only copy 1 is widened.
            for (int copy = 0; copy < 2; copy++)
            {
                RoadPlannerItem.setStart(planner, null);
                RoadPlannerItem.setWidth(planner, w[0][0]);
                for (int i = 1; i < w.length; i++)
                {
                    final int[] c = w[i];
                    // The second copy lies 12 blocks south of the first.
                    final BlockHitResult hit = new BlockHitResult(
                            new Vec3(c[0] + 0.5, c[1] + 1, c[2] + 0.5 + copy * 12),
                            Direction.UP,
                            new BlockPos(c[0], c[1], c[2] + copy * 12), false);
                    RoadPlannerItem.use(player, hit, c[3], c[4] != 0);
                }
                // The start is cleared after each copy so the two copies don't join.
                RoadPlannerItem.setStart(planner, null);
                if (copy != 0)
                {
                    // latest(uuid) is the last piece this player built. If it is missing or has no
                    // cells, a warning is logged and the widening is skipped.
                    final RoadPieces.Piece last = RoadPieces.of(level).latest(player.getUUID());
                    if (last == null || last.cells().isEmpty())
                    {
                        Vettura.LOGGER.warn("road test: widen: nothing built");
                        continue;
                    }
                    // The chain is looked up from the middle cell of that piece. Its first link's
                    // plan supplies the middle line.
                    final java.util.List<RoadPieces.Link> chain = RoadPieces.of(level)
                            .chain(last.cells().get(last.cells().size() / 2));

                    // A point just off the middle of the first piece, on the chosen side.
                    final java.util.List<net.minecraft.world.phys.Vec3> mid = chain.get(0).leg().plan().middle();
                    // The tangent comes from the points either side of the middle index.
                    final net.minecraft.world.phys.Vec3 a = mid.get(mid.size() / 2 - 1);
                    final net.minecraft.world.phys.Vec3 b = mid.get(mid.size() / 2 + 1);
                    final net.minecraft.world.phys.Vec3 m = mid.get(mid.size() / 2);
                    final double tx = b.x - a.x;
                    final double tz = b.z - a.z;
                    final double l = Math.hypot(tx, tz);
                    // The click point is 0.3 off the middle along (tz, -tx) / l times side. With
                    // side -1 on a road heading east, (tz, -tx) = (0, -1) flips to (0, 1), so the
                    // point is 0.3 to the south.
                    final net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
                            m.x + tz / l * 0.3 * w[0][2], m.y,
                            m.z - tx / l * 0.3 * w[0][2]);

                    // Before widen() builds its target, the planner is given the piece id and the
                    // width to widen to.
                    RoadPlannerItem.setWidenTo(planner, chain.get(0).id(), w[0][1]);
                    // The hit block is found 0.01 below the point, so a point on a block's top
                    // maps to that block and not the air above it.
                    final BlockHitResult hit = new BlockHitResult(at, Direction.UP,
                            BlockPos.containing(at.x, at.y - 0.01, at.z), false);
                    final RoadPlannerItem.Widen target = RoadPlannerItem.widen(
                            planner, hit, chain, null);
                    // A null target logs no widening instead of building.
                    final net.minecraft.network.chat.Component result = target == null
                            ? net.minecraft.network.chat.Component.literal("no widening")
                            : RoadBuilder.widen(player, level, target);
                    Vettura.LOGGER.info("road test: widen {} pieces from {} to {} (side {}): {}",
                            chain.size(), w[0][0], w[0][1],
                            target == null ? 0 : target.side(), result.getString());
                    // The widening is cleared, with id 0 and width 0, before the next road.
                    RoadPlannerItem.setWidenTo(planner, 0L, 0);
                }
            }
        }
        widenOverRunOff(planner, ex, g, oz);

        RoadPlannerItem.setStart(planner, null);
        // A grey bend to branch off.
        RoadPlannerItem.setWidth(planner, 6);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                new net.minecraft.world.item.ItemStack(Blocks.GRAY_CONCRETE));
        // Two clicks lay one grey bend, 6 wide, from (ex + 2, oz + 84) to (ex + 40, oz + 108). Its
        // start is cleared straight after.
        click(ex + 2, g, oz + 84, 6, false);
        click(ex + 40, g, oz + 108, 6, false);
        RoadPlannerItem.setStart(planner, null);

        // Branches off the bend, measured from its middle line.
        final RoadPieces.Piece bend = RoadPieces.of(level).latest(player.getUUID());
        // Branches are placed only if the latest piece has a leg to read the middle line from.
        if (bend != null && bend.leg() != null)
        {
            final java.util.List<net.minecraft.world.phys.Vec3> mid = bend.leg().plan().middle();
            // n is the number of middle points. The method reads the middle, the points two either
            // side of it for the tangent, and the quarter points n / 4 and 3n / 4.
            final int n = mid.size();
            final net.minecraft.world.phys.Vec3 m = mid.get(n / 2);
            final net.minecraft.world.phys.Vec3 a = mid.get(n / 2 - 2);
            final net.minecraft.world.phys.Vec3 b = mid.get(n / 2 + 2);
            final net.minecraft.world.phys.Vec3 q0 = mid.get(n / 4);
            final net.minecraft.world.phys.Vec3 q1 = mid.get(3 * n / 4);
            final double tx = b.x - a.x;
            final double tz = b.z - a.z;
            final double tl = Math.hypot(tx, tz);

            // The normal at the middle, turned toward the inside of the bend.
            double nx = -tz / tl;
            double nz = tx / tl;
            // The midpoint of the chord between the quarter points lies on the inside of a curve.
            // The sign of its offset along the normal (in) says which way is inside, and
            // multiplying by it turns the normal inward.
            final double in = Math.signum(((q0.x + q1.x) / 2 - m.x) * nx
                    + ((q0.z + q1.z) / 2 - m.z) * nz);
            nx *= in;
            nz *= in;

            // Each branch: {block, width, start across, start along, end across}.
            final Object[][] branches = {
                {Blocks.STONE_BRICKS, 3, 12.0, 0.0, 0.9},
                {Blocks.COBBLESTONE,  4, -15.0, 7.0, -2.2},
            };
            for (final Object[] br : branches)
            {
                final double across = (Double) br[2];
                final double along = (Double) br[3];
                final double to = (Double) br[4];
                // The start lies across blocks along the inward normal and along blocks along the
                // tangent, both measured from the middle; the end lies on the normal line only.
                // The stone-brick branch starts 12 inside and ends 0.9 inside, within the 6-wide
                // bend. The cobblestone branch starts 15 outside and 7 along, and ends 2.2
                // outside.
                final double sx = m.x + nx * across + tx / tl * along;
                final double sz = m.z + nz * across + tz / tl * along;
                final double ex2 = m.x + nx * to;
                final double ez2 = m.z + nz * to;
                player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                        new net.minecraft.world.item.ItemStack((Block) br[0]));
                RoadPlannerItem.setStart(planner, null);
                RoadPlannerItem.setWidth(planner, (Integer) br[1]);
                // The facing comes from the branch's own direction, start to end.
                final int facing = RoadSurvey.facing(ex2 - sx, ez2 - sz);
                // The start is clicked on the whole block under it at ground level g. The end is
                // hit at its exact point, with the hit block found just below the middle line's
                // height.
                click((int) Math.floor(sx), g, (int) Math.floor(sz), facing, false);
                final BlockHitResult hit = new BlockHitResult(
                        new Vec3(ex2, m.y, ez2), Direction.UP,
                        BlockPos.containing(ex2, m.y - 0.01, ez2), false);
                // The end's target is read before use() is called on the same hit, so the log
                // describes the click that is then made.
                final RoadPlannerItem.Target t = RoadPlannerItem.target(
                        player, hit, facing, false,
                        RoadPlannerItem.piecesOf(level), null);
                RoadPlannerItem.use(player, hit, facing, false);
                Vettura.LOGGER.info("road test: branch {} w{} onto the bend: {}",
                        br[0], br[1], t instanceof RoadPlannerItem.Bend bb
                        ? "from (" + bb.from().x() + " " + bb.from().z() + ") end ("
                                + bb.to().x() + " " + bb.to().z() + ") clicked (" + ex2 + " " + ez2
                                + ") " + bb.plan().cells.size() + " cells, problem "
                                + RoadBuilder.problem(level, bb.plan())
                        : String.valueOf(t));
            }

            // A branch starting from the bend's edge, three quarters along.
            final net.minecraft.world.phys.Vec3 m2 = mid.get(3 * n / 4);
            final net.minecraft.world.phys.Vec3 a2 = mid.get(3 * n / 4 - 2);
            final net.minecraft.world.phys.Vec3 b2 = mid.get(3 * n / 4 + 2);
            final double t2x = b2.x - a2.x;
            final double t2z = b2.z - a2.z;
            final double t2l = Math.hypot(t2x, t2z);
            final double n2x = -t2z / t2l * in;
            final double n2z = t2x / t2l * in;
            // A point 3.6 outside the middle at three quarters along, just past the edge of the
            // 6-wide bend. The smooth stone branch, 3 wide, ends 12 further out and 5 along.
            final double sx = m2.x - n2x * 3.6;
            final double sz = m2.z - n2z * 3.6;
            final double ex2 = sx - n2x * 12 + t2x / t2l * 5;
            final double ez2 = sz - n2z * 12 + t2z / t2l * 5;
            player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                    new net.minecraft.world.item.ItemStack(Blocks.SMOOTH_STONE));
            RoadPlannerItem.setStart(planner, null);
            RoadPlannerItem.setWidth(planner, 3);
            final int facing = RoadSurvey.facing(ex2 - sx, ez2 - sz);
            // The start is hit at its exact point, and the Start target's end is logged if the
            // planner offered one.
            final BlockHitResult from = new BlockHitResult(
                    new Vec3(sx, m2.y, sz), Direction.UP,
                    BlockPos.containing(sx, m2.y - 0.01, sz), false);
            final RoadPlannerItem.Target t = RoadPlannerItem.target(
                    player, from, facing, false, RoadPlannerItem.piecesOf(level), null);
            RoadPlannerItem.use(player, from, facing, false);
            // The end is clicked on the ground block, completing the branch.
            click((int) Math.floor(ex2), g, (int) Math.floor(ez2), facing, false);
            Vettura.LOGGER.info("road test: branch from the bend's edge: clicked ({} {}), start {}",
                    sx, sz, t instanceof RoadPlannerItem.Start st
                    ? "(" + st.end().x() + " " + st.end().z() + ")" : String.valueOf(t));

            // Only the previewed start by the bend's edge, a sixth along.
            final net.minecraft.world.phys.Vec3 m3 = mid.get(n / 6);
            final net.minecraft.world.phys.Vec3 a3 = mid.get(n / 6 - 2);
            final net.minecraft.world.phys.Vec3 b3 = mid.get(n / 6 + 2);
            final double t3x = b3.x - a3.x;
            final double t3z = b3.z - a3.z;
            final double t3l = Math.hypot(t3x, t3z);
            final double n3x = -t3z / t3l * in;
            final double n3z = t3x / t3l * in;
            // At a sixth of the way along, 3.7 outside the middle, the target is only queried,
            // facing outward. use() is not called here, so nothing is built.
            final double sx1 = m3.x - n3x * 3.7;
            final double sz1 = m3.z - n3z * 3.7;
            final BlockHitResult from1 = new BlockHitResult(
                    new Vec3(sx1, m3.y, sz1), Direction.UP,
                    BlockPos.containing(sx1, m3.y - 0.01, sz1), false);
            RoadPlannerItem.setStart(planner, null);
            RoadPlannerItem.setWidth(planner, 4);
            player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                    new net.minecraft.world.item.ItemStack(Blocks.STONE_BRICKS));
            if (RoadPlannerItem.target(
                    player, from1, RoadSurvey.facing(-n3x, -n3z), false,
                    RoadPlannerItem.piecesOf(level), null)
                    instanceof RoadPlannerItem.Start st1)
            {
                // edgeStart is set only when the preview is a Start; otherwise it keeps any
                // earlier value.
                edgeStart = st1.end();
            }
            Vettura.LOGGER.info("road test: preview start by the bend's edge: clicked ({} {}), bend middle there ({} {}), start {}",
                    sx1, sz1, m3.x, m3.z, edgeStart);

            RoadPlannerItem.setStart(planner, null);
        }

        // The player's own items go back into both hands.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, main);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, off);
    }

    /**
     * A sample road whose template is taken and laid with the planner,
     * across another road, with the planner's switches, on raised slabs
     * and as two joined pieces.
     */
    private void templateRoads (final int tx, final int oz)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Clears tx - 22 to tx + 110 by oz - 40 to oz + 70, with dirt eight deep.
        for (int x = tx - 22; x <= tx + 110; x++)
        {
            for (int z = oz - 40; z <= oz + 70; z++)
            {
                for (int y = gy; y <= gy + 14; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 8; y <= gy - 2; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }

        // A dirt hump.
        for (int x = tx + 26; x <= tx + 34; x++)
        {
            for (int z = oz - 9; z <= oz + 9; z++)
            {
                // Integer division halves the distance to tx + 30 first. Heights run 1, 2, 2, 3,
                // 3, 3, 2, 2, 1 from tx + 26 to tx + 34.
                final int h = 3 - Math.abs(x - (tx + 30)) / 2;
                for (int y = gy; y < gy + h; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 2);
                }
            }
        }

        // A stone block.
        for (int x = tx + 76; x <= tx + 90; x++)
        {
            // A 3-high stone block from tx + 76 to tx + 90 by oz + 38 to oz + 56. The last click
            // lands on its top, at gy + 2.
            for (int z = oz + 38; z <= oz + 56; z++)
            {
                for (int y = gy; y <= gy + 2; y++)
                {
                    level.setBlock(p.set(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }

        // The sample road: kerbs, lines, a wall and a fence on its sides.
        for (int r = 0; r < 24; r++)
        {
            // The sample road is 24 rows along x from tx - 16 and 11 columns across z from oz - 5
            // to oz + 5. side is the distance to the nearer edge, 0 to 5.
            for (int c = 0; c <= 10; c++)
            {
                final int x = tx - 16 + r;
                final int z = oz - 5 + c;
                final int side = Math.min(c, 10 - c);
                level.setBlock(p.set(x, gy - 2, z), Blocks.STONE.defaultBlockState(), 2);
                // side 0 and 1 are smooth stone and side 2 a white line. The middle column (side
                // 5) is yellow for four rows and grey for four (r % 8 < 4). Everything else is
                // grey.
                final BlockState top = switch (side)
                {
                    case 0, 1 -> Blocks.SMOOTH_STONE.defaultBlockState();
                    case 2 -> Blocks.WHITE_CONCRETE.defaultBlockState();
                    case 5 -> r % 8 < 4 ? Blocks.YELLOW_CONCRETE.defaultBlockState()
                            : Blocks.GRAY_CONCRETE.defaultBlockState();
                    default -> Blocks.GRAY_CONCRETE.defaultBlockState();
                };
                level.setBlock(p.set(x, gy - 1, z), top, 2);
                // The outer columns rise: smooth stone at gy, topped by a stone brick wall on the
                // north edge (c = 0) and an oak fence on the south (c = 10). Flag 3 adds neighbour
                // updates to the client update.
                if (side == 0)
                {
                    level.setBlock(p.set(x, gy, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 1, z),
                            (c == 0 ? Blocks.STONE_BRICK_WALL : Blocks.OAK_FENCE).defaultBlockState(), 3);
                }
                else if (c == 1)
                {
                    // Inside the wall, a smooth stone slab at gy forms a half step. Inside the
                    // fence, at c = 9, there is a full block with a slab on top.
                    level.setBlock(p.set(x, gy, z), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), 2);
                }
                else if (c == 9)
                {
                    level.setBlock(p.set(x, gy, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 1, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 2);
                }
            }
        }

        // Lamp posts along the wall.
        for (int x = tx - 16; x <= tx; x += 8)
        {
            // Lamp posts on the wall at x tx - 16, tx - 8 and tx: two more wall blocks, then a
            // lantern at gy + 4.
            level.setBlock(p.set(x, gy + 2, oz - 5), Blocks.STONE_BRICK_WALL.defaultBlockState(), 3);
            level.setBlock(p.set(x, gy + 3, oz - 5), Blocks.STONE_BRICK_WALL.defaultBlockState(), 3);
            level.setBlock(p.set(x, gy + 4, oz - 5), Blocks.LANTERN.defaultBlockState(), 3);
        }

        // A small square road, raised one block, picked from its corners
        // and sides in several ways.
        final int sx = tx - 10;
        final int sz = oz + 30;
        // A 6 by 7 square at gy, one block above the ground, with a yellow row at sz + 3 and walls
        // on its first and last rows.
        for (int x = sx; x < sx + 6; x++)
        {
            for (int z = sz; z < sz + 7; z++)
            {
                level.setBlock(p.set(x, gy, z),
                        (z == sz + 3 ? Blocks.YELLOW_CONCRETE : Blocks.WHITE_CONCRETE).defaultBlockState(), 2);
                if (z == sz || z == sz + 6)
                {
                    level.setBlock(p.set(x, gy + 1, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 3);
                }
            }
        }
        for (final int z : new int[] {sz, sz + 6})
        {
            level.setBlock(p.set(sx + 2, gy + 2, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 3);
            level.setBlock(p.set(sx + 2, gy + 3, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 3);
            level.setBlock(p.set(sx + 2, gy + 4, z), Blocks.LANTERN.defaultBlockState(), 3);
        }
        final BlockPos[][] picks = {
            {new BlockPos(sx + 5, gy + 1, sz + 6), new BlockPos(sx, gy, sz)},
            {new BlockPos(sx, gy, sz + 1), new BlockPos(sx + 5, gy, sz + 5)},
            {new BlockPos(sx, gy + 1, sz), new BlockPos(sx, gy + 1, sz + 6)},
            {new BlockPos(sx + 5, gy, sz + 1), new BlockPos(sx + 5, gy, sz + 5)}
        };
        for (final BlockPos[] pick : picks)
        {
            // Each pick passes two corners and the values 0, 1, where the other slices here pass
            // 1, 0. A null slice is logged as too wide.
            final RoadTemplateSlice s = RoadTemplateSlice.of(level, pick[0], pick[1], 0, 1);
            if (s == null)
            {
                Vettura.LOGGER.info("road test: square road picked {} {}: too wide", pick[0], pick[1]);
            }
            else
            {
                final RoadTemplateSlice.Period per = s.period(level);
                final RoadTemplate.Taken tk = s.take(level, per.length(), "square");
                Vettura.LOGGER.info("road test: square road picked {} {}: facing {}, width {}, span {}, length {} (found {}, picked {}), template {}",
                        pick[0], pick[1], s.facing(), s.width(), s.span(), per.length(),
                        per.found(), per.picked(),
                        tk.template() == null
                                ? Component.translatable(tk.problem(), tk.args()).getString()
                                : tk.template().width + " x " + tk.template().length + " x "
                                        + tk.template().height);
            }
        }

        // The template of the sample road.
        final RoadTemplateSlice slice = RoadTemplateSlice.of(level,
                new BlockPos(tx - 16, gy, oz - 5), new BlockPos(tx - 16, gy, oz + 5), 1, 0);
        // The slice is the sample's first row, from (tx - 16, gy, oz - 5) to (tx - 16, gy, oz +
        // 5). Its bottom is logged relative to gy.
        final RoadTemplateSlice.Period period = slice.period(level);
        Vettura.LOGGER.info("road test: template slice facing {}, bottom {}, repeats in {} (found {})",
                slice.facing(), slice.bottom() - gy, period.length(), period.found());
        final RoadTemplate.Taken taken = slice.take(level, period.length(), "test");
        if (taken.template() == null)
        {
            Vettura.LOGGER.warn("road test: template not taken: {}",
                    Component.translatable(taken.problem(), taken.args()).getString());
            return;
        }
        final RoadTemplate t = taken.template();
        // Published once the template is taken; testTemplate stays unset if taking fails.
        testTemplate = t;
        Vettura.LOGGER.info("road test: template {} x {} x {}, surface at {}, main {}",
                t.width, t.length, t.height, t.datum, t.main());

        final ItemStack main = player.getMainHandItem().copy();
        final ItemStack off = player.getOffhandItem().copy();
        final ItemStack planner = new ItemStack(VetturaItems.ROAD_PLANNER.get());
        // The planner carries the template, and the off hand is emptied.
        RoadPlannerItem.setTemplate(planner, t);
        player.setItemInHand(InteractionHand.MAIN_HAND, planner);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        // Laid with the planner, click by click.
        final int[][] clicks = {
            {tx + 16, gy - 1, oz}, {tx + 46, gy - 1, oz}, {tx + 64, gy - 1, oz + 20},
            {tx + 82, gy + 2, oz + 47}
        };
        for (final int[] c : clicks)
        {
            final BlockHitResult hit = new BlockHitResult(
                    new Vec3(c[0] + 0.5, c[1] + 1, c[2] + 0.5), Direction.UP,
                    new BlockPos(c[0], c[1], c[2]), false);
            // Every click faces 6 and is unlocked. The last one lands on the stone block's top at
            // gy + 2.
            final RoadPlannerItem.Target target = RoadPlannerItem.target(player, hit, 6, false,
                    RoadPlannerItem.piecesOf(level), null);
            String what = target == null ? "nothing" : target.getClass().getSimpleName();
            if (target instanceof RoadPlannerItem.Bend b)
            {
                final Component why = RoadBuilder.problem(level, b.plan());
                what += " " + b.plan().cells.size() + " cells, length "
                        + String.format("%.1f", b.plan().length())
                        + (why != null ? ", " + why.getString() : "");
            }
            // The planner's phase is read before and after use(), so the log shows how far the
            // template pattern moved with the piece.
            final double phase = RoadPlannerItem.phase(planner);
            RoadPlannerItem.use(player, hit, 6, false);
            Vettura.LOGGER.info("road test: template road click at {} {} {}: {} (phase {} -> {})",
                    c[0], c[1], c[2], what, String.format("%.2f", phase),
                    String.format("%.2f", RoadPlannerItem.phase(planner)));
        }

        // A crossing: a grey bend, and the template road across it.
        for (int x = tx + 2; x <= tx + 80; x++)
        {
            // Resets tx + 2 to tx + 80 by oz - 128 to oz - 56, from gy - 4 to gy + 8: dirt below
            // gy - 1, grass at gy - 1, air above.
            for (int z = oz - 128; z <= oz - 56; z++)
            {
                for (int y = gy - 4; y <= gy + 8; y++)
                {
                    level.setBlock(new BlockPos(x, y, z),
                            y < gy - 1 ? dirt : y == gy - 1 ? grass : air, 2);
                }
            }
        }
        final BlockState grey = Blocks.GRAY_CONCRETE.defaultBlockState();
        // The grey bend, width 7, starts heading south at (tx + 30.5, oz - 112) and arrives
        // heading east at (tx + 62, oz - 69.5).
        final RoadPlan loop = RoadPlan.bend(
                new RoadSurvey.End(tx + 30.5, gy, oz - 112, 0, 1, 7, grey),
                new RoadSurvey.End(tx + 62, gy, oz - 69.5, -1, 0, 7, grey));
        Vettura.LOGGER.info("road test: crossing, grey bend: {}",
                RoadBuilder.bend(player, level, loop, grey).getString());
        // The template road runs diagonally north-east from (tx + 14, oz - 70) to (tx + 58, oz -
        // 114), 44 blocks each way. It stays on the line x + z = tx + oz - 56 relative to the
        // origin, which the grey bend crosses.
        final RoadSurvey.End a = new RoadSurvey.End(tx + 14, gy, oz - 70, 1, -1, t.width, t.main());
        final RoadSurvey.End b = new RoadSurvey.End(tx + 58, gy, oz - 114, -1, 1, t.width, t.main());
        final RoadPlan across = RoadPlan.bend(a, b);
        Vettura.LOGGER.info("road test: crossing, template road: {}",
                RoadBuilder.bend(player, level, across, t.main(), List.of(a, b), null, t, 0).getString());

        // The planner's switches, over a pit, a wall and a hump.
        for (int x = tx + 2; x <= tx + 80; x++)
        {
            for (int z = oz - 162; z <= oz - 132; z++)
            {
                for (int y = gy - 6; y <= gy + 8; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), y < gy - 1 ? dirt : y == gy - 1 ? grass : air, 2);
                }
            }
        }
        // Across every row: a pit 4 deep at tx + 20 to tx + 26, a 2-wide wall 3 high at tx + 40 to
        // tx + 41, and a hump at tx + 54 to tx + 62.
        for (int z = oz - 162; z <= oz - 132; z++)
        {
            for (int x = tx + 20; x <= tx + 26; x++)
            {
                for (int y = gy - 4; y <= gy - 1; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), air, 2);
                }
            }
            for (int x = tx + 40; x <= tx + 41; x++)
            {
                for (int y = gy; y <= gy + 2; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
                }
            }
            for (int x = tx + 54; x <= tx + 62; x++)
            {
                // The hump is 2 minus the distance from tx + 58 divided by 3, in integers: 2
                // blocks up to 2 away, 1 block at 3 and 4 away.
                for (int y = gy; y < gy + 2 - Math.abs(x - (tx + 58)) / 3; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), dirt, 2);
                }
            }
        }
        for (int k = 0; k < 2; k++)
        {
            final boolean plain = k == 0;
            // k = 0 sets the options (true, false), logged as plain, and k = 1 sets (false, true),
            // logged as unfilled, kept. Each road gets its own row, at z oz - 151.5 or oz - 139.5.
            RoadPlannerItem.setOptions(planner, plain, !plain);
            final double z = oz - (plain ? 152 : 140) + 0.5;
            final RoadSurvey.End from = new RoadSurvey.End(tx + 6, gy, z, 1, 0, t.width, t.main());
            final RoadSurvey.End to = new RoadSurvey.End(tx + 74, gy, z, -1, 0, t.width, t.main());
            Vettura.LOGGER.info("road test: switches, {} road: {}", plain ? "plain" : "unfilled, kept",
                    RoadBuilder.bend(player, level, RoadPlan.bend(from, to), t.main(),
                            List.of(from, to), null, t, 0).getString());
        }

        // Roads in the air.
        for (int x = tx + 2; x <= tx + 80; x++)
        {
            // Resets the strip to grass at gy - 1 with air up to gy + 30, so the raised roads have
            // nothing under them.
            for (int z = oz - 202; z <= oz - 168; z++)
            {
                for (int y = gy - 1; y <= gy + 30; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), y == gy - 1 ? grass : air, 2);
                }
            }
        }
        // The template road climbs from 8 to 16 above ground over 68 blocks, built with the
        // options (false, false).
        RoadPlannerItem.setOptions(planner, false, false);
        final RoadSurvey.End low = new RoadSurvey.End(tx + 6, gy + 8, oz - 178.5, 1, 0, t.width, t.main());
        final RoadSurvey.End high = new RoadSurvey.End(tx + 74, gy + 16, oz - 178.5, -1, 0, t.width, t.main());
        Vettura.LOGGER.info("road test: slab, template road: {}",
                RoadBuilder.bend(player, level, RoadPlan.bend(low, high), t.main(),
                        List.of(low, high), null, t, 0).getString());
        // The plain grey road, width 5, runs from gy + 20 to gy + 24 with the options (true,
        // false).
        RoadPlannerItem.setOptions(planner, true, false);
        Vettura.LOGGER.info("road test: slab, plain road: {}",
                RoadBuilder.bend(player, level,
                        RoadPlan.bend(new RoadSurvey.End(tx + 6, gy + 20, oz - 194.5, 1, 0, 5, grey),
                                new RoadSurvey.End(tx + 74, gy + 24, oz - 194.5, -1, 0, 5, grey)),
                        grey).getString());
        RoadPlannerItem.setOptions(planner, true, false);

        // Two pieces joined: a climbing curve, then one leaving its open end.
        for (int x = tx - 4; x <= tx + 92; x++)
        {
            for (int z = oz - 332; z <= oz - 206; z++)
            {
                for (int y = gy - 1; y <= gy + 34; y++)
                {
                    level.setBlock(new BlockPos(x, y, z), y == gy - 1 ? grass : air, 2);
                }
            }
        }
        // j0 faces east at (tx + 10, oz - 310.5). j1 is 50 blocks east, 11.5 south and 12.75 up,
        // and its direction (-√½, -√½) points back, so the road arrives heading south-east.
        final RoadSurvey.End j0 = new RoadSurvey.End(tx + 10, gy, oz - 310.5, 1, 0, t.width, t.main());
        RoadSurvey.End j1 = new RoadSurvey.End(tx + 60, gy + 12.75, oz - 299,
                -Math.sqrt(0.5), -Math.sqrt(0.5), t.width, t.main());
        // jg is the straight-line grade: 12.75 / hypot(50, 11.5) = 12.75 / 51.31, about 0.248.
        final double jg = 12.75 / Math.hypot(50.0, 11.5);
        // j1 is replaced by curvedTo's result. The first piece is planned with 0.0 at j0 and jg at
        // j1 as its last two values, the end grades.
        j1 = RoadPlannerItem.curvedTo(j0, j1, true, 1.0, 1.0);
        final RoadPlan first = RoadPlan.bend(j0, j1, 0.0, 0, 1.0, 1.0, 0.0, jg);
        // The ends list holds only j1.flip(), the open far end. A Leg records the piece with the
        // same numbers.
        Vettura.LOGGER.info("road test: join, first piece: {}",
                RoadBuilder.bend(player, level, first, t.main(), List.of(j1.flip()),
                        new RoadPieces.Leg(j0, j1, 0.0, 0, true, 1.0, 1.0, 0.0, jg), t, 0).getString());
        RoadSurvey.End j2 = null;
        // The open end is found among the latest piece's ends by matching sameEdge against
        // j1.flip(). If nothing matches, j1.flip() itself is used.
        final RoadPieces.Piece piece = RoadPieces.of(level).latest(player.getUUID());
        if (piece != null)
        {
            for (final RoadSurvey.End e : piece.ends())
            {
                if (e.sameEdge(j1.flip()))
                {
                    j2 = e;
                }
            }
        }
        Vettura.LOGGER.info("road test: join, the first piece's open end: {}",
                j2 == null ? "not found" : "grade " + j2.grade() + ", curve " + j2.curve());
        if (j2 == null)
        {
            j2 = j1.flip();
        }
        final RoadSurvey.End j3 = new RoadSurvey.End(tx + 34, gy, oz - 218.5, 1, 0, t.width, t.main());
        // ja is the grade endGrade reports at the open end. The second piece starts from it and
        // finishes at 0.0.
        final double ja = RoadPlannerItem.endGrade(level, j2, true, false, 0.0);
        Vettura.LOGGER.info("road test: join, second piece leaves at curve {}",
                RoadPlan.curveOut(j2, j3, 1.0, 1.0));
        // The second piece's phase is the first piece's length modulo the template length, so the
        // pattern carries on across the join.
        final RoadPlan second = RoadPlan.bend(j2, j3, 0.0, 0, 1.0, 1.0, ja, 0.0);
        final Component wrong = RoadBuilder.problem(level, second);
        Vettura.LOGGER.info("road test: join, second piece from grade {}: {}{}",
                ja,
                RoadBuilder.bend(player, level, second, t.main(), List.of(j3.flip()),
                        new RoadPieces.Leg(j2, j3, 0.0, 0, true, 1.0, 1.0, ja, 0.0), t,
                        first.length() % t.length).getString(),
                wrong == null ? "" : " (" + wrong.getString() + ")");

        player.setItemInHand(InteractionHand.MAIN_HAND, main);
        player.setItemInHand(InteractionHand.OFF_HAND, off);
    }

    /**
     * A race track: a sample stretch with kerbs and barriers taken as a
     * template, then laid round eight points. Returns the template, or
     * null when it could not be taken.
     */
    private RoadTemplate raceTrack (final int tx, final int tz)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Clears tx - 20 to tx + 145 by tz + 5 to tz + 175, with dirt eight deep.
        for (int x = tx - 20; x <= tx + 145; x++)
        {
            for (int z = tz + 5; z <= tz + 175; z++)
            {
                for (int y = gy; y <= gy + 14; y++)
                {
                    level.setBlock(p.set(x, y, z), air, 18);
                }
                level.setBlock(p.set(x, gy - 1, z), grass, 18);
                for (int y = gy - 8; y <= gy - 2; y++)
                {
                    level.setBlock(p.set(x, y, z), dirt, 18);
                }
            }
        }

        // The sample stretch is at (tx + 40, tz + 145): 16 rows along x and 22 columns across z.
        final int sx = tx + 40;
        final int sz = tz + 145;
        for (int r = 0; r < 16; r++)
        {
            for (int c = 0; c < 22; c++)
            {
                final int x = sx + r;
                final int z = sz + c;
                // side is min(c, 21 - c), from 0 at the edges to 10 in the middle.
                final int side = Math.min(c, 21 - c);
                level.setBlock(p.set(x, gy - 2, z), Blocks.STONE.defaultBlockState(), 2);
                // side 0 is a concrete barrier, 1 and 2 gravel, 3 a red and white kerb changing
                // every two rows, 4 a white line, and 5 and above grey. Columns 5 to 16 are 12
                // blocks of grey.
                final BlockState top = switch (side)
                {
                    case 0 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
                    case 1, 2 -> Blocks.GRAVEL.defaultBlockState();
                    case 3 -> (r % 4 < 2 ? Blocks.RED_CONCRETE : Blocks.WHITE_CONCRETE)
                            .defaultBlockState();
                    case 4 -> Blocks.WHITE_CONCRETE.defaultBlockState();
                    default -> Blocks.GRAY_CONCRETE.defaultBlockState();
                };
                level.setBlock(p.set(x, gy - 1, z), top, 2);
                // Only the outer columns get the raised barrier with two iron bars.
                if (side == 0)
                {
                    level.setBlock(p.set(x, gy, z), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 1, z), Blocks.IRON_BARS.defaultBlockState(), 2);
                    level.setBlock(p.set(x, gy + 2, z), Blocks.IRON_BARS.defaultBlockState(), 2);
                }
            }
        }
        // Let the iron bars connect to each other.
        for (int r = 0; r < 16; r++)
        {
            // Bars were placed unconnected; they are recomputed from their neighbours, as in the
            // large circuit.
            for (final int c : new int[] {0, 21})
            {
                for (int y = gy + 1; y <= gy + 2; y++)
                {
                    final BlockPos at = new BlockPos(sx + r, y, sz + c);
                    level.setBlock(at, Block.updateFromNeighbourShapes(level.getBlockState(at), level, at), 2);
                }
            }
        }

        // Takes the first row across, from (sx, gy, sz) to (sx, gy, sz + 21). Unlike the circuit,
        // the stretch stays in place afterwards.
        final RoadTemplateSlice slice = RoadTemplateSlice.of(level,
                new BlockPos(sx, gy, sz), new BlockPos(sx, gy, sz + 21), 1, 0);
        if (slice == null)
        {
            Vettura.LOGGER.warn("road test: race track slice not taken");
            return null;
        }
        final RoadTemplateSlice.Period period = slice.period(level);
        final RoadTemplate.Taken taken = slice.take(level, period.length(), "race");
        if (taken.template() == null)
        {
            Vettura.LOGGER.warn("road test: race track template not taken: {}",
                    Component.translatable(taken.problem(), taken.args()).getString());
            return null;
        }
        final RoadTemplate t = taken.template();
        Vettura.LOGGER.info("road test: race track template {} x {} x {} (repeat found {}), main {}",
                t.width, t.length, t.height, period.found(), t.main());

        // The track's points: {x, z, way x, way z}.
        final double[][] at = {
            {25, 25, 1, 0}, {100, 25, 1, 0}, {125, 50, 0, 1},
            {125, 95, 0, 1}, {100, 120, -1, 0}, {25, 120, -1, 0}, {0, 95, 0, -1},
            {0, 50, 0, -1}
        };
        // The points form a rounded rectangle. There are straights along x from 25 to 100 at z 25
        // and z 120, and along z from 50 to 95 at x 0 and x 125. Each corner between them is a
        // quarter turn of 25. Piece i runs from point i to point i + 1, wrapping at the end.
        double phase = 0;
        for (int i = 0; i < at.length; i++)
        {
            final double[] f = at[i];
            final double[] g = at[(i + 1) % at.length];
            // The last two values of a point are its travel direction; the far end negates them.
            final RoadSurvey.End from = new RoadSurvey.End(tx + f[0], gy, tz + f[1], f[2], f[3],
                    t.width, t.main());
            final RoadSurvey.End to = new RoadSurvey.End(tx + g[0], gy, tz + g[1], -g[2], -g[3],
                    t.width, t.main());
            final RoadPlan plan = RoadPlan.bend(from, to);
            final Component why = RoadBuilder.problem(level, plan);
            final Component result = RoadBuilder.bend(player, level, plan, t.main(),
                    List.of(from, to), null, t, phase);
            Vettura.LOGGER.info("road test: race track piece {}: {} cells, length {}, {}",
                    i, plan.cells.size(), String.format("%.1f", plan.length()),
                    why != null ? "problem: " + why.getString()
                            : result.getString().length() + " chars said");
            // phase carries over between pieces, wrapping at the template length.
            phase = (phase + plan.length()) % t.length;
        }
        return t;
    }

    /** The start the planner offered by the bend's edge, if any. */
    public static volatile RoadSurvey.End edgeStart;

    /** The template taken from the sample road in {@link #templateRoads}. */
    public static volatile RoadTemplate testTemplate;

    /** The race track's template, or null when it could not be taken. */
    public static volatile RoadTemplate raceTemplate;

    /**
     * Camera spots for captures, each {x, y, z, yaw, pitch}; some may be
     * null.
     */
    public static volatile double[][] hillViews;

    /**
     * A track over rolling hills, laid with the given template, with
     * grades matched at the ends of its pieces.
     *
     * @param tx  x of the hills' corner
     * @param tz  z of the hills' corner
     * @param t   the road template
     */
    private void hillTrack (final int tx, final int tz, final RoadTemplate t)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // The hills, with the space above them cleared.
        for (int x = -30; x <= 230; x++)
        {
            // The hills are built on relative x from -30 to 230 and z from -30 to 250, shifted by
            // the corner when placed.
            for (int z = -30; z <= 250; z++)
            {
                // top is the grass block: gy - 1 raised by hill(x, z).
                final int top = gy - 1 + hill(x, z);
                // Dirt fills from gy - 1 up to just below top. Where the hill is 0 the loop is
                // empty and grass lands at gy - 1. Nothing below gy - 1 is changed.
                for (int y = gy - 1; y < top; y++)
                {
                    level.setBlock(p.set(tx + x, y, tz + z), dirt, 18);
                }
                level.setBlock(p.set(tx + x, top, tz + z), grass, 18);

                // Sixteen layers above the grass are emptied, only where a block is present.
                for (int y = top + 1; y <= top + 16; y++)
                {
                    if (!level.getBlockState(p.set(tx + x, y, tz + z)).isAir())
                    {
                        level.setBlock(p, air, 18);
                    }
                }
            }
        }

        // The track's points, {x, z}.
        final int[][] at = {
            {22, 45},
            {50, 22},
            {95, 20},
            {130, 32},
            {165, 60},
            {180, 110},
            {160, 150},
            {120, 160},
            {95, 190},
            {55, 200},
            {25, 170},
            {40, 130},
            {15, 85},
        };
        final int n = at.length;
        double phase = 0;
        // views has 15 slots filled by index: 0 to 6 here, 7 and 8 by stepClimb, 9 to 14 by
        // sunkAndCrooked. Slots whose condition is never met stay null.
        final double[][] views = new double[15][];
        // up and down start at -1 and 1, so any grade between them is recorded.
        double up = -1, down = 1;
        int high = 0;
        // The highest point.
        for (int i = 0; i < n; i++)
        {
            // The strict comparison keeps the earliest point among equal heights.
            if (hill(at[i][0], at[i][1]) > hill(at[high][0], at[high][1]))
            {
                high = i;
            }
        }

        // The grade at each point, from its two neighbours.
        final double[] g = new double[n];
        // g[i] is a central difference: the height change from the point before to the point
        // after, divided by the lengths of the two legs. For i = 0 the neighbours are {15, 85} at
        // height 4 and {50, 22} at height 13, over 40.6 + 36.2 blocks, so g[0] is about 0.117.
        for (int i = 0; i < n; i++)
        {
            final int[] a = at[(i + n - 1) % n];
            final int[] b = at[(i + 1) % n];
            g[i] = (hill(b[0], b[1]) - hill(a[0], a[1]))
                    / (Math.hypot(at[i][0] - a[0], at[i][1] - a[1])
                            + Math.hypot(b[0] - at[i][0], b[1] - at[i][1]));
        }

        for (int i = 0; i < n; i++)
        {
            // end() gives each point the direction from its previous neighbour to its next, so the
            // two pieces meeting at a point share a heading there.
            final RoadSurvey.End from = end(tx, tz, at, i, t, false);
            final RoadSurvey.End to = end(tx, tz, at, (i + 1) % n, t, true);
            // The last two arguments are the grades at the piece's ends, taken from g, so
            // neighbouring pieces meet at the same grade.
            final RoadPlan plan = RoadPlan.bend(from, to, 0, 0, 1, 1,
                    g[i], g[(i + 1) % n]);
            final net.minecraft.network.chat.Component why = RoadBuilder.problem(level, plan);

            // problem() only marks the log line; the piece is built either way.
            RoadBuilder.bend(player, level, plan, t.main(), List.of(from, to), null, t, phase);

            // The piece's average grade and its steepest step per block.
            final double grade = (to.y() - from.y()) / plan.length();
            double steepest = 0;
            // Steps one block at a time along the middle line, comparing the height ([1]) of each
            // point with the one before. Pairs where either point is null are skipped.
            for (double d = 1; d < plan.length(); d += 1)
            {
                final double[] u = plan.point(d - 1, 0);
                final double[] w = plan.point(d, 0);
                if (u != null && w != null)
                {
                    steepest = Math.max(steepest, Math.abs(w[1] - u[1]));
                }
            }
            Vettura.LOGGER.info("road test: hill track piece {}: {} -> {} high, length {},"
                    + " grade {}% (steepest {}%, at its ends {}% {}%){}",
                    i, from.y() - gy, to.y() - gy, String.format("%.1f", plan.length()),
                    Math.round(grade * 100), Math.round(steepest * 100),
                    Math.round(g[i] * 100), Math.round(g[(i + 1) % n] * 100),
                    why != null ? ", problem" : "");

            phase = (phase + plan.length()) % t.length;

            // A driver's eye a little way into the piece.
            final double[] q = plan.point(3.0, -3);
            // The eye is 3 along and 3 to the side, 1.7 up. q[3] and q[4] are used as the
            // direction there; atan2(-x, z) in degrees turns that into Minecraft's yaw, and pitch
            // 4 tilts the view slightly down.
            double[] eye = q == null ? null
                    : new double[] {q[0], q[1] + 1.7, q[2],
                            Math.toDegrees(Math.atan2(-q[3], q[4])), 4.0};
            // views[0] ends up at the most steeply climbing piece and views[1] at the most steeply
            // falling one, by average grade.
            if (grade > up)
            {
                up = grade;
                views[0] = eye;
            }
            if (grade < down)
            {
                down = grade;
                views[1] = eye;
            }
            // The eye for the piece starting at the highest point, if that piece gave one.
            if (i == high && eye != null)
            {
                views[2] = eye;
            }
            // Side views of the start of pieces 2 and 9.
            if (i == 2 || i == 9)
            {
                // c is the start on the middle line and o a point 18 to the side. The camera sits
                // at o, 7 above c, and is turned to face c.
                final double[] c = plan.point(0, 0);
                final double[] o = plan.point(0, 18);
                if (c != null && o != null)
                {
                    views[i == 2 ? 5 : 6] = new double[]
                    {
                        o[0], c[1] + 7, o[2],
                        Math.toDegrees(Math.atan2(-(c[0] - o[0]), c[2] - o[2])), 20
                    };
                }
            }
        }

        // An overview and a view from straight above.
        views[3] = new double[] {tx + 100, gy + 30, tz + 100, 0, 16};
        // views[4] looks straight down (pitch 89) from 175 up, with yaw 180.
        views[4] = new double[] {tx + 100, gy + 175, tz + 115, 180, 89};

        // The step climb and the sunk road are built 290 and 330 south of the hills' corner; both
        // fill more view slots before views is published.
        stepClimb(tx, tz + 290, views);

        sunkAndCrooked(tx, tz + 330, views);

        // hillViews is assigned last, after every slot these methods fill has been set.
        hillViews = views;
    }

    /**
     * A road laid by the planner up a stepped slope, one block up every
     * five, logging the grade of the laid surface along it.
     */
    private void stepClimb (final int tx, final int tz, final double[][] views)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int x = -10; x <= 110; x++)
        {
            for (int z = -14; z <= 14; z++)
            {
                // Clamping x to 0 to 100 and rounding x / 5 raises the ground one block every
                // five. x = 3 gives 1, x = 94 gives 19, and the top stays 20 up past x = 100.
                final int top = gy - 1 + (int) Math.round(Math.max(0, Math.min(100, x)) / 5.0);
                // Each column is rebuilt from gy - 4 to top + 30: dirt, grass at top, then air.
                for (int y = gy - 4; y <= top + 30; y++)
                {
                    level.setBlock(p.set(tx + x, y, tz + z), y < top ? dirt
                                    : y == top ? grass : air,
                                   18);
                }
            }
        }

        final ItemStack main = player.getMainHandItem().copy();
        final ItemStack off = player.getOffhandItem().copy();
        final ItemStack planner = new ItemStack(VetturaItems.ROAD_PLANNER.get());
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, planner);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                new ItemStack(Blocks.GRAY_CONCRETE, 64));
        // Width 7, with grey concrete in the off hand.
        RoadPlannerItem.setWidth(planner, 7);

        // Clicks at x 4, 34, 64 and 94 land on heights 1, 7, 13 and 19 above ground. Each 30-block
        // leg therefore rises 6, a 20% straight line.
        final int[] xs = {4, 34, 64, 94};
        for (final int x : xs)
        {
            final int top = gy - 1 + (int) Math.round(x / 5.0);
            final BlockHitResult hit = new BlockHitResult(
                    new Vec3(tx + x + 0.5, top + 1, tz + 0.5), Direction.UP,
                    new BlockPos(tx + x, top, tz), false);
            final RoadPlannerItem.Target target = RoadPlannerItem.target(
                    player, hit, 6, false, RoadPlannerItem.piecesOf(level), null);
            // For a Bend, the log shows its length, its end grades and chord() of its ends, each
            // as a rounded percent.
            String what = target instanceof RoadPlannerItem.Bend b
                    ? String.format("bend %.1f long, grades %d%% -> %d%%, straight line %d%%",
                            b.plan().length(),
                            Math.round(b.gradeFrom() * 100), Math.round(b.gradeTo() * 100),
                            Math.round(RoadPlannerItem.chord(b.from(), b.to()) * 100))
                    : target == null ? "nothing" : target.getClass().getSimpleName();
            RoadPlannerItem.use(player, hit, 6, false);
            Vettura.LOGGER.info("road test: step climb click at {}: {}", x, what);
        }

        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, main);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, off);

        // The surface height at each block's middle, and the rise per block.
        final StringBuilder rise = new StringBuilder();
        // Measures along z = tz from x 4 to x 94. last starts as NaN, so the first column yields
        // no rise.
        double last = Double.NaN;
        for (int x = 4; x <= 94; x++)
        {
            double h = Double.NaN;
            // Scans down from gy + 25 to gy - 2. The first road cell with a layer at its centre
            // gives y plus that layer's height at (0.5, 0.5). Plain grey concrete counts as a full
            // block, with its top at y + 1.
            for (int y = gy + 25; y >= gy - 2; y--)
            {
                p.set(tx + x, y, tz);
                if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity cell)
                {
                    final RoadShapeBlockEntity.Layer layer = cell.at(0.5, 0.5);
                    if (layer != null)
                    {
                        h = y + layer.shape().height(0.5, 0.5);
                        break;
                    }
                }
                else if (level.getBlockState(p).is(Blocks.GRAY_CONCRETE))
                {
                    h = y + 1;
                    break;
                }
            }
            // A rise is appended only when both heights are known. A column with no road leaves h
            // as NaN, so the next column gives no rise either.
            if (!Double.isNaN(last) && !Double.isNaN(h))
            {
                // Each rise is a percent of one block. A separator follows x = 14, 24 and so on up
                // to 94, where x % 10 == 4.
                rise.append(Math.round((h - last) * 100)).append(x % 10 == 4 ? " | " : " ");
            }
            last = h;
        }
        Vettura.LOGGER.info("road test: step climb grades (%) along it: {}", rise);

        // views[7] looks at the climb from 45 blocks north, 16 up, facing south.
        views[7] = new double[]
        {
            tx + 50, gy + 16, tz - 45, 0, 10
        };

        // At x = 20 the ground is 4 up (20 / 5), so the camera sits 1.7 plus 1 above that grass
        // top, looking east (yaw -90).
        views[8] = new double[]
        {
            tx + 20.5, gy - 1 + 4 + 1.7 + 1.0, tz + 1.5, -90, 3
        };
    }

    /** The end of the hill track at point {@code i}, facing along the track or back. */
    private RoadSurvey.End end (final int tx, final int tz, final int[][] at, final int i, final RoadTemplate t, final boolean far)
    {
        // The direction at point i is the normalized chord from its previous neighbour to its
        // next, wrapping at both ends of the array.
        final int n = at.length;
        final int[] a = at[(i + n - 1) % n];
        final int[] b = at[(i + 1) % n];
        double dx = b[0] - a[0];
        double dz = b[1] - a[1];
        final double l = Math.hypot(dx, dz);
        dx /= l;
        dz /= l;
        // y is gy plus the hill's height, the free block just above that point's grass. far
        // negates the direction so a piece's far end points back along the track.
        return new RoadSurvey.End(tx + at[i][0], gy + hill(at[i][0], at[i][1]), tz + at[i][1],
                far ? -dx : dx, far ? -dz : dz, t.width, t.main());
    }

    /** The height of the hills above the ground at {x, z}, never below 0. */
    private static int hill (final double x, final double z)
    {
        // A sum of waves on top of 9, ranging from 9 - 14 = -5 to 9 + 14 = 23 before clamping. For
        // example, hill(0, 0) = 9 + 0 + 0 + 3 cos 0 = 12.
        final double h = 9 + 7 * Math.sin(x / 23) * Math.cos(z / 29)
                + 4 * Math.sin((x + z) / 17)
                + 3 * Math.cos((x - 2 * z) / 31);
        // Rounded to the nearest block, then clamped to at least 0.
        return Math.max(0, (int) Math.round(h));
    }

    /**
     * A road laid by the planner through a raised bank, and a crooked
     * road of two pieces on flat ground, with camera spots for both.
     */
    private void sunkAndCrooked (final int tx, final int tz, final double[][] views)
    {
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        final BlockState dirt = Blocks.DIRT.defaultBlockState();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Flat ground with a bank four blocks high.
        for (int x = -10; x <= 100; x++)
        {
            for (int z = -20; z <= 80; z++)
            {
                // The bank covers x from 14 to 46 and z from -20 to 39, 4 higher. Everywhere else
                // the grass is at gy - 1.
                final int top = gy - 1 + (z < 40 && x >= 14 && x <= 46 ? 4 : 0);
                // Each column is rebuilt from gy - 4 to top + 20: dirt, grass at top, then air.
                for (int y = gy - 4; y <= top + 20; y++)
                {
                    level.setBlock(p.set(tx + x, y, tz + z),
                            y < top ? dirt : y == top ? grass : air, 18);
                }
            }
        }

        final ItemStack main = player.getMainHandItem().copy();
        final ItemStack off = player.getOffhandItem().copy();
        final ItemStack planner = new ItemStack(VetturaItems.ROAD_PLANNER.get());
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, planner);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                new ItemStack(Blocks.STONE_BRICKS, 64));

        // Through the bank.
        RoadPlannerItem.setWidth(planner, 7);
        // From (tx, tz) to (tx + 60, tz + 18), width 7, with stone bricks, straight through the
        // bank.
        click(tx, gy - 1, tz, 6, false);
        click(tx + 60, gy - 1, tz + 18, 6, false);

        RoadPlannerItem.setStart(planner, null);
        // The start is cleared first so the next road begins fresh; cut is the piece just built.
        final RoadPieces.Piece cut = RoadPieces.of(level)
                .latest(player.getUUID());

        // The crooked road.
        int cz = tz + 50;
        click(tx, gy - 1, cz, 6, false);
        click(tx + 40, gy - 1, cz + 10, 6, false);
        // crooked is read after the second click, so it holds the first of the crooked road's two
        // pieces; the third click follows it.
        RoadPieces.Piece crooked = RoadPieces.of(level)
                .latest(player.getUUID());
        click(tx + 80, gy - 1, cz + 10, 6, false);
        RoadPlannerItem.setStart(planner, null);

        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, main);
        player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, off);

        // views[9] looks straight down on the cut from 34 up.
        views[9] = new double[]
        {
            tx + 30, gy + 34, tz + 9, 180, 89
        };
        views[10] = new double[]
        {
            tx + 4, gy + 4.5, tz - 7, -62, 16
        };
        views[11] = new double[]
        {
            tx + 40, gy + 42, cz + 5, 180, 89
        };
        // Slot 13 holds the same array as slot 11.
        views[13] = views[11];
        if (cut != null && cut.leg() != null)
        {
            final RoadPlan plan = cut.leg().plan();
            // Walks the cut's plan in half-block steps, 1.5 to the side of the middle, and takes
            // the first point whose x is at least tx + 18.
            for (double d = 0; d < plan.length(); d += 0.5)
            {
                final double[] q = plan.point(d, 1.5);
                // A null point fails this test and the walk moves on.
                if (q != null && !(q[0] < tx + 80 - 62))
                {
                    // The first spot on the road at the bank's edge, looking along it.
                    views[14] = new double[]
                    {
                        q[0], q[1] + 1.6, q[2],
                        Math.toDegrees(Math.atan2(-q[3], q[4])) - 18, 14
                    };
                    break;
                }
            }
        }
        if (crooked != null && crooked.leg() != null)
        {
            final RoadPlan plan = crooked.leg().plan();
            // views[12] sits 11 above ground and 16 north of the middle of the crooked road's
            // first piece, facing south (yaw 0). Its pitch is atan2 of the drop from the eye, 1.62
            // above the spot, down to the road's height, over 16 blocks.
            final double[] m = plan.point(plan.length() / 2, 0);
            if (m != null)
            {
                views[12] = new double[]
                {
                    m[0], gy + 11, m[2] - 16, 0,
                    Math.toDegrees(Math.atan2(gy + 11 + 1.62 - m[1], 16))
                };
            }
        }
    }

    /**
     * A narrow road up onto a stone block, with painted run-off beside it,
     * then widened over the run-off; logs what the widened cells are made of.
     */
    private void widenOverRunOff (final ItemStack planner, final int ex, final int g, final int oz)
    {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The road runs from x0 to x1, 34 blocks along z = oz + 76. The stone block spans x1 - 4
        // to x1 + 6 and dz -6 to 8, three layers from g + 1 to g + 3.
        final int x0 = ex + 50;
        final int x1 = ex + 84;
        final int z = oz + 76;
        for (int x = x1 - 4; x <= x1 + 6; x++)
        {
            for (int dz = -6; dz <= 8; dz++)
            {
                for (int y = g + 1; y <= g + 3; y++)
                {
                    level.setBlock(p.set(x, y, z + dz), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        RoadPlannerItem.setStart(planner, null);
        RoadPlannerItem.setWidth(planner, 3);
        // Width 3, from ground level at x0 up to the block's top at x1, g + 3.
        click(x0, g, z, 6, false);
        click(x1, g + 3, z, 6, false);
        RoadPlannerItem.setStart(planner, null);
        // Run-off and widening happen only when the road produced a piece with cells.
        final RoadPieces.Piece last = RoadPieces.of(level).latest(player.getUUID());
        if (last != null && !last.cells().isEmpty())
        {
            // Run-off beside the road, up to the road's height: a red and
            // white kerb, then lime.
            for (int x = x0; x < x1 - 4; x++)
            {
                // top is the highest non-air block in the road's own column, searched from g + 4
                // down, so the run-off rises with the road. If every block is air, top stays g.
                int top = g;
                for (int y = g + 4; y >= g; y--)
                {
                    if (!level.getBlockState(p.set(x, y, z)).isAir())
                    {
                        top = y;
                        break;
                    }
                }
                // dz 2 is the kerb, red or white by x / 2 % 2 so the colour changes every two
                // blocks; dz 3 to 7 are lime.
                for (int dz = 2; dz <= 7; dz++)
                {
                    final BlockState look = dz == 2
                            ? (x / 2 % 2 == 0 ? Blocks.RED_CONCRETE : Blocks.WHITE_CONCRETE).defaultBlockState()
                            : Blocks.LIME_CONCRETE.defaultBlockState();
                    // Each column is filled from g to top, so on level ground the run-off simply
                    // replaces the ground block.
                    for (int y = g; y <= top; y++)
                    {
                        level.setBlock(p.set(x, y, z + dz), look, 2);
                    }
                }
            }
            final List<RoadPieces.Link> chain = RoadPieces.of(level)
                    .chain(last.cells().get(last.cells().size() / 2));
            final List<Vec3> mid = chain.get(0).leg().plan().middle();
            final Vec3 a = mid.get(mid.size() / 2 - 1);
            final Vec3 b = mid.get(mid.size() / 2 + 1);
            final Vec3 m = mid.get(mid.size() / 2);
            final double tx = b.x - a.x;
            final double tz = b.z - a.z;
            final double l = Math.hypot(tx, tz);
            // The click is 0.6 off the middle along (-tz, tx) / l. For a road heading east that is
            // 0.6 to the south, the run-off side.
            final Vec3 at = new Vec3(m.x - tz / l * 0.6, m.y, m.z + tx / l * 0.6);
            // The target width is 9, from the road's width of 3.
            RoadPlannerItem.setWidenTo(planner, chain.get(0).id(), 9);
            final BlockHitResult hit = new BlockHitResult(at, Direction.UP,
                    BlockPos.containing(at.x, at.y - 0.01, at.z), false);
            final RoadPlannerItem.Widen target = RoadPlannerItem.widen(planner, hit, chain, null);
            final Component result = target == null ? Component.literal("no widening")
                    : RoadBuilder.widen(player, level, target);

            // What the widened road's cells look like, by block name.
            final Map<String, Integer> looks = new TreeMap<>();
            // Counts the latest piece's cells by block id path. A road cell counts as its
            // material, not its own block. TreeMap keeps the names sorted in the log.
            final RoadPieces.Piece now = RoadPieces.of(level).latest(player.getUUID());
            if (now != null)
            {
                for (final BlockPos c : now.cells())
                {
                    final BlockState s = level.getBlockState(c);
                    final BlockState look = level.getBlockEntity(c) instanceof RoadShapeBlockEntity r
                            ? r.material() : s;
                    looks.merge(BuiltInRegistries.BLOCK.getKey(look.getBlock()).getPath(), 1, Integer::sum);
                }
            }
            Vettura.LOGGER.info("road test: widen over run-off (side {}): {}; cells {}",
                    target == null ? 0 : target.side(), result.getString(), looks);
            // The widening is cleared with id 0 and width 0 afterwards.
            RoadPlannerItem.setWidenTo(planner, 0L, 0);
            return;
        }
        Vettura.LOGGER.warn("road test: widen over run-off: nothing built");
    }

    /** One planner click on the top of the block at {x, y, z}. */
    private void click (final int x, final int y, final int z, final int facing, final boolean lock)
    {
        // Hits the top face of the block at (x, y, z) at its centre, as a player clicking down on
        // it would.
        final BlockHitResult hit = new BlockHitResult(new Vec3(x + 0.5, y + 1, z + 0.5), Direction.UP,
                new BlockPos(x, y, z), false);
        RoadPlannerItem.use(player, hit, facing, lock);
    }

    /** A ramp over the step next to {x, z}, toward {@code toward}. */
    private void slope (final int x, final int z, final Direction toward)
    {
        final BlockPos pos = new BlockPos(x, gy - 1, z);
        // The hit is on top of the ground block at (x, z), 0.4 from its centre toward the given
        // side. For EAST that is x + 0.9.
        final Vec3 hit = new Vec3(x + 0.5 + toward.getStepX() * 0.4, gy, z + 0.5 + toward.getStepZ() * 0.4);
        final RoadSurvey.Ramp ramp = RoadSurvey.ramp(level, new BlockHitResult(hit, Direction.UP, pos, false), 4);
        // If no ramp is found, a warning is logged and nothing is built.
        if (ramp == null)
        {
            Vettura.LOGGER.warn("road test: no step at {}", pos);
            return;
        }
        // The ramp is built with the material the survey reported.
        final Component result = RoadBuilder.ramp(player, level, RoadPlan.ramp(ramp), ramp.material());
        Vettura.LOGGER.info("road test: slope at {}: {}", pos, result.getString());
    }

    /** A bend between the road ends found at {x1, z1} and {x2, z2}. */
    private void bend (final int x1, final int z1, final int x2, final int z2)
    {
        final RoadSurvey.End e1 = end(x1, z1);
        final RoadSurvey.End e2 = end(x2, z2);
        // Both ends must be found; otherwise only a warning is logged.
        if (e1 != null && e2 != null)
        {
            final RoadPlan plan = RoadPlan.bend(e1, e2);
            // Built with the first end's material, through the four-argument bend.
            final Component result = RoadBuilder.bend(player, level, plan, e1.material());
            Vettura.LOGGER.info("road test: bend {} -> {}: {}", e1, e2, result.getString());
            return;
        }
        Vettura.LOGGER.warn("road test: no road end at {} {} / {} {}", x1, z1, x2, z2);
    }

    /** The road end found at the top of the block at {x, z}, or null. */
    private RoadSurvey.End end (final int x, final int z)
    {
        // Looks at the top centre of the ground block at (x, gy - 1, z).
        final BlockPos pos = new BlockPos(x, gy - 1, z);
        return RoadSurvey.end(level, new BlockHitResult(new Vec3(x + 0.5, gy, z + 0.5), Direction.UP, pos, false));
    }
}
