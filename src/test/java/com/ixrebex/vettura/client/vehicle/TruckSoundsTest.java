package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A truck's sounds, its engine synthesis and the cab muffle, as the player at its wheel and beside it hears them. */
class TruckSoundsTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TruckSoundsTest::pack);

    /**
     * A vehicle pack with two vans whose engines are ladders of recorded takes: the synth van's
     * takes are sound events of the pack's sounds.json (each a short Ogg file), the loops van's
     * name sounds there are none of; and the game's rain sound, which the stand-in does not ship.
     */
    private static void pack(Path dir) {
        String van = """
                {"physics": {"mass": 1800}, "fuel": "diesel",
                 "engine": {"ladder": {"on": [[800, "synth:%1$s_low"], [3000, "synth:%1$s_high"]],
                                       "off": [[800, "synth:%1$s_low"], [3000, "synth:%1$s_high"]]}},
                 "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4}],
                   "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
                   "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
                   "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19}}
                """;
        try (InputStream ogg = TruckSoundsTest.class.getResourceAsStream("/com/ixrebex/vettura/client/radio/tone.ogg")) {
            Path pack = Files.createDirectories(dir.resolve("vettura/packs/synth"));
            Files.writeString(pack.resolve("pack.json"), "{\"id\": \"synth\", \"version\": \"1\"}");
            Files.createDirectories(pack.resolve("vehicles"));
            Files.writeString(pack.resolve("vehicles/van.json"), van.formatted("take"));
            Files.writeString(pack.resolve("vehicles/loops.json"), van.formatted("gone"));
            Files.createDirectories(pack.resolve("assets/synth/sounds"));
            Files.writeString(pack.resolve("assets/synth/sounds.json"),
                    "{\"take_low\": {\"sounds\": [\"synth:take\"]}, \"take_high\": {\"sounds\": [\"synth:take\"]}}");
            Files.copy(ogg, pack.resolve("assets/synth/sounds/take.ogg"));
            Files.createDirectories(pack.resolve("assets/minecraft"));
            Files.writeString(pack.resolve("assets/minecraft/sounds.json"), "{\"weather.rain\": {\"sounds\": [\"synth:take\"]}}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /** Every sound the client started, as the play handlers left it. */
    private static final List<SoundInstance> STARTED = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlaySoundEvent.class, e -> {
            if (e.getSound() != null) STARTED.add(e.getSound());
        });
    }

    private PickupTruckEntity truck;

    @BeforeEach
    void spawn() {
        truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 6.5), 0f);
        GAME.level.addFreshEntity(truck);
        truck.setFuel(60);
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(truck));
        GAME.tick();
        STARTED.clear();
    }

    @AfterEach
    void clear() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).forEach(Entity::discard);
        GAME.level.setWeatherParameters(0, 0, false, false);
        GAME.tick(30);
    }

    private PickupTruckEntity copy() {
        return (PickupTruckEntity) GAME.client.copyOf(truck);
    }

    private static SoundManager sounds() {
        return GAME.client.minecraft.getSoundManager();
    }

    /** The sounds of this event the client started, in order. */
    private static List<SoundInstance> started(Supplier<SoundEvent> event) {
        return STARTED.stream().filter(s -> s.getLocation().equals(event.get().getLocation())).toList();
    }

    /** The loop of this event now playing. */
    private static SoundInstance loop(Supplier<SoundEvent> event) {
        return started(event).stream().filter(s -> s instanceof TickableSoundInstance && sounds().isActive(s))
                .reduce((a, b) -> b).orElseThrow();
    }

    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) GAME.tick();
        assertTrue(done.getAsBoolean(), "not reached in 200 ticks");
    }

    /** The player takes the wheel and starts the engine with the key. */
    private void start() {
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        VehicleDriving.IGNITION.setDown(true);
        VehicleDriving.IGNITION.click();
        until(truck::engineRunning);
        VehicleDriving.IGNITION.setDown(false);
    }

    @Test
    void startingTheEngineFiresTheStartSoundAndTheEngineLoopFollowsTheRevs() {
        start();
        assertEquals(1, started(VetturaSounds.TRUCK_KEY).size());
        assertFalse(started(VetturaSounds.TRUCK_CRANK).isEmpty());
        until(() -> !started(VetturaSounds.TRUCK_CATCH).isEmpty());
        SoundInstance caught = started(VetturaSounds.TRUCK_CATCH).get(0);
        assertEquals(copy().point(1.7, 0, 0.8).x, caught.getX(), 0.3);

        // the running records fade in after the start record; at idle the idle record leads
        GAME.tick(30);
        SoundInstance idle = loop(VetturaSounds.TRUCK_IDLE);
        assertEquals("vettura:sounds/truck_idle.ogg", idle.getSound().getPath().toString());
        float idlePitch = idle.getPitch();
        assertEquals(copy().tachometer(1) / 770, idlePitch, 0.1);
        // heard from the cab, under its roof
        assertEquals(0.8f * 0.72f, idle.getVolume(), 0.01f);
        assertTrue(started(VetturaSounds.TRUCK_MID).isEmpty());

        // revved up, the idle record is pitched up and the mid record takes over
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(40);
        GAME.client.minecraft.options.keyUp.setDown(false);
        assertTrue(copy().tachometer(1) > 1800);
        // pitched by the rpm, up to twice the record's speed
        assertEquals(2f, idle.getPitch());
        assertTrue(loop(VetturaSounds.TRUCK_MID).getVolume() > idle.getVolume());
        assertTrue(sounds().isActive(idle));
    }

    @Test
    void stoppingTheEnginePlaysItsStopAndTheLoopsFadeOutAndEnd() {
        start();
        GAME.tick(30);
        SoundInstance idle = loop(VetturaSounds.TRUCK_IDLE);
        VehicleDriving.IGNITION.setDown(true);
        VehicleDriving.IGNITION.click();
        until(() -> !truck.engineRunning());
        VehicleDriving.IGNITION.setDown(false);
        until(() -> !started(VetturaSounds.TRUCK_STOP).isEmpty());
        GAME.tick(3);
        assertEquals(0f, idle.getVolume());
        // silent for 20 ticks, a loop is let go
        until(() -> !sounds().isActive(idle));
    }

    @Test
    void bodyPartsSoundOnlyWhenTheyMoveWhileTheTruckIsHeard() {
        // a truck first heard with its door already open is quiet about it
        truck.discard();
        truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 6.5), 0f);
        GAME.level.addFreshEntity(truck);
        truck.setDoorOpen(false, true);
        GAME.tick(10);
        assertTrue(started(VetturaSounds.TRUCK_DOOR_OPEN).isEmpty());

        // the door slams once it swings shut, not when it is told to close
        GAME.command("/vettura dev vehicle door left");
        GAME.tick();
        assertTrue(started(VetturaSounds.TRUCK_DOOR_CLOSE).isEmpty());
        until(() -> !started(VetturaSounds.TRUCK_DOOR_CLOSE).isEmpty());
        GAME.command("/vettura dev vehicle door left");
        GAME.command("/vettura dev vehicle filler");
        GAME.tick(2);
        assertEquals(1, started(VetturaSounds.TRUCK_DOOR_OPEN).size());
        assertEquals(1, started(VetturaSounds.TRUCK_FUEL_CAP_OPEN).size());
        assertEquals(1, started(VetturaSounds.TRUCK_DOOR_CLOSE).size());
    }

    @Test
    void inAShutCabTheWorldsRainIsMutedAndTheWeatherMuffled() {
        assertTrue(truck.sit(GAME.player, 0));
        until(() -> CabMuffle.muffle() == 1f);
        // a weather sound starting in the shut cab gets the low-pass, which needs OpenAL EFX (none here)
        String log = TestGame.output(() -> sounds().play(rain()));
        assertTrue(log.contains("Cab muffle: no OpenAL EFX low-pass"), log);

        GAME.level.setWeatherParameters(0, 6000, true, false);
        until(() -> !started(VetturaSounds.TRUCK_CAB_RAIN).isEmpty());
        assertTrue(loop(VetturaSounds.TRUCK_CAB_RAIN).getVolume() > 0);
        SoundInstance rain = rain();
        sounds().play(rain);
        assertFalse(sounds().isActive(rain));

        // an open door lets some of the weather in
        GAME.command("/vettura dev vehicle door left");
        until(() -> CabMuffle.muffle() == 0.4f);

        // out in the open the rain is heard as it is
        GAME.player.stopRiding();
        GAME.client.player().moveTo(10.5, -60, 0.5, 0, 0);
        until(() -> CabMuffle.muffle() == 0f);
        rain = rain();
        sounds().play(rain);
        assertTrue(sounds().isActive(rain));
    }

    @Test
    void aLadderEngineIsSynthesisedForItsDriverWhenItsTakesCanBeRead() {
        // takes with no sound behind them: the engine falls back to the ladder's looped records
        String log = TestGame.output(() -> drive("synth:loops"));
        assertTrue(log.contains("Engine synth: no sound synth:gone_low, the engine plays as loops"), log);
        // which name no sound either, so they are refused
        assertTrue(log.contains("Unable to play unknown soundEvent: synth:gone_low"), log);
        Supplier<SoundEvent> gone = () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse("synth:gone_low"));
        assertTrue(started(gone).stream().noneMatch(sounds()::isActive));

        // takes the pack ships: they are decoded and mixed for the driver, and the records fall silent
        Supplier<SoundEvent> take = () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse("synth:take_low"));
        log = TestGame.output(() -> {
            drive("synth:van");
            // the takes are decoded in the background; until then the records play
            until(() -> started(take).stream().allMatch(s -> s.getVolume() == 0 || !sounds().isActive(s)));
        });
        assertTrue(log.contains("Engine synth: playing synth:van (2 on-throttle takes, 2 off-throttle)"), log);
    }

    /** A fresh vehicle of this type, driven away from the others and started, then ten ticks of idling. */
    private void drive(String type) {
        GAME.player.stopRiding();
        truck.discard();
        GAME.tick();
        assertEquals(1, GAME.command("/vettura dev vehicle spawn type " + type));
        truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        truck.setFuel(60);
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(truck));
        GAME.tick();
        start();
        GAME.tick(30);
    }

    private static SoundInstance rain() {
        return new SimpleSoundInstance(SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.2f, 1f, RandomSource.create(),
                0.5, -59, 0.5);
    }
}
