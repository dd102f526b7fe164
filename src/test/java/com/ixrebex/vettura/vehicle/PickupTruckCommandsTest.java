/*
 * Types the vettura operator commands as the test player and checks both their effect and the
 * exact text they reply. All tests but the silly-mode one start by discarding every truck in a box
 * round the origin, so after a spawn trucks().get(0) is the one truck just made. One test covers
 * spawning and painting. Another covers the refusals: no truck in reach, a bad colour, a bad wheel
 * or pane, or an unknown vehicle id. The others cover colour presets and the key spot,
 * operator-only access, and silly mode with its bpm setting.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.VetturaConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The operator commands, typed as the player types them. */
class PickupTruckCommandsTest {
    private static final Launcher.Game GAME = TestGame.server();

    private static List<PickupTruckEntity> trucks() {
        // Only trucks inside the box from -100 to 100 on each axis are found or cleared.
        return GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -100, -100, 100, 100, 100));
    }

    private static void clear() {
        trucks().forEach(t -> t.discard());
    }

    @Test
    void spawnPutsATruckAheadAndPaintRepaintsIt() {
        clear();
        String spawned = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev vehicle spawn")));
        List<PickupTruckEntity> trucks = trucks();
        assertEquals(1, trucks.size());
        PickupTruckEntity truck = trucks.get(0);
        // five blocks ahead of a player facing south, on the grass
        assertEquals(5.5, truck.getZ(), 1e-6);
        assertEquals(-60, truck.getY(), 1e-6);
        // The reply begins "T15 #" followed by the new truck's entity id and its paint.
        assertTrue(spawned.startsWith("T15 #" + truck.getId() + " paint="), spawned);

        String painted = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev vehicle paint ff0000")));
        // A single colour sets both the main paint and the second paint.
        assertEquals(0xFF0000, truck.paint());
        assertEquals(0xFF0000, truck.secondPaint());
        // The reply gives the two paints as upper-case hex joined by a slash.
        assertTrue(painted.contains("paint=FF0000/FF0000"), painted);
    }

    @Test
    void editsNeedATruckWithinReachAndAColour() {
        clear();
        // With no truck near, an edit command returns 0 and says so.
        String none = TestGame.output(() -> assertEquals(0, GAME.command("/vettura dev vehicle hood")));
        assertEquals("No T15 truck within 16 blocks", none.strip());

        // a truck 17 blocks off is out of reach
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = trucks().get(0);
        // Moved from z 5.5 to 17.6, just past the 16-block reach, then moved back to 5.5 for the
        // colour checks.
        truck.setPos(0.5, -60, 17.6);
        assertEquals("No T15 truck within 16 blocks",
                TestGame.output(() -> GAME.command("/vettura dev vehicle paint ff0000")).strip());
        truck.setPos(0.5, -60, 5.5);

        int was = truck.paint();
        // "fff" has three digits; only the six-digit RRGGBB form or a preset name is taken.
        assertEquals("Colour: a preset name or RRGGBB hex",
                TestGame.output(() -> assertEquals(0, GAME.command("/vettura dev vehicle paint fff"))).strip());
        assertEquals("Colour: a preset name or RRGGBB hex",
                TestGame.output(() -> GAME.command("/vettura dev vehicle paint zzzzzz")).strip());
        // Neither refused paint command changed the paint.
        assertEquals(was, truck.paint());

        String tyre = TestGame.output(() -> assertEquals(0, GAME.command("/vettura dev vehicle damage tyre 6 0.5")));
        // Wheel indexes run from 0 to 3 on a four-wheel truck, so wheel 6 is refused and the reply
        // names the range.
        assertEquals("wheel 6: this vehicle has 4 (0 to 3)", tyre.strip());
        assertEquals("No glass pane of that name",
                TestGame.output(() -> assertEquals(0, GAME.command("/vettura dev vehicle damage glass roof 0.5"))).strip());
        assertEquals("No vehicle of that id",
                TestGame.output(() -> GAME.command("/vettura dev vehicle spawn type nobody:nothing")).strip());
    }

    @Test
    void coloursComeAsPresetsOrHexAndTheKeyGoesToANamedSpot() {
        clear();
        GAME.command("/vettura dev vehicle spawn Forest_Green");
        PickupTruckEntity truck = trucks().get(0);
        // A preset sets a main paint and a different second paint.
        assertEquals(0x2F4A35, truck.paint());
        assertEquals(0xCFC19F, truck.secondPaint());
        // The arguments are the main colour, the second colour (as hex or a preset name) and the
        // wear.
        GAME.command("/vettura dev vehicle paint 1a2b3c navy 0.25");
        assertEquals(0x1A2B3C, truck.paint());
        assertEquals(0x1F2C45, truck.secondPaint());
        assertEquals(0.25f, truck.wear(), 1e-6);

        GAME.command("/vettura dev vehicle key glovebox");
        assertEquals(CabStowage.KeySpot.GLOVEBOX, truck.keySpot());
        assertEquals("Key: ignition, seat, glovebox, ashtray, visor_l, visor_r, elsewhere or random",
                TestGame.output(() -> assertEquals(0, GAME.command("/vettura dev vehicle key trunk"))).strip());
        assertEquals(CabStowage.KeySpot.GLOVEBOX, truck.keySpot());
    }

    @Test
    void onlyOperatorsHaveTheCommands() {
        clear();
        ServerPlayer alex = TestGame.join(GAME, "Alex");
        // Refused for a non-operator, so silly mode stays off and no truck appears.
        assertEquals(0, GAME.command(alex, "/vettura silly on"));
        assertEquals(0, GAME.command(alex, "/vettura dev vehicle spawn"));
        assertFalse(VetturaConfig.silly());
        assertEquals(List.of(), trucks());
    }

    @Test
    void sillySwitchesSillyModeAndItsTuning() {
        String on = TestGame.output(() -> assertEquals(1, GAME.command("/vettura silly on")));
        assertTrue(VetturaConfig.silly());
        // Turning silly mode on also switches damage off; turning it off below switches damage
        // back to REAL.
        assertEquals(VetturaConfig.Damage.OFF, VetturaConfig.damage());
        assertEquals("Silly mode on", on.strip());

        // the reply is the mod's English text with the stored values in it
        assertEquals("Silly mode: 120 bpm, %.2f turns a second".formatted(VetturaConfig.sillySpin()),
                TestGame.output(() -> GAME.command("/vettura silly bpm 120")).strip());
        assertEquals(120.0, VetturaConfig.sillyBpm());
        // 500 bpm is refused and the stored 120 is kept.
        assertEquals(0, GAME.command("/vettura silly bpm 500"));
        assertEquals(120.0, VetturaConfig.sillyBpm());

        GAME.command("/vettura silly off");
        assertFalse(VetturaConfig.silly());
        assertEquals(VetturaConfig.Damage.REAL, VetturaConfig.damage());
    }
}
