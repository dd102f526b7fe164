package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vextris.client.GpuGeometry;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The truck renderer in the client frame: a T15 spawned on the server, its client copy drawn by
 * the frame's EntityRenderDispatcher from the meshes the mod ships (vettura:pickup_t15 for the
 * shell, vettura:pickup_t15_wheel for the wheels), and a pack van from the meshes its pack ships.
 * Each part's corners carry a u of their own, so the recorded vertices tell the parts apart.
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
    /** The van's shell and wheel, one box each, in its pack's assets. */
    private static final float VAN_BODY = 0.9f, VAN_WHEEL = 0.8f;
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TestGame.demoPack("van.json", VAN).andThen(dir -> {
        try {
            Path geo = Files.createDirectories(dir.resolve("vettura/packs/demo/assets/demo/geo"));
            Files.writeString(geo.resolve("van.geo.json"), box(-1, 0.3f, -2, 1, 1.5f, 2, VAN_BODY));
            Files.writeString(geo.resolve("van_wheel.geo.json"), box(-0.1f, -0.2f, -0.2f, 0.1f, 0.2f, 0.2f, VAN_WHEEL));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }));

    private static final RenderType SHELL = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/pickup_t15.png"));

    /** A mesh file of one box whose corners carry u. */
    private static String box(float x0, float y0, float z0, float x1, float y1, float z1, float u) {
        StringBuilder verts = new StringBuilder();
        for (int i = 0; i < 8; i++)
            verts.append(i == 0 ? "" : ",").append("[").append((i & 1) == 0 ? x0 : x1).append(",").append((i & 2) == 0 ? y0 : y1)
                    .append(",").append((i & 4) == 0 ? z0 : z1).append(",").append(u).append(",0]");
        return "{\"parts\":[{\"name\":\"box\",\"bone\":\"box\",\"verts\":[" + verts
                + "],\"faces\":[[0,4,6,2],[1,3,7,5],[0,1,5,4],[2,6,7,3],[0,2,3,1],[4,5,7,6]]}]}";
    }

    /** A mesh the mod ships. */
    private static MeshModel mesh(String name) {
        MeshModel mesh = VextrisMeshes.byGeometry(ResourceLocation.fromNamespaceAndPath("vettura", "geo/" + name + ".geo.json"));
        assertNotNull(mesh, name + " does not ship");
        return mesh;
    }

    private static MeshPart part(String mesh, String name) {
        return mesh(mesh).allParts().stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    /** The u of a shipped mesh's part. */
    private static float u(String mesh, String part) {
        return part(mesh, part).value(0, 3);
    }

    @BeforeEach
    void noTrucks() {
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).forEach(Entity::discard);
        GAME.tick();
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
        return drawn(copy, SHELL, tag);
    }

    private static List<Vector3f> drawn(PickupTruckEntity copy, RenderType type, float tag) {
        MultiBufferSource.BufferSource buffers = GAME.client.minecraft.renderBuffers().bufferSource();
        List<BufferBuilder.RecordedVertex> all = buffers.drawn().getOrDefault(type, List.of());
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
        assertEquals(1, GAME.command("/vettura dev vehicle wear 0"));
        GAME.tick(2);
        List<BufferBuilder.RecordedVertex> shell = GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(SHELL);
        assertNotNull(shell, "nothing drawn with the truck's texture: " + GAME.client.minecraft.renderBuffers().bufferSource().drawn().keySet());

        // the body's corners stand where the shipped mesh puts them, in the main paint
        MeshPart part = part("pickup_t15", "body_paint");
        List<Vector3f> body = drawn(copy, part.value(0, 3));
        assertEquals(part.cornerCount(), body.size());
        for (int i = 0; i < body.size(); i++)
            assertEquals(0f, body.get(i).distance(part.value(i, 0), part.value(i, 1), part.value(i, 2)), 1e-3f);
        assertTrue(shell.stream().filter(v -> Math.abs(v.u - part.value(0, 3)) < 1e-4f).allMatch(v -> v.color == 0xFFFF0000));
        // a mirror is unpainted, so white
        float mirror = u("pickup_t15", "l_mirror_glass");
        assertTrue(shell.stream().filter(v -> Math.abs(v.u - mirror) < 1e-4f).allMatch(v -> v.color == 0xFFFFFFFF));
        // worn through, the red fades toward grey
        assertEquals(1, GAME.command("/vettura dev vehicle wear 1"));
        GAME.tick(2);
        assertTrue(GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(SHELL).stream()
                .filter(v -> Math.abs(v.u - part.value(0, 3)) < 1e-4f).allMatch(v -> (v.color & 0xFFFF) == 0x1414 && (v.color >> 16 & 0xFF) < 0xFF));

        // one wheel box centred on each hub at its radius (plus the spare under the bed)
        List<Vector3f> wheels = drawn(copy, u("pickup_t15_wheel", "wheel_tire"));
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
        float door = u("pickup_t15", "door_l_paint"), body = u("pickup_t15", "body_paint");
        MeshBone bone = mesh("pickup_t15").bone("door_l");
        Vector3f hinge = new Vector3f(bone.pivotX(), bone.pivotY(), bone.pivotZ());
        List<Vector3f> shut = drawn(copy, door), bodyShut = drawn(copy, body);
        assertEquals(24, shut.size());

        assertEquals(1, GAME.command("/vettura dev vehicle door left"));
        GAME.tick(20);
        float angle = copy.doorAngle(false, 1f);
        assertTrue(angle > 10f, "door angle " + angle);
        List<Vector3f> open = drawn(copy, door), bodyOpen = drawn(copy, body);
        for (int i = 0; i < bodyShut.size(); i++) assertTrue(bodyOpen.get(i).distance(bodyShut.get(i)) < 1e-3f);
        float[] axis = copy.layout().doorAxis(false);
        Vector3f k = new Vector3f(axis[0], axis[1], axis[2]);
        float most = 0f;
        for (int i = 0; i < 24; i++) {
            Vector3f a = new Vector3f(shut.get(i)).sub(hinge), b = new Vector3f(open.get(i)).sub(hinge);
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
        float body = u("pickup_t15", "body_paint");
        List<Vector3f> before = drawn(copy, body);
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        // a head-on crash at 12 m/s dents the front
        truck.damage().crash(12, 0);
        float[] field = null;
        for (int t = 0; t < 200 && (field == null || drawn(copy, body).equals(before)); t++) {
            GAME.tick();
            field = copy.damage().crushField();
        }
        assertNotNull(field, "no dent reached the client");
        List<Vector3f> after = drawn(copy, body);
        float[] push = new float[3];
        float most = 0f;
        for (int i = 0; i < before.size(); i++) {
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
    void aPackVehicleIsDrawnFromItsPacksMeshesOnBuiltInTyresWithTheTreadBlocksTheirPitchAsksFor() {
        PickupTruckEntity copy = spawn("ffffff", " type demo:van");
        var axle = copy.spec().axles[0];
        assertEquals("offroad", axle.tread);
        // the pack's meshes load on demand, off the render thread
        RenderType van = RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("demo", "textures/entity/vehicle/van.png"));
        // off-road: 8 blocks a pitch of 11 cm around the tyre's outside
        long pitches = Math.max(8, Math.round(2 * Math.PI * axle.tyre.radius() / 0.11));
        for (int t = 0; t < 100 && (drawn(copy, van, VAN_WHEEL).size() < 24 * copy.spec().wheels
                || tyrePieces() < copy.spec().wheels * (1 + 8 * pitches)); t++) GAME.tick();
        List<Vector3f> body = drawn(copy, van, VAN_BODY);
        assertEquals(24, body.size());
        // the box's corners, 1 to a side and 2 to an end; its wheel at each hub, with the tyre the mod makes
        for (Vector3f p : body) assertEquals(3f, Math.abs(p.x) + Math.abs(p.z), 1e-3f, p.toString());
        assertEquals(24 * copy.spec().wheels, drawn(copy, van, VAN_WHEEL).size());
        assertEquals(copy.spec().wheels * (1 + 8 * pitches), tyrePieces());
    }

    /** The last frame's tyre pieces: corners joined by shared places, on each wheel the grooved floor and every block apart. */
    private static long tyrePieces() {
        List<BufferBuilder.RecordedVertex> tyres = GAME.client.minecraft.renderBuffers().bufferSource().drawn()
                .get(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/tyre.png")));
        if (tyres == null) return 0;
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
        return at.values().stream().filter(i -> root(up, i) == i).count();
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
        float body = u("pickup_t15", "body_paint"), coarse = u("pickup_t15_lod1", "body_paint");
        int fine = drawn(copy, body).size(), lod1 = part("pickup_t15_lod1", "body_paint").cornerCount();
        assertTrue(fine > 0);
        assertTrue(drawn(copy, coarse).isEmpty());
        // level 1 from 24 blocks (25.2 coming closer to it), level 2 from 64: lod2 is absent, so lod1
        Vec3 cam = GAME.client.camera().getPosition();
        for (double z : new double[] {40, 90}) {
            truck.moveTo(cam.x, -60, cam.z + z, truck.getYRot(), 0);
            GAME.tick(5);
            assertTrue(drawn(copy, body).isEmpty(), "at " + z);
            assertEquals(lod1, drawn(copy, coarse).size(), "at " + z);
        }
        // coming back, lod1 holds until 22.8 blocks
        truck.moveTo(cam.x, -60, cam.z + 24, truck.getYRot(), 0);
        GAME.tick(5);
        assertEquals(lod1, drawn(copy, coarse).size());
        truck.moveTo(cam.x, -60, cam.z + 20, truck.getYRot(), 0);
        GAME.tick(5);
        assertEquals(fine, drawn(copy, body).size());
        assertTrue(drawn(copy, coarse).isEmpty());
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
    void theRiddenTrucksFrameFindsTheMirrorsInItsMesh() {
        PickupTruckEntity copy = spawn("ffffff");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick(2);
        // each pane's middle is its glass's rear face's middle
        Quaternionf back = copy.orientation(1f, new Quaternionf()).conjugate();
        List<Vector3f> panes = VehicleMirrors.glassCentres(copy).stream()
                .map(p -> back.transform(p.subtract(copy.position()).toVector3f())).toList();
        assertEquals(2, panes.size());
        for (Vector3f pane : panes) {
            MeshPart glass = part("pickup_t15", pane.x < 0 ? "l_mirror_glass" : "r_mirror_glass");
            // the box's last face is its rear one
            Vector3f rear = new Vector3f();
            for (int i = 20; i < 24; i++) rear.add(glass.value(i, 0) / 4, glass.value(i, 1) / 4, glass.value(i, 2) / 4);
            assertEquals(0f, pane.distance(rear), 1e-3f, pane + " for " + rear);
        }
        GAME.player.stopRiding();
        GAME.tick();
    }

    @Test
    void theGlassIsDrawnFromTheMovingGlassCacheNotTheTranslucentBuffer() {
        spawn("ffffff");
        // written off the render thread, uploaded within a frame's budget, then drawn every frame
        GAME.tick(10);
        long before = GpuGeometry.stats().draws;
        GAME.tick();
        // one draw a pane
        MeshModel shell = mesh("pickup_t15");
        assertEquals(shell.roots().stream().mapToInt(b -> shell.parts(b.name(), MeshLayer.TRANSLUCENT).size()).sum(),
                GpuGeometry.stats().draws - before);
        assertTrue(GAME.client.minecraft.renderBuffers().bufferSource().drawn().keySet().stream()
                .noneMatch(type -> type.toString().startsWith("RenderType[entity_translucent")));
    }
}
