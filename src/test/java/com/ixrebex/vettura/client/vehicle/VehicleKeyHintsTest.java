package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The driving keys panel on the HUD, for the player in a truck. */
class VehicleKeyHintsTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    /** The panel's row labels: the hud.vettura.drive.* texts of the mod's language file. */
    private static final List<String> LABELS = labels();

    private static List<String> labels() {
        try {
            return JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/vettura/lang/en_us.json")))
                    .getAsJsonObject().entrySet().stream().filter(e -> e.getKey().startsWith("hud.vettura.drive."))
                    .map(e -> e.getValue().getAsString()).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static PickupTruckEntity seated(int seat) {
        GAME.command("/vettura dev vehicle spawn");
        GAME.command("/vettura dev vehicle fuel 60");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, seat));
        settle();
        return truck;
    }

    /** One frame after the panel's fade time has passed, so it stands fully in or out. */
    private static void settle() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        GAME.tick();
    }

    /**
     * The panel's row labels as the last frame drew them, top to bottom: the panel stands at the top left of the
     * 854-wide screen, the crosshair's prompt (which may read the same) right of the middle.
     */
    private static List<String> rows() {
        return GAME.client.gui().texts.stream().filter(t -> t.x() < 427 && LABELS.contains(t.text()))
                .map(GuiGraphics.DrawnText::text).toList();
    }

    private static void bind(KeyMapping key, int glfw) {
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(glfw));
    }

    @AfterEach
    void out() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50))
                .forEach(Entity::discard);
        VehicleDriving.HORN.setKey(InputConstants.UNKNOWN);
        VehicleDriving.HINTS.setKey(InputConstants.UNKNOWN);
        settle();
    }

    @Test
    void aSeatedDriverSeesTheRowsThatApplyWithTheIgnitionFirst() {
        seated(0);
        // engine off, key in the ignition: start first, and forward starts it too (auto start)
        assertEquals(List.of("Start engine", "Drive off", "Take the wheel", "Action wheel", "Radio"), rows());

        // a cab key gets its row once it is bound
        bind(VehicleDriving.HORN, 72);
        GAME.tick();
        assertEquals(List.of("Start engine", "Drive off", "Take the wheel", "Horn", "Action wheel", "Radio"), rows());

        // started by driving off, the ignition row offers to stop it and the wheel rows follow
        GAME.client.minecraft.options.keyUp.setDown(true);
        PickupTruckEntity copy = (PickupTruckEntity) GAME.client.player().getVehicle();
        for (int i = 0; i < 100 && !copy.engineRunning(); i++) GAME.tick();
        GAME.client.minecraft.options.keyUp.setDown(false);
        settle();
        // the self-shifting T15 labels its shift keys as paddles
        assertEquals(List.of("Stop engine", "Let go of the wheel", "Paddle up", "Paddle down", "Handbrake", "Horn",
                "Action wheel", "Radio"), rows());
    }

    @Test
    void aPassengerSeesNoPanelAndTheHintsKeyHidesIt() {
        seated(1);
        assertEquals(List.of(), rows());
        GAME.player.stopRiding();
        settle();

        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        bind(VehicleDriving.HINTS, 72);
        settle();
        List<String> shown = rows();
        assertEquals("Hide hints", shown.get(shown.size() - 1));

        VehicleDriving.HINTS.click();
        settle();
        assertEquals(List.of(), rows());
        VehicleDriving.HINTS.click();
        settle();
        assertEquals(shown, rows());
    }
}
