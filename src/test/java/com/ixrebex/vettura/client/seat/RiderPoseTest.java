package com.ixrebex.vettura.client.seat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** How a seated rider is scaled, reclined and posed, as the client draws them. */
class RiderPoseTest {
    /** A pack vehicle whose one seat holds a small rider lying back 40 degrees. */
    private static final String LOUNGER = """
            {"physics": {}, "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]],
               "seats": [{"forward": 0.2, "right": -0.4, "scale": 0.6, "recline": 40}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19}}
            """;
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TestGame.demoPack("lounger.json", LOUNGER));
    private static final Camera CAMERA = GAME.client.camera();

    /** The player in the driver's seat of a new vehicle of {@code type} facing +z, in {@code view}; its client copy. */
    private static PickupTruckEntity ride(VehicleType type, CameraType view) {
        PickupTruckEntity truck = PickupTruckEntity.create(VetturaEntities.VEHICLE.get(), GAME.level,
                new Vec3(0.5, -60, 0.5), 0f);
        truck.setVehicleType(type);
        GAME.level.addFreshEntity(truck);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        GAME.client.minecraft.options.setCameraType(view);
        GAME.tick(3);
        return (PickupTruckEntity) GAME.client.copyOf(truck);
    }

    @AfterEach
    void getOut() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50))
                .forEach(Entity::discard);
        GAME.client.minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        GAME.tick(40);
    }

    /** Where the last frame drew each vertex of the player's skin in {@code type}, in world coordinates. */
    private static List<Vec3> drawn(RenderType type) {
        List<BufferBuilder.RecordedVertex> vertices = GAME.client.minecraft.renderBuffers().bufferSource().drawn()
                .getOrDefault(type, List.of());
        List<Vec3> out = new ArrayList<>();
        for (BufferBuilder.RecordedVertex v : vertices) {
            Vector3f world = CAMERA.rotation().transform(new Vector3f(v.x, v.y, v.z));
            out.add(CAMERA.getPosition().add(world.x, world.y, world.z));
        }
        return out;
    }

    private static RenderType skin(boolean translucent) {
        ResourceLocation texture = GAME.client.player().getSkin().texture();
        return translucent ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
    }

    /** How near any of {@code points} comes to {@code at}. */
    private static double nearest(List<Vec3> points, Vec3 at) {
        return points.stream().mapToDouble(at::distanceTo).min().orElse(Double.MAX_VALUE);
    }

    @Test
    void theSeatScalesItsRiderAndLaysThemBack() {
        ride(VehicleType.byId(ResourceLocation.fromNamespaceAndPath("demo", "lounger")), CameraType.THIRD_PERSON_BACK);
        // the torso is the third box drawn (after the head and hat): its eight corners
        List<Vec3> torso = drawn(skin(false)).subList(48, 72);
        // the seat's eye height over the default's gives the scale: 0.6 / 0.82 of the default rider's 0.7327
        double scale = 0.6 / 0.82 * 0.73272413;
        Vec3 along = null;
        for (Vec3 a : torso) {
            for (Vec3 b : torso) {
                // a 12-pixel edge runs from the hips up to the shoulders
                if (Math.abs(a.distanceTo(b) - 0.75 * scale) < 1e-3 && b.y > a.y) along = b.subtract(a).normalize();
            }
        }
        assertTrue(along != null, "no torso edge 12 pixels at the seat's scale");
        // lying back 40 degrees: the shoulders behind the hips (the rider faces +z)
        assertEquals(40.0, Math.toDegrees(Math.acos(along.y)), 0.5);
        assertTrue(along.z < -0.6, "torso " + along);
    }

    @Test
    void theDriversFeetAreDrawnOnThePedalsInEitherView() {
        PickupTruckEntity truck = ride(VehicleType.T15, CameraType.THIRD_PERSON_BACK);
        Vec3 left = truck.riderSeat(0, 1f).anchor("pedal_l"), right = truck.riderSeat(0, 1f).anchor("pedal_r");
        // seen from outside, the vanilla legs give way to legs bent down to the pedals
        List<Vec3> legs = drawn(skin(true));
        assertTrue(nearest(legs, left) < 0.15 && nearest(legs, right) < 0.15,
                nearest(legs, left) + " / " + nearest(legs, right));
        assertTrue(nearest(drawn(skin(false)), left) > 0.3);

        // from the driver's own eyes, the body and legs are drawn into the world the same way
        GAME.client.minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        GAME.tick();
        List<Vec3> own = drawn(skin(false));
        assertTrue(nearest(own, left) < 0.15 && nearest(own, right) < 0.15, nearest(own, left) + " / " + nearest(own, right));

        // on foot again, the shared model has its own straight legs back
        GAME.player.stopRiding();
        GAME.client.minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        GAME.tick();
        assertEquals(12 * 24, drawn(skin(false)).size());
        assertNull(GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(skin(true)));
    }
}
