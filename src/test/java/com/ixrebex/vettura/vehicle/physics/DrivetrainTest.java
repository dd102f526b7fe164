package com.ixrebex.vettura.vehicle.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Gear changes, clutch engagement, fuel use and stalling, ticked the way the vehicle ticks them. */
class DrivetrainTest {
    private static final double DT = 0.05, RPM = 60 / (2 * Math.PI);

    /** A drivetrain on a straight road: the wheels take all the drive force into the body's mass. */
    private static final class Car {
        final VehicleSpec spec;
        final Drivetrain d;
        double vx;

        Car(VehicleSpec spec) {
            this.spec = spec;
            d = new Drivetrain(spec);
            // As the vehicle's devRun does: running, at idle.
            d.running = true;
            d.omega = spec.idleRpm / RPM;
        }

        void tick(double throttle, int shift) {
            double w = vx / spec.radius;
            d.controls(new VehicleInput((float) throttle, 0, 0, false, shift, false, false, true, true), vx, w);
            double force = d.drive(w, DT, vx);
            d.carried(force, DT, vx);
            d.endTick();
            vx = Math.max(0, vx + force / spec.mass * DT);
        }

        void ticks(int n, double throttle) {
            for (int i = 0; i < n; i++) tick(throttle, 0);
        }

        /** Asks for a shift and holds the throttle until it is done. */
        void shift(int dir, double throttle) {
            tick(throttle, dir);
            while (d.shifting()) tick(throttle, 0);
        }
    }

    @Test
    void upshiftOpensTheClutchForTheShiftTimeThenEngagesTheNextGear() {
        Car car = new Car(VehicleSpec.T15);
        car.shift(1, 0);
        car.ticks(30, 1);
        assertTrue(car.d.locked, "pulling in first");

        car.tick(1, 1);
        car.ticks(5, 1); // 0.3 s of the T15's 0.35 s shift
        assertEquals(1, car.d.gear);
        assertTrue(car.d.shifting());
        assertEquals(0, car.d.clutch, "the clutch is out during the shift");
        assertEquals(1, car.d.clutchPedal());

        car.ticks(2, 1);
        assertEquals(2, car.d.gear);
        assertFalse(car.d.shifting());
        car.ticks(3, 1);
        assertTrue(car.d.clutch > 0.3, "the clutch takes up again in second: " + car.d.clutch);
    }

    @Test
    void downshiftIsRefusedWhileTheLowerGearWouldOverRev() {
        Car car = new Car(VehicleSpec.T15);
        car.shift(1, 0);
        car.shift(1, 0);
        assertEquals(2, car.d.gear);

        car.vx = 12; // first gear at 12 m/s would be about 5100 rpm, over the 4300 cut
        car.tick(0, -1);
        assertFalse(car.d.shifting());
        assertEquals(2, car.d.gear);

        car.vx = 6; // about 2560 rpm in first
        car.tick(0, -1);
        assertTrue(car.d.shifting());
        car.ticks(8, 0);
        assertEquals(1, car.d.gear);
    }

    @Test
    void clutchStaysOutAtIdleAndLocksAsTheCarPullsAway() {
        Car car = new Car(VehicleSpec.T15);
        car.shift(1, 0);
        car.ticks(10, 0);
        assertEquals(0, car.d.clutch, "in gear at a standstill off the throttle");
        assertTrue(car.d.running);

        car.ticks(40, 1);
        assertEquals(1, car.d.clutch, 1e-9);
        assertTrue(car.d.locked);
        assertEquals(car.vx / car.spec.radius * car.d.ratio() * RPM, car.d.rpm(), 60, "engine turns with the wheels");
        assertTrue(car.vx > 5, "the car moved off: " + car.vx);
    }

    @Test
    void fuelFlowsWhileRunningAndGrowsWithThrottle() {
        Car idle = new Car(VehicleSpec.T15);
        idle.ticks(10, 0);
        double idleFlow = idle.d.fuelFlow;
        assertTrue(idleFlow >= VehicleSpec.T15.fuelIdle / 3600 - 1e-12, "idle use: " + idleFlow);

        double[] flow = new double[2];
        double[] throttles = {0.3, 1};
        for (int i = 0; i < 2; i++) {
            Car car = new Car(VehicleSpec.T15);
            car.shift(1, 0);
            car.ticks(20, throttles[i]);
            flow[i] = car.d.fuelFlow;
        }
        assertTrue(flow[0] > idleFlow, "part throttle under load: " + flow[0]);
        assertTrue(flow[1] > 2 * flow[0], "full throttle: " + flow[1] + " vs " + flow[0]);

        idle.d.running = false;
        idle.ticks(1, 0);
        assertEquals(0, idle.d.fuelFlow, "a stopped engine burns nothing");
    }

    @Test
    void engineStallsWhenAnEngagedClutchHoldsItToTheStoppedWheels() {
        VehicleSpec.Builder b = VehicleSpec.fromT15();
        b.engineInertia = 0.1; // a light flywheel; the T15's 0.25 rides it out at 380 rpm
        VehicleSpec light = b.build();

        Car stalled = new Car(light);
        stalled.shift(1, 0);
        stalled.d.clutch = 1; // engaged, as when the car has just been stopped dead in gear
        stalled.d.locked = true;
        stalled.tick(0, 0);
        assertTrue(stalled.d.rpm() < light.stallRpm, "dragged below stall: " + stalled.d.rpm());
        assertFalse(stalled.d.running);

        Car neutral = new Car(light);
        neutral.d.clutch = 1;
        neutral.ticks(5, 0);
        assertTrue(neutral.d.running, "in neutral the clutch carries nothing");
    }
}
