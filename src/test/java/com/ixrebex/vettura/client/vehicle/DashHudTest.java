package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.client.ui.HudLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The dash and the telltale strip on the HUD while the player drives. */
class DashHudTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    private static float[] box(HudLayout.Element e) {
        var window = GAME.client.minecraft.getWindow();
        return HudLayout.screenBox(e, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    private static boolean in(float[] b, float x, float y) {
        return x >= b[0] && x <= b[0] + b[2] && y >= b[1] && y <= b[1] + b[3];
    }

    /** Whether the last frame drew the speed unit inside the dash box. */
    private static boolean dash() {
        GuiGraphics.DrawnText unit = GAME.client.gui().texts.stream()
                .filter(t -> t.text().equals("mph")).findFirst().orElse(null);
        return unit != null && in(box(HudLayout.Element.DASH), unit.x(), unit.y());
    }

    /** Fills the last frame drew in the telltale box in this colour (any colour for -1). */
    private static long strip(int rgb) {
        float[] b = box(HudLayout.Element.TELLTALES);
        return GAME.client.gui().fills.stream().filter(f -> in(b, f.x0(), f.y0())
                && (rgb < 0 || (f.color() & 0xFFFFFF) == rgb)).count();
    }

    @Test
    void theDriverSeesTheDashAndTheHeadlightTelltaleAfterTheLightsKey() {
        GAME.tick();
        // on foot: neither piece
        assertFalse(dash(), () -> ScreenInput.texts(GAME).toString());
        assertTrue(strip(-1) == 0);

        TestGame.clientTruck(GAME);
        GAME.tick();
        assertTrue(dash(), () -> ScreenInput.texts(GAME).toString());
        assertTrue(ScreenInput.texts(GAME).stream().anyMatch(t -> t.matches("\\d+")));
        assertTrue(strip(DashTelltales.GREEN) == 0);

        VehicleDriving.LIGHTS.click();
        GAME.tick(2);
        assertTrue(strip(DashTelltales.GREEN) > 0);

        // the band style moves the dash into its own box
        VetturaClientConfig.DASH_STYLE.set(VetturaClientConfig.DashStyle.BAND);
        GAME.tick();
        assertTrue(dash(), () -> ScreenInput.texts(GAME).toString());
        assertTrue(strip(DashTelltales.GREEN) > 0);
        VetturaClientConfig.DASH_STYLE.set(VetturaClientConfig.DashStyle.RING);
    }
}
