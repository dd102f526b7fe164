package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.client.workbench.WorkbenchScreen;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaFluids;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleStorageMenu;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.workbench.WorkbenchMenu;
import com.ixrebex.vettura.workbench.WorkbenchRecipe;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The client's screens and what the client start registers (the mod start's client half, the
 * spawner's picker, the storage screen, the workbench screen), with a pack adding a van whose trunk
 * is ten rows deep.
 */
class VehicleScreensTest {
    private static final String VAN = """
            {"physics": {}, "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19,
               "storage": [{"kind": "trunk", "box": [-2, -0.6, -0.9, 0.9, 0.4, 1.4], "rows": 10}]}}
            """;

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, TestGame.demoPack("van.json", VAN));
    private static final VehicleType VAN_TYPE = VehicleType.byId(ResourceLocation.fromNamespaceAndPath("demo", "van"));

    @AfterEach
    void clear() {
        for (int i = 0; i < 3 && GAME.client.minecraft.screen != null; i++) GAME.client.minecraft.screen.onClose();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -70, -100, 100, 0, 100))
                .forEach(Entity::discard);
        GAME.player.getInventory().clearContent();
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        GAME.tick();
    }

    /** A click on the middle of a drawn label, as on the button it is centred in. */
    private static void clickLabel(String text) {
        GuiGraphics.DrawnText t = ScreenInput.drawn(GAME, text);
        ScreenInput.click(GAME, t.x() + t.width() / 2, t.y() + 3);
    }

    private static List<PickupTruckEntity> trucks() {
        return GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -70, -100, 100, 0, 100));
    }

    /** The spawner in hand, the client's player looks at the ground ahead and uses it. */
    private static void useOnTheGround(ItemStack spawner) {
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, spawner);
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 45);
        GAME.tick();
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick();
    }

    @Test
    void aStampedSpawnerOffersOnlyItsModelAndOneWithoutAKnownModelOpensNothing() {
        useOnTheGround(VehicleSpawnerItem.of(VAN_TYPE));
        assertInstanceOf(VehicleSpawnerScreen.class, GAME.client.minecraft.screen);
        List<String> drawn = ScreenInput.texts(GAME);
        assertFalse(drawn.contains("Search…"), drawn::toString);
        // no other model to step to; enter spawns the stamped one and uses the spawner up
        ScreenInput.key(GAME, InputConstants.KEY_DOWN, 0);
        ScreenInput.key(GAME, InputConstants.KEY_RETURN, 0);
        assertEquals(1, trucks().size());
        assertSame(VAN_TYPE, trucks().get(0).vehicleType());
        assertTrue(GAME.player.getMainHandItem().isEmpty());

        useOnTheGround(new ItemStack(VetturaItems.VEHICLE.get()));
        assertNull(GAME.client.minecraft.screen);
        assertEquals(1, trucks().size());
    }

    @Test
    void theDeepTrunkOpensItsScrollingScreenOnTheClient() {
        PickupTruckEntity van = PickupTruckEntity.create(VetturaEntities.VEHICLE.get(), GAME.level,
                new Vec3(20.5, -60, 20.5), 0f);
        van.setVehicleType(VAN_TYPE);
        GAME.level.addFreshEntity(van);
        GAME.tick();
        van.storages()[0].setItem(0, new ItemStack(Items.OAK_LOG, 3));
        van.storages()[0].setItem(9 * 9, new ItemStack(Items.STONE, 5));
        // behind the van, looking into the trunk
        LocalPlayer me = GAME.client.player();
        Vec3 at = van.point(-3.2, 0, 0);
        me.moveTo(at.x, -60, at.z, 0, 0);
        VehicleDrivingTest.look(me, van.point(-1.3, 0, 0.9));
        GAME.tick();
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick(2);

        VehicleStorageScreen screen = assertInstanceOf(VehicleStorageScreen.class, GAME.client.minecraft.screen);
        VehicleStorageMenu menu = screen.getMenu();
        assertSame(VehicleStorageMenu.class, GAME.player.containerMenu.getClass());
        assertTrue(ScreenInput.texts(GAME).contains("1-6 / 10"), ScreenInput.texts(GAME)::toString);
        assertSame(Items.OAK_LOG, menu.getSlot(0).getItem().getItem());

        // the wheel scrolls one row down, on the client and the server
        screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -1);
        GAME.tick();
        assertEquals(1, menu.top());
        assertEquals(1, ((VehicleStorageMenu) GAME.player.containerMenu).top());
        assertTrue(ScreenInput.texts(GAME).contains("2-7 / 10"));
        // dragging the handle to the bottom of the track shows the last rows, the stone's among them
        float x = (screen.width + 195) / 2f - 195 + 176 - 3 + 4 + 7, top = (screen.height - 222) / 2f;
        ScreenInput.drag(GAME, x, top + 20, x, top + 17 + 110);
        assertEquals(4, menu.top());
        assertEquals(4, ((VehicleStorageMenu) GAME.player.containerMenu).top());
        assertSame(Items.STONE, menu.getSlot((9 - 4) * 9).getItem().getItem());

        // the inventory key closes it on both sides
        ScreenInput.key(GAME, GAME.client.minecraft.options.keyInventory.getKey().getValue(), 0);
        assertNull(GAME.client.minecraft.screen);
        assertNull(GAME.player.containerMenu);
    }

    @Test
    void theClientStartRegistersTheModsRenderersLayersTintsAndPackMeshes() {
        GAME.command("/vettura dev vehicle spawn");
        GAME.tick();
        var renderers = GAME.client.minecraft.getEntityRenderDispatcher();
        assertInstanceOf(PickupTruckRenderer.class, renderers.getRenderer(GAME.client.copyOf(trucks().get(0))));
        // diesel and petrol see-through, crude oil not
        assertSame(RenderType.translucent(), ItemBlockRenderTypes.getRenderLayer(VetturaFluids.DIESEL.get().defaultFluidState()));
        assertSame(RenderType.solid(), ItemBlockRenderTypes.getRenderLayer(VetturaFluids.CRUDE_OIL.get().defaultFluidState()));
        // a bucket's contents are drawn in the colour of its fuel
        var tints = GAME.client.minecraft.getItemColors();
        int diesel = tints.getColor(new ItemStack(VetturaItems.DIESEL_BUCKET.get()), 1);
        int petrol = tints.getColor(new ItemStack(VetturaItems.PETROL_BUCKET.get()), 1);
        assertTrue(diesel != -1 && diesel != 0xFFFFFFFF && diesel != petrol);
        assertEquals(0xFFFFFFFF, tints.getColor(new ItemStack(VetturaItems.DIESEL_BUCKET.get()), 0));
        // a pack's meshes wait to be asked for; its key meshes and the mod's own are read at once
        assertEquals(VextrisMeshes.Status.NOT_LOADED, VextrisMeshes.status(ResourceLocation.fromNamespaceAndPath("demo", "van_body")));
        assertEquals(VextrisMeshes.Status.ABSENT, VextrisMeshes.status(ResourceLocation.fromNamespaceAndPath("demo", "van_key")));
    }

    private static int carried(ItemStack like) {
        return GAME.player.getInventory().items.stream().filter(s -> ItemStack.isSameItem(s, like))
                .mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void theWorkbenchScreenMakesACardsPartAndCancelsIt() {
        BlockPos at = new BlockPos(10, -60, 2);
        GAME.level.setBlock(at, VetturaBlocks.WORKBENCH.get().defaultBlockState(), 3);
        GAME.client.player().moveTo(10.5, -60, 0.5, 0, 34);
        GAME.tick();
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick();
        WorkbenchScreen screen = assertInstanceOf(WorkbenchScreen.class, GAME.client.minecraft.screen);
        WorkbenchMenu menu = screen.getMenu();
        // the screen opens on the general parts, the first one chosen
        int first = 0;
        while (!menu.recipes().get(first).group().isEmpty()) first++;
        WorkbenchRecipe part = menu.recipes().get(first);

        // without its materials the button reads short, and a click starts nothing
        clickLabel("Missing materials");
        assertEquals(-1, ((WorkbenchMenu) GAME.player.containerMenu).making());

        for (ItemStack in : part.inputs()) GAME.player.getInventory().add(in.copy());
        GAME.tick();
        clickLabel("Make");
        GAME.tick();
        assertEquals(first, menu.making());
        assertEquals(0, carried(part.inputs().get(0)));
        // the button shows the job's progress
        GuiGraphics.DrawnText button = GAME.client.gui().texts.stream().filter(t -> t.text().matches("Making… \\d+%"))
                .findFirst().orElseThrow(() -> new AssertionError(ScreenInput.texts(GAME)));

        // with the cursor on it the button offers to cancel, and a click gives the materials back
        GAME.client.mouseX = (int) (button.x() + button.width() / 2);
        GAME.client.mouseY = (int) button.y() + 3;
        GAME.tick();
        clickLabel("Cancel");
        GAME.tick();
        assertEquals(-1, menu.making());
        assertEquals(part.inputs().get(0).getCount(), carried(part.inputs().get(0)));

        // made again and left to run, the part comes out
        clickLabel("Make");
        GAME.tick(part.ticks() + 5);
        assertEquals(-1, menu.making());
        assertEquals(1, carried(part.result()));
        GAME.client.mouseX = GAME.client.mouseY = 0;
        GAME.level.removeBlock(at, false);
    }
}
