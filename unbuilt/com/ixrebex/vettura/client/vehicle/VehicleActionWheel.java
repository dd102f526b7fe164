/*
 * Runs a hold-to-open radial menu of truck controls while the player drives a pickup truck. tick
 * runs each client tick: it opens the wheel while the key is held or devX is set, and on release
 * fires the action under the cursor. takeMouse moves the shared cursor (cx, cy) while the wheel is
 * open. OVERLAY redraws the same action list with the same angle layout every frame, so the
 * highlighted tile is what a release fires. run arms the horn countdowns and tick sends the
 * release switch when they reach zero. The glyph lambdas are distance functions that draw the tile
 * icons.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.RingIcon;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/// Quick-select radial of the truck's controls. Hold the wheel key to open it; mouse motion
/// steers a small cursor and the slice under it is chosen on release. Only the actions that
/// apply to this truck are on the ring; the choice is sent through [VehicleDriving].
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleActionWheel {
    /**
     * KEY is the same mapping object as VehicleDriving.ACTION_WHEEL, so the clicks drained in tick
     * are drained for both.
     */
    public static final KeyMapping KEY = VehicleDriving.ACTION_WHEEL;

    /// Radius of each verb tile off the wheel center, in GUI pixels.
    private static final float RING = 48.0f;
    /**
     * Side of each round tile; with RING at 48 a tile spans 35 to 61 pixels out from the center.
     */
    private static final float TILE = 26.0f;
    /// Farthest the aim cursor may pull from the center. Small on purpose - a wheel, not a screen.
    private static final float REACH = 40.0f;
    /// Hub deadzone: pick nothing, fire nothing, until the cursor has actually left the middle.
    private static final float DEAD = 12.0f;
    /// Ticks the horn (and the air horn) stays sounding after a tap before it is released.
    private static final int HONK = 6;
    private static final int BLAST = 12;

    /**
     * Declaration order is the order around the ring, clockwise from the top, after actions drops
     * what the truck lacks; reordering constants moves the slices.
     */
    enum Action {
        LIGHTS("hud.vettura.wheel.lights"),
        HIGH_BEAM("hud.vettura.wheel.high_beam"),
        SIGNAL_RIGHT("hud.vettura.wheel.signal_right"),
        WIPERS("hud.vettura.drive.wipers"),
        TRANSFER("hud.vettura.drive.transfer"),
        DRIVE_MODE("hud.vettura.wheel.drive_mode"),
        HAZARD("hud.vettura.drive.hazard"),
        BEACONS("hud.vettura.drive.beacons"),
        SIREN("hud.vettura.wheel.siren"),
        HORN("hud.vettura.drive.horn"),
        AIR_HORN("hud.vettura.drive.air_horn"),
        SIGNAL_LEFT("hud.vettura.wheel.signal_left"),
        HINTS("hud.vettura.drive.hide_hints"),
        SEAT_VIEW("hud.vettura.wheel.seat_view");

        /**
         * Translation key for the label under the hub; the DRIVE_MODE and SIREN keys are also
         * given one argument, the next mode or tone name.
         */
        final String lang;

        Action(final String lang) {
            this.lang = lang;
        }
    }

    /**
     * Written by tick and takeMouse and read by OVERLAY; cx and cy are the cursor offset from the
     * wheel center in GUI pixels.
     */
    private static boolean open;
    private static double cx;
    private static double cy;
    /**
     * Countdowns in ticks until the horn or air horn release switch is sent; zero means idle and
     * is never decremented.
     */
    private static int honk;
    private static int blast;

    /// When devX is not NaN, the wheel is held open with the cursor at (devX, devY).
    public static volatile double devX = Double.NaN;
    /**
     * Read only while devX is not NaN; volatile so writes from another thread reach the client
     * tick.
     */
    public static volatile double devY;

    private VehicleActionWheel() {
    }

    @SubscribeEvent
    public static void register(final RegisterGuiLayersEvent event) {
        // Drawn directly above the vanilla crosshair layer.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, Vettura.id("vehicle_action_wheel"), OVERLAY.layer());
    }

    public static boolean open() {
        return open;
    }

    /**
     * Driving alone is not enough; the player's vehicle must also be a PickupTruckEntity. If that
     * stops being true while the wheel is open, the next call closes it and fires nothing, because
     * truck is null.
     */
    static void tick(final boolean driving) {
        // Drain queued clicks; the wheel works on hold, not on click.
        while (KEY.consumeClick()) {
        }
        // Pre-decrement: with honk set to 6 by run, the release goes out on the sixth later call.
        if (honk > 0 && --honk == 0) {
            VehicleDriving.lampSwitch(3);
        }
        if (blast > 0 && --blast == 0) {
            VehicleDriving.lampSwitch(24);
        }

        final Minecraft mc = Minecraft.getInstance();
        final var truck = driving && mc.player.getVehicle() instanceof PickupTruckEntity t ? t : null;

        // The dev override skips the key and never fires anything while set; once devX returns to
        // NaN and the key is up, the next tick closes and picks at the last cursor position.
        if (truck != null && !Double.isNaN(devX)) {
            open = true;
            cx = devX;
            cy = devY;
            return;
        }

        if (truck != null && KEY.isDown()) {
            // The cursor resets to the center only on the opening tick, so later held ticks keep
            // the motion that takeMouse has summed.
            if (!open) {
                open = true;
                cy = cx = 0.0;
            }
            return;
        }
        if (!open) {
            return;
        }

        open = false;
        // The list is rebuilt here rather than kept from the last frame; this relies on actions
        // giving the same order for the same truck. A cursor inside DEAD closes the wheel without
        // an action.
        final Action pick = truck == null ? null : picked(actions(truck));
        // truck is non-null here because pick is non-null only when truck is; DRIVE_MODE acts on
        // the truck directly instead of going through run.
        if (pick == Action.DRIVE_MODE) {
            // Advance to the next hybrid mode.
            truck.setHybridMode(truck.hybridMode() + 1);
        } else if (pick != null) {
            run(pick);
        }
    }

    /**
     * Returns true only when the wheel is open and the motion went to the cursor; when closed the
     * motion is left alone.
     */
    public static boolean takeMouse(final double dx, final double dy) {
        if (!open) {
            return false;
        }
        // Raw mouse motion drives a small cursor, scaled by the sensitivity setting and
        // clamped at REACH.
        final Minecraft mc = Minecraft.getInstance();
        final double s = mc.options.sensitivity().get() * 0.6 + 0.2;
        // Example: sensitivity 0.5 gives s = 0.5 and k = 0.125 * 8 * 0.25 = 0.25, so 40 units of
        // raw motion move the cursor 10 GUI pixels.
        final double k = s * s * s * 8.0 * 0.25;
        cx += dx * k;
        cy += dy * k;
        final double len = Math.hypot(cx, cy);
        // Both axes are scaled by the same factor, so the direction is kept: (30, 40), length 50,
        // becomes (24, 32).
        if (len > REACH) {
            cx *= REACH / len;
            cy *= REACH / len;
        }
        return true;
    }

    /// The verbs that apply to this truck, in a fixed order: the same truck always yields the same
    /// ring, so slices never migrate under the cursor between frames.
    private static List<Action> actions(final PickupTruckEntity truck) {
        final List<Action> list = new ArrayList<>();
        for (final Action a : Action.values()) {
            // Written as !(speed > 0.0), so a NaN speed also drops the slice; the wheel must also
            // be held.
            if (a == Action.TRANSFER && (!(truck.spec().fourWheelSpeed > 0.0) || !truck.wheelHeld())) {
                continue; // only with four-wheel drive available
            }
            if (a == Action.DRIVE_MODE && (!truck.hybrid() || truck.spec().hybrid.modes.length <= 1)) {
                continue; // only when there is more than one hybrid mode to cycle
            }
            final var type = truck.vehicleType();
            if ((a == Action.LIGHTS || a == Action.HIGH_BEAM || a == Action.SIGNAL_LEFT
                    || a == Action.SIGNAL_RIGHT || a == Action.HAZARD) && !type.hasLamps) continue;
            if (a == Action.HORN && !type.hasHorn) continue;
            if (a == Action.WIPERS && !type.hasWipers) continue;
            if (a == Action.BEACONS && type.layout.beacons.isEmpty()) continue;
            if (a == Action.SIREN && !type.hasSiren()) continue;
            // The air horn needs a siren and a non-null sirenHorn.
            if (a == Action.AIR_HORN && (!type.hasSiren() || type.sirenHorn == null)) continue;
            list.add(a);
        }
        return list;
    }

    /// The name of the hybrid mode the DRIVE_MODE slice will switch to, shown before you commit.
    private static String nextMode(final PickupTruckEntity truck) {
        final var modes = truck.spec().hybrid.modes;
        // floorMod wraps past the last mode: with 3 modes and mode 2 current, the label names mode
        // 0.
        return modes[Math.floorMod(truck.hybridMode() + 1, modes.length)].name().toUpperCase(Locale.ROOT);
    }

    /// What the ring's SIREN slice will step to: the next tone's name, or off after the last one.
    private static Component nextSiren(final PickupTruckEntity truck) {
        final var tones = truck.vehicleType().sirenTones;
        // There are size + 1 states, 0 for off and 1..size for the tones: with 2 tones, siren 2
        // steps to 0 and shows off, and siren 0 steps to the first tone.
        final int next = (truck.siren() + 1) % (tones.size() + 1);
        return next == 0 ? Component.translatable("hud.vettura.siren.off")
                : Component.literal(tones.get(next - 1).name().toUpperCase(Locale.ROOT));
    }

    /**
     * The list is never empty, since HINTS and SEAT_VIEW are never filtered out, so the division
     * and floorMod below always have a non-zero size.
     */
    private static Action picked(final List<Action> list) {
        if (Math.hypot(cx, cy) < DEAD) {
            return null;
        }
        // GUI y grows downward, so -cy points up.
        final double a = Math.atan2(cx, -cy); // 0 at the top, +PI/2 to the right, clockwise
        final double step = 2.0 * Math.PI / list.size();
        // Rounding gives each slice half a step on either side of its tile. With 8 slices, step is
        // PI/4; a cursor straight left has angle -PI/2, round gives -2, and floorMod gives 6, the
        // tile drawn on the left.
        final int i = Math.floorMod(Math.round(a / step), list.size());
        return list.get(i);
    }

    /**
     * DRIVE_MODE never reaches here, since tick handles it, and it falls to the empty default.
     */
    private static void run(final Action a) {
        switch (a) {
            case LIGHTS -> VehicleDriving.lampSwitch(0);
            case HIGH_BEAM -> VehicleDriving.lampSwitch(1);
            case SIGNAL_RIGHT -> VehicleDriving.lampSwitch(5);
            case SIGNAL_LEFT -> VehicleDriving.lampSwitch(4);
            case WIPERS -> VehicleDriving.lampSwitch(7);
            case HAZARD -> VehicleDriving.lampSwitch(6);
            case TRANSFER -> VehicleDriving.pullTransfer();
            case BEACONS -> VehicleDriving.lampSwitch(21);
            case SIREN -> VehicleDriving.lampSwitch(22);
            case HORN -> {
                // A second tap before the countdown ends restarts it from HONK with no release in
                // between.
                VehicleDriving.lampSwitch(2);
                honk = HONK;
            }
            case AIR_HORN -> {
                VehicleDriving.lampSwitch(23);
                blast = BLAST;
            }
            case HINTS -> VetturaClientConfig.toggleKeyHints();
            case SEAT_VIEW -> {
                final Minecraft mc = Minecraft.getInstance();
                // Opens only when no other screen is shown and the player's seat index fits the
                // layout's seat array; a negative seatOf opens nothing.
                if (mc.player != null && mc.screen == null
                        && mc.player.getVehicle() instanceof PickupTruckEntity truck) {
                    final int seat = truck.seatOf(mc.player);
                    if (seat >= 0 && seat < truck.vehicleType().layout.seats.length) {
                        mc.setScreen(new SeatViewScreen(truck, seat));
                    }
                }
            }
            default -> {
            }
        }
    }

    /// The telltale color a tile lights in when the thing it rings is ON. -1 = dark.
    private static int lit(final Action a, final PickupTruckEntity truck) {
        // No default branch, so a new Action constant will not compile until it gets a case here
        // and in glyph.
        return switch (a) {
            case LIGHTS -> truck.headlights() ? 0x7CC47A : -1;
            case HIGH_BEAM -> truck.highBeam() ? 0x5C9BE8 : -1;
            case SIGNAL_RIGHT -> truck.turnSignal() > 0 ? 0x7CC47A : -1;
            case SIGNAL_LEFT -> truck.turnSignal() < 0 ? 0x7CC47A : -1;
            case WIPERS -> truck.wiperMode() != 0 ? 0x7CC47A : -1;
            case TRANSFER -> truck.transferMode() != 0 ? 0x7CC47A : -1;
            case HAZARD -> truck.hazard() ? 0xCC4A42 : -1;
            case BEACONS -> truck.beacons() ? 0xCC4A42 : -1;
            case SIREN -> truck.siren() > 0 ? 0x5C9BE8 : -1;
            case HORN -> truck.horn() ? 0xE0A84A : -1;
            case AIR_HORN -> truck.airHorn() ? 0x5C9BE8 : -1;
            // These have no on/off state to show.
            case DRIVE_MODE, HINTS, SEAT_VIEW -> -1;
        };
    }

    /**
     * Recomputes actions and picked every frame from the state tick reads, so the highlight
     * matches what release would fire.
     */
    static final HudLayer OVERLAY = (gui, g, partialTick, width, height) -> {
        final Minecraft mc = Minecraft.getInstance();
        if (!open || mc.options.hideGui || mc.player == null) {
            return;
        }
        final Entity vehicle = mc.player.getVehicle();
        if (!(vehicle instanceof PickupTruckEntity truck)) {
            return;
        }
        final var list = actions(truck);
        final Action pick = picked(list);
        final float mx = width / 2.0f, my = height / 2.0f;

        // hub ring + center
        UiShapes.box(g, mx - 30, my - 30, 60, 60, 30, 0x101010, 0.45f, 0xE8E4DC, 0.28f, 0.22f, 0f);

        for (int i = 0; i < list.size(); i++) {
            final Action a = list.get(i);
            // Tile i sits 2*PI*i/n clockwise from the top, the convention picked decodes: with 4
            // tiles, i = 1 is drawn at (mx + 48, my).
            final double ang = 2.0 * Math.PI * i / list.size();
            final float x = mx + (float) (Math.sin(ang) * RING);
            final float y = my - (float) (Math.cos(ang) * RING);
            final boolean on = a == pick;

            UiShapes.box(g, x - TILE / 2, y - TILE / 2, TILE, TILE, TILE / 2,
                    on ? 0x1E2124 : 0x101010, on ? 0.9f : 0.62f,
                    on ? 0xE0A84A : 0xE8E4DC, on ? 1.0f : 0.28f, 0.22f, 0f);

            // A lit action takes its telltale color; a dark one uses the default color at 0.75
            // alpha unless it is the highlighted tile.
            final int c = lit(a, truck);
            DashTelltales.icon(g, "wheel_" + a.name().toLowerCase(Locale.ROOT), glyph(a),
                    x, y, 15.0, c >= 0 ? c : 0xE8E4DC, c >= 0 || on ? 1f : 0.75f);
        }

        // the picked verb, spelled out under the hub
        final Component label = pick == Action.DRIVE_MODE
                // Name the mode it will switch to.
                ? Component.translatable(pick.lang, nextMode(truck))
                : pick == Action.SIREN
                // Name the tone it will step to.
                ? Component.translatable(pick.lang, nextSiren(truck))
                : pick == null ? null : Component.translatable(pick.lang);
        // label is null only when the cursor is inside the hub deadzone.
        if (label != null) {
            final Font font = VetturaFonts.font();
            final int w = font.width(label);
            final float lx = mx - w / 2f - 5;
            // Puts the box below the bottom tile: 48 + 13 + 6 = 67 pixels under the center.
            final float ly = my + RING + TILE / 2 + 6;
            UiShapes.box(g, lx, ly, w + 10, 13, 3, 0x101010, 0.62f, 0xE8E4DC, 0.28f, 0f, 0f);
            g.drawString(font, label, (int) (mx - w / 2f), (int) ly + 3, 0xE8E4DC, false);
        }

        // the aim cursor
        UiShapes.fill(g, mx + (float) cx - 2.5f, my + (float) cy - 2.5f, 5, 5, 2.5f,
                pick == null ? 0xE8E4DC : 0xE0A84A, 0.95f);
    };

    /**
     * Glyph points lie in 0..1, so strokes are 0.1 of a tile wide.
     */
    private static final double W = 0.05; // glyph stroke half-width

    /// Distance to a polyline (closed or open) through the given points, minus the stroke half-width.
    private static double poly(final double x, final double y, final boolean closed, final double... p) {
        // n points give n segments when closed, with j wrapping the last point back to index 0,
        // and n - 1 when open; an odd-length array drops its last coordinate.
        double d = Double.MAX_VALUE;
        final int n = p.length / 2;
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            final int j = (i + 1) % n;
            d = Math.min(d, RingIcon.segment(x, y, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1]));
        }
        return d - W;
    }

    /// Hazard triangle: an outer triangle with a smaller one inside.
    private static final RingIcon.Glyph HAZARD_GLYPH = (x, y) -> Math.min(
            poly(x, y, true, 0.5, 0.10, 0.94, 0.86, 0.06, 0.86),                       // outer triangle
            poly(x, y, true, 0.5, 0.42, 0.70, 0.75, 0.30, 0.75));                      // inner triangle

    private static final RingIcon.Glyph BEACON_GLYPH = (x, y) -> {
        // beacon dome on its base
        final double[] dome = new double[(10 + 1) * 2];
        // 11 samples from 180 to 360 degrees; with y downward the sine is negative there, so the
        // dome rises from y 0.66 to a top at 0.36.
        for (int i = 0; i <= 10; i++) {
            final double a = Math.toRadians(180 + 180.0 * i / 10);
            dome[2 * i] = 0.5 + 0.22 * Math.cos(a);
            dome[2 * i + 1] = 0.66 + 0.30 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, dome),
                poly(x, y, true, 0.20, 0.66, 0.80, 0.66, 0.80, 0.82, 0.20, 0.82));
        // light rays
        d = Math.min(d, Math.min(poly(x, y, false, 0.16, 0.36, 0.04, 0.28),
                poly(x, y, false, 0.84, 0.36, 0.96, 0.28)));
        d = Math.min(d, Math.min(poly(x, y, false, 0.14, 0.56, 0.02, 0.56),
                poly(x, y, false, 0.86, 0.56, 0.98, 0.56)));
        return Math.min(d, Math.min(poly(x, y, false, 0.30, 0.18, 0.22, 0.08),
                poly(x, y, false, 0.70, 0.18, 0.78, 0.08)));
    };

    private static final RingIcon.Glyph WIPER_GLYPH = (x, y) -> {
        // the swept arc over the base line
        final double[] arc = new double[13 * 2];
        // 13 samples from 200 to 340 degrees around (0.5, 0.86); at 270 degrees the arc top is at
        // y = 0.86 - 0.62 = 0.24.
        for (int i = 0; i <= 12; i++) {
            final double a = Math.toRadians(200 + 140.0 * i / 12);
            arc[2 * i] = 0.5 + 0.42 * Math.cos(a);
            arc[2 * i + 1] = 0.86 + 0.62 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, arc), poly(x, y, false, 0.10, 0.86, 0.90, 0.86));
        // the wiper arm, then short marks above the arc
        d = Math.min(d, poly(x, y, false, 0.50, 0.86, 0.30, 0.38));
        for (final double sx : new double[]{0.40, 0.56, 0.72}) {
            d = Math.min(d, poly(x, y, false, sx, 0.08, sx, 0.12));
        }
        return d;
    };

    private static final RingIcon.Glyph SIREN_GLYPH = (x, y) -> {
        // speaker cone
        final double d = Math.min(
                RingIcon.convex(x, y, 0.06, 0.40, 0.22, 0.40, 0.22, 0.60, 0.06, 0.60),
                RingIcon.convex(x, y, 0.22, 0.40, 0.48, 0.20, 0.48, 0.80, 0.22, 0.60));
        // sound arcs
        double sound = d;
        for (final double r : new double[]{0.16, 0.30}) {
            final double[] arc = new double[9 * 2];
            for (int i = 0; i <= 8; i++) {
                // Arcs span -50 to 50 degrees around (0.52, 0.5), opening to the right of the
                // cone.
                final double a = Math.toRadians(-50 + 100.0 * i / 8);
                arc[2 * i] = 0.52 + r * Math.cos(a);
                arc[2 * i + 1] = 0.5 + r * Math.sin(a);
            }
            sound = Math.min(sound, poly(x, y, false, arc));
        }
        return sound;
    };

    private static final RingIcon.Glyph HORN_GLYPH = (x, y) -> {
        // a tube with the bell flaring right
        final double d = Math.min(
                RingIcon.convex(x, y, 0.08, 0.40, 0.28, 0.40, 0.28, 0.60, 0.08, 0.60),
                RingIcon.convex(x, y, 0.28, 0.40, 0.66, 0.16, 0.66, 0.84, 0.28, 0.60));
        // a sound wave in front of the bell
        return Math.min(d, poly(x, y, false, 0.80, 0.32, 0.86, 0.50, 0.80, 0.68));
    };

    private static final RingIcon.Glyph MODE_GLYPH = (x, y) -> {
        // a speedometer: 240 degrees of arc with the needle from the hub
        final double[] arc = new double[13 * 2];
        for (int i = 0; i <= 12; i++) {
            // 150 to 390 degrees leaves a 120-degree gap at the bottom, since y points down; the
            // arc top is at y = 0.58 - 0.40 = 0.18.
            final double a = Math.toRadians(150 + 240.0 * i / 12);
            arc[2 * i] = 0.5 + 0.40 * Math.cos(a);
            arc[2 * i + 1] = 0.58 + 0.40 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, arc),
                poly(x, y, false, 0.50, 0.58, 0.72, 0.34));
        // the hub cap the needle mounts to
        return Math.min(d, RingIcon.convex(x, y, 0.44, 0.52, 0.56, 0.52, 0.56, 0.64, 0.44, 0.64));
    };

    private static final RingIcon.Glyph EYE_GLYPH = (x, y) -> {
        // an eye: two sampled lids around an iris
        final double[] upper = new double[9 * 2];
        final double[] lower = new double[9 * 2];
        for (int i = 0; i <= 8; i++) {
            final double u = i / 8.0;
            final double px = 0.10 + 0.60 * u;
            // sin(PI*u) is 0 at both ends, so the lids meet at x 0.10 and 0.70 and open widest,
            // 0.20 each way, at x 0.40, where the iris sits.
            final double lid = 0.20 * Math.sin(Math.PI * u);
            upper[2 * i] = px;
            upper[2 * i + 1] = 0.50 - lid;
            lower[2 * i] = px;
            lower[2 * i + 1] = 0.50 + lid;
        }
        double d = Math.min(poly(x, y, false, upper), poly(x, y, false, lower));
        // the iris disc, then an up-down arrow beside the eye
        d = Math.min(d, Math.hypot(x - 0.40, y - 0.50) - 0.09);
        d = Math.min(d, poly(x, y, false, 0.86, 0.20, 0.86, 0.80));
        d = Math.min(d, poly(x, y, false, 0.78, 0.30, 0.86, 0.20, 0.94, 0.30));
        return Math.min(d, poly(x, y, false, 0.78, 0.70, 0.86, 0.80, 0.94, 0.70));
    };

    private static final RingIcon.Glyph HINTS_GLYPH = (x, y) -> Math.min(
            poly(x, y, true, 0.14, 0.24, 0.86, 0.24, 0.86, 0.76, 0.14, 0.76),
            poly(x, y, false, 0.34, 0.58, 0.66, 0.58));

    /**
     * HORN and AIR_HORN share one glyph and differ on the ring only by their lit color.
     */
    private static RingIcon.Glyph glyph(final Action a) {
        return switch (a) {
            case LIGHTS -> DashTelltales.Telltale.LOW.glyph;
            case HIGH_BEAM -> DashTelltales.Telltale.HIGH.glyph;
            case SIGNAL_LEFT -> DashTelltales.TURN_LEFT;
            case SIGNAL_RIGHT -> DashTelltales.TURN_RIGHT;
            case WIPERS -> WIPER_GLYPH;
            case TRANSFER -> DashTelltales.Telltale.FOUR.glyph;
            case DRIVE_MODE -> MODE_GLYPH;
            case HAZARD -> HAZARD_GLYPH;
            case BEACONS -> BEACON_GLYPH;
            case SIREN -> SIREN_GLYPH;
            case HORN, AIR_HORN -> HORN_GLYPH;
            case HINTS -> HINTS_GLYPH;
            case SEAT_VIEW -> EYE_GLYPH;
        };
    }
}
