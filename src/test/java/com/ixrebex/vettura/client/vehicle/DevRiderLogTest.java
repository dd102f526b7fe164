/*
 * Sets the flat-out dev switch before the game starts, then checks the rider log. It stays silent
 * while the player only stands near a spawned truck; once the player is seated, it logs each
 * seventh frame, giving the drawn-ahead distance and the first-person camera.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The rider log, asked for by -Dvettura.dev.flatout=true (which also drives flat out). */
class DevRiderLogTest {
    static {
        // Static initialisers run in textual order, so this runs before GAME's initialiser starts
        // the game that reads the property.
        System.setProperty("vettura.dev.flatout", "true");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void whileRidingEverySeventhFrameLogsWhereTheRiderIsDrawn() {
        GAME.command("/vettura dev vehicle spawn");
        String alone = TestGame.output(() -> GAME.tick(10));
        assertFalse(alone.contains("rider log"), alone);

        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, GAME.player.getBoundingBox().inflate(10))
                .get(0).sit(GAME.player, 0);
        String log = TestGame.output(() -> GAME.tick(70));
        // Seventy ticks with a line every seventh frame gives 70 / 7 = 10 lines.
        assertEquals(10, log.lines().filter(l -> l.contains("rider log: ")).count(), log);
        assertTrue(log.contains("drawn ahead "), log);
        assertTrue(log.contains("camera FIRST_PERSON"), log);
    }
}
