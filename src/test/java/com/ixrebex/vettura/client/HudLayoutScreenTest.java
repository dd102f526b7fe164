/*
 * Seats the shared game's player in a spawned truck once, so the vehicle HUD with its damage panel
 * is drawn, then works the HUD layout editor through ScreenInput the way a user does: open the
 * settings screen, click HUD Layout, drag a piece by its name label, then Save or Cancel. A save
 * is checked three ways: in the player's layout file, in HudLayout's stored place, and in where
 * the HUD draws afterwards. The two tests share the game and its config folder, so the cancel test
 * compares the file against whatever it held beforehand, including no file at all.
 */
package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The HUD layout editor, opened from the Vettura settings, with the player driving so the HUD shows. */
class HudLayoutScreenTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    /**
     * The GUI size passed to HudLayout.screenBox; the computed boxes are compared with drawn label
     * coordinates, so the two must be in the same space.
     */
    private static final int W = 854, H = 480;

    @BeforeAll
    static void driving() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        // Seats the server's player in seat 0, and the tick lets the client see the player riding
        // so the HUD shows.
        truck.sit(GAME.player, 0);
        GAME.tick();
    }

    private static Path ownFile() {
        // The player's own layout file, written on Save and compared on Cancel.
        return GAME.server.getServerDirectory().resolve("config/vettura-hud.json");
    }

    /** The settings screen, then its HUD layout button. */
    private static void open() {
        GAME.client.minecraft.setScreen(new VetturaSettingsScreen(null));
        GAME.tick();
        // Clicks by the drawn label, so the settings screen has to have drawn a frame first, which
        // the tick above gives it.
        ScreenInput.click(GAME, "HUD Layout");
        assertInstanceOf(HudLayoutScreen.class, GAME.client.minecraft.screen);
    }

    /** Grabs a piece by its name label and drops it so its top left lands at (x, y). */
    private static void move(HudLayout.Element e, float x, float y) {
        GuiGraphics.DrawnText label = ScreenInput.drawn(GAME, Component.translatable(HudLayout.name(e)).getString());
        float[] box = HudLayout.screenBox(e, W, H);
        // The grab point is 2 pixels inside the label's corner, and the drop point keeps the same
        // offset from the box's top left, so the box lands with its corner on (x, y): with the box
        // at x 5 and the label at 7, the grab is at 9 and the drop at x + 4.
        float gx = label.x() + 2, gy = label.y() + 2;
        ScreenInput.drag(GAME, gx, gy, x + gx - box[0], y + gy - box[1]);
    }

    /** Where the damage panel's body percentage was drawn on the HUD. */
    private static GuiGraphics.DrawnText bodyPercent() {
        // drawn returns the first "100%" of the last frame, the body figure of an undamaged truck.
        return ScreenInput.drawn(GAME, "100%");
    }

    @Test
    void aMovedPieceIsSavedToThePlayersLayoutAndDrawnThere() throws IOException {
        // A packed default for the damage panel has to exist for "only what differs" to be saved.
        assertNotNull(HudLayout.packed(HudLayout.Element.DAMAGE));
        GuiGraphics.DrawnText before = bodyPercent();
        open();
        move(HudLayout.Element.DAMAGE, 300, 150);
        // The corner moved to (300, 150) while the size stayed 58 by 93.
        assertArrayEquals(new float[] {300, 150, 58, 93}, HudLayout.screenBox(HudLayout.Element.DAMAGE, W, H));

        ScreenInput.click(GAME, "Save");
        assertInstanceOf(VetturaSettingsScreen.class, GAME.client.minecraft.screen);
        GAME.client.minecraft.setScreen(null);
        GAME.tick();
        // only the moved piece differs from the packed default
        JsonObject saved = JsonParser.parseString(Files.readString(ownFile())).getAsJsonObject();
        assertEquals(java.util.Set.of("damage"), saved.keySet());
        // Offsets run from the screen centre to the box centre: 854 × 0.5 − 98 = 329 = 300 + 58 /
        // 2, and 480 × 0.5 − 43.5 = 196.5 = 150 + 93 / 2.
        assertEquals(new HudLayout.Place(0.5f, 0.5f, -98f, -43.5f, 1f), HudLayout.place(HudLayout.Element.DAMAGE));
        GuiGraphics.DrawnText after = bodyPercent();
        // The default box sat at (5, H − 98), so the text keeps its offset within the box and
        // moves with the corner to (300, 150).
        assertEquals(before.x() - 5 + 300, after.x(), 0.01);
        assertEquals(before.y() - (H - 98) + 150, after.y(), 0.01);
    }

    @Test
    void cancelLeavesTheLayoutAsItWas() throws IOException {
        // Null stands for no file, so both cases can be compared after Cancel.
        String file = Files.isRegularFile(ownFile()) ? Files.readString(ownFile()) : null;
        HudLayout.Place was = HudLayout.place(HudLayout.Element.ROAD_KEYS);
        open();
        move(HudLayout.Element.ROAD_KEYS, 20, 300);
        // The box has already moved while the editor is open, before any Save.
        assertEquals(20, HudLayout.screenBox(HudLayout.Element.ROAD_KEYS, W, H)[0], 0.01);

        ScreenInput.click(GAME, "Cancel");
        assertInstanceOf(VetturaSettingsScreen.class, GAME.client.minecraft.screen);
        GAME.client.minecraft.setScreen(null);
        // Cancel restores the stored place and leaves the file, or its absence, exactly as it was.
        assertEquals(was, HudLayout.place(HudLayout.Element.ROAD_KEYS));
        assertEquals(file, Files.isRegularFile(ownFile()) ? Files.readString(ownFile()) : null);
        assertFalse(GAME.client.minecraft.screen instanceof HudLayoutScreen);
    }
}
