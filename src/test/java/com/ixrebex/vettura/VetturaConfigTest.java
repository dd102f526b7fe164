/*
 * Checks the life of the two config files in one test. Before any game starts, every getter must
 * give its spec's default and a setter must not take effect. A dedicated server is then started
 * with only the handling mode in the server file; the test expects that value applied and both
 * files filled with the remaining defaults. Last, the client setters must clamp, save at once and
 * keep their values over a tick. The first half only holds while no game has started in this JVM,
 * so the game is started inside the test, not in a static field.
 */
package com.ixrebex.vettura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The server and client config files: read at the start, defaults before, saved by the setters. */
class VetturaConfigTest {

    @Test
    void gettersGiveTheDefaultsUntilTheFilesLoadThenTheFilesAndTheSettersSave() throws IOException {
        // before the start: every getter gives its value's own default, whatever the files say
        assertFalse(VetturaConfig.SPEC.isLoaded());
        assertEquals(VetturaConfig.DAMAGE.getDefault(), VetturaConfig.damage());
        assertEquals(VetturaConfig.FUEL_CONSUMPTION.getDefault(), VetturaConfig.fuelConsumption());
        assertEquals(VetturaConfig.GET_IN_MOVE.getDefault(), VetturaConfig.getInMove());
        assertEquals(VetturaConfig.HANDLING.getDefault(), VetturaConfig.handling());
        assertEquals(VetturaConfig.GHOSTS.getDefault(), VetturaConfig.ghosts());
        assertEquals(VetturaConfig.SILLY.getDefault(), VetturaConfig.silly());
        assertEquals(VetturaConfig.SILLY_BPM.getDefault(), VetturaConfig.sillyBpm());
        assertEquals(VetturaConfig.SILLY_SPIN.getDefault(), VetturaConfig.sillySpin());
        assertEquals(VetturaClientConfig.DASH_STYLE.getDefault(), VetturaClientConfig.dashStyle());
        assertEquals(VetturaClientConfig.SPEED_UNIT.getDefault(), VetturaClientConfig.speedUnit());
        assertEquals(VetturaClientConfig.DRIVING_STYLE.getDefault(), VetturaClientConfig.drivingStyle());
        assertEquals(VetturaClientConfig.AUTO_START.getDefault(), VetturaClientConfig.autoStart());
        assertEquals(VetturaClientConfig.AUTO_SHIFT.getDefault(), VetturaClientConfig.autoShift());
        assertEquals(VetturaClientConfig.COUNTER_STEER.getDefault(), VetturaClientConfig.counterSteer());
        assertEquals(VetturaClientConfig.KEY_HINTS.getDefault(), VetturaClientConfig.keyHints());
        assertEquals(VetturaClientConfig.VETTURA_FONT.getDefault(), VetturaClientConfig.vetturaFont());
        assertEquals(VetturaClientConfig.CAB_PROMPT_SPEED.getDefault(), VetturaClientConfig.cabPromptSpeed());
        assertEquals(VetturaClientConfig.RAIN.getDefault(), VetturaClientConfig.rain());
        assertEquals(VetturaClientConfig.NO_ENTITY_SHADOWS.getDefault(), VetturaClientConfig.noEntityShadows());
        assertEquals(VetturaClientConfig.MIRROR_QUALITY.getDefault(), VetturaClientConfig.mirrorQuality());
        assertEquals(VetturaClientConfig.MIRROR_RESOLUTION.getDefault(), VetturaClientConfig.mirrorResolution());
        assertEquals(VetturaClientConfig.MIRROR_UPDATE_EVERY.getDefault(), VetturaClientConfig.mirrorUpdateEvery());
        assertEquals(VetturaClientConfig.SPEED_CAMERA.getDefault(), VetturaClientConfig.speedCamera());
        assertEquals(VetturaClientConfig.KEY_CAMERA.getDefault(), VetturaClientConfig.keyCamera());
        assertEquals(VetturaClientConfig.THIRD_PERSON_IN.getDefault(), VetturaClientConfig.thirdPersonIn());
        assertEquals(VetturaClientConfig.QUICK_GET_OUT.getDefault(), VetturaClientConfig.quickGetOut());
        assertEquals(VetturaClientConfig.SILLY.getDefault(), VetturaClientConfig.silly());
        assertEquals(VetturaClientConfig.RADIO_STATION.getDefault(), VetturaClientConfig.radioStation());
        assertEquals(VetturaClientConfig.RADIO_VOLUME.getDefault(), VetturaClientConfig.radioVolume());
        assertEquals(VetturaClientConfig.RADIO_DUCK.getDefault(), VetturaClientConfig.radioDuck());
        // a setter before the load changes nothing
        VetturaClientConfig.setRadioVolume(0.2);
        // The getter gave its default before the call, as checked above, and 0.8 is what it still
        // gives, so the 0.2 was dropped.
        assertEquals(0.8, VetturaClientConfig.radioVolume());

        // the host has set the handling; the client file is not there yet
        Path[] dir = new Path[1];
        // The folder path is only known inside the prepare step, so it is passed out through a
        // one-slot array; the lambda may write an element of it though the local itself must stay
        // effectively final.
        Launcher.Game game = TestGame.start(Dist.DEDICATED_SERVER, d -> {
            dir[0] = d;
            try {
                Files.createDirectories(d.resolve("config"));
                // Only the handling mode is written; every other server value is left for the
                // start to fill in.
                Files.writeString(d.resolve("config/vettura-server.toml"), "[handling]\nmode = \"GTA\"\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The client file is looked up in the same folder even though a dedicated server was
        // started, and the check below expects it written with its defaults.
        Path client = dir[0].resolve("config/vettura-client.toml");
        Path server = dir[0].resolve("config/vettura-server.toml");
        assertEquals(VetturaConfig.Handling.GTA, VetturaConfig.handling());
        // The GTA mode read back shows the host's own value was kept, while the default
        // consumption of 1.0 in the file shows absent values were added around it.
        assertTrue(Files.readString(server).contains("consumption = 1.0"), "the missing values written with their defaults");
        assertTrue(Files.readString(client).contains("volume = 0.8"));

        // the setters save at once, the volume held to 0..1
        VetturaClientConfig.setRadioVolume(1.7);
        VetturaClientConfig.setRadioStation("jazz");
        VetturaClientConfig.toggleKeyHints();
        assertEquals(1.0, VetturaClientConfig.radioVolume());
        assertFalse(VetturaClientConfig.keyHints());
        // The file is read straight after the setters with no tick in between, so its holding the
        // clamped 1.0, the new station and key_hints = false shows each setter writes through at
        // once.
        String saved = Files.readString(client);
        assertTrue(saved.contains("volume = 1.0") && saved.contains("station = \"jazz\"")
                && saved.contains("key_hints = false"), saved);
        // The station still reads jazz after a tick, so the saved value is not undone by what the
        // game does on that tick.
        game.tick();
        assertEquals("jazz", VetturaClientConfig.radioStation());
    }
}
