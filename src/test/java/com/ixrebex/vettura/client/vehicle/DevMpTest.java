package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The multiplayer harness in its driver role, asked for by -Dvettura.dev.mp=driver: it takes the
 * player to the start with the game's commands, spawns and fuels a truck, gets in with /ride, and
 * after the driving time writes its report and stops the client.
 */
class DevMpTest {
    private static final Path OUT;

    static {
        try {
            OUT = Files.createTempDirectory("vettura-mp").resolve("report.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("vettura.dev.mp", "driver");
        System.setProperty("vettura.dev.mp.seconds", "2");
        System.setProperty("vettura.dev.mp.out", OUT.toString());
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void theDriverGetsInDrivesItsTimeThenReportsAndStops() throws IOException {
        String log = TestGame.output(() -> {
            for (int i = 0; i < 600 && GAME.running(); i++) GAME.tick();
        });
        assertTrue(log.contains("mp test (driver): /tp @s 60 -60 6 180 0"), log);
        assertTrue(log.contains("mp test (driver): in the truck, driving for 2 s"), log);
        assertFalse(GAME.running());
        String report = Files.readString(OUT);
        assertTrue(report.contains("\"role\": \"driver\""), report);
        assertTrue(report.contains("\"vehicle\": \"vettura:pickup_t15\""), report);
        // it got in where the start is, and the steering was logged each tick it sat there
        assertTrue(GAME.player.getVehicle() != null && GAME.player.distanceToSqr(60, -60, 6) < 100);
        assertTrue(Files.readAllLines(GAME.client.minecraft.gameDirectory.toPath().resolve("wheel.csv")).size() > 40);
    }
}
