package com.ixrebex.vettura.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Silly mode, squashing and spinning on its beat, seen through the client start. */
class SillyModeTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, d -> {});
    private static final Camera CAMERA = GAME.client.camera();

    /** One beat a second, a quarter turn a second. */
    @BeforeAll
    static void beat() {
        assertEquals(1, GAME.command("/vettura silly bpm 60"));
        assertEquals(1, GAME.command("/vettura silly spin 0.25"));
    }

    @AfterEach
    void off() {
        GAME.command("/vettura silly off");
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -70, -100, 100, 0, 100))
                .forEach(Entity::discard);
        GAME.client.minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        GAME.tick();
    }

    /** Ticks on to the middle of an even beat (the frame draws a whole tick past the level's time). */
    private static void toAnEvenBeat() {
        do {
            GAME.tick();
        } while ((GAME.client.level().getGameTime() + 1) % 40 != 10);
    }

    @Test
    void fromTheDriversSeatTheViewSquashesAndSpinsWithTheTruck() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick(5);
        Entity copy = GAME.client.copyOf(truck);
        double eye = CAMERA.getPosition().y - copy.getY();

        GAME.command("/vettura silly on");
        toAnEvenBeat();
        // on an even beat the truck stands tall: the eye 1.2 times as high over it
        assertEquals(1.2 * eye, CAMERA.getPosition().y - copy.getY(), 0.01);
        float yaw = CAMERA.getYRot();
        GAME.tick(20);
        // on the odd beat a second later it is long and low, and has turned a quarter
        assertEquals(0.8 * eye, CAMERA.getPosition().y - copy.getY(), 0.01);
        assertEquals(-90f, Mth.wrapDegrees(CAMERA.getYRot() - yaw), 0.5f);

        GAME.command("/vettura silly off");
        GAME.tick();
        assertEquals(eye, CAMERA.getPosition().y - copy.getY(), 1e-6);
    }

    @Test
    void aPlayerOnFootIsDrawnTallOnOneBeatAndShortOnTheNext() {
        GAME.client.player().moveTo(-30.5, -60, 0.5, 0, 0);
        GAME.client.minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        GAME.tick();
        double height = drawnHeight();
        assertEquals(2.0, height, 0.1);
        GAME.command("/vettura silly on");
        toAnEvenBeat();
        assertEquals(1.2 * height, drawnHeight(), 1e-3);
        GAME.tick(20);
        assertEquals(0.8 * height, drawnHeight(), 1e-3);
    }

    /** How tall the local player's model was drawn in the last frame, in blocks. */
    private static double drawnHeight() {
        LocalPlayer player = GAME.client.player();
        List<BufferBuilder.RecordedVertex> drawn = GAME.client.minecraft.renderBuffers().bufferSource().drawn()
                .get(RenderType.entityCutoutNoCull(player.getSkin().texture()));
        float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
        for (BufferBuilder.RecordedVertex v : drawn) {
            // back from the view's axes to the world's
            float y = CAMERA.rotation().transform(new Vector3f(v.x, v.y, v.z)).y;
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        return high - low;
    }
}
