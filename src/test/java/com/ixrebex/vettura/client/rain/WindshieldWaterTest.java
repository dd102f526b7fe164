package com.ixrebex.vettura.client.rain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.vehicle.VehicleDriving;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.WiperSystem;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Rain on trucks, on the client start. There is no OpenGL here, so the mod's rain and glass
 * programs do not load: it keeps vanilla rain and draws no water on the glass, and the frame needs
 * no GL. The water simulation it would draw is run on the client truck's own glass and wipers.
 */
class WindshieldWaterTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** No trucks, the player on foot at the spawn, and rain falling. */
    @BeforeEach
    void reset() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(Entity.class, new AABB(-50, -70, -50, 50, 0, 50),
                e -> e instanceof PickupTruckEntity).forEach(Entity::discard);
        GAME.level.setWeatherParameters(0, 6000, true, false);
        GAME.player.moveTo(0.5, -60, 0.5, 0, 0);
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        GAME.tick();
    }

    @Test
    void inRainBesideATruckTheFrameKeepsVanillaRainAndDryGlassWithoutGl() {
        TestGame.clientTruck(GAME);
        GAME.tick(20);
        assertTrue(GAME.client.level().isRaining());
        assertFalse(RainRenderer.active());
        assertFalse(RainShaderPack.active());
        assertTrue(WindshieldRenderer.status().startsWith("off; "), WindshieldRenderer.status());
        assertEquals(Map.of(), GAME.client.needsGl());
    }

    @Test
    void beadsLandOnTheWindshieldInRainAndTheSweepingWiperClearsItsFilm() {
        PickupTruckEntity truck = TestGame.clientTruck(GAME);
        VehicleGlass glass = VehicleGlass.of(truck);
        // the windshield is the glass facing forward, and it carries the wipers
        TruckGlass.Pane windshield = glass.panes[0];
        assertTrue(windshield.facingForward() > 0.5 && windshield.wipers.length == 2);
        GlassWater water = new GlassWater(windshield, 1L);

        rain(water, truck, 100);
        assertTrue(water.count > 20, "beads " + water.count);
        float film = mean(water.wet);
        assertTrue(share(water.wet, 0.05f) > 0.95f);
        assertEquals(0f, share(water.streak, 0.01f));

        // two presses: intermittent, then low, which sweeps on and on
        VehicleDriving.WIPERS.click();
        GAME.tick();
        VehicleDriving.WIPERS.click();
        rain(water, truck, 30);
        assertEquals(WiperSystem.LOW, truck.wiperMode());
        float wiped = share(water.streak, 0.01f);
        assertTrue(wiped > 0.3f, "wiped " + wiped);
        assertTrue(mean(water.wet) < 0.75f * film, "film " + film + " -> " + mean(water.wet));
    }

    /** Client ticks in rain, the water stepped each with the rain on the glass and the blades' angles. */
    private static void rain(GlassWater water, PickupTruckEntity truck, int ticks) {
        for (int i = 0; i < ticks; i++) {
            GAME.tick();
            water.update(0.05, GAME.client.level().getRainLevel(1f), 0,
                    VehicleGlass.of(truck).blades(truck.wipers(1f)));
        }
    }

    private static float mean(float[] cells) {
        double sum = 0;
        for (float c : cells) sum += c;
        return (float) (sum / cells.length);
    }

    /** Share of the film cells above a level. */
    private static float share(float[] cells, float above) {
        int n = 0;
        for (float c : cells) if (c > above) n++;
        return n / (float) cells.length;
    }
}
