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
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.mojang.blaze3d.vertex.BufferBuilder;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The mod's mesh renderers besides the truck's, in the client frame: items held in the hands
 * (drawn by the custom renderers their client extensions give) and the working workbench. The
 * meshes are registered with Vextris under the ids the renderers ask for; each bone's corners
 * carry their own u.
 */
class MeshRenderersTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    private static final int[][] FACES = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};
    private static final float BODY = 0.1f, DOOR = 0.2f, BASE = 0.5f, CHUCK = 0.6f, WHEEL = 0.7f, PANEL = 0.8f;
    private static final RenderType SHELL = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/pickup_t15.png"));
    private static final RenderType BENCH = RenderType.entityCutoutNoCull(
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/block/workbench_mesh.png"));

    private static float[][] box(float x0, float y0, float z0, float x1, float y1, float z1, float u) {
        return new float[][] {{x0, y0, z0, u, 0}, {x1, y0, z0, u, 0}, {x1, y1, z0, u, 0}, {x0, y1, z0, u, 0},
                {x0, y0, z1, u, 0}, {x1, y0, z1, u, 0}, {x1, y1, z1, u, 0}, {x0, y1, z1, u, 0}};
    }

    @BeforeAll
    static void meshes() {
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "pickup_t15"), MeshModel.builder()
                .bone("door_l", 0.95f, 0.8f, -0.6f, null, false)
                .part("body_paint", "body", MeshLayer.CUTOUT, box(-0.9f, 0.4f, -2.5f, 0.9f, 1.5f, 2.5f, BODY), FACES, null)
                .part("door_l_paint", "door_l", MeshLayer.CUTOUT, box(-0.05f, -0.3f, 0f, 0.05f, 0.5f, 1.2f, DOOR), FACES, null)
                .build());
        // the chuck is a square across the x axis, centred on its pivot
        float[][] square = {{0, -0.1f, -0.1f, CHUCK, 0}, {0, 0.1f, -0.1f, CHUCK, 0}, {0, 0.1f, 0.1f, CHUCK, 0}, {0, -0.1f, 0.1f, CHUCK, 0}};
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "workbench"), MeshModel.builder()
                .bone("chuck", -0.4f, 0.9f, 0f, null, false)
                .part("base", "base", MeshLayer.CUTOUT, box(-1, 0, -0.5f, 1, 0.8f, 0.5f, BASE), FACES, null)
                .part("chuck", "chuck", MeshLayer.CUTOUT, square, new int[][] {{0, 1, 2, 3}}, null)
                .part("work_wheel", "work_wheel", MeshLayer.CUTOUT, box(0, 0.9f, 0, 0.1f, 1, 0.1f, WHEEL), FACES, null)
                .part("work_panel", "work_panel", MeshLayer.CUTOUT, box(0, 0.9f, 0, 0.1f, 1, 0.1f, PANEL), FACES, null)
                .build());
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

    @Test
    void heldItemsAreDrawnFromTheirMeshes() {
        // a knocked-off door, 1.2 blocks at its longest, in the main hand; a workbench in the other
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, VehiclePartItem.of("vettura:pickup_t15",
                VehicleDamage.Part.DOOR_L, 0xFF0000, 0xFFFFFF, new Vector3f(0.05f, 0.4f, 0.6f)));
        GAME.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(VetturaItems.WORKBENCH.get()));
        GAME.tick(2);

        // only the door's bone, in its paint, centred on the hand and its longest side 0.3 blocks
        List<BufferBuilder.RecordedVertex> door = drawn(SHELL, DOOR);
        assertEquals(24, door.size());
        assertTrue(drawn(SHELL, BODY).isEmpty());
        assertTrue(door.stream().allMatch(v -> v.color == 0xFFFF0000));
        Vector3f mid = new Vector3f();
        door.forEach(v -> mid.add(v.x, v.y, v.z));
        assertEquals(0f, mid.div(24).length(), 1e-4f);
        assertEquals(0.3f, extent(door, 2), 1e-4f);
        assertEquals(0.2f, extent(door, 1), 1e-4f);

        // the whole bench at rest at half size, without the wheel and panel that only a job shows
        assertEquals(1f, extent(drawn(BENCH, BASE), 0), 1e-4f);
        assertEquals(4, drawn(BENCH, CHUCK).size());
        assertTrue(drawn(BENCH, WHEEL).isEmpty() && drawn(BENCH, PANEL).isEmpty());
        GAME.player.getInventory().clearContent();
        GAME.tick();
    }

    @Test
    void aMeshOverTwiceTheHandBudgetIsDrawnReducedAndASmallOneAsItIs() {
        // the spawner: a flat grid of 80 x 80 quads, 12800 triangles; the key: a box
        int n = 80;
        float[][] grid = new float[(n + 1) * (n + 1)][];
        int[][] cells = new int[n * n][];
        for (int i = 0; i <= n; i++)
            for (int j = 0; j <= n; j++) grid[i * (n + 1) + j] = new float[] {i / (float) n, j / (float) n, 0, 0.5f, 0.5f};
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                int a = i * (n + 1) + j;
                cells[i * n + j] = new int[] {a, a + n + 1, a + n + 2, a + 1};
            }
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "vehicle_spawner"), MeshModel.builder()
                .part("grid", "spawner", MeshLayer.CUTOUT, grid, cells, null).build());
        VextrisMeshes.register(ResourceLocation.fromNamespaceAndPath("vettura", "pickup_t15_key"), MeshModel.builder()
                .part("blade", "key", MeshLayer.CUTOUT, box(0, 0, 0, 0.5f, 0.1f, 0.02f, 0.5f), FACES, null).build());
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.VEHICLE_SPAWNER.get()));
        GAME.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(VetturaItems.PICKUP_T15_KEY.get()));
        GAME.tick(2);

        // each triangle is written as a quad repeating its last corner; 6000 triangles a hand
        int spawner = GAME.client.minecraft.renderBuffers().bufferSource().drawn().getOrDefault(RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("vettura", "textures/item/vehicle_spawner_mesh.png")), List.of()).size();
        assertTrue(spawner > 4 * 1000 && spawner <= 4 * 6000, spawner / 4 + " triangles");
        assertEquals(24, GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("vettura", "textures/item/pickup_t15_key_mesh.png"))).size());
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
        assertEquals(24, baked(BASE).size());
        assertEquals(4, baked(CHUCK).size());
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
        assertEquals(4, chuck.size());
        assertEquals(24, drawn(BENCH, WHEEL).size());
        assertTrue(drawn(BENCH, BASE).isEmpty() && drawn(BENCH, PANEL).isEmpty());
        assertEquals(24, baked(BASE).size());
        assertTrue(baked(CHUCK).isEmpty());
        // at 540 degrees a second the chuck turns 135 degrees in five ticks, about its own middle
        GAME.tick(5);
        List<BufferBuilder.RecordedVertex> later = drawn(BENCH, CHUCK);
        Vector3f c0 = new Vector3f(), c1 = new Vector3f();
        for (int i = 0; i < 4; i++) {
            c0.add(chuck.get(i).x / 4, chuck.get(i).y / 4, chuck.get(i).z / 4);
            c1.add(later.get(i).x / 4, later.get(i).y / 4, later.get(i).z / 4);
        }
        assertEquals(0f, c0.distance(c1), 1e-4f);
        for (int i = 0; i < 4; i++) {
            Vector3f a = new Vector3f(chuck.get(i).x, chuck.get(i).y, chuck.get(i).z).sub(c0);
            Vector3f b = new Vector3f(later.get(i).x, later.get(i).y, later.get(i).z).sub(c1);
            assertEquals(135.0, Math.toDegrees(a.angle(b)), 0.1);
        }
    }
}
