package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.road.RoadMark;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadMarkingBlockEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The markings tab: the brush picker lists the marking pictures of the packs, and clicks paint and erase. */
class RoadMarkerClientTest {
    /** A pack in the game folder with a stamp outlined by its json, and a picture no marking can be made of. */
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {
        try {
            Path pack = Files.createDirectories(dir.resolve("vettura/packs/paint"));
            Files.writeString(pack.resolve("pack.json"), "{\"id\": \"paint\"}");
            Files.createDirectories(pack.resolve("vehicles"));
            Path markings = pack.resolve("assets/paint/textures/markings");
            picture(markings.resolve("stamp/arrow.png"), 32, 32);
            Files.writeString(markings.resolve("stamp/arrow.json"), "{\"polygons\": [[0, 32, 16, 0, 32, 32]]}");
            picture(markings.resolve("line/crooked.png"), 20, 16);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    /** An opaque yellow picture. */
    private static void picture(Path file, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) img.setRGB(x, y, 0xFFFFD000);
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
    }

    /** The marks the server holds on the marking block above the grass at (x, z). */
    static java.util.List<RoadMark> marks(int x, int z) {
        return GAME.level.getBlockEntity(new BlockPos(x, -60, z)) instanceof RoadMarkingBlockEntity m
                ? m.marks() : java.util.List.of();
    }

    /** The last frame's vertices in the world's cutout layer that lie on the marking's picture in the block atlas. */
    static List<BufferBuilder.RecordedVertex> drawn(Launcher.Game game, String marking) {
        TextureAtlasSprite s = RoadMarkings.sprite(RoadMarkings.def(marking));
        return game.client.minecraft.renderBuffers().bufferSource().drawn().getOrDefault(RenderType.cutoutMipped(), List.of())
                .stream().filter(v -> v.u >= s.getU0() && v.u <= s.getU1() && v.v >= s.getV0() && v.v <= s.getV1()).toList();
    }

    /** Opens the planner's screens with its key and picks the brush captioned {@code name} on the markings tab. */
    static void pick(String name) {
        Hands.press(GAME, RoadTemplateCapture.KEY);
        if (!(GAME.client.minecraft.screen instanceof RoadMarkerScreen))
            Hands.click(GAME, "Markings");
        assertInstanceOf(RoadMarkerScreen.class, GAME.client.minecraft.screen);
        Hands.click(GAME, name);
        assertNull(GAME.client.minecraft.screen);
    }

    @Test
    void theMarkerScreenPicksABrushAndAClickPaintsIt() {
        Hands.hold(GAME, new ItemStack(Items.WHITE_DYE, 4));
        Hands.stand(GAME, 0, 0);
        pick("arrow");
        assertEquals("paint:stamp/arrow", RoadMarker.brush(GAME.player.getMainHandItem()).id());
        assertTrue(RoadMarker.painting(GAME.player.getMainHandItem()));
        // The mod's own line is offered beside the pack's stamp; the crooked picture is not.
        Hands.press(GAME, RoadTemplateCapture.KEY);
        assertTrue(Hands.drawn(GAME, "White solid line") != null && Hands.drawn(GAME, "arrow") != null);
        assertNull(Hands.drawn(GAME, "crooked"));
        assertTrue(RoadMarkings.rejected().stream().anyMatch(r -> r.startsWith("paint:line/crooked")));
        GAME.client.minecraft.setScreen(null);

        int dye = Hands.carried(GAME, Items.WHITE_DYE);
        Hands.use(GAME, 0, 4);
        assertEquals("paint:stamp/arrow", marks(0, 4).get(0).id());
        assertEquals(dye - 1, Hands.carried(GAME, Items.WHITE_DYE));
        // The marking block's model lays the stamp's picture in the world.
        GAME.tick();
        assertFalse(drawn(GAME, "paint:stamp/arrow").isEmpty());
    }

    @Test
    void aDraggedLineIsPaintedOnReleaseAndAttackErasesOncePerPress() {
        Hands.hold(GAME, new ItemStack(Items.WHITE_DYE, 4));
        Hands.stand(GAME, 10, 0);
        pick("White solid line");
        // Press on one block, let go looking six blocks further south.
        var use = GAME.client.minecraft.options.keyUse;
        use.setDown(true);
        Hands.use(GAME, 10, 4);
        assertTrue(marks(10, 4).isEmpty());
        Hands.look(GAME, 10, 10);
        use.setDown(false);
        GAME.tick();
        for (int z = 4; z <= 10; z++) assertFalse(marks(10, z).isEmpty(), "z " + z);
        assertTrue(marks(10, 11).isEmpty());
        GAME.tick();
        assertFalse(drawn(GAME, "vettura:line/white_solid").isEmpty());

        // An erase right after another is dropped; three ticks on it goes through.
        var attack = GAME.client.minecraft.options.keyAttack;
        Hands.look(GAME, 10, 6);
        Hands.press(GAME, attack);
        assertFalse(GAME.level.getBlockState(new BlockPos(10, -60, 6)).is(VetturaBlocks.ROAD_MARKING.get()));
        Hands.look(GAME, 10, 8);
        Hands.press(GAME, attack);
        assertFalse(marks(10, 8).isEmpty());
        GAME.tick(2);
        Hands.press(GAME, attack);
        assertTrue(marks(10, 8).isEmpty());
    }
}
