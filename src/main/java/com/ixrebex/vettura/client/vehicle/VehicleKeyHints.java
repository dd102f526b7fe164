/*
 * Builds the list of key hints drawn in a left-side HUD panel while the local player drives a
 * pickup truck, or a single recover row when a nearby tipped truck is offered for recovery. The
 * registered layer goes through HudLayout, which runs DRAW. DRAW chooses between the driving and
 * recovery cases from client state, and only for driving calls rows(). rows() adds one row per
 * control that applies to the truck's type, spec, engine and wheel state and that has a bound key.
 * The order the rows are added in is the order the panel shows them.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.radio.RadioWheel;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.KeyHint;
import com.ixrebex.vettura.client.ui.KeyHintPanel;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** HUD panel listing the driving keys, or the recover key next to a tipped truck. */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleKeyHints {

    /**
     * Prefix for every label built by t(). For example, t("horn") becomes the translation key
     * "hud.vettura.drive.horn".
     */
    private static final String LANG = "hud.vettura.drive.";

    /**
     * A single panel instance is shared by every frame, and it is attached to the left edge.
     */
    private static final KeyHintPanel PANEL = new KeyHintPanel().onLeft();

    private VehicleKeyHints() {}

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // The layer is drawn just above the vanilla status-effects layer, under the mod's
        // "vehicle_keys" id.
        event.registerAbove(VanillaGuiLayers.EFFECTS,
                Vettura.id("vehicle_keys"), OVERLAY.layer());
    }

    /**
     * HudLayout receives the DRIVE_KEYS element together with DRAW. The qualified
     * VehicleKeyHints.DRAW is only read when the layer runs, and by then both static fields are
     * initialized.
     */
    static final HudLayer OVERLAY = (g, guiGraphics, partialTick, width, height) ->
            HudLayout.draw(HudLayout.Element.DRIVE_KEYS, VehicleKeyHints.DRAW, g, guiGraphics, partialTick, width, height);

    private static final HudLayer DRAW = (g, guiGraphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        List<KeyHintPanel.Row> rows = new ArrayList<>();

        boolean driving = false;
        // Driving means the GUI is shown, the camera is the player's own, the player rides a
        // PickupTruckEntity, and the player is its controlling passenger. A passenger seat does
        // not count.
        if (mc.player != null && !mc.options.hideGui && mc.getCameraEntity() == mc.player
                && mc.player.getVehicle() instanceof PickupTruckEntity truck) {
            driving = truck.getControllingPassenger() == mc.player;
        }
        // The recover case is only checked when not driving. Passing null to offered() asks
        // whether any truck currently carries the recovery hint.
        boolean rolled = !driving && mc.player != null && !mc.options.hideGui
                && mc.getCameraEntity() == mc.player && VehicleRecover.offered(null);
        // The config toggle gates both cases. With hints disabled, shown is false and rows stays
        // empty.
        boolean shown = (driving || rolled) && VetturaClientConfig.keyHints();
        // Recovery takes priority over driving and shows only the recover key, even if that key is
        // unbound.
        if (shown && rolled) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleRecover.KEY),
                    Component.translatable("key.vettura.recover")));
        } else if (shown) {
            // Reaching this branch means shown is true and rolled is false, so driving was true.
            // That required the vehicle to be a PickupTruckEntity, which makes the cast hold.
            rows((PickupTruckEntity) mc.player.getVehicle(), mc, rows);
        }
        // The panel is rendered every frame, and receives an empty list with shown false when
        // neither case applies.
        PANEL.render(guiGraphics, width, rows, shown);
    };

    private static void rows(PickupTruckEntity truck, Minecraft mc, List<KeyHintPanel.Row> rows) {
        // These rows appear only while this exact truck holds the recovery hint. The roll row is
        // skipped for single-track specs, and the recover row is skipped when its key is unbound.
        if (VehicleRecover.offered(truck)) {
            if (!truck.spec().singleTrack) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyLeft), KeyHint.of(mc.options.keyRight),
                        Component.translatable("hud.vettura.roll")));
            }
            if (bound(VehicleRecover.KEY)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleRecover.KEY),
                        Component.translatable("key.vettura.recover")));
            }
        }
        // Start is offered only with the engine off and ignitionPhase at 0, and only when some key
        // source exists: a key in the ignition, a type needing no key, or a key item carried by
        // the player. A running engine instead offers stop when a key is in the ignition or the
        // type is keyless.
        if (!truck.engineRunning() && truck.ignitionPhase() == 0
                && (truck.keyInIgnition() || truck.vehicleType().noKey
                    || VehicleKeyItem.carries(mc.player, truck))) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.IGNITION), t("start")));
            // With auto-start enabled, an extra row shows that the forward key also starts the
            // engine by driving off.
            if (VetturaClientConfig.autoStart()) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUp), t("drive_off")));
            }
        } else if (truck.engineRunning() && (truck.keyInIgnition() || truck.vehicleType().keyless)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.IGNITION), t("stop_engine")));
        }

        // A self-shifting truck with a gear target labels the shift keys as paddles.
        if (truck.wheelHeld()) {
            // Release-wheel appears only in first person. Grip-wheel at the else branch has no
            // camera check.
            if (mc.options.getCameraType().isFirstPerson()) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("release_wheel")));
            }
            // Paddles need both self-shifting and a shift target of at least 1. A self-shifting
            // truck whose target is 0 still shows the plain shift labels.
            boolean paddles = truck.shiftsItself() && truck.shiftTarget() >= 1;
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SHIFT_UP), t(paddles ? "paddle_up" : "shift_up")));
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SHIFT_DOWN), t(paddles ? "paddle_down" : "shift_down")));
            // Auto-parking models get no brake row.
            if (!truck.spec().autoPark) {
                // The same jump key is labelled ABS brake on single-track specs and handbrake on
                // all others.
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyJump),
                        t(truck.spec().singleTrack ? "brake_abs" : "handbrake")));
            }
        } else {
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("grip_wheel")));
        }

        VehicleType type = truck.vehicleType();
        // All lamp-related rows require a type with lamps. Each row is added only when its own key
        // is bound.
        if (type.hasLamps) {
            if (bound(VehicleDriving.LIGHTS)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.LIGHTS), t("lights")));
            }
            // Both turn signals bound share one row.
            if (bound(VehicleDriving.SIGNAL_LEFT) && bound(VehicleDriving.SIGNAL_RIGHT)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_LEFT),
                        KeyHint.of(VehicleDriving.SIGNAL_RIGHT), t("signals")));
            } else {
                if (bound(VehicleDriving.SIGNAL_LEFT)) {
                    rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_LEFT),
                            Component.translatable("hud.vettura.wheel.signal_left")));
                } else if (bound(VehicleDriving.SIGNAL_RIGHT)) {
                    rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_RIGHT),
                            Component.translatable("hud.vettura.wheel.signal_right")));
                }
            }
            if (bound(VehicleDriving.HAZARD)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HAZARD), t("hazard")));
            }
        }
        if (!type.layout.beacons.isEmpty() && bound(VehicleDriving.BEACONS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.BEACONS), t("beacons")));
        }
        if (type.hasSiren() && bound(VehicleDriving.SIREN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIREN), t("siren")));
        }
        // The air horn row needs a siren type, a non-null sirenHorn and a bound key.
        if (type.hasSiren() && type.sirenHorn != null && bound(VehicleDriving.AIR_HORN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.AIR_HORN), t("air_horn")));
        }
        if (type.hasWipers && bound(VehicleDriving.WIPERS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.WIPERS), t("wipers")));
        }
        if (type.hasHorn && bound(VehicleDriving.HORN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HORN), t("horn")));
        }
        // Transfer is offered only on specs with a positive fourWheelSpeed, and only while the
        // wheel is held.
        if (truck.spec().fourWheelSpeed > 0 && truck.wheelHeld() && bound(VehicleDriving.TRANSFER)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.TRANSFER), t("transfer")));
        }

        // Slow enough: sneak to get out; faster: bail with the enter/exit key.
        if (truck.speed() <= 0.55 && truck.mayGetOut(mc.player)) {
            // At a speed of 0.55 or less the sneak row appears only if mayGetOut allows it,
            // otherwise no exit row is shown. Above 0.55 the bail row appears, provided the key is
            // bound and recovery is not being offered.
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyShift), t("get_out")));
        } else if (truck.speed() > 0.55 && bound(VehicleEnterExit.KEY)
                && !VehicleRecover.offered(truck)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleEnterExit.KEY), t("bail")));
        }
        // The action wheel and radio rows are always added, with no bound() check.
        rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleActionWheel.KEY), t("action_wheel")));
        rows.add(new KeyHintPanel.Row(KeyHint.of(RadioWheel.KEY), t("radio")));
        if (bound(VehicleDriving.HINTS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HINTS), t("hide_hints")));
        }
    }

    /**
     * True when the mapping has a key assigned. Rows for unassigned optional controls use this to
     * skip themselves.
     */
    private static boolean bound(KeyMapping key) {
        return !key.isUnbound();
    }

    /**
     * Wraps the suffix in the drive-hint translation prefix.
     */
    private static Component t(String key) {
        return Component.translatable(LANG + key);
    }
}
