/*
 * Drives the road planner through the client player in one shared game and checks the results on
 * the server side: blocks of the server level at y -61, the ground layer under the -60 stand
 * height, and the server player's cobblestone. Each test stands at its own x column (0, 20, 40,
 * 60, 80, 100), so roads left by earlier tests stay out of its way. A test plants ends with the
 * use key, shapes or confirms through RoadEdit, and reads the outcome. Before each test the hand
 * is reset; after each, the modifier is released and the editor ended, so a failing test leaks
 * neither into the next.
 */
package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPieces;
import com.ixrebex.vettura.road.RoadPlannerItem;

import java.util.HashSet;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The road planner in the client player's hand: clicks, keys, the wheel, the preview and the path editor. */
class RoadPlannerClientTest {
    /**
     * Static, so every test of the class runs in this one world and keeps what earlier tests
     * built.
     */
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @BeforeEach
    void hand() {
        // Gives 128 cobblestone beside the planner, enough for the roads each test builds.
        Hands.hold(GAME, new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 64));
    }

    @AfterEach
    void letGo() {
        RoadPlannerInput.MODIFIER.setDown(false);
        RoadEdit.end();
    }

    /**
     * Reads the server level one block below the stand height, where a laid road replaces the
     * grass.
     */
    boolean grass(int x, int z) {
        return GAME.level.getBlockState(new BlockPos(x, -61, z)).is(Blocks.GRASS_BLOCK);
    }

    boolean cobble(int x, int z) {
        return GAME.level.getBlockState(new BlockPos(x, -61, z)).is(Blocks.COBBLESTONE);
    }

    @Test
    void twoClicksPlanARoadAndTheConfirmKeyBuildsIt() {
        Hands.stand(GAME, 0, 0);
        Hands.use(GAME, 0, 3);
        assertNotNull(RoadPlannerItem.start(GAME.player.getMainHandItem()));
        // The second click opens the plan in the editor; nothing is laid yet.
        Hands.use(GAME, 0, 14);
        assertTrue(RoadEdit.active());
        assertTrue(grass(0, 8));

        Hands.press(GAME, RoadEdit.CONFIRM);
        assertFalse(RoadEdit.active());
        // Ends clicked at z 3 and 14 give road on z 4 to 13, four blocks wide around x 0 (x -2 to
        // 1); the grass checks at x -3 and 2 bound that width.
        for (int z = 4; z <= 13; z++)
            for (int x = -2; x <= 1; x++) assertTrue(cobble(x, z), x + " " + z);
        assertTrue(grass(-3, 8) && grass(2, 8));
    }

    @Test
    void thePreviewAsksTheServerForTheCellsAndShowsTheCost() {
        Hands.stand(GAME, 20, 0);
        Hands.use(GAME, 20, 3);
        Hands.look(GAME, 20, 14);
        // The HUD shows what the previewed road costs, and building it takes that much.
        int cost = RoadPlannerPreview.shownCost.get(Items.COBBLESTONE);
        // The preview must already hold a cobblestone count after the look, or unboxing the
        // missing entry throws.
        assertNotNull(Hands.drawn(GAME, String.valueOf(cost)));
        int had = Hands.carried(GAME, Items.COBBLESTONE);
        Hands.use(GAME, 20, 14);
        Hands.press(GAME, RoadEdit.CONFIRM);
        // Building charges exactly the shown count; with 128 carried and a shown cost of 40, 88
        // would remain.
        assertEquals(had - cost, Hands.carried(GAME, Items.COBBLESTONE));

        // Attack drops the continued start; then the road under the aim is the server's piece.
        Hands.press(GAME, GAME.client.minecraft.options.keyAttack);
        // With no editor open, attack clears the start that the confirm left on the planner.
        assertNull(RoadPlannerItem.start(GAME.player.getMainHandItem()));
        Hands.look(GAME, 20, 8);
        GAME.tick();
        // Looks up the server's piece at the ground cell under the aim, to compare with what the
        // client was sent.
        RoadPieces.Piece piece = RoadPieces.of(GAME.level).at(new BlockPos(20, -61, 8));
        assertTrue(RoadPlannerPreview.piece);
        // Compared as sets, so the order in which the cells arrive does not matter.
        assertEquals(new HashSet<>(piece.cells()), new HashSet<>(RoadPackets.shown.cells()));
        assertEquals(piece.id(), RoadPlannerPreview.chain.get(0).id());
    }

    @Test
    void aPathShapedInTheEditorIsConfirmedAndBuilt() {
        Hands.stand(GAME, 40, 0);
        Hands.use(GAME, 40, 3);
        Hands.use(GAME, 40, 14);
        // Grab the free far end, carry it six blocks east and drop it.
        Hands.look(GAME, RoadEdit.at(1, RoadEdit.Part.POINT));
        // Node 1 is the far end; -1 in grabbed means no node is held.
        assertEquals(1, RoadEdit.hovered);
        Hands.press(GAME, GAME.client.minecraft.options.keyUse);
        assertEquals(1, RoadEdit.grabbed);
        Hands.look(GAME, 46, 14);
        Hands.press(GAME, GAME.client.minecraft.options.keyUse);
        assertEquals(-1, RoadEdit.grabbed);

        Hands.press(GAME, RoadEdit.CONFIRM);
        // Curved edges are shaped road blocks, so "laid" is anything but the grass.
        for (int x = 45; x <= 48; x++) assertFalse(grass(x, 14), "x " + x);
        // The end moved from x 40 to 46, so x 40 and 42 at z 14 stay grass while 45 to 48 carry
        // the new end's width.
        assertTrue(grass(40, 14) && grass(42, 14));
        // The near end at z 4 keeps its four-wide span round x 40.
        for (int x = 38; x <= 41; x++) assertFalse(grass(x, 4), "x " + x);

        // The client draws a shaped cell with the road model its blockstates name, meshed from the cell's shape.
        BlockPos shaped = null;
        // Keeps the last shaped cell found in the 11 by 11 area; if none is found, shaped stays
        // null and the client lookup below fails.
        for (BlockPos p : BlockPos.betweenClosed(38, -61, 4, 48, -61, 14))
            if (GAME.level.getBlockState(p).is(VetturaBlocks.ROAD_SHAPE.get())) shaped = p.immutable();
        // One tick lets the client level receive the placed block before its model is asked for.
        GAME.tick();
        BlockState state = GAME.client.level().getBlockState(shaped);
        BakedModel model = GAME.client.minecraft.getBlockRenderer().getBlockModel(state);
        assertNotSame(GAME.client.minecraft.getModelManager().getMissingModel(), model);
        assertFalse(model.getQuads(state, null, RandomSource.create(), GAME.client.level().getBlockEntity(shaped).getModelData(),
                null).isEmpty());
    }

    @Test
    void aPathWithAProblemIsNotSentAndAttackLeavesTheEditor() {
        // Bedrock in the middle of the planned line gives the draft a problem, so the confirm
        // below is refused.
        GAME.level.setBlock(new BlockPos(60, -61, 8), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        Hands.stand(GAME, 60, 0);
        Hands.use(GAME, 60, 3);
        Hands.use(GAME, 60, 14);
        int had = Hands.carried(GAME, Items.COBBLESTONE);
        Hands.press(GAME, RoadEdit.CONFIRM);
        assertTrue(RoadEdit.active());
        assertEquals(RoadEdit.problem.getString(), GAME.client.minecraft.gui.getOverlayMessage().getString());
        // Nothing is charged and nothing laid while the problem stands.
        assertEquals(had, Hands.carried(GAME, Items.COBBLESTONE));
        assertTrue(grass(60, 5));

        // Attack with nothing grabbed scraps the draft but keeps the start.
        Hands.press(GAME, GAME.client.minecraft.options.keyAttack);
        assertFalse(RoadEdit.active());
        assertNotNull(RoadPlannerItem.start(GAME.player.getMainHandItem()));
    }

    @Test
    void attackWithTheModifierUndoesTheLastRoad() {
        Hands.stand(GAME, 80, 0);
        int had = Hands.carried(GAME, Items.COBBLESTONE);
        Hands.use(GAME, 80, 3);
        Hands.use(GAME, 80, 14);
        Hands.press(GAME, RoadEdit.CONFIRM);
        assertTrue(cobble(80, 8));
        // This first attack drops the start left by the confirm, so the modifier attack below
        // meets no start.
        Hands.press(GAME, GAME.client.minecraft.options.keyAttack);

        RoadPlannerInput.MODIFIER.setDown(true);
        Hands.press(GAME, GAME.client.minecraft.options.keyAttack);
        assertTrue(grass(80, 8));
        // The undo refunds every block the road took.
        assertEquals(had, Hands.carried(GAME, Items.COBBLESTONE));
    }

    @Test
    void theWheelWithTheModifierSetsTheWidthAndWithoutItTurnsTheHotbar() {
        Hands.stand(GAME, 100, 0);
        Hands.look(GAME, 100, 3);
        int width = RoadPlannerItem.width(GAME.player.getMainHandItem());
        RoadPlannerInput.MODIFIER.setDown(true);
        // Without this tick the server would not yet hold the new width that the next line reads.
        GAME.client.minecraft.mouseHandler.onScroll(0, 1);
        GAME.tick();
        // One notch up widens by one, and the selected slot stays 0, so the planner takes the
        // scroll instead of the hotbar.
        assertEquals(width + 1, RoadPlannerItem.width(GAME.player.getMainHandItem()));
        assertEquals(0, GAME.player.getInventory().selected);
        // The snap key flips snapping on both sides.
        boolean snap = RoadPlannerItem.snap(GAME.player.getMainHandItem());
        Hands.press(GAME, RoadPlannerInput.SNAP);
        assertEquals(!snap, RoadPlannerItem.snap(GAME.player.getMainHandItem()));

        RoadPlannerInput.MODIFIER.setDown(false);
        GAME.client.minecraft.mouseHandler.onScroll(0, 1);
        GAME.tick();
        // Without the modifier, one notch up from slot 0 wraps round to slot 8, the last hotbar
        // slot.
        assertEquals(8, GAME.player.getInventory().selected);
        // Slot 8 is empty, since the hand holds only the planner and two stacks.
        assertFalse(GAME.player.getMainHandItem().is(VetturaItems.ROAD_PLANNER.get()));
    }
}
