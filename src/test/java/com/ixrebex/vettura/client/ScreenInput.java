package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import standin.Launcher;

/**
 * The mouse and keyboard on the open screen, as Minecraft's MouseHandler and KeyboardHandler hand
 * them to it, and what the last frame drew. Each action is followed by one game tick (and so one
 * frame).
 */
public final class ScreenInput {
    private ScreenInput() {}

    /** The texts the last frame drew, in order. */
    public static List<String> texts(Launcher.Game game) {
        return game.client.gui().texts.stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /** Where the last frame drew this text (the first time). */
    public static GuiGraphics.DrawnText drawn(Launcher.Game game, String text) {
        GuiGraphics.DrawnText t = game.client.gui().texts.stream().filter(d -> d.text().equals(text))
                .findFirst().orElse(null);
        assertNotNull(t, () -> text + " was not drawn; drawn: " + texts(game));
        return t;
    }

    /** A left click (press and release) at a GUI point. */
    public static void click(Launcher.Game game, double x, double y) {
        Screen screen = game.client.minecraft.screen;
        screen.mouseClicked(x, y, 0);
        // the release goes to whatever screen is open by then
        if (game.client.minecraft.screen != null) game.client.minecraft.screen.mouseReleased(x, y, 0);
        game.tick();
    }

    /** A left click in the middle of a drawn text, as on a button's label. */
    public static void click(Launcher.Game game, String text) {
        GuiGraphics.DrawnText t = drawn(game, text);
        click(game, t.x() + t.width() / 2, t.y() + 3);
    }

    /** A left click on a text drawn after another, as on one choice of a labelled row where others read the same. */
    public static void click(Launcher.Game game, String after, String text) {
        List<GuiGraphics.DrawnText> drawn = game.client.gui().texts;
        GuiGraphics.DrawnText t = drawn.stream().skip(drawn.indexOf(drawn(game, after)))
                .filter(d -> d.text().equals(text)).findFirst().orElse(null);
        assertNotNull(t, () -> text + " was not drawn after " + after + "; drawn: " + texts(game));
        click(game, t.x() + t.width() / 2, t.y() + 3);
    }

    /** Presses at one point, drags to another and lets go there. */
    public static void drag(Launcher.Game game, double fromX, double fromY, double toX, double toY) {
        Screen screen = game.client.minecraft.screen;
        screen.mouseClicked(fromX, fromY, 0);
        screen.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
        screen.mouseReleased(toX, toY, 0);
        game.tick();
    }

    /** Types text into the focused field. */
    public static void type(Launcher.Game game, String text) {
        for (char c : text.toCharArray()) game.client.minecraft.screen.charTyped(c, 0);
        game.tick();
    }

    /** Presses a key (a GLFW key code) on the open screen. */
    public static void key(Launcher.Game game, int keyCode, int modifiers) {
        game.client.minecraft.screen.keyPressed(keyCode, 0, modifiers);
        game.tick();
    }
}
