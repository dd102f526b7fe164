/*
 * Draws the driving dashboard and the telltale strip while the local player drives a truck. Two
 * layers go through HudLayout, one per piece. The dash takes the style from VetturaClientConfig:
 * RING is one DashDraw.Mask holding a segmented tachometer arc with a fuel arc in its bottom gap,
 * lit by DashDraw.sector fans, with the speed, its unit and the gear as text inside; BAND is a
 * Mask of rising tachometer cells lit by a DashDraw.quad, a big speed number below it, and a fuel
 * bar of two hGradient strips. The telltale strip collects the members this truck has and the
 * colours of those lit into DashTelltales.strip, framed under the ring and open under the band.
 * Rpm share, the shift point and the low fuel and charge marks follow ScreenRenderer's readings.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.client.vehicle.DashTelltales.Telltale;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * The driving dashboard at the bottom right (speed, tachometer, fuel or charge, gear) in the
 * configured {@link VetturaClientConfig.DashStyle}, and the row of warning lamps at the top, both
 * for the truck the player drives. Layout (position, scale, visibility) is handled by
 * {@link HudLayout}.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DashHud {
    private DashHud() {}

    /** Both pieces draw over the vanilla hotbar. */
    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, Vettura.id("vehicle_dash"), DASH.layer());
        event.registerAbove(VanillaGuiLayers.HOTBAR, Vettura.id("vehicle_telltales"), TELLTALES.layer());
    }

    /** The dash as placed by the HUD layout. */
    static final HudLayer DASH = (gui, g, partialTick, width, height) ->
        HudLayout.draw(HudLayout.Element.DASH, DashHud.DRAW_DASH, gui, g, partialTick, width, height);

    /** The telltale strip as placed by the HUD layout. */
    static final HudLayer TELLTALES = (gui, g, partialTick, width, height) ->
        HudLayout.draw(HudLayout.Element.TELLTALES, DashHud.DRAW_TELLTALES, gui, g, partialTick, width, height);

    /** The dash's ink, and the alpha of unlit cells (the strip's ghost alpha). */
    private static final int INK = 0xE8E4DC;
    private static final float GHOST = 0.16f;
    /** Shares below this light the low fuel and low charge marks, as on the dash screens. */
    private static final float LOW = 0.12f;
    /** Share of the cut-off rpm from which the tachometer turns red, as the screens' shift lamp. */
    private static final double SHIFT = 0.92;

    // ---- ring: outer radius, ring width, mask centre, cells, and the fuel arc in the gap ----
    private static final double R = 41, W = 5, C = R + 1, FROM = -135, SPAN = 270, FUEL_W = 2,
            FUEL_FROM = 150, FUEL_TO = 210, GAP = 1;
    private static final int CELLS = 27;
    private static final DashDraw.Mask RING = new DashDraw.Mask("ring", 2 * C, 2 * C, (x, y, cell) -> {
        double dx = x - C, dy = y - C, r = Math.hypot(dx, dy);
        // 0 degrees straight up and clockwise, as sector measures.
        double a = Math.toDegrees(Math.atan2(dx, -dy)), d;
        if (Math.abs(a) <= SPAN / 2) {
            double step = SPAN / CELLS, into = (a - FROM) % step;
            d = Math.max(Math.max(r - R, R - W - r),
                    GAP / 2 - Math.toRadians(Math.min(into, step - into)) * r);
        } else {
            d = Math.max(Math.max(r - R, R - FUEL_W - r), Math.toRadians(FUEL_FROM - Math.abs(a)) * r);
        }
        return 0.5 - d / cell;
    });

    // ---- band: size, cell width, and the height the cells rise from ----
    private static final double BW = 124, BH = 14, BCELL = 4, RISE = 4;
    private static final DashDraw.Mask BAND = new DashDraw.Mask("band", BW, BH, (x, y, cell) -> {
        // The gaps are centred half a pixel left of each cell edge, on a pixel's middle at scale 1.
        double into = (x + 0.5) % BCELL;
        double d = Math.max(Math.max(BH - RISE - (BH - RISE) * x / BW - y, y - BH), Math.max(-x, x - BW));
        return 0.5 - Math.max(d, GAP / 2 - Math.min(into, BCELL - into)) / cell;
    });

    /** The truck the local player drives, or null when on foot, a passenger, or the HUD is off. */
    @Nullable
    private static PickupTruckEntity driven() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && !mc.options.hideGui
                && mc.player.getVehicle() instanceof PickupTruckEntity truck
                && truck.getControllingPassenger() == mc.player ? truck : null;
    }

    private static final HudLayer DRAW_DASH = (gui, g, partialTick, width, height) -> {
        PickupTruckEntity truck = driven();
        if (truck == null) return;
        boolean mph = VetturaClientConfig.speedUnit() == VetturaClientConfig.SpeedUnit.MPH;
        String speed = String.valueOf(Math.round(truck.speedometer(partialTick) * (mph ? 0.621371 : 1)));
        String unit = mph ? "mph" : "km/h";
        double rpm = truck.tachometer(partialTick) / truck.spec().cutRpm;
        int tach = rpm >= SHIFT ? DashTelltales.RED : INK;
        float fuel = Math.min(1, truck.fuelGauge(partialTick));
        int fuelInk = fuel < LOW ? DashTelltales.AMBER : INK;
        Font font = VetturaFonts.font();
        float[] b = HudLayout.Element.DASH.box(width, height);
        if (VetturaClientConfig.dashStyle() == VetturaClientConfig.DashStyle.RING) {
            double cx = b[0] + b[2] / 2, cy = b[1] + b[3] / 2;
            double lit = FROM + SPAN / CELLS * Math.round(Math.max(0, Math.min(1, rpm)) * CELLS);
            double full = FUEL_TO - (FUEL_TO - FUEL_FROM) * fuel;
            RING.draw(g, cx - C, cy - C, DashDraw.sector(C, C, C, FROM, lit), tach, 1f);
            RING.draw(g, cx - C, cy - C, DashDraw.sector(C, C, C, lit, FROM + SPAN), INK, GHOST);
            RING.draw(g, cx - C, cy - C, DashDraw.sector(C, C, C, full, FUEL_TO), fuelInk, 1f);
            RING.draw(g, cx - C, cy - C, DashDraw.sector(C, C, C, FUEL_FROM, full), INK, GHOST);
            DashDraw.text(g, font, speed, cx, cy - 13, 2.2f, INK, 1f, 0, true);
            DashDraw.text(g, font, unit, cx, cy + 8, 0.75f, INK, 0.7f, 0, true);
            DashDraw.text(g, font, ScreenRenderer.gear(truck), cx, cy + 17, 1.1f, INK, 1f, 0, true);
        } else {
            double x = b[0] + 2, y = b[1] + 2;
            double lit = BCELL * Math.round(Math.max(0, Math.min(1, rpm)) * BW / BCELL);
            BAND.draw(g, x, y, DashDraw.quad(0, 0, 0, BH, lit, BH, lit, 0), tach, 1f);
            BAND.draw(g, x, y, DashDraw.quad(lit, 0, lit, BH, BW, BH, BW, 0), INK, GHOST);
            DashDraw.text(g, font, speed, x + BW, y + 18, 3f, INK, 1f, 1, true);
            DashDraw.text(g, font, ScreenRenderer.gear(truck), x, y + 20, 1.6f, INK, 1f, -1, true);
            DashDraw.text(g, font, unit, x, y + 38, 0.75f, INK, 0.7f, -1, true);
            DashDraw.hGradient(g, x, y + 47, x + 60 * fuel, y + 49, fuelInk,
                    new double[] {0, 1}, new float[] {1f, 1f});
            DashDraw.hGradient(g, x + 60 * fuel, y + 47, x + 60, y + 49, INK,
                    new double[] {0, 1}, new float[] {GHOST, GHOST});
        }
    };

    private static final HudLayer DRAW_TELLTALES = (gui, g, partialTick, width, height) -> {
        PickupTruckEntity truck = driven();
        if (truck == null) return;
        Set<Telltale> has = EnumSet.noneOf(Telltale.class);
        int[] colour = new int[Telltale.values().length];
        Arrays.fill(colour, -1);
        boolean lamps = truck.vehicleType().hasLamps, running = truck.engineRunning();
        if (lamps) {
            lit(has, colour, Telltale.LOW, truck.headlights(), DashTelltales.GREEN);
            lit(has, colour, Telltale.HIGH, truck.highBeam(), DashTelltales.BLUE);
        }
        if (truck.electric() || truck.hybrid()) {
            lit(has, colour, Telltale.READY, running, DashTelltales.GREEN);
            double charge = truck.hybrid() ? truck.batteryCharge() / Math.max(1.0, truck.batteryWh())
                    : truck.fuelGauge(partialTick);
            lit(has, colour, Telltale.EV_LOW, charge < LOW, DashTelltales.AMBER);
        }
        if (!truck.electric()) {
            // The bulb check: with the ignition on and the engine still, these light until it runs.
            boolean check = truck.electricsOn() && !running;
            lit(has, colour, Telltale.TEMP, truck.coolantGauge(partialTick) >= Drivetrain.OVERHEAT, DashTelltales.RED);
            lit(has, colour, Telltale.ENGINE, check, DashTelltales.AMBER);
            lit(has, colour, Telltale.OIL, check, DashTelltales.RED);
            lit(has, colour, Telltale.BATTERY, check, DashTelltales.RED);
            if (truck.vehicleType().fuel == Fuel.DIESEL) {
                lit(has, colour, Telltale.GLOW, truck.ignitionPhase() == Drivetrain.PREHEAT, DashTelltales.AMBER);
            }
            lit(has, colour, Telltale.FUEL, truck.fuelGauge(partialTick) < LOW, DashTelltales.AMBER);
        }
        if (truck.takesCharge()) {
            lit(has, colour, Telltale.CHARGE, truck.chargingKw() > 0, DashTelltales.GREEN);
        }
        if (truck.spec().fourWheelSpeed > 0) {
            lit(has, colour, Telltale.FOUR, truck.transferMode() == 1, DashTelltales.GREEN);
            lit(has, colour, Telltale.FOUR_LOW, truck.transferMode() == 2, DashTelltales.AMBER);
        }
        lit(has, colour, Telltale.DOOR, truck.anyDoorOpen(), DashTelltales.RED);
        DashTelltales.strip(g, width, has, colour, lamps, truck.turnLit(false, partialTick),
                truck.turnLit(true, partialTick), VetturaClientConfig.dashStyle() == VetturaClientConfig.DashStyle.RING);
    };

    /** Puts the telltale on the strip, in its colour when {@code on}. */
    private static void lit(Set<Telltale> has, int[] colour, Telltale t, boolean on, int rgb) {
        has.add(t);
        colour[t.ordinal()] = on ? rgb : -1;
    }
}
