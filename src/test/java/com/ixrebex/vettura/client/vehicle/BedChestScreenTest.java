package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The T15's bed opens the vanilla chest screen on the client, and items move through it. */
class BedChestScreenTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** A click on the middle of a slot of the open chest screen. */
    private static void clickSlot(ContainerScreen screen, Slot slot) {
        int rows = screen.getMenu().getRowCount();
        int left = (screen.width - 176) / 2, top = (screen.height - (114 + rows * 18)) / 2;
        ScreenInput.click(GAME, left + slot.x + 8, top + slot.y + 8);
    }

    @Test
    void theBedOpensTheChestScreenAndAShiftClickStowsAStackThere() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 20.5), 0f);
        GAME.level.addFreshEntity(truck);
        GAME.player.getInventory().setItem(9, new ItemStack(Items.OAK_LOG, 32));
        GAME.tick();
        // beside the bed, looking into it: the truck offers to open it, and the use key takes the offer
        double[] anchor = truck.layout().storage.get(0).anchor();
        LocalPlayer me = GAME.client.player();
        Vec3 at = truck.point(anchor[0], -1.6, 0);
        me.moveTo(at.x, -60, at.z, 0, 0);
        VehicleDrivingTest.look(me, truck.point(anchor[0], 0, 0.9));
        GAME.tick();
        PickupTruckEntity seen = (PickupTruckEntity) GAME.client.copyOf(truck);
        assertEquals(PickupTruckEntity.Action.OPEN_STORAGE, seen.actionFor(me).action());
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick();

        ContainerScreen screen = assertInstanceOf(ContainerScreen.class, GAME.client.minecraft.screen);
        ChestMenu menu = screen.getMenu();
        int rows = truck.layout().storage.get(0).rows();
        assertEquals(rows, menu.getRowCount());
        assertTrue(ScreenInput.texts(GAME).contains("Truck Bed"), ScreenInput.texts(GAME)::toString);

        // shift held, a click on the logs in the inventory's first row sends them into the bed
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
        try {
            clickSlot(screen, menu.getSlot(rows * 9));
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
        }
        assertTrue(GAME.player.getInventory().getItem(9).isEmpty());
        assertSame(Items.OAK_LOG, truck.storages()[0].getItem(0).getItem());
        assertEquals(32, truck.storages()[0].getItem(0).getCount());
        assertSame(Items.OAK_LOG, menu.getSlot(0).getItem().getItem());
    }
}
