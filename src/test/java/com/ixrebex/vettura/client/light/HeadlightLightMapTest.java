package com.ixrebex.vettura.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.vehicle.HeadlightField;
import com.ixrebex.vettura.client.vehicle.VehicleDriving;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Truck lights on the client start. With no OpenGL the per-pixel dynamic lights have no
 * route, so a lit truck's beams are cast into the block light map instead (HeadlightField).
 */
class HeadlightLightMapTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @BeforeEach
    void reset() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(Entity.class, new AABB(-50, -70, -50, 50, 0, 50),
                e -> e instanceof PickupTruckEntity).forEach(Entity::discard);
        GAME.player.moveTo(0.5, -60, 0.5, 0, 0);
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        GAME.tick();
    }

    @Test
    void aLitTrucksHeadlightsRaiseTheLightMapAheadOfItOnly() {
        PickupTruckEntity truck = TestGame.clientTruck(GAME);
        assertFalse(DynamicLights.perPixel());
        assertEquals(0, reach(truck, 1));

        // a tap of the lights key: dipped headlights
        VehicleDriving.LIGHTS.click();
        GAME.tick(2);
        assertTrue(truck.headlights() && !truck.highBeam());
        int low = reach(truck, 1);
        assertTrue(low >= 8, "lit to " + low);
        assertEquals(0, reach(truck, -1));
        // a carton standing in the beam is drawn lit by it
        Entity carton = VetturaEntities.CARTON.get().create(GAME.level);
        BlockPos lit = ground(truck, 3);
        carton.moveTo(lit.getX() + 0.5, lit.getY(), lit.getZ() + 0.5, 0f, 0f);
        GAME.level.addFreshEntity(carton);
        GAME.tick();
        int light = GAME.client.minecraft.getEntityRenderDispatcher().getPackedLightCoords(GAME.client.copyOf(carton), 1f);
        assertTrue(LightTexture.block(light) >= Math.max(1, HeadlightField.level(lit)), "block light " + LightTexture.block(light));
        carton.discard();

        // held: the high beam, which reaches farther
        VehicleDriving.LIGHTS.setDown(true);
        GAME.tick(9);
        VehicleDriving.LIGHTS.setDown(false);
        GAME.tick(2);
        assertTrue(truck.highBeam());
        assertTrue(reach(truck, 1) > low, reach(truck, 1) + " against " + low);

        // tapped again: off, and the map goes dark
        VehicleDriving.LIGHTS.click();
        GAME.tick(2);
        assertFalse(truck.headlights());
        assertEquals(0, reach(truck, 1));
    }

    @Test
    void theLitSpotFollowsTheTruckAsItDrives() {
        PickupTruckEntity truck = TestGame.clientTruck(GAME);
        VehicleDriving.LIGHTS.click();
        GAME.tick(2);
        BlockPos spot = ground(truck, reach(truck, 1));
        assertTrue(HeadlightField.level(spot) > 0);

        // drive on until the spot is under the truck
        GAME.client.minecraft.options.keyUp.setDown(true);
        for (int i = 0; i < 200 && ahead(truck, spot) > 0; i++) GAME.tick();
        GAME.client.minecraft.options.keyUp.setDown(false);
        assertTrue(ahead(truck, spot) <= 0);
        assertEquals(0, HeadlightField.level(spot));
        assertTrue(reach(truck, 1) > 0);
    }

    /** How far the cell lies ahead of the truck's origin. */
    private static double ahead(PickupTruckEntity truck, BlockPos cell) {
        return Vec3.atCenterOf(cell).subtract(truck.position()).dot(truck.frameDirection(1, 0, 0, 1f));
    }

    /** The cell over the ground on the truck's middle line this far ahead (direction 1) or behind (-1) of its nose or tail. */
    private static BlockPos ground(PickupTruckEntity truck, double distance) {
        Vec3 at = truck.framePoint(Math.signum(distance) * 2.5 + distance, 0, 0, 1f);
        return BlockPos.containing(at.x, truck.getY() + 0.5, at.z);
    }

    /** How far ahead (direction 1) or behind (-1) the ground under the truck's middle line is lit, in blocks up to 40. */
    private static int reach(PickupTruckEntity truck, int direction) {
        int far = 0;
        for (int d = 1; d <= 40; d++) {
            if (HeadlightField.level(ground(truck, direction * d)) > 0) far = d;
        }
        return far;
    }
}
