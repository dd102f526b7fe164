/*
 * Checks that a spawned truck blocks entities that move into it. parked() empties the level of
 * vehicles and spawns one through the dev command, and pig() places a pig at given coordinates.
 * Each test then steps the pig with repeated move calls and checks where it came to rest.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.VetturaApi;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A parked truck is solid to what walks into it or falls on it. */
class VehicleCollidersTest {
    private static final Launcher.Game GAME = TestGame.server();

    private static PickupTruckEntity parked() {
        // The listed vehicles are cleared before the spawn because the cast below takes the first
        // entry of the list as the new truck.
        VetturaApi.vehicles(GAME.level).forEach(v -> v.entity().discard());
        GAME.command("/vettura dev vehicle spawn");
        return (PickupTruckEntity) VetturaApi.vehicles(GAME.level).get(0).entity();
    }

    private static Pig pig(double x, double y, double z) {
        Pig pig = EntityType.PIG.create(GAME.level);
        pig.moveTo(x, y, z, 0f, 0f);
        GAME.level.addFreshEntity(pig);
        return pig;
    }

    @Test
    void aPigWalkingIntoTheTrucksSideStopsAtIt() {
        PickupTruckEntity truck = parked();
        // the truck stands across the way, its side towards the pig
        Pig pig = pig(truck.getX(), -60, truck.getZ() + 5);
        // Twenty steps of 0.3 cover 6 blocks from a start 5 blocks out, which unblocked would end
        // 1 block past the truck's centre, so a rest point above z + 0.5 shows that the side
        // stopped the pig.
        for (int i = 0; i < 20; i++) pig.move(MoverType.SELF, new Vec3(0, 0, -0.3));
        assertTrue(pig.getZ() > truck.getZ() + 0.5, "stopped at " + pig.getZ());
        assertTrue(pig.horizontalCollision);
        assertEquals(-60, pig.getY(), 1e-6);
        pig.discard();
    }

    @Test
    void aPigDroppedOnTheTruckLandsOnIt() {
        PickupTruckEntity truck = parked();
        Pig pig = pig(truck.getX(), -55, truck.getZ());
        // Forty steps of 0.5 cover 20 blocks down from -55, so resting above -59 shows that
        // something above that height caught the pig.
        for (int i = 0; i < 40; i++) pig.move(MoverType.SELF, new Vec3(0, -0.5, 0));
        assertTrue(pig.getY() > -59, "landed at " + pig.getY());
        assertTrue(pig.onGround());
        pig.discard();
    }
}
