/*
 * Opens the settings screen as a player would, from the pause menu's Vettura icon button. It then
 * checks that a client option clicked there is set in VetturaClientConfig and written to its TOML
 * file at once. It also checks that the World Rules page changes a server setting and that the
 * server writes its TOML. Both tests share one game, so the first expects the dash style still at
 * its starting RING and leaves it at BAND. Done returns to whichever screen the page was opened
 * from.
 */
package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The Vettura settings screen, opened from the pause menu. */
class VetturaSettingsScreenTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** Escape's pause menu, then a click on the Vettura icon button beside Mods. */
    private static VetturaSettingsScreen open() {
        // The pause menu is opened directly, and the tick lays it out and draws it before its
        // children are searched.
        GAME.client.minecraft.setScreen(new PauseScreen(true));
        GAME.tick();
        // The icon draws no label text to click by, so it is found among the screen's children by
        // its message and clicked 10 pixels in from its corner.
        Button icon = GAME.client.minecraft.screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals("Vettura Settings"))
                .map(Button.class::cast).findFirst().orElseThrow();
        ScreenInput.click(GAME, icon.getX() + 10, icon.getY() + 10);
        return assertInstanceOf(VetturaSettingsScreen.class, GAME.client.minecraft.screen);
    }

    private static String file(String name) throws IOException {
        // Both config files are read from the config folder under the server directory; a missing
        // file throws and fails the test.
        return Files.readString(GAME.server.getServerDirectory().resolve("config").resolve(name));
    }

    @Test
    void aChoiceOnTheSettingsScreenIsSetAndSaved() throws IOException {
        VetturaSettingsScreen screen = open();
        assertEquals(VetturaClientConfig.DashStyle.RING, VetturaClientConfig.dashStyle());
        ScreenInput.click(GAME, "Band");
        assertEquals(VetturaClientConfig.DashStyle.BAND, VetturaClientConfig.dashStyle());
        // The message supplier rereads the file only when the check fails, and reports a read
        // error as text instead of throwing inside the assertion.
        assertTrue(file("vettura-client.toml").contains("BAND"), () -> {
            try {
                return file("vettura-client.toml");
            } catch (IOException e) {
                return e.toString();
            }
        });
        // Done goes back to the pause menu
        ScreenInput.click(GAME, "Done");
        assertInstanceOf(PauseScreen.class, GAME.client.minecraft.screen);
        GAME.client.minecraft.setScreen(null);
        // The page opened from the pause menu is the client page, not the world page.
        assertTrue(!screen.worldPage());
    }

    @Test
    void theWorldRulesPageSendsAChangeTheServerSaves() throws IOException {
        VetturaSettingsScreen client = open();
        ScreenInput.click(GAME, "World Rules");
        VetturaSettingsScreen world = assertInstanceOf(VetturaSettingsScreen.class, GAME.client.minecraft.screen);
        assertTrue(world.worldPage());

        // Other rows also draw an "Off", so the click takes the first "Off" drawn after the
        // "Vehicle damage" label.
        ScreenInput.click(GAME, "Vehicle damage", "Off");
        assertEquals(VetturaConfig.Damage.OFF, VetturaConfig.DAMAGE.get());
        assertTrue(file("vettura-server.toml").contains("OFF"));

        ScreenInput.click(GAME, "Done");
        // Done on the world page returns to the very client page instance it came from, not to a
        // new screen.
        assertEquals(client, GAME.client.minecraft.screen);
        GAME.client.minecraft.setScreen(null);
    }
}
