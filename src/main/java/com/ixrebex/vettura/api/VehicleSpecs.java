/*
 * Builds the public spec sheet from a vehicle type's internal spec, converting units on the way.
 * Power is the motor power for an electric vehicle, or otherwise the highest torque-times-speed
 * point on the torque curve. Top speed goes from metres per second to km/h, so 50 becomes 180.
 */
package com.ixrebex.vettura.api;

import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import net.minecraft.resources.ResourceLocation;

/**
 * The fixed facts of a vehicle kind, the things on the sheet. Nothing
 * that changes while it runs: for that, read {@link VetturaVehicle} live.
 *
 * <p>{@code model} is the vehicle kind's id. {@code powerKw} is the motor power
 * of an electric vehicle, otherwise the peak of the torque curve. Pack sizes are
 * {@code tankLitres} litres or {@code batteryWh} watt-hours, whichever the vehicle
 * has; a hybrid has both.
 */
public record VehicleSpecs(ResourceLocation model, double massKg, double powerKw, double topSpeedKmh,
                           double wheelbaseM, int wheels, int seats, int tankLitres, double batteryWh,
                           boolean electric, boolean hybrid, boolean automatic, boolean allWheelDrive) {

    static VehicleSpecs of(VehicleType type) {
        VehicleSpec s = type.spec;
        double kw = 0;
        if (s.electric) {
            kw = s.motorPower;
        } else if (s.torqueRpm != null) {
            for (int i = 0; i < s.torqueRpm.length && i < s.torqueNm.length; i++) {
                kw = Math.max(kw, s.torqueNm[i] * s.torqueRpm[i] * 2.0 * Math.PI / 60.0 / 1000.0);
            }
        }
        // An electric vehicle's tank field holds its battery Wh, so it reports tankLitres 0. A
        // hybrid reports both its tank litres and its battery.
        double battery = s.electric ? s.tank : s.hybrid != null ? s.hybrid.wattHours() : 0;
        return new VehicleSpecs(type.id, s.mass, kw, s.topSpeed * 3.6, s.wheelbase, s.wheels,
                type.layout.seats.length, s.electric ? 0 : s.tank, battery,
                s.electric, s.hybrid != null, s.automatic, s.allWheel);
    }
}
