/*
 * Runs a radial menu of truck controls for the player driving a pickup truck. Each client tick,
 * `tick` drains key clicks, counts down the horn timers and opens or closes the wheel. While the
 * wheel is open, `takeMouse` moves the shared selection vector `cx`/`cy`. On close, `picked`
 * chooses the sector under that vector from the list `actions` builds, and `run` fires it.
 * `OVERLAY` is registered above the crosshair and rebuilds the same list and pick every frame, so
 * the ring on screen always matches what a release would fire. The sector icons are distance
 * functions built from `poly` and the `RingIcon` helpers.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.client.camera.ChaseViewScreen;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.RingIcon;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.HybridSpec;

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

/**
 * Radial action wheel — hold {@link VehicleDriving#ACTION_WHEEL} while driving
 * a truck, move the mouse toward an action, release to fire it. Its icons are
 * drawn with the shared {@link RingIcon} glyphs, lit actions in lamp colours.
 *
 * <p>The selection vector accumulates mouse motion while the wheel is open
 * ({@link #takeMouse}), or is taken directly from {@link #devX}/{@link #devY}
 * when those are set.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleActionWheel {
    private VehicleActionWheel() {}

    /**
     * Alias of the driving key mapping, so the wheel reads the same held and click state that the
     * driving code uses.
     */
    public static final KeyMapping KEY = VehicleDriving.ACTION_WHEEL;

    /** Selection vector supplied from outside. NaN = none; otherwise, while a
     *  truck is driven, the wheel is held open with its vector at this point. */
    public static volatile double devX = Double.NaN, devY;

    /**
     * RING is the distance in screen px from the centre to each tile centre, and TILE is the tile
     * size. REACH caps the length of the selection vector and DEAD is the deadzone radius. Because
     * REACH 40 is larger than DEAD 12, a full push always leaves the deadzone.
     */
    private static final float RING = 48, TILE = 26, REACH = 40, DEAD = 12;
    /** Ticks before a tapped horn / air horn is switched off again. */
    private static final int HONK = 6, BLAST = 12;

    /**
     * Declaration order is the ring order. actions() keeps this order while filtering, and slot 0
     * sits at the top, so reordering constants changes which direction fires which action.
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
        SEAT_VIEW("hud.vettura.wheel.seat_view"),
        GHOST("hud.vettura.wheel.ghost");

        /**
         * Translation key for the label under the ring. The DRIVE_MODE and SIREN keys are given
         * one argument, the next mode or tone.
         */
        final String lang;

        Action(String lang) { this.lang = lang; }
    }

    /**
     * True from the tick the key is first seen held (or devX is set) until the tick it is seen
     * released. OVERLAY and takeMouse do nothing while it is false.
     */
    private static boolean open;
    /** Selection vector from the ring centre, screen px, y down. */
    private static double cx, cy;
    /**
     * Remaining ticks of a horn or air-horn tap, set by run(). Zero means no countdown is running.
     */
    private static int honk, blast;

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // Layered above the vanilla crosshair so the wheel draws over it.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, Vettura.id("vehicle_action_wheel"), OVERLAY.layer());
    }

    public static boolean open() {
        return open;
    }

    /** Per-tick update of the horn timers and the wheel's open state. */
    static void tick(boolean driving) {
        while (KEY.consumeClick()) { /* drain queued presses; only the held state matters */ }
        // The pre-decrement only runs while the timer is positive, so each switch call happens
        // exactly once. With HONK = 6, it is sent on the sixth tick after the tap.
        if (honk > 0 && --honk == 0) VehicleDriving.lampSwitch(3); // tap ends → horn off
        if (blast > 0 && --blast == 0) VehicleDriving.lampSwitch(24); // blast ends → air horn off
        // Null unless the player is driving and riding a PickupTruckEntity. A null truck keeps the
        // wheel from opening and makes a close fire nothing.
        PickupTruckEntity truck = driving
                && Minecraft.getInstance().player.getVehicle() instanceof PickupTruckEntity t ? t : null;
        // An outside vector holds the wheel open and sets the selection.
        if (truck != null && !Double.isNaN(devX)) {
            open = true;
            cx = devX;
            cy = devY;
            // Returning here skips the release branch, so nothing is fired while devX stays set.
            // The outside vector overwrites any mouse motion every tick.
            return;
        }
        if (truck != null && KEY.isDown()) {
            // The vector is reset only on the opening tick, so motion from takeMouse accumulates
            // over the ticks the key is held.
            if (!open) {
                open = true;
                cx = cy = 0;
            }
            return;
        }
        // Reached when the key is released or the truck is gone. Clearing open before firing means
        // the action runs once per opening.
        if (!open) return;
        open = false;
        // Closing fires the picked action only while a truck is driven; drive
        // mode steps the hybrid mode directly.
        Action pick = truck != null ? picked(actions(truck)) : null;
        // DRIVE_MODE is handled here because it needs the truck, and run() has no case for it.
        if (pick == Action.DRIVE_MODE) truck.setHybridMode(truck.hybridMode() + 1);
        else if (pick != null) run(pick);
    }

    /**
     * Adds raw mouse motion to the selection vector while the wheel is open,
     * clamped to the ring's reach. True = the motion was consumed.
     */
    public static boolean takeMouse(double dx, double dy) {
        // Returning false lets the caller use the motion as usual, for example to turn the camera,
        // while the wheel is closed.
        if (!open) return false;
        Minecraft mc = Minecraft.getInstance();
        // Vanilla’s sensitivity curve: (sens*0.6+0.2)^3 * 8, scaled down by 0.25.
        double s = mc.options.sensitivity().get() * 0.6 + 0.2;
        // Example: at sensitivity 0.5, s = 0.5, s³ = 0.125, ×8 = 1 and ×0.25 = 0.25, so 10 units
        // of raw motion move the dot 2.5 px.
        double k = s * s * s * 8 * 0.25;
        cx += dx * k;
        cy += dy * k;
        double len = Math.hypot(cx, cy);
        // Scaling both parts by the same factor keeps the direction. For example, (60, 80) has
        // length 100 and becomes (24, 32), of length 40.
        if (len > REACH) {
            cx *= REACH / len;
            cy *= REACH / len;
        }
        return true;
    }

    /** The available actions, top sector clockwise. Lamps shown only if the vehicle has them. */
    private static List<Action> actions(PickupTruckEntity truck) {
        List<Action> list = new ArrayList<>();
        for (Action a : Action.values()) {
            // Transfer needs a positive fourWheelSpeed and wheelHeld(). Writing the test as !(x >
            // 0) also drops a NaN speed.
            if (a == Action.TRANSFER && (!(truck.spec().fourWheelSpeed > 0) || !truck.wheelHeld())) continue;
            // Drive mode shows only on hybrid trucks with at least two modes, since stepping
            // through a single mode would change nothing.
            if (a == Action.DRIVE_MODE && (!truck.hybrid() || truck.spec().hybrid.modes.length <= 1)) continue;
            VehicleType type = truck.vehicleType();
            // A type without lamps loses all five lamp actions together.
            if (!type.hasLamps && (a == Action.LIGHTS || a == Action.HIGH_BEAM
                    || a == Action.SIGNAL_LEFT || a == Action.SIGNAL_RIGHT || a == Action.HAZARD)) continue;
            if (!type.hasHorn && a == Action.HORN) continue;
            if (!type.hasWipers && a == Action.WIPERS) continue;
            if (a == Action.BEACONS && type.layout.beacons.isEmpty()) continue;
            if (a == Action.SIREN && !type.hasSiren()) continue;
            // The air horn needs both a siren and a non-null sirenHorn.
            if (a == Action.AIR_HORN && !(type.hasSiren() && type.sirenHorn != null)) continue;
            // Ghost reaches the wheel only where the world rules leave it a choice.
            if (a == Action.GHOST && WorldRules.ghosts != VetturaConfig.Ghosts.CHOICE) continue;
            // HINTS and SEAT_VIEW pass every filter, so the list always holds at least two
            // entries. picked() relies on this when it divides by the list size.
            list.add(a);
        }
        return list;
    }

    /**
     * Names the mode one step ahead, wrapping with floorMod. With 3 modes and current mode 2, it
     * names mode 0.
     */
    private static String nextMode(PickupTruckEntity truck) {
        HybridSpec.Mode[] modes = truck.spec().hybrid.modes;
        return modes[Math.floorMod(truck.hybridMode() + 1, modes.length)].name()
                .toUpperCase(Locale.ROOT);
    }

    // Name of the siren tone the next press selects, or "off" after the last one.
    private static Component nextSiren(PickupTruckEntity truck) {
        List<VehicleType.SirenTone> tones = truck.vehicleType().sirenTones;
        // Cycles through the tones plus an off slot. With 2 tones, siren 0 gives 1 (the first
        // tone) and siren 2 gives 3 % 3 = 0 (off).
        int next = (truck.siren() + 1) % (tones.size() + 1);
        return next == 0 ? Component.translatable("hud.vettura.siren.off")
                : Component.literal(tones.get(next - 1).name().toUpperCase(Locale.ROOT));
    }

    /** True when the camera is not in first person. */
    private static boolean chase() {
        // Both run() and the label use this test, so the chase-view label appears exactly when
        // SEAT_VIEW would open the chase view.
        return !Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** Sector under the selection vector, or null in the centre deadzone. */
    private static Action picked(List<Action> list) {
        // Inside the deadzone a release fires nothing and the dot keeps its unpicked colour.
        if (Math.hypot(cx, cy) < DEAD) return null;
        // Direction → fractional slot on the ring; round picks the nearest.
        double a = Math.atan2(cx, -cy);
        double step = 2 * Math.PI / list.size();
        int i = Math.floorMod(Math.round(a / step), list.size());
        return list.get(i);
    }

    private static void run(Action a) {
        // The switch covers no DRIVE_MODE case, because tick() steps the hybrid mode itself.
        switch (a) {
            case LIGHTS ->       VehicleDriving.lampSwitch(0);
            case HIGH_BEAM ->    VehicleDriving.lampSwitch(1);
            // Starts the HONK countdown, which tick() ends with its own switch call.
            case HORN ->         { VehicleDriving.lampSwitch(2); honk = HONK; }
            case SIGNAL_LEFT ->  VehicleDriving.lampSwitch(4);
            case SIGNAL_RIGHT -> VehicleDriving.lampSwitch(5);
            case HAZARD ->       VehicleDriving.lampSwitch(6);
            case WIPERS ->       VehicleDriving.lampSwitch(7);
            case BEACONS ->      VehicleDriving.lampSwitch(21);
            case SIREN ->        VehicleDriving.lampSwitch(22);
            // Starts the BLAST countdown, which tick() ends with its own switch call.
            case AIR_HORN ->     { VehicleDriving.lampSwitch(23); blast = BLAST; }
            case HINTS ->        VetturaClientConfig.toggleKeyHints();
            case TRANSFER ->     VehicleDriving.pullTransfer();
            case GHOST ->        VehicleDriving.lampSwitch(26);
            case SEAT_VIEW -> {
                Minecraft mc = Minecraft.getInstance();
                if (chase()) { // outside first person this opens the chase view instead
                    if (mc.screen == null) mc.setScreen(new ChaseViewScreen(null));
                    return;
                }
                // Does nothing without a player, while another screen is open, or when the player
                // is not in a truck.
                if (mc.player == null || mc.screen != null
                        || !(mc.player.getVehicle() instanceof PickupTruckEntity truck)) return;
                int seat = truck.seatOf(mc.player);
                // The seat index from seatOf is checked against the layout's seats, so a negative
                // or out-of-range result opens no screen.
                if (seat >= 0 && seat < truck.vehicleType().layout.seats.length)
                    mc.setScreen(new SeatViewScreen(truck, seat));
            }
        }
    }

    /** Lamp colour when lit, −1 otherwise. */
    private static int lit(Action a, PickupTruckEntity truck) {
        // Turn signals read the sign of turnSignal(): negative lights the left icon and positive
        // lights the right.
        return switch (a) {
            case LIGHTS ->       truck.headlights() ? 0x7CC47A : -1;
            case HIGH_BEAM ->    truck.highBeam() ? 0x5C9BE8 : -1;
            case SIGNAL_LEFT ->  truck.turnSignal() < 0 ? 0x7CC47A : -1;
            case SIGNAL_RIGHT -> truck.turnSignal() > 0 ? 0x7CC47A : -1;
            case HAZARD ->       truck.hazard() ? 0xCC4A42 : -1;
            case HORN ->         truck.horn() ? 0xE0A84A : -1;
            case AIR_HORN ->     truck.airHorn() ? 0x5C9BE8 : -1;
            case WIPERS ->       truck.wiperMode() != 0 ? 0x7CC47A : -1;
            case TRANSFER ->     truck.transferMode() != 0 ? 0x7CC47A : -1;
            case BEACONS ->      truck.beacons() ? 0xCC4A42 : -1;
            case SIREN ->        truck.siren() > 0 ? 0x5C9BE8 : -1;
            case GHOST ->        truck.ghost() ? 0x7CC47A : -1;
            // These actions have no lamp state, so their icons are never drawn lit.
            case DRIVE_MODE, SEAT_VIEW, HINTS -> -1;
        };
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    /** Glyph per action, drawn in the shared ring icon style. */
    private static RingIcon.Glyph glyph(Action a) {
        // An exhaustive switch expression, so adding an Action without a glyph fails to compile.
        return switch (a) {
            case LIGHTS -> DashTelltales.Telltale.LOW.glyph;
            case HIGH_BEAM -> DashTelltales.Telltale.HIGH.glyph;
            case SIGNAL_RIGHT -> DashTelltales.TURN_RIGHT;
            case WIPERS -> WIPER_GLYPH;
            case TRANSFER -> DashTelltales.Telltale.FOUR.glyph;
            case DRIVE_MODE -> MODE_GLYPH;
            case HAZARD -> HAZARD_GLYPH;
            case BEACONS -> BEACON_GLYPH;
            case SIREN -> SIREN_GLYPH;
            case HORN, AIR_HORN -> HORN_GLYPH;
            case SIGNAL_LEFT -> DashTelltales.TURN_LEFT;
            case HINTS -> HINTS_GLYPH;
            case SEAT_VIEW -> EYE_GLYPH;
            case GHOST -> GHOST_GLYPH;
        };
    }

    static final HudLayer OVERLAY = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        // Checks the state again each frame because the GUI can be hidden or the player can
        // dismount while open is still set.
        if (!open || mc.options.hideGui || mc.player == null) return;
        Entity vehicle = mc.player.getVehicle();
        if (!(vehicle instanceof PickupTruckEntity truck)) return;

        // The list and the pick are recomputed every frame from the same cx/cy that tick() uses,
        // so the highlighted tile is what a release would fire.
        List<Action> list = actions(truck);
        Action pick = picked(list);
        // The ring and the selection dot are centred on the screen, whatever the cursor position.
        float mx = width / 2f, my = height / 2f;

        // Hub, then the sectors — lit actions draw their icon in the lamp colour.
        UiShapes.box(g, mx - 30, my - 30, 60, 60, 30,
                0x101010, 0.45f, 0xE8E4DC, 0.28f, 0.22f, 0);
        for (int i = 0; i < list.size(); i++) {
            Action a = list.get(i);
            // Slot i sits at angle 2πi/n clockwise from the top, with x = sin and y = −cos. This
            // matches the atan2(cx, −cy) convention in picked().
            double ang = 2 * Math.PI * i / list.size();
            float x = mx + (float) (Math.sin(ang) * RING);
            float y = my - (float) (Math.cos(ang) * RING);
            boolean on = a == pick;
            UiShapes.box(g, x - TILE / 2, y - TILE / 2, TILE, TILE, TILE / 2,
                    on ? 0x1E2124 : 0x101010, on ? 0.9f : 0.62f,
                    on ? 0xE0A84A : 0xE8E4DC, on ? 1f : 0.28f, 0.22f, 0);
            int c = lit(a, truck);
            // A lit action is drawn in its lamp colour at full opacity. An unlit icon fades to
            // 0.75 unless it is the picked one.
            DashTelltales.icon(g, "wheel_" + a.name().toLowerCase(Locale.ROOT),
                    glyph(a), x, y, 15, c >= 0 ? c : 0xE8E4DC, c < 0 && !on ? 0.75f : 1f);
        }

        // The picked action's name, under the ring.
        Component label = pick == Action.DRIVE_MODE
                ? Component.translatable(pick.lang, nextMode(truck))
                : pick == Action.SIREN ? Component.translatable(pick.lang, nextSiren(truck))
                : pick == Action.SEAT_VIEW && chase() ? Component.translatable("hud.vettura.wheel.chase_view")
                : pick != null ? Component.translatable(pick.lang) : null;
        if (label != null) {
            Font font = VetturaFonts.font();
            int w = font.width(label);
            // The label box sits RING + TILE/2 + 6 = 67 px below the centre, just under the bottom
            // tile.
            float lx = mx - w / 2f - 5, ly = my + RING + TILE / 2 + 6;
            UiShapes.box(g, lx, ly, w + 10, 13, 3, 0x101010, 0.62f,
                    0xE8E4DC, 0.28f, 0, 0);
            g.drawString(font, label, (int) (mx - w / 2f), (int) ly + 3,
                    0xE8E4DC, false);
        }
        // Selection dot at the current selection vector.
        UiShapes.fill(g, mx + (float) cx - 2.5f, my + (float) cy - 2.5f, 5, 5, 2.5f,
                pick != null ? 0xE0A84A : 0xE8E4DC, 0.95f);
    };

    // ── Sector icons ────────────────────────────────────────────────────────
    // Distance functions in unit icon space; W is the stroke half-width.
    private static final double W = 0.05;

    /** Distance to a polyline stroke of half-width W. */
    private static double poly(double x, double y, boolean closed, double... p) {
        double d = Double.MAX_VALUE;
        int n = p.length / 2;
        // Closed shapes add the segment from the last point back to the first through j = (i + 1)
        // % n. Open ones stop after n − 1 segments.
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            int j = (i + 1) % n;
            d = Math.min(d, RingIcon.segment(x, y, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1]));
        }
        // Subtracting W turns distance to the centre line into distance to the stroke edge, which
        // is negative inside a stroke of half-width W.
        return d - W;
    }

    /** Hazards — two nested triangles. */
    private static final RingIcon.Glyph HAZARD_GLYPH = (x, y) -> Math.min(
            poly(x, y, true, 0.5, 0.10, 0.94, 0.86, 0.06, 0.86),
            poly(x, y, true, 0.5, 0.42, 0.70, 0.75, 0.30, 0.75));

    /** Warning beacons — dome over a lamp bar, with rays. */
    private static final RingIcon.Glyph BEACON_GLYPH = (x, y) -> {
        // 11 points from 180° to 360° have non-positive sines, so the arc bulges upward from y =
        // 0.66 to form the top half of the dome, 0.22 wide and 0.30 tall.
        double[] dome = new double[22];
        for (int i = 0; i <= 10; i++) {
            double a = Math.toRadians(180 + 180.0 * i / 10);
            dome[2 * i] = 0.5 + 0.22 * Math.cos(a);
            dome[2 * i + 1] = 0.66 + 0.30 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, dome),
                poly(x, y, true, 0.2, 0.66, 0.8, 0.66, 0.8, 0.82, 0.2, 0.82));
        d = Math.min(d, Math.min(poly(x, y, false, 0.16, 0.36, 0.04, 0.28),
                poly(x, y, false, 0.84, 0.36, 0.96, 0.28)));
        d = Math.min(d, Math.min(poly(x, y, false, 0.14, 0.56, 0.02, 0.56),
                poly(x, y, false, 0.86, 0.56, 0.98, 0.56)));
        return Math.min(d, Math.min(poly(x, y, false, 0.30, 0.18, 0.22, 0.08),
                poly(x, y, false, 0.70, 0.18, 0.78, 0.08)));
    };

    /** Wipers — swept arc over a baseline with one arm, plus rain. */
    private static final RingIcon.Glyph WIPER_GLYPH = (x, y) -> {
        // 13 points sweep 200° to 340°, an arc above the baseline at y = 0.86.
        double[] arc = new double[26];
        for (int i = 0; i <= 12; i++) {
            double a = Math.toRadians(200 + 140.0 * i / 12);
            arc[2 * i] = 0.5 + 0.42 * Math.cos(a);
            arc[2 * i + 1] = 0.86 + 0.62 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, arc), poly(x, y, false, 0.10, 0.86, 0.90, 0.86));
        d = Math.min(d, poly(x, y, false, 0.5, 0.86, 0.30, 0.38));       // left arm
        for (double sx : new double[]{0.40, 0.56, 0.72}) {               // rain
            d = Math.min(d, poly(x, y, false, sx, 0.08, sx, 0.12));
        }
        return d;
    };

    /** Siren — horn with sound arcs. */
    private static final RingIcon.Glyph SIREN_GLYPH = (x, y) -> {
        double d = Math.min(RingIcon.convex(x, y, 0.06, 0.40, 0.22, 0.40, 0.22, 0.60, 0.06, 0.60),
                RingIcon.convex(x, y, 0.22, 0.40, 0.48, 0.20, 0.48, 0.80, 0.22, 0.60));
        // Two arcs of radius 0.16 and 0.30 span −50° to 50°, so they open to the right of the horn
        // body.
        for (double r : new double[]{0.16, 0.30}) {
            double[] arc = new double[18];
            for (int i = 0; i <= 8; i++) {
                double a = Math.toRadians(-50 + 100.0 * i / 8);
                arc[2 * i] = 0.52 + r * Math.cos(a);
                arc[2 * i + 1] = 0.5 + r * Math.sin(a);
            }
            d = Math.min(d, poly(x, y, false, arc));
        }
        return d;
    };

    /** Horn — just the trumpet bell. */
    private static final RingIcon.Glyph HORN_GLYPH = (x, y) -> {
        double d = Math.min(RingIcon.convex(x, y, 0.08, 0.40, 0.28, 0.40, 0.28, 0.60, 0.08, 0.60),
                RingIcon.convex(x, y, 0.28, 0.40, 0.66, 0.16, 0.66, 0.84, 0.28, 0.60));
        // An open three-point stroke just past the bell's wide end.
        d = Math.min(d, poly(x, y, false, 0.80, 0.32, 0.86, 0.50, 0.80, 0.68)); // rim
        return d;
    };

    /** Drive mode — a gauge with its needle. */
    private static final RingIcon.Glyph MODE_GLYPH = (x, y) -> {
        double[] arc = new double[26];
        for (int i = 0; i <= 12; i++) {
            // The sweep runs from 150° to 390° and skips the 30°–150° span centred on 90°, which
            // points down here, so the gauge is open at the bottom.
            double a = Math.toRadians(150 + 240.0 * i / 12);
            arc[2 * i] = 0.5 + 0.40 * Math.cos(a);
            arc[2 * i + 1] = 0.58 + 0.40 * Math.sin(a);
        }
        double d = Math.min(poly(x, y, false, arc), poly(x, y, false, 0.5, 0.58, 0.72, 0.34));
        return Math.min(d, RingIcon.convex(x, y, 0.44, 0.52, 0.56, 0.52, 0.56, 0.64, 0.44, 0.64));
    };

    /** Seat view — an eye beside an up/down arrow. */
    private static final RingIcon.Glyph EYE_GLYPH = (x, y) -> {
        double[] upper = new double[18], lower = new double[18];
        for (int i = 0; i <= 8; i++) {
            // sin(πu) is zero at both ends, so the lids meet at x 0.10 and 0.70 and are furthest
            // apart, ±0.20, in the middle.
            double u = i / 8.0, px = 0.10 + 0.60 * u, lid = 0.20 * Math.sin(Math.PI * u);
            upper[2 * i] = px; upper[2 * i + 1] = 0.5 - lid;
            lower[2 * i] = px; lower[2 * i + 1] = 0.5 + lid;
        }
        double d = Math.min(poly(x, y, false, upper), poly(x, y, false, lower));
        // Without Math.abs this is a filled disc of radius 0.09.
        d = Math.min(d, Math.hypot(x - 0.4, y - 0.5) - 0.09);            // pupil
        d = Math.min(d, poly(x, y, false, 0.86, 0.20, 0.86, 0.80));      // arrow shaft and heads
        d = Math.min(d, poly(x, y, false, 0.78, 0.30, 0.86, 0.20, 0.94, 0.30));
        return Math.min(d, poly(x, y, false, 0.78, 0.70, 0.86, 0.80, 0.94, 0.70));
    };

    /** Ghost — a car outline with ring wheels and a broken trail. */
    private static final RingIcon.Glyph GHOST_GLYPH = (x, y) -> {
        double d = poly(x, y, true, 0.04, 0.62, 0.10, 0.46, 0.20, 0.44, 0.28, 0.28,
                0.50, 0.28, 0.60, 0.45, 0.70, 0.48, 0.72, 0.62);
        // Math.abs turns each disc distance into a ring of radius 0.07, and subtracting W gives it
        // the usual stroke width.
        d = Math.min(d, Math.min(
                Math.abs(Math.hypot(x - 0.20, y - 0.66) - 0.07),
                Math.abs(Math.hypot(x - 0.56, y - 0.66) - 0.07)) - W);
        // Broken trail behind the car.
        for (double[] dash : new double[][]{{0.58, 0.28, 0.68, 0.28}, {0.76, 0.32, 0.81, 0.40},
                {0.87, 0.45, 0.94, 0.48}, {0.96, 0.56, 0.96, 0.62}, {0.80, 0.66, 0.88, 0.66}}) {
            // Each dash is a two-point open polyline, so it draws a single segment.
            d = Math.min(d, poly(x, y, false, dash));
        }
        return d;
    };

    /** Hide hints — a card with one line on it. */
    private static final RingIcon.Glyph HINTS_GLYPH = (x, y) -> Math.min(
            poly(x, y, true, 0.14, 0.24, 0.86, 0.24, 0.86, 0.76, 0.14, 0.76),
            poly(x, y, false, 0.34, 0.58, 0.66, 0.58));
}
