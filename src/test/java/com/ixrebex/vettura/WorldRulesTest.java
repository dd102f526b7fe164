/*
 * Runs three ordered steps on one dedicated server whose file sets FUN damage. A joining player
 * must receive the rules. A change sent by a non-operator must leave the config and file
 * untouched, while an operator's is applied, saved and sent out. A hand edit of the file must be
 * read again and sent. The steps share the server, the logged-in player and the file, so they
 * depend on their Order values.
 */
package com.ixrebex.vettura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.network.VetturaNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Launcher;

/** The vehicle rules going from the server to its players, and a player's change coming back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldRulesTest {
    /**
     * Filled by the prepare step while GAME is built, so every step reads and edits the same file.
     */
    private static Path config;
    /** The host has set FUN damage in the server file before the start. */
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        config = dir.resolve("config/vettura-server.toml");
        try {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "[damage]\n\tmode = \"FUN\"\n");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    });

    @Test
    @Order(1)
    void aPlayerLoggingInIsSentTheRules() {
        TestGame.join(GAME, "Alex");
        // WorldRules holds what the client received; ghosts, absent from the file, arrives as
        // CHOICE.
        assertEquals(VetturaConfig.Damage.FUN, WorldRules.damage);
        assertEquals(VetturaConfig.Ghosts.CHOICE, WorldRules.ghosts);
    }

    @Test
    @Order(2)
    void aChangeIsRefusedToANonOperatorAndAnOperatorsIsCheckedSavedAndSentToAll() throws IOException {
        // Alex, logged in above, is no operator
        String before = Files.readString(config);
        // Only Alex's client is attached since the first step, so this change goes out as Alex,
        // and the three checks below show it is dropped whole.
        VetturaNetwork.toServer(new WorldRules.Change(0, 2.5, true, 1, 2));
        assertEquals(VetturaConfig.Damage.FUN, VetturaConfig.damage());
        assertEquals(1.0, VetturaConfig.fuelConsumption());
        assertEquals(before, Files.readString(config));

        // the operator's client: off damage, a consumption out of range, GTA handling, every vehicle a ghost
        NetworkRegistry.attachClient(GAME.player, () -> GAME.player, Runnable::run);
        // The same fields as the refused change but with 150 for consumption: the other fields are
        // applied while the out-of-range consumption is not, so it stays 1.0.
        VetturaNetwork.toServer(new WorldRules.Change(0, 150, true, 1, 2));
        assertEquals(VetturaConfig.Damage.OFF, VetturaConfig.damage());
        assertEquals(1.0, VetturaConfig.fuelConsumption());
        assertTrue(VetturaConfig.getInMove());
        assertEquals(VetturaConfig.Handling.GTA, VetturaConfig.handling());
        assertEquals(VetturaConfig.Ghosts.ALL, VetturaConfig.ghosts());
        String saved = Files.readString(config);
        assertTrue(saved.contains("mode = \"OFF\"") && saved.contains("mode = \"GTA\"") && saved.contains("getInAnimation = true"), saved);
        // and the new rules reached the client
        assertEquals(VetturaConfig.Damage.OFF, WorldRules.damage);
        assertEquals(VetturaConfig.Handling.GTA, WorldRules.handling);
        assertEquals(VetturaConfig.Ghosts.ALL, WorldRules.ghosts);
        assertTrue(WorldRules.getIn);
    }

    @Test
    @Order(3)
    void aHandEditedFileIsReadAgainAndSentToAll() throws IOException {
        NetworkRegistry.attachClient(GAME.player, () -> GAME.player, Runnable::run);
        GAME.tick();
        // The edit relies on the file holding consumption = 1.0 as written at the start; if that
        // text were missing, nothing would change and the check for 3.0 would fail.
        Files.writeString(config, Files.readString(config).replace("consumption = 1.0", "consumption = 3.0"));
        // Two ticks are given between the edit and the checks for the file to be read again and
        // sent.
        GAME.tick(2);
        assertEquals(3.0, VetturaConfig.fuelConsumption());
        assertEquals(3.0, WorldRules.consumption);
    }
}
