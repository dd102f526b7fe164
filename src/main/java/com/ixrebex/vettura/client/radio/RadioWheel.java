/*
 * Runs the pickup's radio wheel: a per-tick state machine turns radio key presses into station
 * taps, a hold-to-open wheel and song, volume and shuffle controls, and a HUD layer draws the
 * wheel and a now-playing card from the same static state. `tick` decides whether the wheel is
 * `open`, `takeMouse` moves the cursor offset `cx`/`cy` while it is open, and both the release
 * handler and the overlay turn that offset into a spoke through `picked`. Spokes are the library's
 * stations in order, plus one extra OFF spoke at index `all.size()` that silences the radio. All
 * state is static and shared between the tick, mouse and render paths.
 */
package com.ixrebex.vettura.client.radio;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The radio station wheel: hold the radio key while riding a pickup to open it, steer the
 * cursor with the mouse, and release to tune. Releasing inside the dead zone picks nothing and
 * keeps the station; a short tap tunes the next station. The music itself is
 * {@link RadioPlayer}'s; this only chooses and draws.
 */
public final class RadioWheel {

    /** Conflict context shared by the radio keys: active only while riding a pickup with no
     *  screen open. */
    public static final IKeyConflictContext RIDING = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            // No open screen, a player present, and that player's vehicle is a
            // `PickupTruckEntity`.
            return mc.screen == null && mc.player != null
                    && mc.player.getVehicle() instanceof PickupTruckEntity;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Keys in this context clash only with each other, never with bindings in other
            // contexts.
            return other == this;
        }
    };

    private static final String CATEGORY = "key.categories.vettura";

    /** The hold-to-open wheel key; a short tap tunes the next station. */
    public static final KeyMapping KEY = new KeyMapping("key.vettura.radio", RadioWheel.RIDING,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, CATEGORY);
    /** Skips forward on the radio. Unbound by default. */
    public static final KeyMapping NEXT = new KeyMapping("key.vettura.radio_next", RadioWheel.RIDING,
            InputConstants.UNKNOWN, CATEGORY);
    /** Skips back on the radio. Unbound by default. */
    public static final KeyMapping PREVIOUS = new KeyMapping("key.vettura.radio_previous", RadioWheel.RIDING,
            InputConstants.UNKNOWN, CATEGORY);

    /** Conflict context of the open wheel, so the control keys below cannot clash with anything
     *  else while the wheel is up. */
    public static final IKeyConflictContext WHEEL = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            // Needs both the open flag and the riding rule, so these keys go dead as soon as the
            // player leaves the pickup or a screen opens.
            return open && RIDING.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == this;
        }
    };

    /** While the wheel is open: skip songs, adjust the shared volume (held, it auto-repeats),
     *  toggle order/shuffle. */
    public static final KeyMapping WHEEL_NEXT = new KeyMapping("key.vettura.radio_wheel_next", RadioWheel.WHEEL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT, CATEGORY);
    public static final KeyMapping WHEEL_PREVIOUS = new KeyMapping("key.vettura.radio_wheel_previous", RadioWheel.WHEEL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT, CATEGORY);
    public static final KeyMapping VOLUME_UP = new KeyMapping("key.vettura.radio_volume_up", RadioWheel.WHEEL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP, CATEGORY);
    public static final KeyMapping VOLUME_DOWN = new KeyMapping("key.vettura.radio_volume_down", RadioWheel.WHEEL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN, CATEGORY);
    public static final KeyMapping SHUFFLE = new KeyMapping("key.vettura.radio_wheel_shuffle", RadioWheel.WHEEL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_ENTER, CATEGORY);

    /** Ticks before a held volume key starts repeating. */
    private static final int VOLUME_DELAY = 8;
    /** Ticks between repeats once it starts. */
    private static final int VOLUME_REPEAT = 2;
    /**
     * Ticks a single volume key has been held with the wheel open. It is reset to zero when
     * neither or both keys are down, and when the wheel closes.
     */
    private static int volumeHeld;

    /**
     * Radius of the circle the spoke centres sit on, in wheel units before the overlay's fit
     * scale.
     */
    private static final float RING = 54f;
    /**
     * Side of an unselected spoke mark; the pointed-at spoke is 6 larger.
     */
    private static final float ICON = 28f;
    private static final float REACH = 48f;
    /**
     * Cursor distance below which `picked` returns -1. Releasing here keeps the current station.
     */
    private static final float DEAD = 16f;

    /** Ticks the radio key must be held to open the wheel; released sooner, it is a tap that
     *  tunes the next station. */
    private static final int HOLD = 5;

    /**
     * True while the wheel is up. Set and cleared only by `tick`; read by `takeMouse`, `WHEEL` and
     * the overlay.
     */
    private static boolean open;
    /** Cursor offset from the centre while the wheel is up. */
    private static double cx, cy;
    /**
     * Ticks the radio key has been down with the wheel allowed, or 1 as a marker once the no-power
     * message has been shown.
     */
    private static int held;

    /** An externally supplied cursor offset, or NaN when unused. While set and riding, the wheel
     *  stays open at this offset. */
    public static volatile double devX = Double.NaN;
    public static volatile double devY;

    private RadioWheel() {
    }

    /**
     * Lets other code see whether the wheel is up.
     */
    public static boolean open() {
        return open;
    }

    /**
     * Runs once per client tick. It drains every click queue first, then either pins the wheel to
     * `devX`/`devY` or runs the hold-and-release logic on `KEY.isDown()`.
     */
    static void tick(Minecraft mc) {
        boolean riding = RIDING.isActive();

        // When the radio key shares the drop key's binding, swallow drop clicks while riding so
        // using the radio does not throw items.
        if (riding && KEY.getKey().equals(mc.options.keyDrop.getKey())) {
            // Keeps draining while clicks are queued, since one tick may hold several.
            while (mc.options.keyDrop.consumeClick()) {
                // absorbed
            }
        }

        // Drain the click queues always — a key pressed off the pickup must not survive into
        // the ride that follows and flip the radio there.
        while (KEY.consumeClick()) {
            // drained
        }
        // Queued clicks are consumed even when not riding; skipping happens only while riding.
        while (NEXT.consumeClick()) {
            if (riding) {
                RadioPlayer.skip(1);
            }
        }
        while (PREVIOUS.consumeClick()) {
            if (riding) {
                RadioPlayer.skip(-1);
            }
        }
        // Runs before the `devX` early return, so the wheel controls still work while the offset
        // is pinned.
        wheelKeys();

        // External cursor set: keep the wheel open at that offset.
        if (riding && !Double.isNaN(devX)) {
            // Returns before the hold logic, so the wheel cannot close while `devX` is set. Once
            // `devX` is NaN again and the key is up, the next tick closes the wheel and tunes
            // whatever this offset points at.
            open = true;
            cx = devX;
            cy = devY;
            return;
        }

        if (riding && KEY.isDown()) {
            // The power check runs every tick the key is down, so the wheel never opens without
            // charge.
            if (!RadioPlayer.powered(mc)) {
                // No charge: report once, and never open.
                if (held == 0) {
                    mc.gui.setOverlayMessage(Component.translatable("hud.vettura.radio.no_power"), false);
                }
                // Pinning `held` at 1 stops the message repeating. On release, the powered check
                // in the tap branch still prevents tuning.
                held = 1;
                return;
            }
            // Counts up while held: with `HOLD` 5, the wheel opens on the fifth tick and `cx`/`cy`
            // restart at the centre.
            if (++held >= HOLD && !open) {
                open = true;
                cx = 0;
                cy = 0;
            }
        } else {
            if (open) {
                open = false;
                // When the wheel closes because the player left the pickup, nothing is tuned.
                if (riding) {
                    List<RadioLibrary.Station> all = RadioLibrary.stations();
                    // The count must match the overlay's `all.size() + 1`, so the spoke under the
                    // cursor here is the one drawn highlighted.
                    int pick = picked(all.size() + 1);
                    // The last index is the OFF spoke.
                    if (pick == all.size()) {
                        RadioPlayer.tune(null);           // OFF spoke: radio silent
                    } else if (pick >= 0 && all.get(pick) != RadioPlayer.station()) {
                        RadioPlayer.tune(all.get(pick));
                    }
                }
            } else if (held > 0 && held < HOLD && riding && RadioPlayer.powered(mc)) {
                // Reached only when the key was released after 1 to 4 ticks without the wheel
                // opening.
                RadioPlayer.tuneNext();              // tap: next station, right away
            }
            // Cleared on every tick without a qualifying press, so each hold starts counting from
            // zero.
            held = 0;
        }
    }

    /** While the wheel is open: song skipping, shuffle toggle and the shared volume, which
     *  auto-repeats while a volume key is held. */
    private static void wheelKeys() {
        // Read once, so every control in this tick agrees on whether the wheel is active.
        boolean on = WHEEL.isActive();

        // Always drain, so a key pressed while the wheel is closed does not fire later.
        while (WHEEL_NEXT.consumeClick()) {
            if (on) {
                RadioPlayer.skip(1);
            }
        }
        while (WHEEL_PREVIOUS.consumeClick()) {
            if (on) {
                RadioPlayer.skip(-1);
            }
        }
        while (SHUFFLE.consumeClick()) {
            if (on) {
                RadioPlayer.toggleShuffle();
            }
        }

        // Click counts carry the first press of each volume key; auto-repeat below adds the rest.
        int up = 0;
        int down = 0;
        while (VOLUME_UP.consumeClick()) {
            up++;
        }
        while (VOLUME_DOWN.consumeClick()) {
            down++;
        }
        // Queues are drained before this return, so presses made while closed are dropped, not
        // deferred.
        if (!on) {
            volumeHeld = 0;
            return;
        }

        int step = up - down;
        // Repeat applies only when exactly one volume key is down; both down cancel out.
        boolean holding = VOLUME_UP.isDown() != VOLUME_DOWN.isDown();
        // With delay 8 and repeat 2, a held key adds a step on held ticks 10, 12, 14 and so on, on
        // top of its initial click.
        if (holding && ++volumeHeld > VOLUME_DELAY && (volumeHeld - VOLUME_DELAY) % VOLUME_REPEAT == 0) {
            step += VOLUME_UP.isDown() ? 1 : -1;
        }
        if (!holding) {
            volumeHeld = 0;
        }
        if (step != 0) {
            RadioPlayer.volume(step);
        }
    }

    /** Key name as the card labels it — arrows get glyphs, the rest the binding's own name. */
    private static String keyName(KeyMapping key) {
        InputConstants.Key k = key.getKey();
        // Only keyboard keys are checked for arrow codes; mouse buttons and other types use their
        // translated name.
        if (k.getType() == InputConstants.Type.KEYSYM) {
            switch (k.getValue()) {
                case GLFW.GLFW_KEY_RIGHT -> {
                    return "→";
                }
                case GLFW.GLFW_KEY_LEFT -> {
                    return "←";
                }
                case GLFW.GLFW_KEY_DOWN -> {
                    return "↓";
                }
                case GLFW.GLFW_KEY_UP -> {
                    return "↑";
                }
                default -> {
                }
            }
        }
        // Non-arrow keys use the binding's display name, for example for the default Enter shuffle
        // key.
        return key.getTranslatedKeyMessage().getString();
    }

    /** Steers the wheel's cursor by one mouse delta, scaled by the mouse sensitivity and clamped
     *  to {@link #REACH}. Returns whether the delta was taken, which is only while the wheel is
     *  open. */
    public static boolean takeMouse(double dx, double dy) {
        // Returning false leaves the delta for normal camera turning.
        if (!open) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Example: sensitivity 0.5 gives s = 0.5 and k = 0.125 × 2.4 = 0.3, so a 10-unit mouse
        // delta moves the cursor 3 units.
        double s = mc.options.sensitivity().get() * 0.6 + 0.2;
        double k = s * s * s * 8.0 * 0.3;
        cx += dx * k;
        cy += dy * k;
        // Clamping keeps the direction but caps the distance: an offset of (60, 0) has length 60
        // and is scaled by 48/60 to (48, 0).
        double len = Math.hypot(cx, cy);
        if (len > REACH) {
            cx *= REACH / len;
            cy *= REACH / len;
        }
        return true;
    }

    /** The spoke the cursor points across, or -1 inside the dead zone. */
    private static int picked(int count) {
        // The dead zone is tested before the angle, so tiny offsets, including (0, 0), never pick
        // a spoke.
        if (Math.hypot(cx, cy) < DEAD) {
            return -1;
        }
        // 0 at the top, rising clockwise; atan2(x, -y) is exactly that with y pointing down.
        double a = Math.atan2(cx, -cy);
        // Each spoke gets an equal slice, and rounding centres that slice on the spoke's drawn
        // angle.
        double step = (Math.PI * 2) / count;
        // floorMod folds negative angles onto the last spokes. With 5 spokes, cursor (-20, 0)
        // gives a = -π/2, -1.25 slices, rounded to -1, which maps to 4, the OFF spoke.
        return Math.floorMod((int) Math.round(a / step), count);
    }

    /** Draws a 256×256 texture scaled into a square box at the given alpha. */
    static void picture(GuiGraphics g, ResourceLocation texture,
                        float x, float y, float side, float alpha) {
        // Flush pending draws so the colour applies only to this blit.
        g.flush();
        // Blending must be on for alphas below 1 to show through.
        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alpha);
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        // Scales the full 256 texture to `side`, so a 42-wide box uses a factor of 42/256.
        g.pose().scale(side / 256f, side / 256f, 1f);
        g.blit(texture, 0, 0, 0, 0, 256, 256, 256, 256);
        g.pose().popPose();
        g.flush();                          // draw the blit with its colour before
        g.setColor(1f, 1f, 1f, 1f);         // resetting it
    }

    /** A station's mark: its icon, else a circle carrying its first letter. */
    static void station(GuiGraphics g, RadioLibrary.Station s, float x, float y, float side) {
        // Icon marks are drawn as squares centred on (x, y), like the letter fallback.
        if (s.icon() != null) {
            picture(g, s.icon(), x - side / 2f, y - side / 2f, side, 1f);
            return;
        }
        // A corner radius of half the side makes the fill a circle.
        UiShapes.fill(g, x - side / 2f, y - side / 2f, side, side, side / 2f, 0x2A2D31, 1f);
        Font font = VetturaFonts.font();
        // Takes the first code point rather than the first char, so a name starting with a
        // surrogate pair keeps its whole character; an empty name shows "?".
        String name = s.name().isEmpty() ? "?" : s.name().substring(0, s.name().offsetByCodePoints(0, 1));
        UiDraw.centred(g, font, Component.literal(name), x, y - font.lineHeight / 2f + 1f,
                0xE8E4DC, 1f);
    }

    /**
     * HUD layer drawn every frame. It re-reads the station list and cursor each time, so it always
     * matches what a release in `tick` would tune.
     */
    static final HudLayer OVERLAY = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        // Drawn only while the wheel is open, the HUD is shown and the player is riding.
        if (!open || mc.options.hideGui || !RIDING.isActive()) {
            return;
        }

        List<RadioLibrary.Station> all = RadioLibrary.stations();
        // This must match `tick`'s count, so the highlighted spoke is the one a release will
        // choose.
        int count = all.size() + 1;
        int pick = picked(count);
        RadioLibrary.Station now = RadioPlayer.station();
        // The card and caption show the pointed-at station, null for the OFF spoke, else the
        // current one.
        RadioLibrary.Station shown = pick >= 0 && pick < all.size() ? all.get(pick)
                : pick == all.size() ? null : now;

        float mx = width / 2f;
        // Outer backdrop radius: spoke radius, half an icon, and a margin, 54 + 14 + 10 = 78.
        float ringR = RING + ICON / 2f + 10f;
        float cardY = 6f;
        // The wheel's area starts below the card: 6 + 72 + 5 = 83.
        float top = cardY + RadioWheel.CARD_H + 5f;
        // The 26 kept free at the bottom is left clear of the wheel.
        float room = height - 26 - top;

        // The card is drawn in its own layout transform, apart from the wheel's scale.
        if (HudLayout.shown(HudLayout.Element.RADIO_CARD)) {
            HudLayout.push(g, HudLayout.Element.RADIO_CARD, width, height);
            card(g, mc, shown, all.isEmpty(), mx - RadioWheel.CARD_W / 2f, cardY, partialTick);
            HudLayout.pop(g);
        }

        // Fits the 156-wide backdrop into the free height, between half and full size. Example:
        // height 240 gives room 131 and k ≈ 0.84.
        float k = Math.max(0.5f, Math.min(1f, room / (ringR * 2f)));

        // Everything until the matching pop is drawn around the wheel centre, in unscaled wheel
        // units like `cx`/`cy`.
        g.pose().pushPose();
        g.pose().translate(mx, top + room / 2f, 0f);
        g.pose().scale(k, k, 1f);

        // A dim disc behind all spokes, then a rimmed inner circle of radius 30 that holds the
        // caption.
        UiShapes.fill(g, -ringR, -ringR, ringR * 2f, ringR * 2f, ringR, 0x08090A, 0.38f);
        UiShapes.box(g, -30f, -30f, 60f, 60f, 30f, 0x101010, 0.72f,
                0xE8E4DC, 0.28f, 0.22f, 0f);

        for (int i = 0; i < count; i++) {
            double ang = (Math.PI * 2) * i / count;
            // sin for x and -cos for y put spoke 0 at the top, going clockwise, the same
            // convention as `picked`'s atan2(x, -y).
            float x = (float) (Math.sin(ang) * RING);
            float y = -(float) (Math.cos(ang) * RING);
            boolean on = i == pick;
            // The extra last spoke is OFF and has no station to index.
            boolean off = i == all.size();
            float side = on ? ICON + 6f : ICON;
            if (off) {
                UiShapes.box(g, x - side / 2f, y - side / 2f, side, side, side / 2f,
                        0x101010, 0.8f, 0xE8E4DC, 0.28f, 0.22f, 0f);
                // The OFF mark is a ring of radius 0.27 × side with a bar rotated through it.
                float r = side * 0.27f;
                UiShapes.box(g, x - r, y - r, r * 2f, r * 2f, r, 0x101010, 0f,
                        0xA8A49C, 1f, 0f, 0f);
                g.pose().pushPose();
                g.pose().translate(x, y, 0f);
                // A rotation of -45° about the spoke centre turns the horizontal bar into a
                // diagonal slash.
                g.pose().mulPose(Axis.ZP.rotationDegrees(-45f));
                UiShapes.fill(g, -r, -0.75f, r * 2f, 1.5f, 0.75f, 0xA8A49C, 1f);
                g.pose().popPose();
            } else {
                station(g, all.get(i), x, y, side);
            }
            // The pointed-at spoke gets an accent rim, the one playing a faint rim.
            boolean playing = (!off && all.get(i) == now) || (off && now == null);
            // The OFF spoke counts as playing when no station is tuned. The selection rim is drawn
            // in preference to the playing rim.
            if (on) {
                UiShapes.box(g, x - side / 2f - 2.5f, y - side / 2f - 2.5f, side + 5f, side + 5f,
                        side / 2f + 2.5f, 0x101010, 0f, 0xE0A84A, 1f, 0f, 0f);
            } else if (playing) {
                UiShapes.box(g, x - side / 2f - 1.5f, y - side / 2f - 1.5f, side + 3f, side + 3f,
                        side / 2f + 1.5f, 0x101010, 0f, 0xE8E4DC, 0.7f, 0f, 0f);
            }
        }

        // With no station to name, the caption says the library is empty or that releasing turns
        // the radio off.
        Component caption = shown != null
                ? VetturaFonts.bold(Component.literal(shown.name()))
                : Component.translatable(all.isEmpty() ? "hud.vettura.radio.none" : "hud.vettura.radio.turn_off");
        // The caption sits in the inner circle and is shrunk by `line` to fit.
        line(g, caption, 0f, -4f, shown != null ? 0xE8E4DC : 0xA8A49C);

        // the steering dot at the cursor offset
        UiShapes.fill(g, (float) cx - 2.5f, (float) cy - 2.5f, 5f, 5f, 2.5f,
                pick >= 0 ? 0xE0A84A : 0xE8E4DC, 0.95f);

        // Restores the transform pushed before the wheel was drawn.
        g.pose().popPose();
    };

    // ---- Now-playing card -------------------------------------------------

    /** Size of the now-playing card and of its cover art. */
    private static final float CARD_W = 206f;
    private static final float CARD_H = 72f;
    /**
     * Side of the cover square on the card's left.
     */
    private static final float COVER = 42f;

    /**
     * `s` is null for the OFF spoke. `none` then chooses between the empty-library and turn-off
     * messages.
     */
    private static void card(GuiGraphics g, Minecraft mc, @Nullable RadioLibrary.Station s,
                             boolean none, float x, float y, float partialTick) {
        UiShapes.box(g, x, y, CARD_W, CARD_H, 4f, 0x101010, 0.95f,
                0xE8E4DC, 0.28f, 0.22f, 0f);

        Font font = VetturaFonts.font();
        // Text starts right of the cover: 6 padding, 42 cover, 8 gap, so x + 56.
        float tx = x + 6f + COVER + 8f;
        float right = x + CARD_W - 7f;
        // Width for text: 206 - 7 - 56 = 143.
        float room = right - tx;

        if (s == null) {
            UiDraw.centred(g, font,
                    Component.translatable(none ? "hud.vettura.radio.none" : "hud.vettura.radio.turn_off"),
                    x + CARD_W / 2f, y + 6f + COVER / 2f - 4f, 0xA8A49C, 1f);
        } else {
            // Shows the song for the station being drawn, which need not be the one playing.
            RadioLibrary.Song song = RadioPlayer.song(s);

            // The station's own mark stands in when the song has no cover art.
            if (song.cover() != null) {
                picture(g, song.cover(), x + 6f, y + 6f, COVER, 1f);
            } else {
                station(g, s, x + 6f + COVER / 2f, y + 6f + COVER / 2f, COVER);
            }

            // Station name small on top, then the song title large, then the artist.
            scaled(g, font, Component.literal(s.name()), tx, y + 6f, 0.8f, room, 0xA8A49C);
            // The title is 1.3× scale, so `scaled` fits about 143/1.3 ≈ 110 font units of it.
            scaled(g, font, VetturaFonts.bold(Component.literal(song.title())),
                    tx, y + 15f, 1.3f, room, 0xE8E4DC);
            if (!song.artist().isEmpty()) {
                scaled(g, font, Component.literal(song.artist()), tx, y + 29f, 1f, room, 0xA8A49C);
            }

            // Compares references: the live clock and bars show only on the card of the station
            // actually sounding.
            boolean playing = (s == RadioPlayer.playingStation());
            String time = playing
                    ? RadioLibrary.clock(RadioPlayer.seconds(partialTick)) + " / " + RadioLibrary.clock(song.seconds())
                    : RadioLibrary.clock(song.seconds());
            // Width after the 0.8 scale, used to right-align the time.
            float timeW = font.width(time) * 0.8f;

            // Time on the right, live bars for the playing station to its left.
            float barsW = room - timeW - 8f;
            // The room passed in is slightly larger than the text, so the time is never cut.
            scaled(g, font, Component.literal(time), right - timeW, y + 41f, 0.8f, timeW + 1f, 0xA8A49C);
            // Live bars fill the space left of the time, minus an 8 gap.
            if (playing) {
                RadioHud.bars(g, tx, y + 38f, barsW, 11f, 24, partialTick, 1f);
            } else {
                // Not playing: a flat row of dots instead of live bars.
                int cells = 24;
                // Each dot sits a quarter-cell into its slot along the same width the bars would
                // use.
                for (int i = 0; i < cells; i++) {
                    UiShapes.fill(g, tx + i * barsW / cells + barsW / (cells * 4f),
                            y + 42.5f, 2f, 2f, 1f, 0xD2D6DC, 0.45f);
                }
            }
        }

        // Bottom row: volume bar and percentage, play mode, key hints.
        float volume = (float) VetturaClientConfig.radioVolume();
        // The bottom row starts 10 below the cover.
        float vy = y + 6f + COVER + 10f;
        float barW = 56f;
        // The track is drawn first; the filled part and knob go over it.
        UiShapes.fill(g, x + 7f, vy, barW, 3f, 1.5f, 0xE8E4DC, 0.22f);
        if (volume > 0f) {
            // At least 3 wide, so a small nonzero volume still shows a fill.
            UiShapes.fill(g, x + 7f, vy, Math.max(3f, barW * volume), 3f, 1.5f, 0xE0A84A, 1f);
        }
        // A knob centred at the fill's end: volume 0.5 puts its centre at x + 7 + 28.
        UiShapes.fill(g, x + 7f + barW * volume - 3f, vy - 1.5f, 6f, 6f, 3f, 0xE8E4DC, 1f);
        // Volume as a rounded percent, for example 0.35 shows "35%".
        scaled(g, font, Component.literal(Math.round(volume * 100) + "%"),
                x + 7f + barW + 6f, vy - 2f, 0.8f, 30f, 0xE8E4DC);

        Component mode = Component.translatable(RadioPlayer.shuffle()
                ? "hud.vettura.radio.mode_shuffle" : "hud.vettura.radio.mode_order");
        // The mode label is placed at a fixed offset after the volume bar and percentage.
        float modeX = x + 7f + barW + 30f;
        float modeW = font.width(mode) * 0.8f;
        scaled(g, font, mode, modeX, vy - 2f, 0.8f, modeW + 1f, 0xE0A84A);

        // Key hints, right-aligned and shrunk to fit the space right of the mode label.
        Component keys = Component.translatable("hud.vettura.radio.keys",
                keyName(WHEEL_PREVIOUS) + keyName(WHEEL_NEXT), keyName(VOLUME_UP) + keyName(VOLUME_DOWN), keyName(SHUFFLE));
        // Space from just after the mode label to the card's right edge.
        float keysRoom = right - (modeX + modeW + 6f);
        // The hint scale is capped at 0.75 and shrinks to fit. With 40 room and 80 width it
        // becomes 0.5; `max(1, ...)` guards against an empty width.
        float keysK = Math.min(0.75f, keysRoom / Math.max(1, font.width(keys)));
        // Right-aligned, and moved down by (0.8 - keysK) × 4 so smaller text stays level with the
        // 0.8-scale labels.
        scaled(g, font, keys, right - font.width(keys) * keysK, vy - 2f + (0.8f - keysK) * 4f,
                keysK, keysRoom + 1f, 0xA8A49C);
    }

    /** Text at a scale, cut with an ellipsis when wider than its room. */
    private static void scaled(GuiGraphics g, Font font, Component text, float x, float y,
                               float k, float room, int rgb) {
        // Text that fits is drawn as given, keeping its full component.
        Component shown = text;
        // `room` is in screen units, so it is compared with the width after scaling.
        if (font.width(text) * k > room) {
            // Converts the room back to font units and reserves space for the ellipsis. The cut
            // text keeps only the top-level style of the original.
            String cut = font.substrByWidth(text, (int) (room / k)
                    - font.width(Component.literal("...").withStyle(text.getStyle()))).getString() + "...";
            shown = Component.literal(cut).withStyle(text.getStyle());
        }
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(k, k, 1f);
        UiDraw.text(g, font, shown, 0f, 0f, rgb, 1f);
        g.pose().popPose();
    }

    /** A centred line shrunk to fit inside the ring rather than overflowing it. */
    private static void line(GuiGraphics g, Component text, float x, float y, int rgb) {
        Font font = VetturaFonts.font();
        // Width available inside the inner circle's 60-wide disc.
        float room = 54f;
        // Shrinks only: text 108 wide gets k = 0.5; text narrower than 54 stays at full size.
        float k = Math.min(1f, room / Math.max(1, font.width(text)));
        g.pose().pushPose();
        // Moves down half the height lost to scaling, keeping the line vertically centred on y.
        g.pose().translate(x, y + font.lineHeight * (1f - k) / 2f, 0f);
        g.pose().scale(k, k, 1f);
        UiDraw.centred(g, font, text, 0f, 0f, rgb, 1f);
        g.pose().popPose();
    }
}
