/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractButton: a widget pressed by a
   click inside it or Enter/Space while focused; its default look draws only the centred label. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only the label, without the game's button background sprite.
        renderString(guiGraphics, mc.font, active ? 0xFFFFFF : 0xA0A0A0);
    }

    public void renderString(GuiGraphics guiGraphics, Font font, int color) {
        guiGraphics.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
                color | 0xFF000000);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        // Calls onPress without playing the click sound the game plays here.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            onPress();
            return true;
        }
        return false;
    }
}
