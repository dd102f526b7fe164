/*
 * Shows truck storage through the six-row chest art plus a hand-drawn side panel and scroll track.
 * The player moves through the storage's rows with the wheel, a click on the track, or a drag. The
 * menu holds the scroll state: top() is the first visible row and lastTop() the highest allowed
 * top, with zero meaning nothing to scroll. Every scroll updates the menu locally and sends the
 * row to the server as an inventory button click. The dragging flag links a left click on the
 * track to the drag and release events that follow.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.VehicleStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * Truck storage screen: the six-row chest view with a side scroll bar that moves
 * through the storage's rows.
 */
public final class VehicleStorageScreen extends AbstractContainerScreen<VehicleStorageMenu> {

    private static final ResourceLocation CHEST = ResourceLocation.parse("textures/gui/container/generic_54.png");
    private static final ResourceLocation TABS = ResourceLocation.parse("textures/gui/container/creative_inventory/tabs.png");

    private static final int CHEST_W = 176;
    private static final int PANEL_W = 22;
    private static final int TRACK_X = 4;
    private static final int TRACK_W = 14;
    private static final int HANDLE_W = 12;
    private static final int HANDLE_H = 15;
    private static final int TRACK_Y = 17;
    private static final int TRACK_H = 110;

    private boolean dragging;

    public VehicleStorageScreen(VehicleStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // This width leaves room for the side panel beside the 176-pixel chest art. The label sits
        // 94 pixels above the bottom, at 128.
        imageWidth = 195;
        imageHeight = 222;
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;

        // Side panel behind the scroll track: frame + inset strip.
        int px = left + CHEST_W - 3;
        int py = top + 12;                            // one notch tucks it under the chest's top edge
        int pw = PANEL_W;
        int ph = 122;
        graphics.fill(px, py + 1, px + pw - 1, py + ph - 1, 0xFF000000);
        graphics.fill(px + 1, py, px + pw - 2, py + ph, 0xFF000000);
        graphics.fill(px, py + 1, px + pw - 2, py + ph - 2, 0xFFFFFFFF);
        graphics.fill(px + 2, py + 2, px + pw - 2, py + ph - 1, 0xFF555555);
        graphics.fill(px + 1, py + 2, px + pw - 3, py + ph - 3, 0xFFC6C6C6);

        // The chest art in two pieces, skipping source row 125.
        graphics.blit(CHEST, left, top, 0, 0, CHEST_W, 125);
        graphics.blit(CHEST, left, top + 125, 0, 126, CHEST_W, 96);

        // regular scroller handle = tabs.png x 232 active, x 244 disabled.
        int tx = trackX();
        int ty = handleY();
        graphics.fill(tx, top + TRACK_Y, tx + TRACK_W, top + TRACK_Y + TRACK_H, 0xFF373737);
        graphics.fill(tx + 1, top + TRACK_Y + 1, tx + TRACK_W, top + TRACK_Y + TRACK_H, 0xFFFFFFFF);
        graphics.fill(tx + 1, top + TRACK_Y + 1, tx + TRACK_W - 1, top + TRACK_Y + TRACK_H - 1, 0xFF8B8B8B);
        // The handle is drawn active only when there is something to scroll.
        boolean can = menu.lastTop() > 0;
        graphics.blit(TABS, tx + 1, ty, can ? 232 : 244, 0, HANDLE_W, HANDLE_H);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // The visible range is 1-based, so top 2 with 10 rows reads "3-8 / 10".
        String rows = menu.top() + 1 + "-" + (menu.top() + 6)
                + " / " + menu.rows();
        graphics.drawString(font, rows,
                CHEST_W - 8 - font.width(rows), titleLabelY, 0x404040, false);
    }

    private int trackX() {
        return leftPos + CHEST_W - 3 + TRACK_X;
    }

    private int handleY() {
        int last = menu.lastTop();
        // The handle travels TRACK_H - HANDLE_H - 2 = 93 pixels, so top 3 of lastTop 6 puts it 47
        // pixels down (46.5 rounded). With lastTop 0 the division is skipped and the handle stays
        // at the top.
        return topPos + TRACK_Y + 1
                + (last <= 0 ? 0 : Math.round((float) ((TRACK_H - HANDLE_H - 2) * menu.top()) / last));
    }

    private boolean overTrack(double mx, double my) {
        int tx = trackX();
        int ty = topPos + TRACK_Y;
        // Bounds are half-open, matching the filled track.
        return mx >= tx && mx < tx + TRACK_W && my >= ty && my < ty + TRACK_H;
    }

    private void scrollTo(int row) {
        row = Mth.clamp(row, 0, menu.lastTop());
        // The row is clamped to 0..lastTop. An unchanged row sends nothing, and without a game
        // mode nothing changes locally either.
        if (row == menu.top() || minecraft == null || minecraft.gameMode == null) return;
        // Scroll locally and tell the server through a button click carrying the row.
        menu.scrollTo(row);
        // The button id carries the row number itself.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, row);
    }

    private void dragTo(double my) {
        // This keeps the handle's centre under the pointer. A pointer 54 pixels below the track's
        // inner top gives k = (54 - 7.5) / 93 = 0.5, which selects lastTop / 2 rounded.
        float k = (float) ((my - (topPos + TRACK_Y + 1) - HANDLE_H / 2.0)
                / (TRACK_H - HANDLE_H - 2));
        scrollTo(Math.round(Mth.clamp(k, 0, 1) * menu.lastTop()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        if (menu.lastTop() > 0 && delta != 0) {
            // Only the sign counts, so any wheel-up delta moves the top one row up and any
            // wheel-down delta one row down.
            scrollTo(menu.top() - (int) Math.signum(delta));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the track starts a drag, and only when there are rows to scroll to.
        if (button == 0 && overTrack(mouseX, mouseY) && menu.lastTop() > 0) {
            dragging = true;
            dragTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // The drag follows the pointer whatever button is reported, until the left button is
            // released.
            dragTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
}
