/*
 * Lets a HUD callback receive the current GUI-scaled size and partial tick. layer wraps it as a
 * vanilla layered-draw layer that reads these values from the graphics context and delta tracker
 * on every render.
 */
package com.ixrebex.vettura.client.ui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/** A HUD layer that gets GUI-scaled width and height at render time. */
@FunctionalInterface
public interface HudLayer {
  void render(Gui gui, GuiGraphics graphics, float partialTick, int width, int height);

  /** Adapts this layer to a vanilla layered-draw layer. */
  default LayeredDraw.Layer layer() {
    // Fetches the client's Gui on each call, so the layer keeps no reference of its own.
    return (graphics, delta) -> render(
        Minecraft.getInstance().gui,
        graphics,
        partialTick(delta),
        graphics.guiWidth(),
        graphics.guiHeight());
  }

  /** The game timer's partial tick for this frame. */
  static float partialTick(DeltaTracker delta) {
    return delta.getGameTimeDeltaPartialTick(false);
  }
}
