/*
 * Registers a HUD layer above the effects layer that lists the driver's usable keys in a panel on
 * the left. OVERLAY hands DRAW to HudLayout under the DRIVE_KEYS element. DRAW builds rows only
 * when the local player is the controlling passenger of a truck and seen through their own camera,
 * with hints enabled in the client config. It still calls PANEL.render on every frame, passing
 * whether anything is shown. rows walks the truck's state and type in a fixed order, so the
 * ignition row always comes first and the hint toggle last.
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

/**
 * Key hints for the driver, drawn on the left of the screen while driving a truck.
 * Only keys that are bound and usable right now get a row; the panel can be turned
 * off in the client config.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleKeyHints {
    /**
     * Prefix for row labels; t() appends the row's own name.
     */
    private static final String LANG = "hud.vettura.drive.";

    private static final KeyHintPanel PANEL = new KeyHintPanel().onLeft();

    private VehicleKeyHints() {}

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // Layer registration happens on the mod bus, which is why the class subscribes with
        // Bus.MOD.
        event.registerAbove(VanillaGuiLayers.EFFECTS, Vettura.id("vehicle_keys"), OVERLAY.layer());
    }

    /**
     * The lambda names DRAW through the class, which lets it use a field declared below; DRAW is
     * assigned when the class initialises, before any frame is drawn.
     */
    static final HudLayer OVERLAY = (gui, graphics, partialTick, width, height) -> HudLayout.draw(HudLayout.Element.DRIVE_KEYS,
            VehicleKeyHints.DRAW, gui, graphics, partialTick, width, height);
    private static final HudLayer DRAW = (gui, graphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        List<KeyHintPanel.Row> rows = new ArrayList<>();
        // The camera check leaves out viewing through another entity, and only the controlling
        // passenger counts as the driver.
        boolean driving = mc.player != null && !mc.options.hideGui
                && mc.getCameraEntity() == mc.player
                && mc.player.getVehicle() instanceof PickupTruckEntity truck
                && truck.getControllingPassenger() == mc.player;
        boolean shown = driving && VetturaClientConfig.keyHints();
        if (shown) {
            // The cast holds because driving has already matched the vehicle as a
            // PickupTruckEntity.
            rows((PickupTruckEntity) mc.player.getVehicle(), mc, rows);
        }
        // Called even when hidden, with an empty row list.
        PANEL.render(graphics, width, rows, shown);
    };

    private static void rows(PickupTruckEntity truck, Minecraft mc, List<KeyHintPanel.Row> rows) {
        // Ignition first: start when the engine is off and can be started, stop when it runs.
        if (!truck.engineRunning() && truck.ignitionPhase() == 0
                && (truck.keyInIgnition() || truck.vehicleType().noKey || VehicleKeyItem.carries(mc.player, truck))) {
            // Start needs ignitionPhase 0 and a way to start: the key in the ignition, a noKey
            // type, or the player carrying this truck's key.
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.IGNITION), t("start")));
            // With auto-start on, pressing forward starts the engine and drives off.
            if (VetturaClientConfig.autoStart()) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUp), t("drive_off")));
            }
        } else if (truck.engineRunning() && (truck.keyInIgnition() || truck.vehicleType().keyless)) {
            // Stop needs the key in the ignition or a keyless type; a running engine without
            // either gets no ignition row.
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.IGNITION), t("stop_engine")));
        }

        // With the wheel gripped: release, shifting and, where the truck has one, the handbrake.
        if (truck.wheelHeld()) {
            // Release is only listed in first person.
            if (mc.options.getCameraType().isFirstPerson()) rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("release_wheel")));
            // A truck that shifts itself gets paddle labels once a target gear is set.
            boolean paddles = truck.shiftsItself() && truck.shiftTarget() >= 1;
            // A truck that shifts itself but has shiftTarget 0 still gets the plain shift labels.
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SHIFT_UP), t(paddles ? "paddle_up" : "shift_up")));
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SHIFT_DOWN), t(paddles ? "paddle_down" : "shift_down")));
            // Specs with autoPark get no jump row; otherwise jump reads brake_abs on single-track
            // specs and handbrake on the rest.
            if (!truck.spec().autoPark) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyJump), t(truck.spec().singleTrack ? "brake_abs" : "handbrake")));
            }
        } else {
            // Without a gripped wheel, the only wheel row is grip, in any camera.
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("grip_wheel")));
        }

        VehicleType type = truck.vehicleType();
        // Lights, signals and hazard rows need a type with lamps.
        if (type.hasLamps) {
            // Unbound keys get no row.
            if (bound(VehicleDriving.LIGHTS)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.LIGHTS), t("lights")));
            }
            // Both signals share a row; with only one bound, that one gets its own label.
            if (bound(VehicleDriving.SIGNAL_LEFT) && bound(VehicleDriving.SIGNAL_RIGHT)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_LEFT),
                        KeyHint.of(VehicleDriving.SIGNAL_RIGHT), t("signals")));
            } else if (bound(VehicleDriving.SIGNAL_LEFT)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_LEFT),
                        Component.translatable("hud.vettura.wheel.signal_left")));
            } else if (bound(VehicleDriving.SIGNAL_RIGHT)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIGNAL_RIGHT),
                        Component.translatable("hud.vettura.wheel.signal_right")));
            }
            if (bound(VehicleDriving.HAZARD)) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HAZARD), t("hazard")));
            }
        }

        // Beacons only when the layout has any.
        if (!type.layout.beacons.isEmpty() && bound(VehicleDriving.BEACONS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.BEACONS), t("beacons")));
        }

        // Siren, and the air horn where the siren has one.
        if (type.hasSiren() && bound(VehicleDriving.SIREN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.SIREN), t("siren")));
        }
        // The air horn row needs both a siren and a siren horn on the type.
        if (type.hasSiren() && type.sirenHorn != null && bound(VehicleDriving.AIR_HORN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.AIR_HORN), t("air_horn")));
        }
        if (type.hasWipers && bound(VehicleDriving.WIPERS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.WIPERS), t("wipers")));
        }
        if (type.hasHorn && bound(VehicleDriving.HORN)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HORN), t("horn")));
        }
        // Transfer is only listed for specs with a positive fourWheelSpeed, and only while the
        // wheel is gripped.
        if (truck.spec().fourWheelSpeed > 0 && truck.wheelHeld() && bound(VehicleDriving.TRANSFER)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.TRANSFER), t("transfer")));
        }

        // Get out when slow enough; bail with the enter/exit key otherwise.
        if (truck.speed() <= 0.55 && truck.mayGetOut(mc.player)) {
            // At or below 0.55 the get-out row also needs mayGetOut, and nothing shows when it
            // refuses; above 0.55 the bail row follows the same threshold VehicleEnterExit uses to
            // choose between getting out and bailing.
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyShift), t("get_out")));
        } else if (truck.speed() > 0.55 && bound(VehicleEnterExit.KEY)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleEnterExit.KEY), t("bail")));
        }

        // The action wheel and the radio.
        rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleActionWheel.KEY), t("action_wheel")));
        // The wheel and radio rows are added whatever their binding.
        rows.add(new KeyHintPanel.Row(KeyHint.of(RadioWheel.KEY), t("radio")));

        if (bound(VehicleDriving.HINTS)) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(VehicleDriving.HINTS), t("hide_hints")));
        }
    }

    /**
     * Keeps unbound mappings out of the panel.
     */
    private static boolean bound(KeyMapping key) {
        return !key.isUnbound();
    }

    private static Component t(String key) {
        return Component.translatable(LANG + key);
    }
}
