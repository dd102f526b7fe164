/*
 * Spawns a truck for each test at a different x along z 80.5, ticks once, then damages it, either
 * with a player hit from a layout point or by knocking a part off directly. The tests check that
 * wear falls on the zone struck and that a worn front corner sets a steering pull in fresh
 * physics. Others check that a knocked-off part becomes an entity the player can pick up and refit
 * with the repair kit, and that the kit stops at once without the part. The rest check that the
 * dev repair command mends everything, that a sneaking creative hit takes the truck away and drops
 * its bed, and that a part entity keeps its stack and position through save and load.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Hits wear the side struck, parts come off as entities, and the repair kit puts them back. */
class TruckDamageTest {
    private static final Launcher.Game GAME = TestGame.server();

    @AfterEach
    void emptyHanded() {
        // Stops item use, empties the inventory and ends sneaking, so none of it carries over to
        // the next test on the shared player.
        GAME.player.stopUsingItem();
        GAME.player.getInventory().clearContent();
        GAME.player.setShiftKeyDown(false);
    }

    /** The player stands at the truck's layout point (f, r) and hits it with {@code amount}. */
    private static void hitFrom(PickupTruckEntity truck, double f, double r, float amount) {
        // f is along the truck and r is across it, in the truck's own layout; the player is put at
        // that point on the ground at y -60.
        Vec3 at = truck.point(f, r, 0);
        GAME.player.moveTo(at.x, -60, at.z, 0, 0);
        // The hit must be taken, or the test stops here.
        assertTrue(truck.hurt(GAME.level.damageSources().playerAttack(GAME.player), amount));
    }

    private static List<VehiclePartEntity> partsNear(PickupTruckEntity truck) {
        // Only parts within 6 blocks of the truck's box that are not yet removed.
        return GAME.level.getEntitiesOfClass(VehiclePartEntity.class, truck.getBoundingBox().inflate(6),
                e -> !e.isRemoved());
    }

    @Test
    void hitFromTheFrontWearsTheFront() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 0.5, 80.5);
        GAME.tick();
        // f = 4 and r = 0 is straight ahead of the truck; a 20-point hit.
        hitFrom(truck, 4, 0, 20);
        VehicleDamage d = truck.damage();
        float front = d.zone(VehicleDamage.Zone.FRONT);
        // A zone reads 1 when untouched and drops as it wears; the rear, far from the blow, stays
        // at 1.
        assertTrue(front < 1);
        for (VehicleDamage.Zone z : VehicleDamage.Zone.values())
            if (z != VehicleDamage.Zone.FRONT) assertTrue(d.zone(z) > front, z + " " + d.zone(z));
        assertTrue(d.zone(VehicleDamage.Zone.FRONT_LEFT) < 1 && d.zone(VehicleDamage.Zone.FRONT_RIGHT) < 1);
        assertEquals(1f, d.zone(VehicleDamage.Zone.REAR));
        // the engine sits in the front: it is worn, the body less than the zone
        assertTrue(d.engine() < 1 && d.body() > front);
    }

    @Test
    void aWornFrontCornerPullsTheSteeringItsWay() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 100.5, 80.5);
        GAME.tick();
        // Same 20-point blow but from r = -1.5, so the front-left corner should come out more worn
        // than the front-right.
        hitFrom(truck, 4, -1.5, 20);
        VehicleDamage d = truck.damage();
        assertTrue(d.zone(VehicleDamage.Zone.FRONT_LEFT) < d.zone(VehicleDamage.Zone.FRONT_RIGHT), d.save().toString());
        // A fresh physics copy from the truck's spec, so steerPull comes only from what applyTo
        // sets.
        VehiclePhysics physics = new VehiclePhysics(truck.spec());
        d.applyTo(physics);
        // negative steer is to the left, toward the worn corner
        assertTrue(physics.steerPull < 0, "pull " + physics.steerPull);
    }

    @Test
    void doorKnockedOffIsPickedUpAndRefittedWithTheKit() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 20.5, 80.5);
        GAME.tick();
        // A 70-point blow from 3 to the left of the truck's middle knocks the left door off; 10
        // ticks let the part entity appear.
        hitFrom(truck, 0.4, -3, 70);
        GAME.tick(10);
        assertTrue(truck.gone(VehicleDamage.Part.DOOR_L));
        // Part entities are matched by the ordinal of the part they carry.
        VehiclePartEntity door = partsNear(truck).stream()
                .filter(p -> p.part() == VehicleDamage.Part.DOOR_L.ordinal()).findFirst().orElseThrow();
        // The part entity's type names the vehicle type it came from.
        assertEquals(truck.vehicleType().id.toString(), door.type());

        door.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(door.isRemoved());
        ItemStack part = GAME.player.getInventory().getItem(0);
        // Picking it up puts an item in slot 0 that fits this vehicle type and this part.
        assertTrue(VehiclePartItem.fits(part, truck.vehicleType().id, VehicleDamage.Part.DOOR_L));

        // the kit from beside the truck, held down until the work is done
        GAME.player.getInventory().setItem(0, ItemStack.EMPTY);
        // The door item sits in slot 5, not in the hand, and the kit still uses it: slot 5 is
        // empty afterwards.
        GAME.player.getInventory().setItem(5, part);
        ItemStack kit = new ItemStack(VetturaItems.REPAIR_KIT.get());
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        Vec3 beside = truck.point(0.4, -2, 0);
        GAME.player.moveTo(beside.x, -60, beside.z, 0, 0);
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(GAME.player.isUsingItem());
        // The kit is held until it stops being used, for at most 600 ticks.
        for (int i = 0; i < 600 && GAME.player.isUsingItem(); i++) GAME.tick();

        assertFalse(truck.gone(VehicleDamage.Part.DOOR_L));
        assertTrue(GAME.player.getInventory().getItem(5).isEmpty());
        // the rear wheel came off with the door, and no wheel was carried: it stays off
        assertTrue(truck.gone(VehicleDamage.Part.WHEEL_RL));
        // Refitting the door brings the body and the left zone back to 1.
        assertEquals(1f, truck.damage().body());
        assertEquals(1f, truck.damage().zone(VehicleDamage.Zone.LEFT));
        // The kit itself takes wear for the work.
        assertTrue(GAME.player.getMainHandItem().getDamageValue() > 0);
    }

    @Test
    void kitStopsWithoutPartsAndDevCommandMendsAll() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 40.5, 80.5);
        GAME.tick();
        // Knocked off at zero velocity, with no hit and no player.
        truck.damage().knockOff(VehicleDamage.Part.HOOD, Vec3.ZERO);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.REPAIR_KIT.get()));
        Vec3 front = truck.point(3.5, 0, 0);
        GAME.player.moveTo(front.x, -60, front.z, 0, 0);
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        GAME.tick(3);
        // no hood in the inventory: the work stops at once, the hood stays off
        assertFalse(GAME.player.isUsingItem());
        assertTrue(truck.gone(VehicleDamage.Part.HOOD));

        // The dev command mends every part, with no items needed, and leaves nothing to mend.
        GAME.command("/vettura dev vehicle repair");
        assertFalse(truck.gone(VehicleDamage.Part.HOOD));
        assertTrue(truck.damage().toMend().isEmpty());
    }

    @Test
    void sneakingCreativeHitTakesTheTruckAway() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 60.5, 80.5);
        // Ten logs go in the bed before the hit.
        truck.store(new ItemStack(Items.OAK_LOG, 10));
        GAME.tick();
        GAME.player.setGameMode(GameType.CREATIVE);
        try {
            GAME.player.setShiftKeyDown(true);
            // A 1-point hit while sneaking in creative removes the truck without wearing it.
            hitFrom(truck, 3.5, 0, 1);
            assertTrue(truck.isRemoved());
            assertEquals(1f, truck.damage().body());
            // what was in the bed drops where it stood
            assertEquals(10, GAME.level.getEntitiesOfClass(ItemEntity.class, truck.getBoundingBox().inflate(3),
                    e -> e.getItem().is(Items.OAK_LOG)).stream().mapToInt(e -> e.getItem().getCount()).sum());
        } finally {
            GAME.player.setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void partEntityIsSavedWithItsShape() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 80.5, 80.5);
        GAME.tick();
        // The tailgate is knocked off with a small upward push and given 40 ticks to move before
        // it is saved.
        truck.damage().knockOff(VehicleDamage.Part.TAILGATE, new Vec3(0, 0.2, 0));
        VehiclePartEntity part = partsNear(truck).get(0);
        GAME.tick(40);
        CompoundTag saved = part.saveWithoutId(new CompoundTag());
        // A new entity loaded from the saved tag must match the old one's stack tags and position.
        VehiclePartEntity back = new VehiclePartEntity(part.getType(), GAME.level);
        back.load(saved);
        assertEquals(StackTags.get(part.stack()), StackTags.get(back.stack()));
        assertEquals(part.position(), back.position());
    }
}
