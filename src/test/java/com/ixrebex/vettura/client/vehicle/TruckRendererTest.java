package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vextris.client.GpuGeometry;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The truck renderer in the client frame: a T15 spawned on the server, its client copy drawn by
 * the frame's EntityRenderDispatcher from a mesh registered with Vextris under the ids the
 * renderer asks for (vettura:pickup_t15 for the shell, vettura:pickup_t15_wheel for the wheels).
 * Each box's corners carry their own u, so the recorded vertices tell the pieces apart.
 */
class TruckRendererTest {
    /** A pack vehicle on built-in off-road tyres, with the fewest layout fields a pack must give. */
    private static final String VAN = """
            {"physics": {"mass": 1800, "tyre": "265/70R17", "tread": "offroad"},
             "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19},
             "screens": [{"corners": {"tl": [0.3, 1.2, -1], "tr": [-0.3, 1.2, -1], "bl": [0.3, 1, -1]},
               "size": [100, 20], "wake": "driver", "elements": [{"type": "cells", "value": "range",
                 "from": 0, "to": 2000, "count": 100, "at": [0, 0], "step": [1, 0], "cell": [0.8, 10],
                 "on": "#00ff00", "off": "#202020"}]}]}
            """;
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TestGame.demoPack("van.json", VAN));
    private static final int[][] FACES = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};

    private static final float BODY = 0.1f, DOOR = 0.2f, WHEEL = 0.3f, COARSE = 0.4f, GLASS = 0.5f;
    /** The door's hinge, in truck space; its part hangs behind it. */
    private static final Vector3f HINGE = new Vector3f(0.95f, 0.8f, -0.6f);
    private static final RenderType SHELL = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/pickup_t15.png"));
    private static final MeshModel MESH = MeshModel.builder()
            .bone("body", 0, 0, 0, null, false)
            .bone("door_l", HINGE.x, HINGE.y, HINGE.z, null, false)
            .part("body_paint", "body", MeshLayer.CUTOUT, box(-0.9f, 0.4f, -2.5f, 0.9f, 1.5f, 2.5f, BODY), FACES, null)
            .part("door_l_trim", "door_l", MeshLayer.CUTOUT, box(-0.05f, -0.3f, 0f, 0.05f, 0.5f, 1.2f, DOOR), FACES, null)
            .part("windshield_glass", "body", MeshLayer.TRANSLUCENT, box(-0.8f, 1.5f, -1f, 0.8f, 1.9f, 0f, GLASS), FACES, null)
            .build();

    @BeforeAll
    static void meshes() {
        MeshModel wheel = MeshModel.builder()
                .part("wheel", "wheel", MeshLayer.CUTOUT, box(-0.12f, -0.38f, -0.38f, 0.12f, 0.38f, 0.38f, WHEEL), FACES, null)
                .build();
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "pickup_t15"), MESH);
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "pickup_t15_wheel"), wheel);
        // the first cheaper level; the second (pickup_t15_lod2) is absent
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "pickup_t15_lod1"), MeshModel.builder()
                .part("body_paint", "body", MeshLayer.CUTOUT, box(-0.9f, 0.4f, -2.5f, 0.9f, 1.5f, 2.5f, COARSE), FACES, null)
                .build());
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("demo", "van"), MESH);
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("demo", "van_wheel"), wheel);
    }

    @BeforeEach
    void noTrucks() {
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).forEach(Entity::discard);
        GAME.tick();
    }

    static float[][] box(float x0, float y0, float z0, float x1, float y1, float z1, float u) {
        return new float[][] {{x0, y0, z0, u, 0}, {x1, y0, z0, u, 0}, {x1, y1, z0, u, 0}, {x0, y1, z0, u, 0},
                {x0, y0, z1, u, 0}, {x1, y0, z1, u, 0}, {x1, y1, z1, u, 0}, {x0, y1, z1, u, 0}};
    }

    /** A truck spawned by command, with its client copy drawn in the frames since. */
    private static PickupTruckEntity spawn(String paint) {
        return spawn(paint, "");
    }

    private static PickupTruckEntity spawn(String paint, String type) {
        assertEquals(1, GAME.command("/vettura dev vehicle spawn" + type));
        assertEquals(1, GAME.command("/vettura dev vehicle paint " + paint));
        GAME.tick(2);
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        return (PickupTruckEntity) GAME.client.copyOf(truck);
    }

    /** The last frame's shell vertices whose u is {@code tag}, moved back into the truck's own space. */
    private static List<Vector3f> drawn(PickupTruckEntity copy, float tag) {
        MultiBufferSource.BufferSource buffers = GAME.client.minecraft.renderBuffers().bufferSource();
        List<BufferBuilder.RecordedVertex> all = buffers.drawn().getOrDefault(SHELL, List.of());
        // the frame's pose: the camera's view, the truck's offset from the camera, then its orientation
        Vec3 cam = GAME.client.camera().getPosition();
        Matrix4f toTruck = new Matrix4f().rotate(GAME.client.camera().rotation().conjugate(new Quaternionf()))
                .translate((float) (copy.getX() - cam.x), (float) (copy.getY() - cam.y), (float) (copy.getZ() - cam.z))
                .rotate(copy.orientation(1f, new Quaternionf())).invert();
        List<Vector3f> out = new ArrayList<>();
        for (BufferBuilder.RecordedVertex v : all)
            if (Math.abs(v.u - tag) < 1e-4f) out.add(toTruck.transformPosition(new Vector3f(v.x, v.y, v.z)));
        return out;
    }

    private static Vector3f centre(List<Vector3f> corners) {
        Vector3f c = new Vector3f();
        corners.forEach(c::add);
        return c.div(corners.size());
    }

    @Test
    void theFrameDrawsASpawnedTrucksPaintedBodyAndAWheelAtEachHub() {
        PickupTruckEntity copy = spawn("ff0000");
        List<BufferBuilder.RecordedVertex> shell = GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(SHELL);
        assertNotNull(shell, "nothing drawn with the truck's texture: " + GAME.client.minecraft.renderBuffers().bufferSource().drawn().keySet());

        // the body's corners stand where the mesh puts them, in the main paint
        List<Vector3f> body = drawn(copy, BODY);
        assertEquals(24, body.size());
        for (Vector3f p : body) {
            assertEquals(0.9f, Math.abs(p.x), 1e-3f, p.toString());
            assertEquals(2.5f, Math.abs(p.z), 1e-3f, p.toString());
        }
        assertTrue(shell.stream().filter(v -> Math.abs(v.u - BODY) < 1e-4f).allMatch(v -> v.color == 0xFFFF0000));
        // the door is unpainted, so white
        assertTrue(shell.stream().filter(v -> Math.abs(v.u - DOOR) < 1e-4f).allMatch(v -> v.color == 0xFFFFFFFF));

        // one wheel box centred on each hub at its radius (plus the spare under the bed)
        List<Vector3f> wheels = drawn(copy, WHEEL);
        var spec = copy.spec();
        assertEquals(24 * (spec.wheels + 1), wheels.size());
        for (int i = 0; i < spec.wheels; i++) {
            Vector3f c = centre(wheels.subList(i * 24, i * 24 + 24));
            assertEquals(spec.hubX[i], c.x, 0.05, "wheel " + i + " at " + c);
            assertEquals(spec.wheelRadius[i], c.y, 0.1, "wheel " + i + " at " + c);
            assertEquals(spec.hubZ[i], c.z, 0.05, "wheel " + i + " at " + c);
        }
    }

    @Test
    void anOpenDoorSwingsItsPartAboutTheHingeAndLeavesTheBody() {
        PickupTruckEntity copy = spawn("ffffff");
        List<Vector3f> shut = drawn(copy, DOOR), bodyShut = drawn(copy, BODY);
        assertEquals(24, shut.size());

        assertEquals(1, GAME.command("/vettura dev vehicle door left"));
        GAME.tick(20);
        float angle = copy.doorAngle(false, 1f);
        assertTrue(angle > 10f, "door angle " + angle);
        List<Vector3f> open = drawn(copy, DOOR), bodyOpen = drawn(copy, BODY);
        for (int i = 0; i < 24; i++) assertTrue(bodyOpen.get(i).distance(bodyShut.get(i)) < 1e-3f);
        float[] axis = copy.layout().doorAxis(false);
        Vector3f k = new Vector3f(axis[0], axis[1], axis[2]);
        float most = 0f;
        for (int i = 0; i < 24; i++) {
            Vector3f a = new Vector3f(shut.get(i)).sub(HINGE), b = new Vector3f(open.get(i)).sub(HINGE);
            // a turn about the hinge: same distance from it, same height along the axis
            assertEquals(a.length(), b.length(), 1e-3f);
            assertEquals(a.dot(k), b.dot(k), 1e-3f);
            Vector3f pa = new Vector3f(a).sub(new Vector3f(k).mul(a.dot(k))), pb = new Vector3f(b).sub(new Vector3f(k).mul(b.dot(k)));
            if (pa.length() > 0.5f) assertEquals(angle, Math.toDegrees(pa.angle(pb)), 0.5, "corner " + i);
            most = Math.max(most, a.distance(b));
        }
        assertTrue(most > 0.2f, "the door moved " + most);
    }

    @Test
    void aCrushedBodyIsDrawnWithItsCornersMovedByTheCrushField() {
        PickupTruckEntity copy = spawn("ffffff");
        List<Vector3f> before = drawn(copy, BODY);
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        // a head-on crash at 12 m/s dents the front
        truck.damage().crash(12, 0);
        float[] field = null;
        for (int t = 0; t < 200 && (field == null || drawn(copy, BODY).equals(before)); t++) {
            GAME.tick();
            field = copy.damage().crushField();
        }
        assertNotNull(field, "no dent reached the client");
        List<Vector3f> after = drawn(copy, BODY);
        float[] push = new float[3];
        float most = 0f;
        for (int i = 0; i < 24; i++) {
            Vector3f p = before.get(i);
            // the lattice's axes are the model's (-z, x, y)
            copy.damage().frame().move(field, -p.z, p.x, p.y, push);
            Vector3f want = new Vector3f(p.x + push[1], p.y + push[2], p.z - push[0]);
            float by = want.distance(p);
            // a wrinkle of at most 0.22 of the push, and 3.5 cm, on each axis
            assertEquals(0f, after.get(i).distance(want), Math.min(0.035f, 0.22f * by) * 1.74f + 1e-3f,
                    "corner " + i + " at " + after.get(i) + ", pushed to " + want);
            most = Math.max(most, by);
        }
        assertTrue(most > 0.05f, "the crush moved the corners only " + most);
    }

    @Test
    void builtInTyresAreDrawnWithTheTreadBlocksTheirPitchAsksFor() {
        PickupTruckEntity copy = spawn("ffffff", " type demo:van");
        var axle = copy.spec().axles[0];
        assertEquals("offroad", axle.tread);
        List<BufferBuilder.RecordedVertex> tyres = GAME.client.minecraft.renderBuffers().bufferSource().drawn()
                .get(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/tyre.png")));
        assertNotNull(tyres, "no tyre drawn");
        // Pieces joined by shared corners: on each wheel the grooved floor, and every block apart.
        Map<List<Float>, Integer> at = new HashMap<>();
        List<Integer> up = new ArrayList<>();
        for (int q = 0; q + 3 < tyres.size(); q += 4) {
            int first = -1;
            for (int c = q; c < q + 4; c++) {
                BufferBuilder.RecordedVertex v = tyres.get(c);
                int id = at.computeIfAbsent(List.of(v.x, v.y, v.z), k -> { up.add(up.size()); return up.size() - 1; });
                if (first < 0) first = id;
                else up.set(root(up, id), root(up, first));
            }
        }
        long pieces = at.values().stream().filter(i -> root(up, i) == i).count();
        // off-road: 8 blocks a pitch of 11 cm around the tyre's outside
        long pitches = Math.max(8, Math.round(2 * Math.PI * axle.tyre.radius() / 0.11));
        assertEquals(copy.spec().wheels * (1 + 8 * pitches), pieces);
    }

    private static int root(List<Integer> up, int i) {
        while (up.get(i) != i) i = up.get(i);
        return i;
    }

    @Test
    void aDistantTruckIsDrawnFromTheCheaperMeshThatIsThereAndKeepsItNearTheBoundary() {
        PickupTruckEntity copy = spawn("ffffff");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertEquals(24, drawn(copy, BODY).size());
        assertTrue(drawn(copy, COARSE).isEmpty());
        // level 1 from 24 blocks (25.2 coming closer to it), level 2 from 64: lod2 is absent, so lod1
        for (double z : new double[] {40, 90}) {
            truck.moveTo(0.5, -60, z, truck.getYRot(), 0);
            GAME.tick(5);
            assertTrue(drawn(copy, BODY).isEmpty(), "at " + z);
            assertEquals(24, drawn(copy, COARSE).size(), "at " + z);
        }
        // coming back, lod1 holds until 22.8 blocks
        truck.moveTo(0.5, -60, 24.5, truck.getYRot(), 0);
        GAME.tick(5);
        assertEquals(24, drawn(copy, COARSE).size());
        truck.moveTo(0.5, -60, 20.5, truck.getYRot(), 0);
        GAME.tick(5);
        assertEquals(24, drawn(copy, BODY).size());
        assertTrue(drawn(copy, COARSE).isEmpty());
    }

    @Test
    void theDashRangeCellsLightInProportionToTheFuelAboard() {
        PickupTruckEntity copy = spawn("ffffff", " type demo:van");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        // the screen wakes for a driver
        assertTrue(truck.sit(GAME.player, 0));
        truck.setFuel(60);
        GAME.tick(2);
        long full = litCells();
        truck.setFuel(30);
        GAME.tick(2);
        long half = litCells();
        // 100 cells for 0 to 2000 km of range
        assertTrue(full > 4 && full < 100, "lit " + full);
        assertEquals(full / 2.0, half, 1.0);
        GAME.player.stopRiding();
        GAME.tick();
    }

    private static long litCells() {
        List<BufferBuilder.RecordedVertex> all = new ArrayList<>();
        GAME.client.minecraft.renderBuffers().bufferSource().drawn().forEach((type, vs) -> all.addAll(vs));
        assertEquals(400, all.stream().filter(v -> v.color == 0xFF00FF00 || v.color == 0xFF202020).count());
        return all.stream().filter(v -> v.color == 0xFF00FF00).count() / 4;
    }

    @Test
    void theGlassIsDrawnFromTheMovingGlassCacheNotTheTranslucentBuffer() {
        spawn("ffffff");
        // written off the render thread, uploaded within a frame's budget, then drawn every frame
        GAME.tick(10);
        long before = GpuGeometry.stats().draws;
        GAME.tick();
        assertEquals(1, GpuGeometry.stats().draws - before);
        assertTrue(GAME.client.minecraft.renderBuffers().bufferSource().drawn().keySet().stream()
                .noneMatch(type -> type.toString().startsWith("RenderType[entity_translucent")));
    }
}
