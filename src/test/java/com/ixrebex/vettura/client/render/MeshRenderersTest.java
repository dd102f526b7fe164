package com.ixrebex.vettura.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehiclePartItem;
import com.ixrebex.vettura.workbench.WorkbenchBlock;
import com.ixrebex.vettura.workbench.WorkbenchMenu;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The mod's mesh renderers besides the truck's, in the client frame: items held in the hands
 * (drawn by the custom renderers their client extensions give) and the working workbench, from
 * the meshes the mod ships; each part's corners carry a u of their own. A vehicle pack puts a
 * spawner mesh of many triangles over the mod's own.
 */
class MeshRenderersTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {
        // a flat grid of 80 x 80 quads, 12800 triangles
        int n = 80;
        StringBuilder verts = new StringBuilder(), faces = new StringBuilder();
        for (int i = 0; i <= n; i++)
            for (int j = 0; j <= n; j++)
                verts.append(verts.isEmpty() ? "[" : ",[").append(i / (float) n).append(",").append(j / (float) n).append(",0,0.5,0.5]");
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                int a = i * (n + 1) + j;
                faces.append(faces.isEmpty() ? "[" : ",[").append(a).append(",").append(a + n + 1).append(",").append(a + n + 2)
                        .append(",").append(a + 1).append("]");
            }
        try {
            Path pack = dir.resolve("vettura/packs/grid");
            Files.createDirectories(pack.resolve("assets/vettura/geo"));
            Files.createDirectories(pack.resolve("vehicles"));
            Files.writeString(pack.resolve("pack.json"), "{\"id\": \"grid\", \"name\": \"Grid\", \"version\": \"1\"}");
            Files.writeString(pack.resolve("assets/vettura/geo/vehicle_spawner.geo.json"),
                    "{\"parts\":[{\"name\":\"grid\",\"bone\":\"spawner\",\"verts\":[" + verts + "],\"faces\":[" + faces + "]}]}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });
    private static final RenderType SHELL = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/pickup_t15.png"));
    private static final RenderType BENCH = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/block/workbench_mesh.png"));

    private static MeshModel mesh(String name) {
        MeshModel mesh = VextrisMeshes.byGeometry(ResourceLocation.fromNamespaceAndPath("vettura", "geo/" + name + ".geo.json"));
        assertNotNull(mesh, name + " does not ship");
        return mesh;
    }

    /** The u of a shipped mesh's part. */
    private static float u(String mesh, String part) {
        return mesh(mesh).allParts().stream().filter(p -> p.name().equals(part)).findFirst().orElseThrow().value(0, 3);
    }

    private static List<BufferBuilder.RecordedVertex> drawn(RenderType type, float tag) {
        return GAME.client.minecraft.renderBuffers().bufferSource().drawn().getOrDefault(type, List.of()).stream()
                .filter(v -> Math.abs(v.u - tag) < 1e-4f).toList();
    }

    /** The baked bench's corners drawn in the cutout block layer whose u, mapped onto the bench's sprite, is {@code tag}. */
    private static List<BufferBuilder.RecordedVertex> baked(float tag) {
        TextureAtlasSprite sprite = MeshQuads.atlasSprite(ResourceLocation.fromNamespaceAndPath("vettura", "block/workbench_mesh"));
        assertNotNull(sprite, "the bench's texture is not in the block atlas");
        return drawn(RenderType.cutout(), sprite.getU(tag));
    }

    private static float extent(List<BufferBuilder.RecordedVertex> vs, int axis) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (BufferBuilder.RecordedVertex v : vs) {
            double c = axis == 0 ? v.x : axis == 1 ? v.y : v.z;
            lo = Math.min(lo, c);
            hi = Math.max(hi, c);
        }
        return (float) (hi - lo);
    }

    /** The low and high corner of the parts' corners along an axis. */
    private static float[] span(List<MeshPart> parts, int axis) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (MeshPart p : parts)
            for (int i = 0; i < p.cornerCount(); i++) {
                lo = Math.min(lo, p.value(i, axis));
                hi = Math.max(hi, p.value(i, axis));
            }
        return new float[] {lo, hi};
    }

    @Test
    void heldItemsAreDrawnFromTheirMeshes() {
        // a knocked-off door, 1.2 blocks at its longest, in the main hand; a workbench in the other
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, VehiclePartItem.of("vettura:pickup_t15",
                VehicleDamage.Part.DOOR_L, 0xFF0000, 0xFFFFFF, new Vector3f(0.05f, 0.4f, 0.6f)));
        GAME.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(VetturaItems.WORKBENCH.get()));
        GAME.tick(2);

        // only the door's bone, in its paint, its longest side 0.3 blocks, the bone centred on the hand
        List<BufferBuilder.RecordedVertex> door = drawn(SHELL, u("pickup_t15", "door_l_paint"));
        assertEquals(24, door.size());
        assertTrue(drawn(SHELL, u("pickup_t15", "body_paint")).isEmpty());
        assertTrue(door.stream().allMatch(v -> v.color == 0xFFFF0000));
        List<MeshPart> bone = mesh("pickup_t15").parts("door_l");
        List<MeshPart> paint = bone.stream().filter(p -> p.name().equals("door_l_paint")).toList();
        for (int axis = 0; axis < 3; axis++) {
            float[] own = span(paint, axis), all = span(bone, axis);
            float mid = 0f;
            for (BufferBuilder.RecordedVertex v : door) mid += (axis == 0 ? v.x : axis == 1 ? v.y : v.z) / 24;
            assertEquals(0.25f * (own[1] - own[0]), extent(door, axis), 1e-4f);
            assertEquals(0.25f * (own[0] + own[1] - all[0] - all[1]) / 2, mid, 1e-4f);
        }

        // the whole bench at rest at half size, without the wheel and panel that only a job shows
        assertEquals(1f, extent(drawn(BENCH, u("workbench", "base")), 0), 1e-4f);
        assertEquals(24, drawn(BENCH, u("workbench", "chuck")).size());
        assertTrue(drawn(BENCH, u("workbench", "work_wheel")).isEmpty());
        assertTrue(drawn(BENCH, u("workbench", "work_panel")).isEmpty());
        GAME.player.getInventory().clearContent();
        GAME.tick();
    }

    @Test
    void aMeshOverTwiceTheHandBudgetIsDrawnReducedAndASmallOneAsItIs() {
        // the spawner: the pack's grid; the key: the mod's own
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.VEHICLE_SPAWNER.get()));
        GAME.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(VetturaItems.PICKUP_T15_KEY.get()));
        GAME.tick(2);

        // each triangle is written as a quad repeating its last corner; 6000 triangles a hand
        int spawner = GAME.client.minecraft.renderBuffers().bufferSource().drawn().getOrDefault(RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("vettura", "textures/item/vehicle_spawner_mesh.png")), List.of()).size();
        assertTrue(spawner > 4 * 1000 && spawner <= 4 * 6000, spawner / 4 + " triangles");
        assertEquals(mesh("pickup_t15_key").allParts().get(0).cornerCount(), GAME.client.minecraft.renderBuffers().bufferSource()
                .drawn().get(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("vettura",
                        "textures/item/pickup_t15_key_mesh.png"))).size());
        GAME.player.getInventory().clearContent();
        GAME.tick();
    }

    @Test
    void aWorkingBenchTurnsItsChuckAndShowsTheWheelOfItsJob() {
        var p = GAME.player;
        p.getInventory().clearContent();
        p.setYRot(0);
        p.getInventory().items.set(0, new ItemStack(VetturaItems.WORKBENCH.get()));
        BlockPos at = new BlockPos(0, -61, 3);
        p.gameMode.useItemOn(p, GAME.level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at).add(0, 0.5, 0), Direction.UP, at, false));
        p.gameMode.useItemOn(p, GAME.level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at.above()), Direction.UP, at.above(), false));
        WorkbenchMenu menu = assertInstanceOf(WorkbenchMenu.class, p.containerMenu);
        // at rest the baked block model holds every part but the wheel and the panel of a job
        GAME.tick();
        float BASE = u("workbench", "base"), CHUCK = u("workbench", "chuck"), WHEEL = u("workbench", "work_wheel"),
                PANEL = u("workbench", "work_panel");
        assertEquals(24, baked(BASE).size());
        assertEquals(24, baked(CHUCK).size());
        assertTrue(baked(WHEEL).isEmpty() && baked(PANEL).isEmpty());
        assertEquals("wheel", menu.recipes().get(0).key());
        p.getInventory().items.set(1, new ItemStack(Items.IRON_INGOT, 4));
        p.getInventory().items.set(2, new ItemStack(Items.LEATHER, 2));
        p.getInventory().items.set(3, new ItemStack(Items.COAL, 2));
        menu.make(0, false);
        assertTrue(GAME.level.getBlockState(at.above()).getValue(WorkbenchBlock.WORKING));
        GAME.tick(2);

        // the block model keeps the parts at rest; the renderer draws the moving ones, and the wheel
        List<BufferBuilder.RecordedVertex> chuck = drawn(BENCH, CHUCK);
        assertEquals(24, chuck.size());
        assertEquals(24, drawn(BENCH, WHEEL).size());
        assertTrue(drawn(BENCH, BASE).isEmpty() && drawn(BENCH, PANEL).isEmpty());
        assertEquals(24, baked(BASE).size());
        assertTrue(baked(CHUCK).isEmpty());
        // at 540 degrees a second the chuck turns 135 degrees in five ticks, about its own middle
        GAME.tick(5);
        List<BufferBuilder.RecordedVertex> later = drawn(BENCH, CHUCK);
        Vector3f c0 = new Vector3f(), c1 = new Vector3f();
        for (int i = 0; i < 24; i++) {
            c0.add(chuck.get(i).x / 24, chuck.get(i).y / 24, chuck.get(i).z / 24);
            c1.add(later.get(i).x / 24, later.get(i).y / 24, later.get(i).z / 24);
        }
        assertEquals(0f, c0.distance(c1), 1e-4f);
        // the turn's axis: the line through the chuck's middle that its corners keep their places along
        Vector3f axis = new Vector3f();
        for (int i = 0; i < 24; i++)
            axis.add(new Vector3f(later.get(i).x, later.get(i).y, later.get(i).z).sub(c1).cross(chuck.get(i).x - c0.x,
                    chuck.get(i).y - c0.y, chuck.get(i).z - c0.z));
        axis.normalize();
        for (int i = 0; i < 24; i++) {
            Vector3f a = new Vector3f(chuck.get(i).x, chuck.get(i).y, chuck.get(i).z).sub(c0);
            Vector3f b = new Vector3f(later.get(i).x, later.get(i).y, later.get(i).z).sub(c1);
            a.sub(new Vector3f(axis).mul(a.dot(axis)));
            b.sub(new Vector3f(axis).mul(b.dot(axis)));
            assertEquals(135.0, Math.toDegrees(a.angle(b)), 0.1);
        }
    }
}
