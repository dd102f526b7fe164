package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The vehicle spawner's picker, with a pack van beside the T15. */
class VehicleSpawnerScreenTest {
    private static final String VAN = """
            {"physics": {"mass": 1800}, "fuel": "diesel",
             "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19}}
            """;

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TestGame.demoPack("van.json", VAN));

    private static List<PickupTruckEntity> trucks() {
        return GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50));
    }

    /** How many times the last frame drew this text. */
    private static long drawn(String text) {
        return ScreenInput.texts(GAME).stream().filter(text::equals).count();
    }

    /** The spawner used as a player uses it, looking down. */
    private static void open() {
        GAME.player.getInventory().items.set(0, new ItemStack(VetturaItems.VEHICLE_SPAWNER.get()));
        GAME.client.player().getInventory().selected = 0;
        GAME.client.player().setXRot(60);
        GAME.tick();
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick();
        assertInstanceOf(VehicleSpawnerScreen.class, GAME.client.minecraft.screen);
    }

    @Test
    void theSpawnerPickerFiltersBySearchAndSpawnsTheChosenModelInThePickedPaint() {
        open();
        // both models listed, the T15 chosen (its name again in the info column), with its picture
        assertEquals(1, drawn("entity.demo.van"));
        assertEquals(2, drawn("Pickup T15"));
        assertTrue(VehicleThumbnails.of(VehicleType.T15) >= 0);

        // its paints offered as swatches under the colour's name: the first, white, picked and spawned
        GuiGraphics.DrawnText colour = ScreenInput.drawn(GAME, "Colour");
        ScreenInput.click(GAME, colour.x() + 6, colour.y() + 18);
        assertEquals(1, drawn("White"));
        ScreenInput.key(GAME, 257, 0);
        assertEquals(0xE9E7E1, trucks().get(0).paint());
        trucks().get(0).discard();
        open();

        // the search box has the focus: type, and only the van is listed
        ScreenInput.type(GAME, "van");
        assertEquals(1, drawn("entity.demo.van"));
        assertEquals(1, drawn("Pickup T15"));
        ScreenInput.click(GAME, "entity.demo.van");
        assertEquals(2, drawn("entity.demo.van"));
        // the fill slider at its middle (the litres, drawn after the heading, end at the column's right edge)
        List<GuiGraphics.DrawnText> texts = GAME.client.gui().texts;
        GuiGraphics.DrawnText fuel = ScreenInput.drawn(GAME, "Fuel");
        GuiGraphics.DrawnText litres = texts.get(texts.indexOf(fuel) + 1);
        float width = litres.x() + litres.width() - fuel.x();
        ScreenInput.click(GAME, fuel.x() + width / 2, fuel.y() + GAME.client.minecraft.font.lineHeight + 4 + 2);

        // the spawn button lies inside the screen, and a click on it spawns
        GuiGraphics.DrawnText spawn = ScreenInput.drawn(GAME, "Spawn");
        assertTrue(spawn.x() > 0 && spawn.x() + spawn.width() < GAME.client.minecraft.screen.width, spawn::toString);
        ScreenInput.click(GAME, "Spawn");
        assertNull(GAME.client.minecraft.screen);
        assertEquals(1, trucks().size());
        PickupTruckEntity van = trucks().get(0);
        assertEquals("demo:van", van.vehicleType().id.toString());
        assertEquals(van.spec().tank / 2.0, van.fuel(), 1.0);
        // its key handed over; the tool is kept
        assertTrue(VehicleKeyItem.carries(GAME.player, van));
        assertSame(VetturaItems.VEHICLE_SPAWNER.get(), GAME.player.getMainHandItem().getItem());
    }
}
