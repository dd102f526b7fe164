/*
 * Fills grid storages built from GridLayout shapes and checks where stacks land, what is handed
 * back when the cells run out, and how a saved grid loads into a smaller layout. The @BeforeAll
 * method starts the shared server first, since saving stacks goes through its registries.
 */
package com.ixrebex.vettura.vehicle.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GridStorageTest {
    @BeforeAll
    static void server() {
        TestGame.server(); // stacks are saved by name through the server's registries
    }

    @Test
    void stacksThatFitTakeTheFirstFreeCellSectionBySection() {
        // The stacks go in section by section: per the checks below, the first two fill section 0
        // and the third opens section 1.
        GridStorage grid = new GridStorage(GridLayout.of(2, 1, 1, 1), false);
        assertTrue(grid.insert(new ItemStack(Items.DIAMOND, 5)));
        assertTrue(grid.insert(new ItemStack(Items.APPLE, 3)));
        assertTrue(grid.insert(new ItemStack(Items.BREAD, 2)));

        assertSame(Items.DIAMOND, grid.at(0, 0, 0).stack().getItem());
        assertSame(Items.APPLE, grid.at(0, 1, 0).stack().getItem());
        assertSame(Items.BREAD, grid.at(1, 0, 0).stack().getItem());
    }

    @Test
    void whatDoesNotFitStaysWithTheCaller() {
        GridStorage grid = new GridStorage(GridLayout.of(2, 1), false);
        ItemStack diamonds = new ItemStack(Items.DIAMOND, 130);
        // The 130 diamonds fill the two cells at 64 each, 128 in all, so 2 stay in the caller's
        // stack. insert reports true once any part is taken.
        assertTrue(grid.insert(diamonds), "took part of the stack");
        assertEquals(2, diamonds.getCount(), "two full stacks of 64 placed, the rest left");
        assertEquals(2, grid.entries().size());

        ItemStack apples = new ItemStack(Items.APPLE, 3);
        // With no free cell nothing is taken: insert returns false and leaves the caller's count
        // unchanged. The overflow list is not used for inserts.
        assertFalse(grid.insert(apples), "no cell left");
        assertEquals(3, apples.getCount());
        assertTrue(grid.overflow().isEmpty());
    }

    @Test
    void savedStacksWithNoRoomInASmallerGridSpillIntoOverflow() {
        GridStorage big = new GridStorage(GridLayout.of(3, 1), false);
        big.insert(new ItemStack(Items.DIAMOND, 1));
        big.insert(new ItemStack(Items.APPLE, 2));
        big.insert(new ItemStack(Items.BREAD, 3));

        // The three saved stacks load into two cells. The first two find room in order, and the
        // bread, which came last, goes to overflow with its count of 3.
        GridStorage small = GridStorage.load(GridLayout.of(2, 1), big.save(), false);
        assertEquals(2, small.entries().size());
        assertEquals(1, small.overflow().size());
        assertSame(Items.BREAD, small.overflow().get(0).getItem());
        assertEquals(3, small.overflow().get(0).getCount());
    }
}
