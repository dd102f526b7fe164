package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The planner's paint mode on a dedicated server: the Marker packet dips the brush, Paint packets
 * paint or erase, run as their handlers run them for the sender.
 */
class RoadMarkerTest {
    private final Launcher.Game game = TestGame.server();

    @BeforeEach
    void hand() {
        var inv = game.player.getInventory();
        inv.clearContent();
        inv.selected = 0;
        inv.items.set(0, new ItemStack(VetturaItems.ROAD_PLANNER.get()));
    }

    /** The Paint packet from a press on the grass block at (x, z), dragged to end (or a tap when null). */
    String paint(int x, int z, boolean erase, Vec3 end) {
        return TestGame.output(() -> RoadMarker.use(game.player, new BlockPos(x, -61, z),
                new Vec3(x + 0.5, -60, z + 0.5), game.player.getYRot(), erase, end));
    }

    boolean marked(int x, int z) {
        return game.level.getBlockState(new BlockPos(x, -60, z)).is(VetturaBlocks.ROAD_MARKING.get())
                && game.level.getBlockEntity(new BlockPos(x, -60, z)) instanceof RoadMarkingBlockEntity m
                && !m.marks().isEmpty();
    }

    /** A right click with the planner on the grass block at (x, z). */
    String click(int x, int z) {
        return TestGame.output(() -> game.player.gameMode.useItemOn(game.player, game.level, game.player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(x + 0.5, -60, z + 0.5), Direction.UP, new BlockPos(x, -61, z), false)));
    }

    int carried(Item item) {
        return RoadBuilder.carried(game.player, item);
    }

    @Test
    void aLineIsPaintedWithItsDyeAndErasedAgain() {
        game.player.getInventory().items.set(1, new ItemStack(Items.YELLOW_DYE, 3));
        RoadMarker.choose(game.player, "vettura:line/yellow_solid", -0.08, 0.08, 0, -1, RoadMarker.LINE_REACH);
        assertTrue(RoadMarker.painting(game.player.getMainHandItem()));

        // Dragged six blocks south along x 2.5: seven blocks take paint, one dye covers eight.
        paint(2, 5, false, new Vec3(2.5, -60, 11.5));
        for (int z = 5; z <= 11; z++) assertTrue(marked(2, z), "z " + z);
        assertFalse(marked(2, 12) || marked(1, 8) || marked(3, 8));
        assertEquals(2, carried(Items.YELLOW_DYE));

        // Erasing lifts the line from the pressed block only, and the empty marking goes.
        paint(2, 8, true, null);
        assertFalse(game.level.getBlockState(new BlockPos(2, -60, 8)).is(VetturaBlocks.ROAD_MARKING.get()));
        assertTrue(marked(2, 7) && marked(2, 9));
        assertEquals(2, carried(Items.YELLOW_DYE));
        // Paint with the ground broken away under it goes too.
        game.level.destroyBlock(new BlockPos(2, -61, 9), false);
        assertFalse(game.level.getBlockState(new BlockPos(2, -60, 9)).is(VetturaBlocks.ROAD_MARKING.get()));
    }

    @Test
    void aStampTakesOneDyeAPressAndNoneWithoutOne() {
        RoadMarker.choose(game.player, "vettura:stamp/arrow_white", -0.5, 0.5, 0.5, -1, RoadMarker.LINE_REACH);
        String said = paint(-6, 4, false, null);
        assertTrue(said.contains("Not enough dye for the markings"), said);
        assertFalse(marked(-6, 4));

        game.player.getInventory().items.set(1, new ItemStack(Items.WHITE_DYE, 2));
        paint(-6, 4, false, null);
        assertTrue(marked(-6, 4));
        assertEquals(1, carried(Items.WHITE_DYE));
        // The same stamp again on the same spot adds nothing and costs nothing.
        paint(-6, 4, false, null);
        assertEquals(1, carried(Items.WHITE_DYE));
    }

    @Test
    void paintModeOffLeavesTheWorldAlone() {
        game.player.getInventory().items.set(1, new ItemStack(Items.WHITE_DYE, 2));
        RoadMarker.choose(game.player, "vettura:line/white_solid", -0.08, 0.08, 0, -1, RoadMarker.LINE_REACH);
        RoadMarker.mode(game.player, false); // the Painting packet, off
        paint(-12, 4, false, new Vec3(-11.5, -60, 8.5));
        assertFalse(marked(-12, 4) || marked(-12, 6));
        assertEquals(2, carried(Items.WHITE_DYE));
    }

    @Test
    void aRoadLaidWithMarkOptionsIsPaintedAndPaysItsDye() {
        var p = game.player;
        p.getInventory().items.set(1, new ItemStack(Items.COBBLESTONE, 64));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE, 64));
        p.setYRot(0);
        // The Marks packet from the template screen: a yellow centre line and white edges.
        new RoadMarkOptions(5, false, true, 0).save(p.getMainHandItem());
        click(30, 3);
        BlockHitResult far = new BlockHitResult(new Vec3(30.5, -60, 14.5), Direction.UP, new BlockPos(30, -61, 14), false);
        var bend = (RoadPlannerItem.Bend) RoadPlannerItem.target(p, far, 0, false, RoadPlannerItem.piecesOf(game.level), null);
        Map<Item, Integer> dye = RoadBuilder.markCost(game.level, bend.plan(), null, RoadMarkOptions.of(p.getMainHandItem()));

        // Short of white dye: refused, nothing laid.
        p.getInventory().items.set(2, new ItemStack(Items.YELLOW_DYE, 8));
        p.getInventory().items.set(3, new ItemStack(Items.WHITE_DYE, dye.get(Items.WHITE_DYE) - 1));
        assertTrue(click(30, 14).contains("Not enough dye for the markings"));
        assertFalse(game.level.getBlockEntity(new BlockPos(30, -61, 8)) instanceof RoadShapeBlockEntity);

        p.getInventory().items.set(3, new ItemStack(Items.WHITE_DYE, 8));
        assertTrue(click(30, 14).contains("Road built"));
        assertEquals(8 - dye.get(Items.YELLOW_DYE), carried(Items.YELLOW_DYE));
        assertEquals(8 - dye.get(Items.WHITE_DYE), carried(Items.WHITE_DYE));
        // The centre line runs down the middle (x 30.0, between blocks 29 and 30), the edges at either side.
        for (int x : new int[] {28, 29, 30, 31}) {
            var road = (RoadShapeBlockEntity) game.level.getBlockEntity(new BlockPos(x, -61, 8));
            String want = x == 29 || x == 30 ? "vettura:line/yellow_solid" : "vettura:line/white_edge";
            assertTrue(road.marks().stream().anyMatch(m -> m.id().equals(want)), x + " " + road.marks());
        }
    }
}
