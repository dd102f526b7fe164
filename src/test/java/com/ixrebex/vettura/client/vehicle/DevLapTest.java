package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The lap driver, asked for by -Dvettura.dev.lap=true (here one lap, -Dvettura.dev.lap.count=1). */
class DevLapTest {
    static {
        System.setProperty("vettura.dev.lap", "true");
        System.setProperty("vettura.dev.lap.count", "1");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void seatedInAFuelledTruckWithItsKeyInItPlacesItOnTheCircleDrivesALapAndStops() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                GAME.player.getBoundingBox().inflate(10)).get(0);
        truck.sit(GAME.player, 0);
        GAME.command("/vettura dev vehicle fuel 60");
        GAME.command("/vettura dev vehicle key ignition");
        String log = TestGame.output(() -> {
            GAME.tick(105);
            // placed at the circle's +x point (centre 0.5 100.5, radius 40) a few ticks after the
            // schedule begins
            assertTrue(truck.distanceToSqr(40.5, -60, 100.5) < 1, truck.position().toString());
            GAME.tick(1000);
        });
        assertTrue(log.contains("lap test: lap 1 in "), log);
        // the lap holds the 40 m circle at the corner pace RiderAim allows: at most 3 m off it
        Matcher off = Pattern.compile("off the line by up to ([0-9.]+) m").matcher(log);
        assertTrue(off.find(), log);
        assertTrue(Double.parseDouble(off.group(1)) < 3.0, off.group());
        assertTrue(log.contains("lap test: 1 laps done"), log);
        assertTrue(truck.speed() < 0.1);
    }
}
