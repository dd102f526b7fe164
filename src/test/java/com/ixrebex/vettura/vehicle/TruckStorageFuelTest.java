/*
 * Drives the truck's bed storage and fuel filler the way a player would: standing beside the bed
 * to open its chest menu, shift-clicking items in, and pouring fuel buckets into the filler neck.
 * It also checks that the menu closes once the player walks away, and that a carton thrown from
 * the truck bursts into its stacks after landing. Two more cases are a wrong fuel and a nearly
 * full tank, which take in nothing or fill only up to the tank size. Helpers place and aim the
 * player from layout points; the after-each hook closes any menu and empties the inventory.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.fuel.FuelBucketItem;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The bed's menu keeps what is put in it; a fuel bucket poured in the filler. */
class TruckStorageFuelTest {
    /**
     * One game serves every test, so menus and inventory carry over unless the hook resets them.
     */
    private static final Launcher.Game GAME = TestGame.server();

    @AfterEach
    void handsEmpty() {
        // Closes any menu a test left open, then clears the inventory, since the next test checks
        // both hand items and container menus.
        GAME.player.closeContainer();
        GAME.player.getInventory().clearContent();
    }

    /** Beside the bed, looking into it. */
    private static void atBed(PickupTruckEntity truck) {
        double[] anchor = truck.layout().storage.get(0).anchor();
        // Stands at right offset -1.6, on the left side, at the first storage's forward anchor,
        // looking at that anchor on the centre line at height 0.9.
        Trucks.standAt(truck, GAME.player, anchor[0], -1.6, new double[] {anchor[0], 0, 0.9});
    }

    @Test
    void bedMenuKeepsWhatIsPutInThroughSaveAndLoad() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 0.5, 60.5);
        GAME.tick();
        atBed(truck);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_LOG, 32));
        assertEquals(PickupTruckEntity.Action.OPEN_STORAGE, truck.actionFor(GAME.player).action());
        // The logs move from the hand to inventory slot 9, the first slot of the main rows above
        // the hotbar.
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GAME.player.getInventory().setItem(9, new ItemStack(Items.OAK_LOG, 32));
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, GAME.player.containerMenu);
        int rows = truck.layout().storage.get(0).rows();
        // The menu has as many rows as the layout gives the first storage.
        assertEquals(rows, menu.getRowCount());
        // shift-click the logs from the inventory's first row into the bed
        menu.clicked(rows * 9, 0, ClickType.QUICK_MOVE, GAME.player);
        assertTrue(GAME.player.getInventory().getItem(9).isEmpty());
        assertEquals(1, truck.storedStacks());
        // one carton rides in the bed for the one filled row
        assertEquals(1, truck.cartons().boxes().size());

        CompoundTag saved = truck.saveWithoutId(new CompoundTag());
        // The stacks are read back from a fresh T15 loaded from the save.
        PickupTruckEntity back = new PickupTruckEntity(VetturaEntities.PICKUP_T15.get(), GAME.level);
        back.load(saved);
        ItemStack kept = back.storages()[0].stacks().get(0);
        assertSame(Items.OAK_LOG, kept.getItem());
        assertEquals(32, kept.getCount());
    }

    @Test
    void menuClosesOnceTheBedIsOutOfReach() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 20.5, 60.5);
        GAME.tick();
        atBed(truck);
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(ChestMenu.class, GAME.player.containerMenu);
        // Eight blocks along x from the truck; after one tick the menu is expected to be gone,
        // leaving containerMenu null.
        GAME.player.moveTo(truck.getX() + 8, -60, truck.getZ(), 0, 0);
        GAME.tick();
        assertNull(GAME.player.containerMenu);
    }

    @Test
    void cartonThrownOutBurstsIntoItsStacks() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 100.5, 60.5);
        GAME.tick();
        // The throw starts 3 behind the centre at height 1.2, with a velocity of 2 up and 6 along
        // -z; the truck faces +z, so the carton flies backwards.
        Vec3 behind = truck.point(-3, 0, 1.2);
        CartonEntity.throwOut(GAME.level, truck.getUUID(), behind, new Vec3(0, 2, -6), new Quaternionf(),
                0.35f, 0.3f, 0.45f, List.of(new ItemStack(Items.OAK_LOG, 16), new ItemStack(Items.STONE, 3)));
        List<CartonEntity> cartons = GAME.level.getEntitiesOfClass(CartonEntity.class, truck.getBoundingBox().inflate(8));
        assertEquals(1, cartons.size());
        // Ticks at most 100 times and stops as soon as the carton is removed; the assert after the
        // loop fails if it never burst.
        for (int i = 0; i < 100 && !cartons.get(0).isRemoved(); i++) GAME.tick();
        assertTrue(cartons.get(0).isRemoved());
        // Item entities are summed by kind within a box grown 12 on each side, so the totals must
        // come to exactly 16 logs and 3 stone, however the stacks split.
        List<ItemEntity> items = GAME.level.getEntitiesOfClass(ItemEntity.class, truck.getBoundingBox().inflate(12));
        assertEquals(16, items.stream().filter(e -> e.getItem().is(Items.OAK_LOG)).mapToInt(e -> e.getItem().getCount()).sum());
        assertEquals(3, items.stream().filter(e -> e.getItem().is(Items.STONE)).mapToInt(e -> e.getItem().getCount()).sum());
        // it landed on the ground behind the truck
        assertTrue(truck.local(cartons.get(0).position())[0] < truck.layout().rear);
    }

    /** At the filler on the left, looking at it. */
    private static void atFiller(PickupTruckEntity truck) {
        double[] neck = truck.layout().fillNeck;
        // Stands 1.8 to the left at the neck's forward value and looks straight at the neck point.
        Trucks.standAt(truck, GAME.player, neck[0], -1.8, neck);
    }

    @Test
    void bucketPouredIntoTheOpenFiller() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 40.5, 60.5);
        // The fuel is set before the first tick, so the pour starts from 5.
        truck.setFuel(5);
        GAME.tick();
        atFiller(truck);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.DIESEL_BUCKET.get()));
        // shut: the filler opens first
        assertEquals(PickupTruckEntity.Action.OPEN_FILLER, truck.actionFor(GAME.player).action());
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(truck.fillerOpen());
        assertEquals(PickupTruckEntity.Action.REFUEL, truck.actionFor(GAME.player).action());
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        // One full bucket adds FuelBucketItem.LITRES to the 5 already in the tank, and the hand is
        // left holding an empty bucket.
        assertEquals(5 + FuelBucketItem.LITRES, truck.fuel());
        assertSame(Items.BUCKET, GAME.player.getMainHandItem().getItem());
    }

    @Test
    void wrongFuelOrAFullTank() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 60.5, 60.5);
        truck.setFuel(30);
        // The filler is open from the start, so the action offered depends only on the bucket.
        truck.setFillerOpen(true);
        GAME.tick();
        atFiller(truck);
        // petrol in a diesel truck: only closing is offered, nothing goes in
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.PETROL_BUCKET.get()));
        assertEquals(PickupTruckEntity.Action.CLOSE_FILLER, truck.actionFor(GAME.player).action());
        assertEquals(30, truck.fuel());
        // a bucket into a tank with 30 of 60 left free: 30 go in, the bucket keeps the rest
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.DIESEL_BUCKET.get()));
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertEquals(truck.tank(), truck.fuel());
        // For example, with 50 litres in the bucket and a tank of 60, 60 - 30 = 30 go in and 50 -
        // 30 = 20 remain in the bucket.
        assertEquals(FuelBucketItem.LITRES - (truck.tank() - 30), FuelBucketItem.litres(GAME.player.getMainHandItem()));
        // The hand still holds the partly used bucket.
        assertFalse(GAME.player.getMainHandItem().isEmpty());
    }
}
