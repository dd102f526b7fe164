package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Road templates: taken from a built road, sent to the server and laid along another plan. */
class RoadTemplateTest {
    private final Launcher.Game game = TestGame.server();

    static BlockHitResult top(BlockPos p) {
        return new BlockHitResult(new Vec3(p.getX() + 0.5, p.getY() + 1, p.getZ() + 0.5), Direction.UP, p, false);
    }

    void click(BlockPos p) {
        TestGame.output(() -> game.player.gameMode.useItemOn(game.player, game.level,
                game.player.getMainHandItem(), InteractionHand.MAIN_HAND, top(p)));
    }

    /** The blocks across the road at row z, as the template capture sees them, two layers high. */
    List<Block> across(int x0, int x1, int z) {
        List<Block> out = new ArrayList<>();
        for (int y = -61; y <= -60; y++)
            for (int x = x0; x <= x1; x++) out.add(RoadTemplate.seen(game.level, new BlockPos(x, y, z)).getBlock());
        return out;
    }

    /** The SetTemplate packet's server side: the template tag loaded and planted in the held planner. */
    String plant(CompoundTag tag) {
        RoadTemplate t = RoadTemplate.load(tag, game.level.holderLookup(Registries.BLOCK));
        if (t == null) return "message.vettura.road.template_bad";
        RoadPlannerItem.setTemplate(game.player.getMainHandItem(), t);
        return "message.vettura.road.template_set";
    }

    @Test
    void templateFromABuiltRoadReproducesItsCrossSection() {
        var inv = game.player.getInventory();
        inv.selected = 0;
        inv.items.set(0, new ItemStack(VetturaItems.ROAD_PLANNER.get()));
        inv.items.set(1, new ItemStack(Items.COBBLESTONE, 64));
        inv.items.set(2, new ItemStack(Items.STONE_BRICKS, 64));
        inv.items.set(3, new ItemStack(Items.COBBLESTONE_WALL, 64));
        inv.items.set(4, new ItemStack(Items.WHITE_DYE, 64));
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE, 64));
        game.player.setYRot(0);
        // A four-wide cobblestone road south from z 3 with a white centre line, given brick kerbs
        // with a low wall on them.
        new RoadMarkOptions(2, false, false, 0).save(inv.getSelected());
        click(new BlockPos(0, -61, 3));
        click(new BlockPos(0, -61, 14));
        for (int z = 3; z <= 15; z++)
            for (int x : new int[] {-3, 2}) {
                game.level.setBlock(new BlockPos(x, -61, z), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
                game.level.setBlock(new BlockPos(x, -60, z), Blocks.COBBLESTONE_WALL.defaultBlockState(), Block.UPDATE_ALL);
            }
        List<Block> section = across(-3, 2, 8);

        // The capture frame over a stretch of it, facing along the road (south).
        var slice = RoadTemplateSlice.ofBox(new BlockPos(-3, -61, 5), new BlockPos(2, -60, 10), 2);
        var taken = slice.take(game.level, slice.period(game.level).length(), "kerbed");
        assertEquals("", taken.problem());
        assertEquals(6, taken.template().width);
        assertEquals("message.vettura.road.template_set", plant(taken.template().save()));

        // Laid along a new plan further east: a free start takes the template's width.
        click(new BlockPos(20, -61, 3));
        BlockHitResult far = top(new BlockPos(20, -61, 14));
        var bend = assertInstanceOf(RoadPlannerItem.Bend.class, RoadPlannerItem.target(game.player, far, 0, false,
                RoadPlannerItem.piecesOf(game.level), null));
        RoadTemplate planted = RoadPlannerItem.template(game.player.getMainHandItem());
        Map<Item, Integer> bill = RoadBuilder.templateCost(game.level, bend.plan(), planted, 0);
        int cobble = RoadBuilder.carried(game.player, Items.COBBLESTONE);
        int bricks = RoadBuilder.carried(game.player, Items.STONE_BRICKS);
        int walls = RoadBuilder.carried(game.player, Items.COBBLESTONE_WALL);
        int dye = RoadBuilder.carried(game.player, Items.WHITE_DYE);
        click(new BlockPos(20, -61, 14));
        for (int z = 4; z <= 14; z++) {
            assertEquals(section, across(17, 22, z), "row " + z);
            // The centre line came with it, on the two middle columns.
            for (int x = 19; x <= 20; x++)
                assertTrue(game.level.getBlockEntity(new BlockPos(x, -61, z)) instanceof RoadShapeBlockEntity road
                        && road.marks().stream().anyMatch(m -> m.id().equals("vettura:line/white_solid")), x + " " + z);
        }
        assertEquals(RoadBuilder.markCost(game.level, bend.plan(), planted, RoadMarkOptions.OFF).get(Items.WHITE_DYE),
                dye - RoadBuilder.carried(game.player, Items.WHITE_DYE));
        assertEquals(bill.get(Items.COBBLESTONE), cobble - RoadBuilder.carried(game.player, Items.COBBLESTONE));
        assertEquals(bill.get(Items.STONE_BRICKS), bricks - RoadBuilder.carried(game.player, Items.STONE_BRICKS));
        assertEquals(bill.get(Items.COBBLESTONE_WALL), walls - RoadBuilder.carried(game.player, Items.COBBLESTONE_WALL));
    }

    @Test
    void capturesAndTagsThatCannotBeATemplateAreRefused() {
        // Nothing but air in the frame: no surface to take.
        var empty = RoadTemplate.take(game.level, new BlockPos(50, -50, 0), new BlockPos(53, -49, 3), 2, "air");
        assertNull(empty.template());
        assertEquals("message.vettura.road.template_no_surface", empty.problem());
        // Wider than a template may be.
        var wide = RoadTemplate.take(game.level, new BlockPos(0, -61, 0), new BlockPos(64, -61, 3), 2, "wide");
        assertEquals("message.vettura.road.template_too_big", wide.problem());

        // A tag whose data does not fill its size is not planted.
        var ok = RoadTemplate.take(game.level, new BlockPos(0, -61, 0), new BlockPos(3, -61, 3), 2, "grass");
        assertNotNull(ok.template());
        CompoundTag tag = ok.template().save();
        tag.putInt("L", 9);
        assertEquals("message.vettura.road.template_bad", plant(tag));
    }
}
