/*
 * Checks that the damage panel shows the body life only while the player sits in the driver's
 * seat, follows a dev command that lowers it, and vanishes when the API hides it. Each change is
 * followed by a tick so the HUD redraws before its drawn texts are read.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The damage panel on the HUD while the player drives. */
class VehicleDamageHudTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void theDriverSeesTheBodyLifeAndTheApiCanHideIt() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        // One tick lets the client see the spawned truck before the panel is checked.
        GAME.tick();
        // on foot there is no panel
        assertFalse(ScreenInput.texts(GAME).contains("100%"), () -> ScreenInput.texts(GAME).toString());
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        assertTrue(ScreenInput.texts(GAME).contains("100%"), () -> ScreenInput.texts(GAME).toString());

        // A body life of 0.3 is drawn as "30%".
        GAME.command("/vettura dev vehicle damage body 0.3");
        GAME.tick();
        List<String> texts = ScreenInput.texts(GAME);
        assertTrue(texts.contains("30%") && !texts.contains("100%"), texts::toString);

        // Once hidden, no drawn text ends in a percent sign.
        HudLayout.apiHide(HudLayout.Element.DAMAGE, true);
        GAME.tick();
        assertFalse(ScreenInput.texts(GAME).stream().anyMatch(t -> t.endsWith("%")));
        // Unhides the panel so the hidden state does not carry past this test.
        HudLayout.apiHide(HudLayout.Element.DAMAGE, false);
    }
}
