package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.road.RoadMarkOptions;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadTemplate;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.IntStream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The templates tab: templates captured by clicks, named, saved to the library folder, listed, used and deleted; the
 *  marks the next road is painted with. */
class RoadTemplateClientTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** A four-wide cobblestone road south from (x, 3) to (x, 14), built with the planner. */
    static void road(int x) {
        Hands.hold(GAME, new ItemStack(Items.COBBLESTONE, 64));
        Hands.stand(GAME, x, 0);
        Hands.use(GAME, x, 3);
        Hands.use(GAME, x, 14);
        Hands.press(GAME, RoadEdit.CONFIRM);
        Hands.press(GAME, GAME.client.minecraft.options.keyAttack); // drop the continued start
    }

    /** Starts a capture from the templates screen and clicks the corners (x0, z) and (x1, z). */
    static void capture(int x0, int x1, int z) {
        Hands.press(GAME, RoadTemplateCapture.KEY);
        Hands.click(GAME, "Capture");
        assertTrue(RoadTemplateCapture.active);
        Hands.use(GAME, x0, z);
        Hands.use(GAME, x1, z);
    }

    /** Takes the captured frame with the confirm key, types the name and presses Enter. */
    static void takeAs(String name) {
        Hands.press(GAME, RoadEdit.CONFIRM);
        var screen = assertInstanceOf(RoadTemplateNameScreen.class, GAME.client.minecraft.screen);
        screen.keyPressed(65, 0, 2); // ctrl+A over the default name
        for (char c : name.toCharArray()) screen.charTyped(c, 0);
        screen.keyPressed(257, 0, 0);
        GAME.tick();
    }

    /** The library folder's files, A to Z. */
    static List<String> files() throws IOException {
        if (!Files.isDirectory(RoadTemplateLibrary.dir())) return List.of();
        try (var s = Files.list(RoadTemplateLibrary.dir())) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    /** An empty library folder. */
    @BeforeEach
    void emptyLibrary() throws IOException {
        for (String f : files()) Files.delete(RoadTemplateLibrary.dir().resolve(f));
    }

    @Test
    void aCapturedTemplateIsNamedSavedListedUsedAndDeleted() throws IOException {
        road(0);
        capture(-2, 1, 6);
        assertNotNull(RoadTemplateCapture.box);
        takeAs("Main St.");
        assertNull(GAME.client.minecraft.screen);
        assertEquals(List.of("Main St_.nbt"), files());
        RoadTemplate used = RoadPlannerItem.template(GAME.player.getMainHandItem());
        assertEquals("Main St.", used.name);
        assertEquals(4, used.width);

        // Listed on the templates screen; switched off, then used again from its row.
        Hands.press(GAME, RoadTemplateCapture.KEY);
        assertNotNull(Hands.drawn(GAME, "Main St."));
        Hands.click(GAME, "No template");
        assertNull(RoadPlannerItem.template(GAME.player.getMainHandItem()));
        Hands.press(GAME, RoadTemplateCapture.KEY);
        Hands.click(GAME, "Use");
        assertEquals("Main St.", RoadPlannerItem.template(GAME.player.getMainHandItem()).name);

        // Delete asks once more before the file goes.
        Hands.press(GAME, RoadTemplateCapture.KEY);
        Hands.click(GAME, "Delete");
        assertEquals(1, files().size());
        Hands.click(GAME, "Confirm");
        assertTrue(files().isEmpty());
        assertNull(Hands.drawn(GAME, "Main St."));
        GAME.client.minecraft.setScreen(null);
    }

    @Test
    void templatesOfOneNameAreKeptSideBySideAndUnreadableFilesAreSkipped() throws IOException {
        road(20);
        capture(18, 21, 6);
        takeAs("kerb");
        capture(18, 21, 9);
        takeAs("kerb");
        capture(18, 21, 12);
        takeAs(" "); // a blank name keeps the default one
        Files.writeString(RoadTemplateLibrary.dir().resolve("junk.nbt"), "not a template");
        assertEquals(List.of("Unnamed.nbt", "junk.nbt", "kerb (2).nbt", "kerb.nbt"), files());

        Hands.press(GAME, RoadTemplateCapture.KEY);
        assertEquals(2, GAME.client.gui().texts.stream().filter(t -> t.text().equals("kerb")).count());
        GAME.client.minecraft.setScreen(null);
    }

    @Test
    void aSliceTooWideIsRefusedAndAttackEndsTheCapture() {
        Hands.hold(GAME);
        Hands.stand(GAME, 40, 0);
        capture(0, 70, 6);
        assertNull(RoadTemplateCapture.box);
        assertNull(RoadTemplateCapture.first);
        assertEquals("Too wide: at most 64 blocks",
                GAME.client.minecraft.gui.getOverlayMessage().getString());

        Hands.press(GAME, GAME.client.minecraft.options.keyAttack);
        assertFalse(RoadTemplateCapture.active);
        assertEquals("Stopped capturing",
                GAME.client.minecraft.gui.getOverlayMessage().getString());
    }

    @Test
    void theMiddleLineSetHereIsPaintedDashedOnTheNextRoad() {
        Hands.hold(GAME, new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.WHITE_DYE, 16));
        Hands.stand(GAME, 60, 0);
        Hands.press(GAME, RoadTemplateCapture.KEY);
        Hands.click(GAME, "Centre: none");
        GAME.client.minecraft.setScreen(null);
        String dashed = RoadMarkOptions.MIDDLES[RoadMarkOptions.of(GAME.player.getMainHandItem()).middle()];
        assertEquals("vettura:line/white_dashed_short", dashed);
        Hands.use(GAME, 60, 3);
        Hands.use(GAME, 60, 14);
        Hands.press(GAME, RoadEdit.CONFIRM);
        assertTrue(Hands.carried(GAME, Items.WHITE_DYE) < 16);

        // The next frame lays the picture's dashes down the road: the quarter blocks along it (z) they cover.
        GAME.tick();
        double camZ = GAME.client.camera().getPosition().z;
        List<BufferBuilder.RecordedVertex> laid = RoadMarkerClientTest.drawn(GAME, dashed);
        TreeSet<Integer> painted = new TreeSet<>();
        for (int i = 0; i + 4 <= laid.size(); i += 4) {
            double z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (BufferBuilder.RecordedVertex v : laid.subList(i, i + 4)) {
                // from the camera's view back to the world
                double z = camZ + GAME.client.camera().rotation().transform(new Vector3f(v.x, v.y, v.z)).z;
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            for (int k = (int) Math.ceil(z0 * 4); k <= z1 * 4; k++) painted.add(k);
        }
        // From z 5 to 12 about half is painted.
        assertTrue(painted.first() <= 5 * 4 && painted.last() >= 12 * 4, painted.toString());
        long gaps = IntStream.rangeClosed(5 * 4, 12 * 4).filter(k -> !painted.contains(k)).count();
        assertTrue(gaps > 8 && gaps < 24, painted.toString());
    }
}
