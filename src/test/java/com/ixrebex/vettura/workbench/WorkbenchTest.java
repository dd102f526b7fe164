/*
 * Plays the workbench through the server player's game mode and open menu. It places the bench,
 * opens it, starts jobs through make, which stands in for the Make packet, and ticks the game. It
 * then checks the block states, the menu's job and the inventory counts. The tests place their
 * benches at different x, z spots, (3, 0), (-6, 0) and (1, 5), and each first clears the player's
 * inventory.
 */
package com.ixrebex.vettura.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaItems;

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

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The workbench on a dedicated server: placed with its item, opened with an empty hand, and run by
 * the Make and Cancel packets as their handlers run them for the sender.
 */
class WorkbenchTest {
    private final Launcher.Game game = TestGame.server();

    /**
     * Aims at the centre of p's upper face, pointing up, so using an item here places onto the
     * block above p.
     */
    BlockHitResult top(BlockPos p) {
        return new BlockHitResult(Vec3.atCenterOf(p).add(0, 0.5, 0), Direction.UP, p, false);
    }

    /** Places a bench on the grass at (x, z) with the player facing south, and opens it by its right half. */
    WorkbenchMenu placeAndOpen(int x, int z) {
        // A yaw of 0 faces the player south, which is why the first test expects the placed half
        // to face north.
        var p = game.player;
        p.setYRot(0);
        p.getInventory().selected = 0;
        p.getInventory().items.set(0, new ItemStack(VetturaItems.WORKBENCH.get()));
        // The hit is on the grass at y -61, so the bench itself goes in at y -60.
        p.gameMode.useItemOn(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND, top(new BlockPos(x, -61, z)));
        BlockState left = game.level.getBlockState(new BlockPos(x, -60, z));
        // toOther gives the direction from a half to its partner, which is how the right half is
        // found whatever way the bench faces.
        BlockPos right = new BlockPos(x, -60, z).relative(WorkbenchBlock.toOther(left));
        // Slot 8 is expected to be empty after the callers clear the inventory, so this use is an
        // empty-hand click that opens the menu.
        p.getInventory().selected = 8;
        p.gameMode.useItemOn(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND, top(right));
        return assertInstanceOf(WorkbenchMenu.class, p.containerMenu);
    }

    /** The Make packet's server side. */
    void make(int index) {
        // Like the handler, it does nothing unless a workbench menu is open and still valid for
        // the player.
        if (game.player.containerMenu instanceof WorkbenchMenu menu && menu.stillValid(game.player)) menu.make(index, false);
    }

    int carried(Item item) {
        int n = 0;
        // Sums the counts over the main inventory list only, across every stack of the item.
        for (ItemStack s : game.player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    void give(int slot, Item item, int count) {
        // Replaces whatever stack was in the slot.
        game.player.getInventory().items.set(slot, new ItemStack(item, count));
    }

    boolean working(BlockPos pos) {
        // getValue throws if the block at pos has no WORKING property, so this only suits
        // positions that hold a bench half.
        return game.level.getBlockState(pos).getValue(WorkbenchBlock.WORKING);
    }

    @Test
    void placedBenchMakesAPartAfterItsTime() {
        game.player.getInventory().clearContent();
        WorkbenchMenu menu = placeAndOpen(3, 0);
        BlockPos left = new BlockPos(3, -60, 0);
        BlockState state = game.level.getBlockState(left);
        assertEquals(Direction.NORTH, state.getValue(WorkbenchBlock.FACING));
        assertEquals(WorkbenchBlock.Half.LEFT, state.getValue(WorkbenchBlock.HALF));
        BlockPos right = left.relative(WorkbenchBlock.toOther(state));
        assertEquals(WorkbenchBlock.Half.RIGHT, game.level.getBlockState(right).getValue(WorkbenchBlock.HALF));
        // Placing used up the single bench item.
        assertEquals(0, carried(VetturaItems.WORKBENCH.get()));

        WorkbenchRecipe wheel = menu.recipes().get(0);
        assertEquals("wheel", wheel.key());
        // The wheel takes 4 ingots, 2 leather and 2 coal, so 5 ingots leave 1 while the leather
        // and coal are all used.
        give(1, Items.IRON_INGOT, 5);
        give(2, Items.LEATHER, 2);
        give(3, Items.COAL, 2);
        make(0);
        assertEquals(1, carried(Items.IRON_INGOT));
        assertEquals(0, carried(Items.LEATHER) + carried(Items.COAL));
        // A started job marks both halves as working.
        assertTrue(working(left) && working(right));

        // One tick short of the recipe's time gives nothing, and the next tick gives the part, so
        // it finishes on exactly wheel.ticks().
        game.tick(wheel.ticks() - 1);
        assertEquals(0, carried(VetturaItems.VEHICLE_PART.get()));
        game.tick();
        assertEquals(1, carried(VetturaItems.VEHICLE_PART.get()));
        // The part must match the recipe's result in its components too, not just in its item.
        assertTrue(ItemStack.isSameItemSameComponents(wheel.result(),
                game.player.getInventory().items.stream().filter(s -> s.is(VetturaItems.VEHICLE_PART.get())).findFirst().get()));
        assertFalse(working(left) || working(right));
        // A making value of -1 means no job is running.
        assertEquals(-1, menu.making());
    }

    @Test
    void cancelGivesTheInputsBackAndAShortInventoryMakesNothing() {
        game.player.getInventory().clearContent();
        WorkbenchMenu menu = placeAndOpen(-6, 0);
        BlockPos left = new BlockPos(-6, -60, 0);
        give(1, Items.IRON_INGOT, 5);
        give(2, Items.RED_DYE, 1);
        // The repair kit uses all 5 ingots and the dye.
        make(1); // the repair kit
        assertEquals(0, carried(Items.IRON_INGOT) + carried(Items.RED_DYE));
        game.tick(10);
        // The Cancel packet's server side.
        if (game.player.containerMenu instanceof WorkbenchMenu open) open.cancel();
        assertEquals(5, carried(Items.IRON_INGOT));
        assertEquals(1, carried(Items.RED_DYE));
        assertFalse(working(left));
        // Two hundred more ticks show the cancelled job never finishes later.
        game.tick(200);
        assertEquals(0, carried(VetturaItems.REPAIR_KIT.get()));

        // One ingot short of the wheel: nothing starts and nothing is taken.
        game.player.getInventory().clearContent();
        // Three ingots are one short of the wheel's 4.
        give(1, Items.IRON_INGOT, 3);
        give(2, Items.LEATHER, 2);
        give(3, Items.COAL, 2);
        make(0);
        assertEquals(-1, menu.making());
        assertEquals(3, carried(Items.IRON_INGOT));

        // Closing the menu mid-job hands the inputs back too.
        give(1, Items.IRON_INGOT, 5);
        give(2, Items.RED_DYE, 1);
        make(1);
        assertEquals(0, carried(Items.IRON_INGOT));
        game.player.closeContainer();
        assertEquals(5, carried(Items.IRON_INGOT));
        assertFalse(working(left));
    }

    @Test
    void breakingOneHalfTakesTheOtherAndABlockedSpotPlacesNothing() {
        game.player.getInventory().clearContent();
        placeAndOpen(1, 5);
        BlockPos left = new BlockPos(1, -60, 5);
        BlockPos right = left.relative(WorkbenchBlock.toOther(game.level.getBlockState(left)));
        give(1, Items.IRON_INGOT, 6);
        // The first body panel takes all 6 ingots.
        make(2); // the first body panel
        assertEquals(0, carried(Items.IRON_INGOT));
        // Breaking only the right half must clear the left half as well.
        game.player.gameMode.destroyBlock(right);
        assertTrue(game.level.getBlockState(left).isAir() && game.level.getBlockState(right).isAir());
        // The menu is only found closed and the ingots back after a tick.
        game.tick();
        assertEquals(null, game.player.containerMenu);
        assertEquals(6, carried(Items.IRON_INGOT));

        // With the right half's spot taken, nothing is placed and the bench stays in hand.
        game.level.setBlock(right, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        game.player.getInventory().items.set(0, new ItemStack(VetturaItems.WORKBENCH.get()));
        game.player.getInventory().selected = 0;
        game.player.gameMode.useItemOn(game.player, game.level, game.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                top(left.below()));
        assertTrue(game.level.getBlockState(left).isAir());
        assertEquals(1, carried(VetturaItems.WORKBENCH.get()));
    }
}
