/*
 * Drives a vehicle round a circle for a lap test. input is called with the seated vehicle and
 * returns a VehicleInput. After 60 seated calls the key is turned; at 100 the vehicle is placed on
 * the circle facing along it, at 110 repaired and refuelled, and from 200 it drives. RiderAim sets
 * the pace from the circle's radius alone, and steers towards a point on the circle a look-ahead
 * ahead. The angle run round the centre is summed, and each full turn logs one lap time.
 * After LAPS laps the vehicle brakes to a stop and the test is finished.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.RiderAim;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dev driver for a lap test, enabled with {@code -Dvettura.dev.lap=true}: laps of a circle of
 * {@link #RADIUS} blocks on flat ground, paced and steered by {@link RiderAim}, each lap time
 * logged.
 */
public final class DevLap {
    private DevLap() {
    }

    public static final boolean ON = Boolean.getBoolean("vettura.dev.lap");

    /** Laps driven before the test ends; 5 unless the property overrides it. */
    private static final int LAPS = Integer.getInteger("vettura.dev.lap.count", 5);
    /** Ground height, read from the same property as the multiplayer test. */
    private static final int gy = Integer.getInteger("vettura.dev.mp.ground", -60);
    /** Centre and radius of the course. */
    private static final double CX = 0.5;
    private static final double CZ = 100.5;
    private static final double RADIUS = 40.0;

    private static boolean finished;
    /** Counts input calls; it gates the key at 60 and the schedule from 100. */
    private static int seated;
    private static double lastX = Double.NaN;
    private static double lastZ;
    /** Smoothed speed in blocks per second. */
    private static double ridden;
    /** Angle last seen round the centre, and the angle run since the start, in radians. */
    private static double lastAngle;
    private static double turned;
    private static int laps;
    private static long lapStart;
    private static double top;
    private static double off;

    private static VehicleInput idle(boolean ignition, boolean fuel) {
        return new VehicleInput(0f, 0f, 0f, true, 0, false, ignition, fuel, true);
    }

    /**
     * Returns this call's driving input; the ignition argument may be switched on after 60 seated
     * calls, and fuel is only passed on.
     */
    static VehicleInput input(Minecraft mc, PickupTruckEntity truck, boolean ignition, boolean fuel) {
        seated++;
        if (seated >= 60 && !truck.engineRunning() && truck.keyInIgnition() && fuel) {
            ignition = true;
        }
        if (mc.level == null || mc.player == null || seated < 100 || finished) {
            return idle(ignition, fuel);
        }
        int step = seated - 100;
        // Yaw 0 faces +z, along the circle from its +x point, the angle round the centre rising.
        if (step == 0) {
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "vettura dev vehicle place %.2f %.2f %.2f 0", CX + RADIUS, gy + 0.3, CZ));
        }
        if (step == 10) {
            mc.player.connection.sendCommand("vettura dev vehicle repair");
            mc.player.connection.sendCommand("vettura dev vehicle fuel 100");
        }
        double x = truck.getX();
        double z = truck.getZ();
        double angle = Math.atan2(z - CZ, x - CX);
        // Until the vehicle has settled the trackers restart, keeping the placement jump out.
        if (step < 100) {
            lastX = Double.NaN;
            ridden = 0;
            lastAngle = angle;
            turned = 0;
            top = 0;
            off = 0;
            lapStart = mc.level.getGameTime();
            return idle(ignition, fuel);
        }
        // Displacement times 20 smoothed with factor 0.4, as in the other dev drivers.
        if (!Double.isNaN(lastX)) ridden += 0.4 * (Math.hypot(x - lastX, z - lastZ) * 20.0 - ridden);
        lastX = x;
        lastZ = z;
        // The step in angle is wrapped into -pi..pi so crossing the -x axis does not jump.
        turned += Math.IEEEremainder(angle - lastAngle, 2 * Math.PI);
        lastAngle = angle;
        top = Math.max(top, ridden);
        off = Math.max(off, Math.abs(Math.hypot(x - CX, z - CZ) - RADIUS));
        if (laps < LAPS && turned >= (laps + 1) * 2 * Math.PI) {
            long now = mc.level.getGameTime();
            laps++;
            Vettura.LOGGER.info("lap test: lap {} in {} s, top {} km/h, off the line by up to {} m", laps,
                    String.format(Locale.ROOT, "%.2f", (now - lapStart) / 20.0), Math.round(top * 3.6),
                    String.format(Locale.ROOT, "%.2f", off));
            lapStart = now;
            top = 0;
            off = 0;
        }
        // All laps done: brake with the handbrake until the vehicle stands.
        if (laps >= LAPS) {
            if (ridden < 0.3) {
                finished = true;
                Vettura.LOGGER.info("lap test: {} laps done", LAPS);
            }
            return new VehicleInput(0f, 1f, 0f, true, 0, false, ignition, fuel, true);
        }

        VehicleSpec spec = truck.spec();
        double look = RiderAim.look(ridden);
        // The aim point lies on the circle, look blocks of arc ahead, at most a radian on.
        double aim = angle + Math.min(look / RADIUS, 1.0);
        double tx = CX + RADIUS * Math.cos(aim) - x;
        double tz = CZ + RADIUS * Math.sin(aim) - z;
        double tl = Math.max(Math.hypot(tx, tz), 1e-6);
        double yaw = Math.toRadians(truck.getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // The cross product with the vector to the aim point is the aim point's metres off the
        // heading line, positive to the right, where a positive steer turns, so RiderAim's
        // 2·cross/tl² is the pure-pursuit curvature.
        double cross = fx * tz - fz * tx;
        float steer = RiderAim.steer(spec, ridden, cross, tl);
        // The pace: the circle is one endless corner that starts where the truck is, so no braking
        // distance is left before it and the corner term alone sets the speed, √(CORNER·RADIUS).
        double allow = RiderAim.allow(RADIUS, 0.0, ridden);
        float[] pedals = RiderAim.pedals(spec, ridden, allow, lean(truck));
        return new VehicleInput(pedals[0], pedals[1], steer, false, 0, false, ignition, fuel, true);
    }

    /** The angle between the vehicle's up and world up, in radians. */
    private static double lean(PickupTruckEntity t) {
        Vector3f up = t.orientation(1f, new Quaternionf()).transform(new Vector3f(0f, 1f, 0f));
        return Math.acos(Math.max(-1f, Math.min(1f, up.y())));
    }
}
