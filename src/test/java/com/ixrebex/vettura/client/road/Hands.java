package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixrebex.vettura.registry.VetturaItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import standin.Launcher;

/** What the road client tests do as the client's player: stand, look, press keys, click on screens. */
final class Hands {
    private Hands() {}

    /** The planner in the first slot (selected), {@code stuff} in the next slots, the first of it also in the off hand. */
    static void hold(Launcher.Game game, ItemStack... stuff) {
        var inv = game.player.getInventory();
        inv.clearContent();
        inv.selected = 0;
        inv.items.set(0, new ItemStack(VetturaItems.ROAD_PLANNER.get()));
        for (int i = 0; i < stuff.length; i++) inv.items.set(i + 1, stuff[i]);
        game.player.setItemInHand(InteractionHand.OFF_HAND, stuff.length > 0 ? stuff[0].copy() : ItemStack.EMPTY);
        game.client.player().getInventory().selected = 0;
        game.tick();
    }

    /** Puts the client's player on the ground at (x + 0.5, z + 0.5), facing south. */
    static void stand(Launcher.Game game, int x, int z) {
        game.client.player().moveTo(x + 0.5, -60, z + 0.5, 0, 0);
        game.tick();
    }

    /** Turns the client's player to look at a point, for one tick. */
    static void look(Launcher.Game game, Vec3 at) {
        LocalPlayer p = game.client.player();
        Vec3 eye = p.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
        game.tick();
    }

    /** Looks at the middle of the grass top at (x, z), for one tick. */
    static void look(Launcher.Game game, int x, int z) {
        look(game, new Vec3(x + 0.5, -60, z + 0.5));
    }

    /** A press of a key, then one tick. */
    static void press(Launcher.Game game, KeyMapping key) {
        key.click();
        game.tick();
    }

    /** Looks at the grass top at (x, z) and presses the use key. */
    static void use(Launcher.Game game, int x, int z) {
        look(game, x, z);
        press(game, game.client.minecraft.options.keyUse);
    }

    /** A left click on the open screen in the middle of where the last frame drew {@code text}, then one tick. */
    static void click(Launcher.Game game, String text) {
        GuiGraphics.DrawnText at = drawn(game, text);
        assertNotNull(at, "not on the screen: " + text);
        game.client.minecraft.screen.mouseClicked(at.x() + at.width() / 2, at.y() + 2, 0);
        game.tick();
    }

    /** The last frame's text that reads {@code text}, or null. */
    static GuiGraphics.DrawnText drawn(Launcher.Game game, String text) {
        return game.client.gui().texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    /** How many of the item the server's player carries. */
    static int carried(Launcher.Game game, Item item) {
        return com.ixrebex.vettura.road.RoadBuilder.carried(game.player, item);
    }
}
