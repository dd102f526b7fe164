/*
 * Drives a truck down a prepared lane for a step test, one round per SPEEDS entry. The lane is
 * built once with server commands on the first active call. Each ROUND-tick round then places,
 * repairs and refuels the truck, lets it settle until phase 100, and drives towards +x until phase
 * 560. It keeps the truck on the lane's centre line and regulates speed to the round's target.
 * Furthest x, lift over the slabs and lean are kept in static fields, written as a JSON line by
 * summary when the next round starts, and collected by json.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dev driver for a step test, enabled with {@code -Dvettura.dev.step=true}: the truck is driven
 * over a strip of bottom slabs and then into a one-block wall, one round per entry of
 * {@link #SPEEDS}. Each round records how far the truck got, how much it lifted on the slabs
 * and how far it leaned.
 */
public final class DevStep {
    private DevStep() {
    }

    public static final boolean ON = Boolean.getBoolean("vettura.dev.step");

    // Target speeds in km/h, one per round; 0 means full throttle without regulating.
    private static final int[] SPEEDS = {10, 20, 40, 0};
    private static final int ROUND = 600;

    /**
     * Ground height, read from the same property as the multiplayer test.
     */
    private static final int gy = Integer.getInteger("vettura.dev.mp.ground", -60);
    /** Start of the run. */
    private static final double X0 = 0.5;
    private static final double Z0 = -299.5;
    /** Slab strip from SLAB0 to SLAB1 across the lane, and a one-block wall at WALL. */
    private static final int SLAB0 = 20;
    private static final int SLAB1 = 44;
    private static final int WALL = 62;
    public static boolean finished;

    /**
     * Counts input calls; it gates the key at 60 and driving at 100.
     */
    private static int seated;
    private static int firstRound = -1;
    private static int lastRound = -1;
    private static double lastX = Double.NaN;
    private static double lastZ;
    private static double ridden;
    /**
     * The truck's y at phase 95, the reference for lift.
     */
    private static double base;
    /**
     * The furthest x reached this round; summary derives over_slabs and through_wall from it.
     */
    private static double mostX;
    private static double mostLift;
    private static double lean;
    /**
     * Set on the first active call and never cleared, so the lane is laid only once per game
     * session.
     */
    private static boolean built;
    private static final List<String> RESULTS = new ArrayList<>();

    /** Where to wait before the test: 30 blocks to the side of the start. */
    static String waitAt() {
        // x and z are printed without decimals, so they round to whole blocks.
        return String.format(Locale.ROOT, "%.0f %d %.0f", X0, gy, Z0 - 30);
    }

    private static VehicleInput idle(boolean ignition, boolean fuel) {
        return new VehicleInput(0f, 0f, 0f, true, 0, false, ignition, fuel, true);
    }

    /**
     * Returns this call's driving input. It follows the same round schedule as the pit test, and
     * the ignition argument may be switched on after 60 seated calls.
     */
    static VehicleInput input(Minecraft mc, PickupTruckEntity truck, boolean ignition, boolean fuel) {
        seated++;
        if (seated >= 60 && !truck.engineRunning() && truck.keyInIgnition() && fuel) {
            ignition = true;
        }
        if (mc.level == null || mc.player == null || seated < 100 || finished) {
            return idle(ignition, fuel);
        }
        if (!built) {
            built = true;
            // Build the lane once: clear it, then lay the slabs and the wall.
            int z0 = (int) Math.floor(Z0) - 4;
            int z1 = (int) Math.floor(Z0) + 4;
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air", -10, gy, z0, 72, gy + 3, z1));
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:smooth_stone_slab[type=bottom]",
                    SLAB0, gy, z0, SLAB1, gy, z1));
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:stone", WALL, gy, z0, WALL, gy, z1));
        }

        long time = mc.level.getGameTime();
        int round = (int) (time / ROUND);
        // Example: time 1250 gives round 2 and phase 50.
        int phase = (int) (time % ROUND);
        if (firstRound < 0) firstRound = round + 1;
        if (round < firstRound) return idle(ignition, fuel);
        int k = round - firstRound;

        if (round != lastRound) {
            if (lastRound >= firstRound) summary(lastRound - firstRound);
            lastRound = round;
            // With four speeds, the test ends after four summaries.
            if (k >= SPEEDS.length) {
                finished = true;
                Vettura.LOGGER.info("step test: {} rounds done", SPEEDS.length);
                return idle(ignition, fuel);
            }
            lean = 0;
            mostLift = 0;
            mostX = 0;
        }

        // Yaw -90 faces +x, along the lane towards the slabs and the wall.
        if (phase == 2) {
            // Place the truck just above the ground at the start of the run.
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "vettura dev vehicle place %.2f %.2f %.2f -90", X0, gy + 0.3, Z0));
        }
        if (phase == 10) {
            mc.player.connection.sendCommand("vettura dev vehicle repair");
            mc.player.connection.sendCommand("vettura dev vehicle fuel 100");
        }
        // Clearing lastX keeps the placement jump out of the speed estimate.
        if (phase < 80) {
            lastX = Double.NaN;
            ridden = 0;
            return idle(ignition, fuel);
        }

        double x = truck.getX();
        double z = truck.getZ();
        // Displacement times 20 smoothed with factor 0.4. Example: ridden 5 and a 0.5-block step
        // give 10, so ridden becomes 7.
        if (!Double.isNaN(lastX)) ridden += 0.4 * (Math.hypot(x - lastX, z - lastZ) * 20.0 - ridden);
        lastX = x;
        lastZ = z;
        // Taken after the truck has settled and before it moves off at phase 100.
        if (phase == 95) base = truck.getY();

        if (phase < 100) return idle(ignition, fuel);
        mostX = Math.max(mostX, x);
        // Lift counts only while the truck is well onto the slab strip.
        if (x > SLAB0 + 3 && x < SLAB1 - 2) mostLift = Math.max(mostLift, truck.getY() - base);
        Vector3f up = truck.orientation(1f, new Quaternionf()).transform(new Vector3f(0f, 1f, 0f));
        lean = Math.max(lean, Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, up.y())))));
        if (phase % 20 == 0) {
            Vettura.LOGGER.info("step test round {}: x {} y {} v {} km/h", k,
                    String.format(Locale.ROOT, "%.1f", x),
                    String.format(Locale.ROOT, "%.2f", truck.getY() - base),
                    Math.round(ridden * 3.6));
        }
        // From phase 560 the truck brakes with the handbrake until the round ends.
        if (phase >= 560) {
            return new VehicleInput(0f, 1f, 0f, true, 0, false, ignition, fuel, true);
        }

        // Steer toward the lane's centre line, 20 blocks ahead.
        double yaw = Math.toRadians(truck.getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // The aim point assumes travel towards +x, the direction the truck is placed in. A
        // positive cross product steers 1, and within ±0.03 the wheels stay straight.
        double tx = 20.0;
        double tz = Z0 - z;
        double tl = Math.hypot(tx, tz);
        double cross = (fx * tz - fz * tx) / tl;
        float steer = cross > 0.03 ? 1f : (cross < -0.03 ? -1f : 0f);
        // Example: 40 km/h is about 11.11 blocks per second, so the throttle is on below 10.81 and
        // the brake above 12.61.
        double want = SPEEDS[k] / 3.6;
        // 0 means full throttle regardless of speed, and never braking.
        float throttle = (want == 0 || ridden < want - 0.3) ? 1f : 0f;
        float brake = (want > 0 && ridden > want + 1.5) ? 1f : 0f;
        return new VehicleInput(throttle, brake, steer, false, 0, false, ignition, fuel, true);
    }

    /**
     * over_slabs means mostX passed 48 and through_wall means it passed 63. A 0 target is written
     * as the string "flat out".
     */
    private static void summary(int k) {
        String line = String.format(Locale.ROOT,
                "{\"kmh\": %s, \"over_slabs\": %s, \"most_x\": %.1f, \"lift_on_slabs\": %.2f, "
                        + "\"most_lean\": %.1f, \"through_wall\": %s}",
                SPEEDS[k] == 0 ? "\"flat out\"" : String.valueOf(SPEEDS[k]), mostX > SLAB1 + 4,
                mostX, mostLift, lean, mostX > WALL + 1);
        RESULTS.add(line);
        Vettura.LOGGER.info("step test round {}: {}", k, line);
    }

    /**
     * Gives "[]" until a round has been summarised.
     */
    static String json() {
        return "[" + String.join(", ", RESULTS) + "]";
    }
}
