/*
 * Draws the radio's pill-shaped island centred near the top of the screen. On the mod bus it also
 * registers the island and wheel overlays, the wheel's key mappings, and a reload listener that
 * calls RadioLibrary.forget() on every resource reload. Each frame the island reads the playing
 * song and station from RadioPlayer. It eases its open amount grown toward 1 while
 * RadioPlayer.shown() is positive and toward 0 otherwise. From a smoothed copy of that amount it
 * derives its size, bar count and text fade. bars is package-visible and keeps its own peak-hold
 * state across calls.
 */
package com.ixrebex.vettura.client.radio;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The radio's island at the top of the screen. Collapsed it shows the cover (or station) and the
 * moving bars; while the player has something to show it grows to add the song title, the artist
 * and the clock.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RadioHud {
    private static final int SILVER = 0xD2D6DC;
    private static final int BLACK = 0x060607;
    /**
     * Y of the island's top edge in GUI pixels; the top stays put while the height grows from 15
     * to 30.
     */
    private static final float TOP = 27f;
    /**
     * Open amount from 0 to 1, kept across frames. It is reset to 0 whenever nothing is playing or
     * the GUI is hidden, so the island always unfolds again from the collapsed pill.
     */
    private static float grown;

    private RadioHud() {
    }

    @SubscribeEvent
    public static void overlays(final RegisterGuiLayersEvent event) {
        event.registerAboveAll(Vettura.id("radio_island"), ISLAND.layer());
        event.registerAboveAll(Vettura.id("radio_wheel"), RadioWheel.OVERLAY.layer());
    }

    @SubscribeEvent
    public static void keys(final RegisterKeyMappingsEvent event) {
        event.register(RadioWheel.KEY);
        event.register(RadioWheel.NEXT);
        event.register(RadioWheel.PREVIOUS);
        event.register(RadioWheel.WHEEL_NEXT);
        event.register(RadioWheel.WHEEL_PREVIOUS);
        event.register(RadioWheel.VOLUME_UP);
        event.register(RadioWheel.VOLUME_DOWN);
        event.register(RadioWheel.SHUFFLE);
    }

    @SubscribeEvent
    public static void reload(final RegisterClientReloadListenersEvent event) {
        // The cast picks the reload-listener interface whose single method the lambda fills, so a
        // resource reload only calls RadioLibrary.forget().
        event.registerReloadListener(
                (ResourceManagerReloadListener)
                        manager -> RadioLibrary.forget());
    }

    /** Peak-hold per band: each bar follows a rise at once and slides down slowly. */
    private static final float[] bars = new float[16];

    /**
     * Draws {@code count} rounded bars from the player's 16 bands, mirrored around the middle,
     * lower bands in the centre.
     */
    static void bars(final GuiGraphics g, final float x, final float y,
            final float w, final float h, final int count, final float partialTick, final float alpha) {
        final float[] now = RadioPlayer.bands(partialTick);
        // The fall scales with frame time: at 0.09 per tick, a bar at full height sinks to nothing
        // in about 11 ticks, whatever the frame rate.
        final float fall = Minecraft.getInstance().getTimer().getGameTimeDeltaTicks() * 0.09f;
        float step = w / count;
        // Each bar takes 55% of its slot but is never thinner than 1.5 px.
        float wide = Math.max(1.5f, step * 0.55f);
        for (int b = 0; b < 16; b++) {
            bars[b] = Math.max(now == null ? 0 : now[b], bars[b] - fall);
        }
        for (int i = 0; i < count; i++) {
            // The distance from the middle picks the band, so the two halves mirror and outer bars
            // show higher bands; i % 2 makes neighbours differ. With count 9, i = 4 gives band 0,
            // i = 3 and i = 5 give 2*16/18 + 1 = 2, and i = 0 and i = 8 give 8*16/18 = 7. The min
            // keeps the index within the 16 bands.
            int band = Math.min(15, Math.abs(2 * i - (count - 1)) * 16 / (2 * count) + (i % 2));
            // Height runs from 12% of h at silence to all of h at full level. It is never less
            // than the bar width, so a silent bar with fully rounded ends still draws as a dot.
            float bh = Math.max(wide, h * (0.12f + 0.88f * bars[band]));
            UiShapes.fill(g, x + i * step + (step - wide) / 2f, y + (h - bh) / 2f,
                    wide, bh, wide / 2f, SILVER, alpha);
        }
    }

    /**
     * The public layer does no drawing itself; it passes ISLAND_DRAW to HudLayout.draw under the
     * RADIO_ISLAND element.
     */
    static final HudLayer ISLAND = (gui, g, partialTick, width, height) ->
            HudLayout.draw(HudLayout.Element.RADIO_ISLAND, RadioHud.ISLAND_DRAW, gui, g, partialTick, width, height);

    private static final HudLayer ISLAND_DRAW = (gui, g, partialTick, width, height) -> {
                Minecraft mc = Minecraft.getInstance();
                RadioLibrary.Song song = RadioPlayer.playingSong();
                RadioLibrary.Station station = RadioPlayer.playingStation();
                if (song == null || station == null || mc.options.hideGui) {
                    grown = 0f;
                    return;
                }
                // The wheel draws instead while it is open.
                if (RadioWheel.open()) {
                    return;
                }
                float want = RadioPlayer.shown() > 0 ? 1f : 0f;
                // Each tick closes 30% of the gap to the target, scaled by frame delta and capped
                // at the whole gap, and the clamp keeps the result in 0..1. Opening from 0, one
                // tick gives 0.3 and the next gives 0.51.
                grown = Mth.clamp(grown + (want - grown) * Math.min(1f, mc.getTimer().getGameTimeDeltaTicks() * 0.3f), 0f, 1f);
                // Smoothstep: grown 0.5 gives k 0.5, and grown 0.3 gives k 0.216, so the size
                // eases at both ends.
                float k = grown * grown * (3 - 2 * grown); // the pill is a curve, not a frame

                Font font = VetturaFonts.font();
                Component title = VetturaFonts.bold(
                        Component.literal(song.title()));
                String under = (song.artist().isEmpty() ? station.name() : song.artist())
                        + "  " + RadioLibrary.clock(RadioPlayer.seconds(partialTick))
                        + " / " + RadioLibrary.clock(song.seconds());

                // WIDTH VARIES WITH THE CONTENT: the pill is as wide as its text fits (centered),
                // capped at 240. The width CHANGES as the song changes: the unfolding
                // animates it from 46 to that target.
                float text = Math.max(font.width(title),
                        font.width(under) * 0.8f /* the subtitle lives at 0.8 */);
                float barsBig = 34f;
                // Example: a 100 px text gives a target of 38 + 100 + 10 + 34 + 10 = 192 px; the
                // 38 leaves room for the art and the 10s are gaps around the bars.
                float w = Mth.lerp(k, 46f, Math.min(240f, 38f + text + 10f + barsBig + 10f));
                float h = Mth.lerp(k, 15f, 30f);
                float x = (width - w) / 2f;
                float y = TOP;

                UiShapes.box(g, x, y, w, h, h / 2f, BLACK, 0.93f, 0xE8E4DC, 0.16f, 0.22f, 0f);

                // The cover or station art is a square 6 px shorter than the pill, set 3 px from
                // its top and inset from the left by 30% of the height.
                float side = h - 6f;
                float left = x + h * 0.3f;
                if (song.cover() != null) {
                    RadioWheel.picture(g, song.cover(), left, y + 3f, side, 1f);
                } else {
                    RadioWheel.station(g, station, left + side / 2f, y + 3f + side / 2f, side);
                }

                // Bars anchored on the right.
                float barsW = Mth.lerp(k, 16f, barsBig);
                float barsX = x + w - h * 0.36f - barsW;
                // The collapsed island shows 5 bars and switches to 9 once it is past halfway
                // open.
                bars(g, barsX, y + 4f, barsW, h - 8f, k > 0.5f ? 9 : 5, partialTick, 1f);

                // Text waits until k passes 0.55. Alpha then rescales the remaining range to 0..1:
                // k 0.775 gives 0.5, and k 1 gives 1.
                if (k <= 0.55f) {
                    return;
                }
                // As the island opens: the title and the artist+clock to the right of the art,
                // only when there is room before the bars.
                float alpha = (k - 0.55f) / 0.45f;
                float tx = left + side + 7f;
                // room is the width from the text start to 6 px before the bars. If it is 20 px or
                // less, or alpha is 0.06 or less, no text is drawn.
                float room = barsX - tx - 6f;
                if (alpha <= 0.06f || room <= 20f) {
                    return;
                }
                // A title that is too wide is cut short enough that the cut text plus "..." still
                // fits in room.
                String shown = font.width(title) <= room
                        ? song.title()
                        : font.substrByWidth(title, (int) room - font.width(VetturaFonts.bold(
                                Component.literal("...")))).getString() + "...";
                UiDraw.text(g, font, VetturaFonts.bold(
                                Component.literal(shown)),
                        tx, y + 5f, 0xE8E4DC, alpha);
                g.pose().pushPose();
                // The subtitle is drawn under a 0.8 scale. Its fit test therefore multiplies its
                // width by 0.8, and its cut width is room divided by 0.8; it is cut without an
                // ellipsis.
                g.pose().translate(tx, y + 17f, 0f);
                g.pose().scale(0.8f, 0.8f, 1f);
                String line = font.width(under) * 0.8f <= room
                        ? under
                        : font.plainSubstrByWidth(under, (int) (room / 0.8f));
                UiDraw.text(g, font, Component.literal(line),
                        0f, 0f, 0xA4A49C, alpha);
                // Restores the pose so the translate and scale do not carry over into later
                // drawing.
                g.pose().popPose();
    };
}
