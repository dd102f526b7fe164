package com.ixrebex.vettura.client.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.vehicle.VehicleDriving;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.VehicleRadio;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The truck's radio, from the driver's seat of the singleplayer client. The library is two
 * station folders in the game folder (Alpha: One, Two, Three; Beta: Four), each song the same
 * 0.8 s Ogg file, so the stand-in's sound engine decodes and plays each out for real.
 */
class RadioTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, RadioTest::library);

    private static void library(Path dir) {
        try (InputStream in = RadioTest.class.getResourceAsStream("tone.ogg")) {
            byte[] ogg = in.readAllBytes();
            for (String song : List.of("Alpha/One", "Alpha/Two", "Alpha/Three", "Beta/Four")) {
                Path file = dir.resolve("vettura/radio/" + song + ".ogg");
                Files.createDirectories(file.getParent());
                Files.write(file, ogg);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private PickupTruckEntity truck;

    /** A fuelled truck with the player at its wheel, started with its key; the radio then comes on by itself. */
    @BeforeEach
    void driveOff() {
        VetturaClientConfig.setRadioStation("*");
        truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 6.5), 0f);
        GAME.level.addFreshEntity(truck);
        truck.setFuel(60);
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(truck));
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        VehicleDriving.IGNITION.setDown(true);
        VehicleDriving.IGNITION.click();
        until(truck::engineRunning);
        VehicleDriving.IGNITION.setDown(false);
        until(() -> playing() != null);
    }

    @AfterEach
    void leave() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).forEach(Entity::discard);
        GAME.tick(40);
    }

    /** Ticks until the condition holds, 200 ticks at most. */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) GAME.tick();
        assertTrue(done.getAsBoolean(), "not reached in 200 ticks");
    }

    private CompoundTag tag() {
        return truck.radioTag();
    }

    /** The title the cab hears, or null. */
    private static String playing() {
        RadioLibrary.Song song = RadioPlayer.playingSong();
        return song == null ? null : song.title();
    }

    private static boolean drawn(String text) {
        GuiGraphics gui = GAME.client.gui();
        return gui.texts.stream().anyMatch(t -> t.text().equals(text));
    }

    @Test
    void startingUpTunesTheFirstStationAndTheCabPlaysAndShowsItsSong() {
        assertEquals("folder:Alpha", VehicleRadio.station(tag()));
        assertTrue(List.of("One", "Two", "Three").contains(VehicleRadio.song(tag())));
        assertTrue(VehicleRadio.playing(tag()));
        until(() -> VehicleRadio.song(tag()).equals(playing()) && RadioPlayer.seconds(0) > 0.2);
        // the decoded stream feeds the spectrum the island's bars read, and the song clock runs
        assertNotNull(RadioPlayer.bands(0));
        // the island opens over a few frames to show the title and, below it, the station and clock
        until(() -> drawn(playing()) && drawn("Alpha  0:00 / 0:01"));
        // the engine of the truck you ride is ducked under the radio
        assertTrue(RadioPlayer.engineGain((PickupTruckEntity) GAME.client.copyOf(truck)) < 0.7f);
    }

    @Test
    void aSongPlayedToItsEndMovesTheRadioToAnother() {
        String moment = VehicleRadio.moment(tag()), song = playing();
        until(() -> !VehicleRadio.moment(tag()).equals(moment));
        until(() -> VehicleRadio.song(tag()).equals(playing()));
        // shuffle (the default) never picks the song just played
        assertNotEquals(song, playing());
    }

    @Test
    void skipAndShuffleChangeTheSongOnTheTruckAndInTheCab() {
        // shuffle is toggled from the open wheel: hold the radio key, press the shuffle key, let go
        // with the cursor in the middle, which tunes nothing
        RadioWheel.KEY.setDown(true);
        until(RadioWheel::open);
        RadioWheel.SHUFFLE.click();
        GAME.tick(2);
        RadioWheel.KEY.setDown(false);
        GAME.tick(2);
        assertFalse(RadioWheel.open());
        assertFalse(VehicleRadio.shuffle(tag()));
        assertFalse(RadioPlayer.shuffle());
        assertEquals("folder:Alpha", VehicleRadio.station(tag()));

        // in order, the next key steps through the station's list and back round
        List<String> order = List.of("One", "Three", "Two");
        for (int step = 0; step < 3; step++) {
            String was = VehicleRadio.song(tag());
            RadioWheel.NEXT.click();
            GAME.tick(2);
            assertEquals(order.get((order.indexOf(was) + 1) % 3), VehicleRadio.song(tag()));
            until(() -> VehicleRadio.song(tag()).equals(playing()));
        }
        String last = playing();
        RadioWheel.PREVIOUS.click();
        GAME.tick(2);
        assertEquals(order.get((order.indexOf(last) + 2) % 3), VehicleRadio.song(tag()));
    }

    @Test
    void theWheelTunesTheStationUnderTheCursorAndATapTurnsTheLastOneOff() {
        RadioWheel.KEY.setDown(true);
        until(RadioWheel::open);
        // spokes: Alpha at the top, Beta down to the right, off down to the left
        GAME.client.minecraft.mouseHandler.onMove(100, 58);
        GAME.tick();
        assertTrue(drawn("Beta"));
        RadioWheel.KEY.setDown(false);
        GAME.tick(2);
        assertEquals("folder:Beta", VehicleRadio.station(tag()));
        assertEquals("Four", VehicleRadio.song(tag()));
        assertEquals("folder:Beta", VetturaClientConfig.radioStation());
        until(() -> "Four".equals(playing()));

        // a tap tunes the next station; after the last one that is off
        RadioWheel.KEY.setDown(true);
        GAME.tick();
        RadioWheel.KEY.setDown(false);
        GAME.tick(2);
        assertEquals("", VehicleRadio.station(tag()));
        assertFalse(VehicleRadio.playing(tag()));
        assertNull(playing());
    }

    @Test
    void theServerTakesOnlyCurrentRequestsAndResumesAStationWhereItWasLeft() {
        String song = VehicleRadio.song(tag());
        int count = VehicleRadio.count(tag());
        GAME.tick(6);
        // a skip aimed at an older state of the radio is dropped
        send(1, "folder:Alpha", song.equals("One") ? "Two" : "One", count - 1);
        assertEquals(song, VehicleRadio.song(tag()));

        // tuning away remembers the song and where it was; tuning back resumes it there
        send(0, "folder:Beta", "Four", count);
        assertEquals("Four", VehicleRadio.song(tag()));
        CompoundTag left = VehicleRadio.remembered(tag(), "folder:Alpha");
        assertEquals(song, left.getString("song"));
        assertTrue(left.getDouble("at") > 0);
        send(0, "folder:Alpha", "Three", VehicleRadio.count(tag()));
        assertEquals(song, VehicleRadio.song(tag()));
        assertEquals(left.getDouble("at"), VehicleRadio.seconds(tag(), GAME.level.getGameTime()), 0.06);

        // off the truck, a skip is refused; asking for the next song (the end of one) is not
        GAME.player.stopRiding();
        GAME.tick();
        send(1, "folder:Alpha", "Two", VehicleRadio.count(tag()));
        assertEquals(song, VehicleRadio.song(tag()));
        String next = song.equals("Two") ? "Three" : "Two";
        send(2, "folder:Alpha", next, VehicleRadio.count(tag()));
        assertEquals(next, VehicleRadio.song(tag()));
    }

    @Test
    void stoppingTheEnginePausesTheSongAndTheCabFallsSilent() {
        until(() -> RadioPlayer.seconds(0) > 0.2);
        VehicleDriving.IGNITION.setDown(true);
        VehicleDriving.IGNITION.click();
        until(() -> !truck.engineRunning());
        VehicleDriving.IGNITION.setDown(false);
        GAME.tick(2);
        assertFalse(VehicleRadio.playing(tag()));
        double at = VehicleRadio.seconds(tag(), GAME.level.getGameTime());
        GAME.tick(10);
        assertEquals(at, VehicleRadio.seconds(tag(), GAME.level.getGameTime()), 1e-9);
        assertNull(playing());
        // the engine comes back up to full as the radio falls silent
        until(() -> RadioPlayer.engineGain((PickupTruckEntity) GAME.client.copyOf(truck)) == 1f);
    }

    /** A radio request from this client, as its keys send it, then the server's tick that handles it. */
    private void send(int op, String station, String song, int expect) {
        VetturaNetwork.vehicleToServer(new VehiclePackets.Radio(truck.getId(), op, station, song, expect, false));
        GAME.tick();
    }
}
