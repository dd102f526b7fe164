package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The shapes tab: a kind and its sizes become the editor's nodes from the planner's start. */
class RoadShapesClientTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** The planner's screens opened with its key, on the shapes tab. */
    static RoadShapeScreen shapes() {
        Hands.press(GAME, RoadTemplateCapture.KEY);
        Hands.click(GAME, "Shapes");
        return assertInstanceOf(RoadShapeScreen.class, GAME.client.minecraft.screen);
    }

    boolean grass(int x, int z) {
        return GAME.level.getBlockState(new BlockPos(x, -61, z)).is(Blocks.GRASS_BLOCK);
    }

    @Test
    void theShapesTabBuildsARoundaboutsNodesAndPlacesThem() {
        ItemStack cobble = new ItemStack(Items.COBBLESTONE, 64);
        Hands.hold(GAME, cobble, cobble.copy(), cobble.copy(), cobble.copy());
        Hands.stand(GAME, 0, 0);
        Hands.use(GAME, 0, 3);
        shapes();
        Hands.click(GAME, "Roundabout");
        for (int i = 0; i < 6; i++) Hands.click(GAME, "-"); // radius 32 down to 8
        assertEquals(8, RoadShapes.radius);
        Hands.click(GAME, "Place");
        assertNull(GAME.client.minecraft.screen);

        // Four quarter turns to the right (west, facing south) and back to the start, all level.
        assertTrue(RoadEdit.active());
        Vec3 start = RoadEdit.at(0, RoadEdit.Part.POINT);
        Vec3[] want = {new Vec3(-8, 0, 8), new Vec3(-16, 0, 0), new Vec3(-8, 0, -8), Vec3.ZERO};
        for (int i = 0; i < 4; i++) {
            Vec3 at = RoadEdit.at(i + 1, RoadEdit.Part.POINT).subtract(start);
            assertTrue(at.distanceTo(want[i]) < 1e-6, i + ": " + at);
        }

        Hands.press(GAME, RoadEdit.CONFIRM);
        assertFalse(RoadEdit.active());
        // The far side of the ring, 16 west of the start, and its south and north sides.
        assertFalse(grass(-16, 3));
        assertFalse(grass(-8, 11));
        assertFalse(grass(-8, -5));
        assertTrue(grass(-8, 3));
    }

    @Test
    void placeWaitsForAStartAndABridgeSkipsHeightZero() {
        Hands.hold(GAME, new ItemStack(Items.COBBLESTONE, 64));
        Hands.stand(GAME, 40, 0);
        shapes();
        Hands.click(GAME, "Bridge");
        assertTrue(Hands.drawn(GAME, "Set a start with the road planner first.") != null);
        Hands.click(GAME, "Place");
        assertInstanceOf(RoadShapeScreen.class, GAME.client.minecraft.screen);
        assertFalse(RoadEdit.active());

        // The height row's minus button (the second one, below the length's) from +1 down lands on -1.
        RoadShapes.height = 1;
        GAME.tick();
        var minus = GAME.client.gui().texts.stream().filter(t -> t.text().equals("-")).toList().get(1);
        GAME.client.minecraft.screen.mouseClicked(minus.x() + minus.width() / 2, minus.y() + 2, 0);
        assertEquals(-1, RoadShapes.height);
        GAME.client.minecraft.setScreen(null);
    }
}
