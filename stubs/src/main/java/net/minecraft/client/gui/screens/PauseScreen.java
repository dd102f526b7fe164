/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.PauseScreen: the game menu; with the
   menu shown it lays out the vanilla/NeoForge buttons (labelled by translation key) in two columns of
   98, NeoForge's Mods button in the left column where vanilla has Send Feedback; only "back to game"
   does anything. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int left = width / 2 - 102;
        int top = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
                .bounds(left, top, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), b -> { })
                .bounds(left, top + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), b -> { })
                .bounds(left + 106, top + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods"), b -> { })
                .bounds(left, top + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.reportBugs"), b -> { })
                .bounds(left + 106, top + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> { })
                .bounds(left, top + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> { })
                .bounds(left + 106, top + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), b -> { })
                .bounds(left, top + 96, 204, 20).build());
    }
}
