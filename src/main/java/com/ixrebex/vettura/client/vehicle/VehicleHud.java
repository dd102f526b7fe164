/*
 * Range estimates for the dash screens. The spec holds no consumption per kilometre, so one is
 * worked out from its own figures: the road load of rolling resistance and drag at a steady
 * cruise, grossed up by the drivetrain efficiency, then turned into fuel through fuelPerKwh plus
 * the idle burn, or into battery draw through the motor efficiency plus the auxiliaries, as
 * Drivetrain meters them. The fuel or charge aboard divided by that gives kilometres.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

/** Remaining driving range, in kilometres, for the HUD and dash screens. */
final class VehicleHud {

    /** The steady speed the range is reckoned at, in m/s: 80 km/h, or the top speed if lower. */
    private static final double CRUISE = 80 / 3.6;

    private VehicleHud() {}

    /**
     * Kilometres left on everything aboard: the charge of an electric truck, the fuel of a
     * combustion one, and for a hybrid the fuel plus its electric range.
     */
    static double range(PickupTruckEntity truck) {
        if (truck.electric()) {
            return evRange(truck);
        }
        VehicleSpec spec = truck.spec();
        double v = cruise(spec);
        // Engine output in kW at the cruise, then litres per hour and per kilometre; fuelIdle is
        // litres per hour like fuelPerKwh's product.
        double kw = roadLoad(spec, v) / Math.max(1e-3, spec.efficiency) / 1000;
        double litresPerKm = (kw * spec.fuelPerKwh + spec.fuelIdle) / (v * 3.6);
        double km = litresPerKm > 0 ? truck.fuel() / litresPerKm : 0;
        return truck.hybrid() ? km + evRange(truck) : km;
    }

    /**
     * Kilometres on the battery alone: all of an electric truck's charge, or a hybrid's charge
     * above its lowest state of charge, driven at no more than its electric top speed. Zero for a
     * truck without a battery.
     */
    static double evRange(PickupTruckEntity truck) {
        if (!truck.electric() && !truck.hybrid()) {
            return 0;
        }
        VehicleSpec spec = truck.spec();
        double wh = truck.batteryCharge();
        double v = cruise(spec);
        if (truck.hybrid()) {
            wh -= spec.hybrid.socMin * truck.batteryWh();
            v = Math.min(v, spec.hybrid.evSpeed);
        }
        if (wh <= 0 || v <= 0) {
            return 0;
        }
        double watts = roadLoad(spec, v) / Math.max(1e-3, spec.efficiency)
                / VehicleSpec.MOTOR_EFFICIENCY + spec.auxPower * 1000;
        // Watts over metres per second are joules per metre; over 3.6 that is Wh per kilometre.
        double whPerKm = watts / v / 3.6;
        return whPerKm > 0 ? wh / whPerKm : 0;
    }

    private static double cruise(VehicleSpec spec) {
        return Math.min(CRUISE, spec.topSpeed);
    }

    /**
     * Watts at the wheels to hold speed {@code v} on the level: rolling resistance on the weight
     * plus drag, which VehiclePhysics applies as drag × v².
     */
    private static double roadLoad(VehicleSpec spec, double v) {
        return (spec.rolling * spec.mass * spec.gravity + spec.drag * v * v) * v;
    }
}
