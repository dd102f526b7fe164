package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The road planner on a dedicated server: clicks go through the item's use on a block. */
class RoadPlannerTest {
    private final Launcher.Game game = TestGame.server();

    @BeforeEach
    void hand() {
        var inv = game.player.getInventory();
        inv.clearContent();
        inv.selected = 0;
        inv.items.set(0, new ItemStack(VetturaItems.ROAD_PLANNER.get()));
        inv.items.set(1, new ItemStack(Items.COBBLESTONE, 64));
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE, 64));
        game.player.setYRot(0); // facing south (+z)
    }

    /** The top face of a block, clicked at (fx, fz) inside it. */
    static BlockHitResult top(BlockPos p, double fx, double fz) {
        return new BlockHitResult(new Vec3(p.getX() + fx, p.getY() + 1, p.getZ() + fz), Direction.UP, p, false);
    }

    /** A right click with the held planner; what the player was told. */
    String click(BlockHitResult hit) {
        return TestGame.output(() -> game.player.gameMode.useItemOn(game.player, game.level,
                game.player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
    }

    int cobble() {
        return RoadBuilder.carried(game.player, Items.COBBLESTONE);
    }

    void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1))
            game.level.setBlock(p, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** What the road surface at pos is made of: the block, or a shaped road's material. */
    BlockState material(BlockPos pos) {
        return game.level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.at(0.5, 0.5) != null ? road.at(0.5, 0.5).material() : road.material()
                : game.level.getBlockState(pos);
    }

    RoadPlannerItem.Target target(BlockHitResult hit) {
        return RoadPlannerItem.target(game.player, hit, RoadSurvey.facing(game.player.getYRot()), false,
                RoadPlannerItem.piecesOf(game.level), null);
    }

    @Test
    void rampAndBendLayRoadAndTakeWhatTheirCostSaid() {
        // A cobblestone step rising east: the lower row is set into the grass, the upper stands on it.
        fill(4, -61, 20, 7, -61, 23, Blocks.COBBLESTONE);
        fill(8, -60, 20, 12, -60, 23, Blocks.COBBLESTONE);
        BlockHitResult step = top(new BlockPos(7, -61, 21), 0.9, 0.5);
        var slope = assertInstanceOf(RoadPlannerItem.Slope.class, target(step));
        int cost = RoadBuilder.rampCost(game.level, slope.plan(), slope.ramp().material()).get(Items.COBBLESTONE);
        int had = cobble();
        assertTrue(click(step).contains("Road built"));
        assertEquals(had - cost, cobble());
        // The step became a slope of shaped road whose collision rises eastward.
        BlockPos onRamp = new BlockPos(8, -60, 21);
        BlockState shaped = game.level.getBlockState(onRamp);
        assertTrue(shaped.is(VetturaBlocks.ROAD_SHAPE.get()));
        double west = RoadShapeBlock.standingTop(game.level, onRamp, shaped, 0.1, 0.5);
        double east = RoadShapeBlock.standingTop(game.level, onRamp, shaped, 0.9, 0.5);
        assertTrue(west > 0 && west < east && east <= 1, west + " .. " + east);

        // A bend: a free start facing south, then a point off to the west.
        assertTrue(click(top(new BlockPos(0, -61, 3), 0.5, 0.5)).strip().endsWith(": Start set"));
        BlockHitResult far = top(new BlockPos(-8, -61, 12), 0.5, 0.5);
        var bend = assertInstanceOf(RoadPlannerItem.Bend.class, target(far));
        Map<Item, Integer> bill = RoadBuilder.bendCost(game.level, bend.plan(), bend.from().material());
        had = cobble();
        assertTrue(click(far).contains("Road built; carry on from its end"));
        assertEquals(had - bill.get(Items.COBBLESTONE), cobble());
        for (RoadPlan.Cell cell : bend.plan().cells)
            assertTrue(material(cell.pos()).is(Blocks.COBBLESTONE), cell.pos().toString());
        // The far end is the next start, facing on from the curve.
        assertTrue(RoadPlannerItem.start(game.player.getMainHandItem()) != null);
    }

    @Test
    void refusalsChangeNothingAndTakeNothing() {
        // An unbreakable block in the way: the plan is refused with its problem.
        game.level.setBlock(new BlockPos(30, -61, 8), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        click(top(new BlockPos(30, -61, 3), 0.5, 0.5));
        BlockHitResult far = top(new BlockPos(30, -61, 14), 0.5, 0.5);
        var bend = assertInstanceOf(RoadPlannerItem.Bend.class, target(far));
        int had = cobble();
        assertTrue(click(far).contains("Something is in the way"));
        assertEquals(had, cobble());
        for (RoadPlan.Cell cell : bend.plan().cells)
            assertTrue(RoadPieces.of(game.level).at(cell.pos()) == null && !material(cell.pos()).is(Blocks.COBBLESTONE));

        // Without a block in the off hand there is nothing to pave with.
        RoadPlannerItem.setStart(game.player.getMainHandItem(), null);
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertTrue(click(top(new BlockPos(40, -61, 3), 0.5, 0.5)).contains("Hold a block in your off hand to build with"));
        assertEquals(null, RoadPlannerItem.start(game.player.getMainHandItem()));
    }

    @Test
    void runningOutLaysWhatWasPaidFor() {
        game.player.getInventory().items.set(1, new ItemStack(Items.COBBLESTONE, 10));
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE));
        click(top(new BlockPos(-30, -61, 3), 0.5, 0.5));
        String said = click(top(new BlockPos(-30, -61, 14), 0.5, 0.5));
        assertTrue(said.contains("Ran out of material: built 11 of 48 blocks"), said);
        assertEquals(0, cobble());
        int laid = 0;
        for (BlockPos p : BlockPos.betweenClosed(-33, -61, 0, -27, -61, 18))
            if (material(p).is(Blocks.COBBLESTONE)) laid++;
        // Eleven blocks: the ten carried and the one in the off hand.
        assertEquals(11, laid);
        assertEquals(null, RoadPlannerItem.start(game.player.getMainHandItem()));
    }

    @Test
    void undoPutsTheWorldBackAndRefunds() {
        Map<BlockPos, BlockState> before = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(16, -62, 0, 24, -58, 18)) before.put(p.immutable(), game.level.getBlockState(p));
        int had = cobble();
        click(top(new BlockPos(20, -61, 3), 0.5, 0.5));
        assertTrue(click(top(new BlockPos(20, -61, 14), 0.5, 0.5)).contains("Road built"));
        assertTrue(cobble() < had);

        // The client's Undo packet, as its handler runs it for the sender.
        assertTrue(RoadBuilder.undo(game.player, game.level).getString().contains("Undone"));
        before.forEach((p, was) -> assertEquals(was, game.level.getBlockState(p), p.toString()));
        assertEquals(had, cobble());
    }

    @Test
    void aWidenedRoadGrowsOnTheAimedSideAndRemovingItHandsAllBack() {
        int had = cobble();
        click(top(new BlockPos(-50, -61, 3), 0.5, 0.5));
        click(top(new BlockPos(-50, -61, 14), 0.5, 0.5));
        var hand = game.player.getMainHandItem();
        RoadPlannerItem.setStart(hand, null); // the Cancel packet drops the continued start
        BlockPos middle = new BlockPos(-50, -61, 8);
        long id = RoadPieces.of(game.level).chain(middle).get(0).id();
        RoadPlannerItem.setWidenTo(hand, id, 6); // the WidenTo packet from scrolling over it

        int before = cobble();
        // Aimed at the east half: the two new lanes go east.
        assertTrue(click(top(new BlockPos(-49, -61, 8), 0.7, 0.5)).contains("Road widened to 6"));
        for (int x = -52; x <= -47; x++) assertTrue(material(new BlockPos(x, -61, 8)).is(Blocks.COBBLESTONE), "x " + x);
        assertTrue(material(new BlockPos(-53, -61, 8)).is(Blocks.GRASS_BLOCK));
        assertEquals(before - 2 * 12, cobble());

        // The Remove packet on it: the grass comes back and so does every block paid.
        assertTrue(RoadBuilder.removeAt(game.player, game.level, middle).getString().contains("Road removed"));
        for (int x = -53; x <= -46; x++) assertTrue(material(new BlockPos(x, -61, 8)).is(Blocks.GRASS_BLOCK));
        assertEquals(had, cobble());
    }

    @Test
    void aPathFromTheEditorIsLaidLegByLegFromTheStart() {
        click(top(new BlockPos(60, -61, 3), 0.5, 0.5));
        RoadSurvey.End start = RoadPlannerItem.start(game.player.getMainHandItem());
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        double[] pulls = {1, 1, 1};
        // A path that no longer begins at the stored start is refused as stale.
        var stale = java.util.List.of(new RoadSurvey.End(60, -60, 6, 0, 1, 4, cobble),
                new RoadSurvey.End(60, -60, 12, 0, 1, 4, cobble), new RoadSurvey.End(66, -60, 22, 1, 1, 4, cobble));
        int had = cobble();
        assertTrue(TestGame.output(() -> RoadPlannerItem.usePath(game.player, stale, pulls, pulls, true))
                .contains("The road's start has changed; plan it again"));
        assertEquals(had, cobble());

        // The Path packet from the editor's confirm: south to z 12, then bending south-east.
        var nodes = java.util.List.of(start, new RoadSurvey.End(60, -60, 12, 0, 1, 4, cobble),
                new RoadSurvey.End(66, -60, 22, 1, 1, 4, cobble));
        assertTrue(TestGame.output(() -> RoadPlannerItem.usePath(game.player, nodes, pulls, pulls, true))
                .contains("Road built; carry on from its end"));
        for (BlockPos p : new BlockPos[] {new BlockPos(60, -61, 8), new BlockPos(59, -61, 11), new BlockPos(62, -61, 17)})
            assertTrue(material(p).is(Blocks.COBBLESTONE), p.toString());
        assertEquals(2, RoadPieces.of(game.level).chain(new BlockPos(60, -61, 8)).size());
        assertTrue(cobble() < had);
    }

    @Test
    void withoutFillAndWithKeepTheDitchStaysOpenAndWhatStandsOverTheRoadStays() {
        // A ditch three deep across the line, and a brick block standing on it further on.
        fill(-82, -63, 8, -77, -61, 9, Blocks.AIR);
        game.level.setBlock(new BlockPos(-80, -60, 12), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        RoadPlannerItem.setOptions(game.player.getMainHandItem(), false, true); // the Options packet
        click(top(new BlockPos(-80, -61, 3), 0.5, 0.5));
        BlockHitResult far = top(new BlockPos(-80, -61, 14), 0.5, 0.5);
        var bend = assertInstanceOf(RoadPlannerItem.Bend.class, target(far));
        int cost = RoadBuilder.bendCost(game.level, bend.plan(), bend.from().material(), false).get(Items.COBBLESTONE);
        int had = cobble();
        assertTrue(click(far).contains("Road built"));
        assertEquals(had - cost, cobble());
        assertTrue(material(new BlockPos(-80, -61, 8)).is(Blocks.COBBLESTONE));
        assertTrue(game.level.getBlockState(new BlockPos(-80, -62, 8)).isAir());
        assertTrue(game.level.getBlockState(new BlockPos(-80, -60, 12)).is(Blocks.STONE_BRICKS));

        // With fill on (the default) the same ditch further along is filled to its floor.
        RoadPlannerItem.setOptions(game.player.getMainHandItem(), true, false);
        RoadPlannerItem.setStart(game.player.getMainHandItem(), null);
        fill(-92, -63, 8, -87, -61, 9, Blocks.AIR);
        click(top(new BlockPos(-90, -61, 3), 0.5, 0.5));
        click(top(new BlockPos(-90, -61, 14), 0.5, 0.5));
        for (int y = -63; y <= -61; y++) assertTrue(material(new BlockPos(-90, y, 8)).is(Blocks.COBBLESTONE), "y " + y);
    }
}
