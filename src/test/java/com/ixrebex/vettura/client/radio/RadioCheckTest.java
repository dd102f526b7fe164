package com.ixrebex.vettura.client.radio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The scripted radio check, asked for by a vettura_radiocheck file in the game folder; the library
 * is one station folder "Check" holding a 20 s song.
 */
class RadioCheckTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, RadioCheckTest::prepare);

    private static void prepare(Path dir) {
        try (InputStream in = RadioCheckTest.class.getResourceAsStream("song20s.ogg")) {
            Path song = dir.resolve("vettura/radio/Check/song20s.ogg");
            Files.createDirectories(song.getParent());
            Files.write(song, in.readAllBytes());
            Files.createFile(dir.resolve("vettura_radiocheck"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first state line the check logged after {@code marker}. */
    private static String after(String log, String marker) {
        int at = log.indexOf(marker);
        assertTrue(at >= 0, log);
        int line = log.indexOf("RadioCheck t=", at);
        return log.substring(line, log.indexOf('\n', line));
    }

    /** Where in the song a state line says the cab is. */
    private static double at(String line) {
        int from = line.indexOf(" at=") + 4;
        return Double.parseDouble(line.substring(from, line.indexOf(' ', from)));
    }

    @Test
    void inAFuelledTruckTheCheckWalksTheRadioThroughItsSteps() {
        String log = TestGame.output(() -> {
            GAME.command("/vettura dev vehicle spawn");
            GAME.command("/vettura dev vehicle fuel 60");
            GAME.level.getEntitiesOfClass(PickupTruckEntity.class, GAME.player.getBoundingBox().inflate(10))
                    .get(0).sit(GAME.player, 0);
            GAME.tick(1200);
        });
        assertTrue(log.contains("RadioCheck on"), log);
        assertTrue(log.contains("playing: station=folder:Check song=song20s"), log);
        assertTrue(after(log, "RadioCheck: random off").contains("shuffle=false"), log);
        // the only station's next is off, and tuning back resumes where it was left
        assertTrue(after(log, "RadioCheck: next station").contains("station=- song=-"), log);
        // (each state line comes up to 2 s after the step; the new sound starts a few ticks late)
        String back = after(log, "RadioCheck: back to folder:Check");
        assertTrue(back.contains("song=song20s") && at(back) >= 5 && at(back) < 7.1, log);
        // 6 s before the end of the 20 s song
        String nearEnd = after(log, "RadioCheck: 6 s before the end");
        assertTrue(at(nearEnd) >= 14 && at(nearEnd) < 16.1, log);
        // out of the truck and 12 m off, its song is no longer heard
        assertTrue(after(log, "RadioCheck: 12 m off").endsWith("heard=-"), log);
        assertTrue(log.contains("RadioCheck: done"), log);
    }
}
