package com.ixrebex.vettura.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The chase camera while riding a truck, through the client start. */
class VehicleChaseCameraTest {
    private static Path dir;
    /** A client whose settings switch to the chase view on getting in. */
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, d -> {
        dir = d;
        try {
            Files.createDirectories(d.resolve("config"));
            Files.writeString(d.resolve("config/vettura-client.toml"), "[camera]\nthird_person_on_get_in = true\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });
    private static final Options OPTIONS = GAME.client.minecraft.options;
    private static final Camera CAMERA = GAME.client.camera();


    /** A T15 at (x, standing height, z) facing {@code yaw}, the player in its driver's seat; its client copy. */
    private static PickupTruckEntity drive(double x, double z, float yaw) {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(x, -60, z), yaw);
        GAME.level.addFreshEntity(truck);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        return (PickupTruckEntity) GAME.client.copyOf(truck);
    }

    /** The point the chase view looks at: over the truck by the default chase height. */
    private static Vec3 centre(Entity truck) {
        return truck.position().add(0, 1.7, 0);
    }

    @AfterEach
    void getOut() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -70, -100, 100, 0, 100))
                .forEach(Entity::discard);
        OPTIONS.setCameraType(CameraType.FIRST_PERSON);
        GAME.tick();
    }

    @Test
    void theChaseViewTrailsTheTruckRoundATurn() {
        PickupTruckEntity truck = drive(0.5, 0.5, 0f);
        TestGame.play(GAME, 10);
        assertEquals(CameraType.THIRD_PERSON_BACK, OPTIONS.getCameraType());
        // behind the truck (it faces +z), looking its way and down by the rest pitch
        assertEquals(0f, CAMERA.getYRot(), 0.01f);
        assertEquals(10f, CAMERA.getXRot(), 0.01f);
        assertEquals(5.5, CAMERA.getPosition().distanceTo(centre(truck)), 0.01);
        assertTrue(CAMERA.getPosition().z < truck.getZ() - 5);

        assertEquals(1, GAME.command("/vettura dev vehicle place 0.5 -60 0.5 90"));
        TestGame.play(GAME, 1);
        assertEquals(90f, truck.getYRot());
        // the view has started round but lags the truck ...
        assertTrue(CAMERA.getYRot() > 1f && CAMERA.getYRot() < 60f, "yaw " + CAMERA.getYRot());
        TestGame.play(GAME, 20);
        // ... and comes round behind it: facing -x, so standing on the +x side
        assertEquals(90f, Mth.wrapDegrees(CAMERA.getYRot()), 2f);
        assertTrue(CAMERA.getPosition().x > truck.getX() + 5);
    }

    @Test
    void aWallBehindPullsTheViewInAtOnceAndItEasesBackOut() {
        for (int x = 17; x <= 24; x++) {
            for (int y = -60; y <= -55; y++) GAME.level.setBlock(new BlockPos(x, y, -4), Blocks.STONE.defaultBlockState(), 3);
        }
        PickupTruckEntity truck = drive(20.5, 0.5, 0f);
        TestGame.play(GAME, 10);
        // the wall's face is at z = -3: the camera stays in front of it
        double pulled = CAMERA.getPosition().distanceTo(centre(truck));
        assertTrue(pulled < 3.6, "distance " + pulled);
        assertTrue(CAMERA.getPosition().z > -3);

        for (int x = 17; x <= 24; x++) {
            for (int y = -60; y <= -55; y++) GAME.level.removeBlock(new BlockPos(x, y, -4), false);
        }
        TestGame.play(GAME, 1);
        double easing = CAMERA.getPosition().distanceTo(centre(truck));
        assertTrue(easing > pulled && easing < 5.0, "distance " + easing);
        TestGame.play(GAME, 30);
        assertEquals(5.5, CAMERA.getPosition().distanceTo(centre(truck)), 0.05);
    }

    @Test
    void theWheelSetsTheChaseDistanceAndSavesItOnceItStops() throws IOException {
        PickupTruckEntity truck = drive(-20.5, 0.5, 0f);
        TestGame.play(GAME, 10);
        int slot = GAME.client.player().getInventory().selected;

        GAME.client.minecraft.mouseHandler.onScroll(0, 1);
        GAME.client.minecraft.mouseHandler.onScroll(0, 1);
        assertEquals(3.9, VetturaClientConfig.CHASE_DISTANCE.get(), 1e-9);
        // the wheel went to the camera, not the hotbar
        assertEquals(slot, GAME.client.player().getInventory().selected);
        TestGame.play(GAME, 10);
        assertEquals(5.5, savedDistance(), 1e-9);
        TestGame.play(GAME, 15);
        assertEquals(3.9, savedDistance(), 1e-9);
        assertEquals(3.9, CAMERA.getPosition().distanceTo(centre(truck)), 0.05);

        // never nearer than 3
        GAME.client.minecraft.mouseHandler.onScroll(0, 5);
        assertEquals(3.0, VetturaClientConfig.CHASE_DISTANCE.get(), 1e-9);
        VetturaClientConfig.CHASE_DISTANCE.set(5.5);
    }

    /** The chase distance in the client settings file (the default when it holds none). */
    private static double savedDistance() throws IOException {
        Matcher m = Pattern.compile("chase_distance\\s*=\\s*([0-9.]+)")
                .matcher(Files.readString(dir.resolve("config/vettura-client.toml")));
        return m.find() ? Double.parseDouble(m.group(1)) : 5.5;
    }

    @Test
    void getOutGoesBackToFirstPersonUnlessThePlayerChoseTheView() {
        drive(40.5, 0.5, 0f);
        assertEquals(CameraType.THIRD_PERSON_BACK, OPTIONS.getCameraType());
        GAME.player.stopRiding();
        GAME.tick();
        assertEquals(CameraType.FIRST_PERSON, OPTIONS.getCameraType());
        assertFalse(CameraDirector.holding(VehicleChaseCamera.ID));

        // with the perspective key pressed in the truck, the view is the player's to keep
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(30, -70, -10, 50, 0, 10)).get(0);
        GAME.tick(40);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        OPTIONS.keyTogglePerspective.click();
        GAME.tick();
        assertEquals(CameraType.FIRST_PERSON, OPTIONS.getCameraType());
        OPTIONS.keyTogglePerspective.click();
        GAME.tick();
        assertEquals(CameraType.THIRD_PERSON_BACK, OPTIONS.getCameraType());
        GAME.player.stopRiding();
        GAME.tick();
        assertEquals(CameraType.THIRD_PERSON_BACK, OPTIONS.getCameraType());
    }
}
