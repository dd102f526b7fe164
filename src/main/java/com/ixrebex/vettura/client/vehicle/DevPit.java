/*
 * Drives a truck for a two-client pit test from the game clock. input is called with the seated
 * truck and returns a VehicleInput. It idles until the truck has been sat in for 100 calls and the
 * next full round begins. Each round of ROUND ticks places the truck at phase 2, repairs and
 * refuels it at phase 10, lets it settle until phase 100, drives until 520, then brakes. The
 * chaser's progress lives in the static stage field. Per-round measurements gather in static
 * fields, are reset at each round change, and are written out by summary when the following round
 * starts; json joins them.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dev driver for a two-client pit manoeuvre test, enabled with {@code -Dvettura.dev.pit=<role>}.
 *
 * <ul>
 *   <li><b>lead</b> drives straight down its line at about {@link #SPEED}, ignoring the other truck.</li>
 *   <li>Any other role chases: it lines up behind and beside the lead truck ({@code approach}),
 *   turns in towards it ({@code turn}), then holds its line and stops ({@code after}).</li>
 * </ul>
 *
 * <p>Both clients follow the same game-time schedule of {@link #ROUND}-tick rounds. Each round
 * is summarised as one JSON object.
 */
public final class DevPit {
    /**
     * An empty property turns the test off (ON is false); any value other than "lead" makes this
     * client the chaser.
     */
    private static final String ROLE = System.getProperty("vettura.dev.pit", "");
    public static final boolean ON = !ROLE.isEmpty();
    private static final boolean LEAD = ROLE.equals("lead");

    /**
     * Rounds driven before finished is set; 6 unless the property overrides it.
     */
    private static final int ROUNDS = Integer.getInteger("vettura.dev.pit.rounds", 6);
    // Length of one round in ticks.
    private static final int ROUND = 600;

    // Ground height, shared with the multiplayer dev test.
    private static final int gy = Integer.getInteger("vettura.dev.mp.ground", -60);
    /**
     * X0 and X1 are the two ends of the run along x: even rounds start at X0 heading towards +x,
     * odd rounds start at X1 heading towards -x. Z0 is the lead's line.
     */
    private static final double X0 = 0.5;
    private static final double Z0 = -199.5;
    // Sideways offset of the chaser's line from the lead truck's.
    private static final double GAP = 3.4;
    private static final double X1 = 360.5;

    // Cruise speed in blocks per second (60 km/h).
    private static final double SPEED = 60.0 / 3.6;
    private static final double BEHIND = 2.6; // how far behind the lead the chaser lines up
    /**
     * Once set, input returns idle on every call.
     */
    public static boolean finished;

    /**
     * Counts calls to input and is never reset here; the key is turned from 60 and driving may
     * start from 100.
     */
    private static int seated;
    /**
     * firstRound is the first round that is driven, fixed on the first active call; lastRound is
     * the round seen on the previous call and detects the change to a new round.
     */
    private static int firstRound = -1;
    private static int lastRound = -1;
    /**
     * Consecutive ticks the chaser has been inside its lining-up tolerance; any tick outside it
     * resets the count to 0.
     */
    private static int aligned;

    /** Longest run of consecutive lined-up ticks this round. */
    private static int alignedMost;

    /**
     * Phase at which the chaser went from approach to turn, or -1; summary reports turnAt >= 0 as
     * "pitted".
     */
    private static int turnAt;

    /** Phase at which the chaser first touched the lead truck in the turn, or -1. */
    private static int contactAt;

    // Speeds estimated from successive positions (blocks per second).
    private static double lastX = Double.NaN;
    private static double lastZ;
    /**
     * Own smoothed speed; otherV is the same for the other truck.
     */
    private static double ridden;
    private static double otherLastX = Double.NaN;
    private static double otherLastZ;
    private static double otherV;
    /**
     * The chaser's z when it entered the after stage, held as the line to finish on.
     */
    private static double afterZ;

    /**
     * One of "lead", "approach", "turn" or "after"; only the chaser moves through the last three.
     */
    private static String stage = "";
    /**
     * Largest lean in degrees this round, of this truck and of the other truck.
     */
    private static double tilt;
    private static double otherTilt;

    // Largest heading change away from the run direction this round (degrees), and the
    // closest distance to the other truck.
    private static double turned;
    private static double nearest;

    // Closest the chaser came to its lining-up mark, along and across the run.
    private static double offX;
    private static double offZ;
    /**
     * One JSON object string per finished round, in round order.
     */
    private static final List<String> RESULTS = new ArrayList<>();

    private DevPit() {
    }

    /**
     * Zero throttle, brake and steer, with the handbrake flag set; ignition and fuel pass through
     * unchanged.
     */
    private static VehicleInput idle(boolean ignition, boolean fuel) {
        return new VehicleInput(0f, 0f, 0f, true, 0, false, ignition, fuel, true);
    }

    /**
     * Returns this call's driving input. The ignition argument may be switched on here, and fuel
     * is only passed on.
     */
    static VehicleInput input(Minecraft mc, PickupTruckEntity truck, boolean ignition, boolean fuel) {
        seated++;
        // Turn the key once seated if the engine isn't running yet.
        if (seated >= 60 && !truck.engineRunning() && truck.keyInIgnition() && fuel) {
            ignition = true;
        }
        // Without a level, before 100 seated calls, or once finished, the truck only idles.
        if (mc.level == null || seated < 100 || finished) {
            return idle(ignition, fuel);
        }
        long time = mc.level.getGameTime();
        // Both clients share game time, so they agree on round and phase. Example: time 12345
        // gives round 20 and phase 345.
        int round = (int) (time / ROUND);
        int phase = (int) (time % ROUND);
        // A first active call in round 20 makes firstRound 21, so a round already under way is
        // never driven.
        if (firstRound < 0) firstRound = round + 1; // start on the next full round
        if (round < firstRound) return idle(ignition, fuel);
        int k = round - firstRound;

        // On a round change the previous round is summarised only if it was driven; then the
        // per-round fields are reset. With ROUNDS 6, k reaches 6 after six summaries and the test
        // ends.
        if (round != lastRound) {
            if (lastRound >= firstRound) summary(lastRound - firstRound);
            lastRound = round;
            if (k >= ROUNDS) {
                finished = true;
                Vettura.LOGGER.info("pit test ({}): {} rounds done", ROLE, ROUNDS);
                return idle(ignition, fuel);
            }
            stage = LEAD ? "lead" : "approach";
            alignedMost = 0;
            aligned = 0;
            contactAt = -1;
            turnAt = -1;
            turned = 0;
            otherTilt = 0;
            tilt = 0;
            // Infinity marks "nothing seen yet", so the first real value wins the min; summary
            // writes -1 or 99 in its place.
            offZ = Double.POSITIVE_INFINITY;
            offX = Double.POSITIVE_INFINITY;
            nearest = Double.POSITIVE_INFINITY;
        }

        // Rounds alternate direction; the chaser starts on a line beside the lead's.
        double myZ = LEAD ? Z0 : Z0 + GAP;
        // +1 on even rounds, -1 on odd ones.
        int dir = k % 2 == 0 ? 1 : -1;

        if (phase == 2 && mc.player != null) {
            // Place the truck at the start of the run, the chaser a little behind the lead.
            double startX = dir > 0 ? X0 : X1;
            // Example: in round 0 the chaser is placed at 0.5 - 2.6 = -2.1 with yaw -90, and in
            // round 1 at 360.5 + 2.6 = 363.1 with yaw 90.
            double x = startX - (LEAD ? 0.0 : BEHIND * dir);
            mc.player.connection.sendCommand(String.format(Locale.ROOT,
                    "vettura dev vehicle place %.2f %.2f %.2f %d", x, gy + 0.3, myZ,
                    dir > 0 ? -90 : 90));
        }
        if (phase == 10 && mc.player != null) {
            mc.player.connection.sendCommand("vettura dev vehicle repair");
            mc.player.connection.sendCommand("vettura dev vehicle fuel 100");
        }
        // Clearing the trackers here keeps the placement jump out of the speed estimates.
        if (phase < 80) {
            lastX = Double.NaN;
            otherLastX = Double.NaN;
            otherV = 0;
            ridden = 0;
            return idle(ignition, fuel);
        }

        double x = truck.getX();
        double z = truck.getZ();
        // Exponential smoothing of displacement times 20. Example: ridden 10 and a 0.8-block step
        // give 16, so ridden becomes 10 + 0.4 × 6 = 12.4.
        if (!Double.isNaN(lastX)) ridden += 0.4 * (Math.hypot(x - lastX, z - lastZ) * 20.0 - ridden);
        lastX = x;
        lastZ = z;

        PickupTruckEntity other = null;
        // Picks the nearest other ridden truck within 40 blocks; with none, other stays null.
        double best = 40;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof PickupTruckEntity t && t != truck && !t.getPassengers().isEmpty()) {
                double d = t.position().distanceTo(truck.position());
                if (d < best) { best = d; other = t; }
            }
        }
        if (other != null) {
            if (!Double.isNaN(otherLastX)) {
                // The same smoothing with factor 0.3, so otherV follows the other truck more
                // slowly.
                otherV += 0.3 * (Math.hypot(other.getX() - otherLastX, other.getZ() - otherLastZ)
                        * 20.0 - otherV);
            }
            otherLastX = other.getX();
            otherLastZ = other.getZ();
            otherTilt = Math.max(otherTilt, lean(other));
            nearest = Math.min(nearest, best);
        }
        tilt = Math.max(tilt, lean(truck));
        double yaw = Math.toRadians(truck.getYRot());
        // The heading from yaw: 0 points to +z and -90 to +x.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        if (phase >= 100) {
            // The angle between heading and run direction; the clamp keeps acos defined against
            // rounding. Example: fx × dir = 0.94 gives about 20 degrees.
            turned = Math.max(turned, Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, fx * dir)))));
        }

        // Let the truck settle before driving.
        if (phase < 100) return idle(ignition, fuel);

        // End of the round: brake, and from phase 560 hold the handbrake as well.
        if (phase >= 520) return new VehicleInput(0f, 1f, 0f, phase >= 560, 0, false, ignition, fuel, true);

        float steer;
        float throttle;
        float brake;
        if (LEAD) {
            // Hold the line at about SPEED, ignoring the chaser.
            steer = toward(x, z, fx, fz, x + 25 * dir, Z0);
            // Bang-bang control: throttle below about 16.17 blocks per second, brake above about
            // 18.17, and coast in between.
            throttle = ridden < SPEED - 0.5 ? 1f : 0f;
            brake = ridden > SPEED + 1.5 ? 1f : 0f;
        } else {
            double sz = myZ;
            // Default target of about 19.67 blocks per second, kept when no other truck is found.
            final double[] speed = {SPEED + 3.0};
            steer = toward(x, z, fx, fz, x + 20 * dir, sz);
            if (other != null && !stage.equals("after")) {
                double ox = other.getX();
                double oz = other.getZ();
                // The mark is GAP across from the other truck and BEHIND behind it along dir.
                sz = oz + GAP;
                double sx = ox - BEHIND * dir;
                // Match the lead truck's speed, nudged to close on the mark behind it.
                double gapErr = 0.8 * (sx - x) * dir;
                // If the lead is below 80 % of SPEED (about 13.33), the chaser holds SPEED instead
                // of following it.
                speed[0] = otherV < SPEED * 0.8 ? SPEED : otherV + Math.max(-3.0, Math.min(4.0, gapErr));
                if (stage.equals("approach")) {
                    steer = toward(x, z, fx, fz, x + 20 * dir, sz);
                    // Lined up means within 0.8 along and 0.7 across the mark, with the lead
                    // moving at more than 80 % of SPEED.
                    boolean lined = Math.abs(x - sx) < 0.8 && Math.abs(z - sz) < 0.7
                            && otherV > SPEED * 0.8;
                    aligned = lined ? aligned + 1 : 0;
                    alignedMost = Math.max(alignedMost, aligned);
                    if (phase % 10 == 0) {
                        Vettura.LOGGER.info("pit test (chase) approach {}: dx {} dz {} v {} other {}",
                                phase, String.format(Locale.ROOT, "%.2f", (x - sx) * dir),
                                String.format(Locale.ROOT, "%.2f", z - sz),
                                String.format(Locale.ROOT, "%.1f", ridden),
                                String.format(Locale.ROOT, "%.1f", otherV));
                    }
                    // Keeps the closest approach to the mark, signed along the run direction.
                    if (Math.hypot(x - sx, z - sz) < Math.hypot(offX, offZ)) {
                        offX = (x - sx) * dir;
                        offZ = z - sz;
                    }
                    // Turn in once lined up for a second, if enough of the round is left.
                    if (aligned >= 20 && phase < 420) {
                        stage = "turn";
                        turnAt = phase;
                    }
                } else if (stage.equals("turn")) {
                    // Steer in towards the lead truck's side.
                    steer = toward(x, z, fx, fz, x + 6 * dir, oz - 1.0);
                    speed[0] = otherV + 1.0;
                    if (contactAt < 0 && truck.devTouched(other)) contactAt = phase;
                    // The turn ends 60 phases after it began, or 20 phases after first contact if
                    // that comes sooner.
                    if (phase - turnAt > 60 || (contactAt >= 0 && phase - contactAt > 20)) {
                        stage = "after";
                        afterZ = z;
                    }
                }
            }
            // This check sits outside the other-truck block, so the after stage holds even if the
            // other truck is lost.
            if (stage.equals("after")) {
                // Hold the line the turn ended on and come to a stop.
                steer = toward(x, z, fx, fz, x + 25 * dir, afterZ);
                speed[0] = 0.0;
            }
            // The chaser's band is tighter below the target (0.4) than above it (1.5).
            throttle = ridden < speed[0] - 0.4 ? 1f : 0f;
            brake = ridden > speed[0] + 1.5 ? 1f : 0f;
        }
        return new VehicleInput(throttle, brake, steer, false, 0, false, ignition, fuel, true);
    }

    /** Full lock towards a point, straight ahead inside a small dead band. */
    private static float toward(double x, double z, double fx, double fz, double px, double pz) {
        // The cross product of the forward vector and the unit vector to the target picks the lock
        // direction. Values within ±0.03, about 1.7 degrees, drive straight.
        double tx = px - x;
        double tz = pz - z;
        // Stops a division by zero when the target coincides with the truck.
        double tl = Math.max(Math.hypot(tx, tz), 1e-6);
        double cross = (fx * tz - fz * tx) / tl;
        return cross > 0.03 ? 1f : (cross < -0.03 ? -1f : 0f);
    }

    private static double lean(PickupTruckEntity t) {
        // The angle between the truck's up vector and world up: 0 when upright, 90 on its side.
        Vector3f up = t.orientation(1f, new Quaternionf()).transform(new Vector3f(0f, 1f, 0f));
        return Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, up.y()))));
    }

    /**
     * The lead writes null for pitted. A tilt over 70 degrees counts as over, and infinite
     * distances become -1 or 99.
     */
    private static void summary(int k) {
        String line = String.format(Locale.ROOT,
                "{\"round\": %d, \"pitted\": %s, \"turn_at\": %d, \"contact_at\": %d, "
                        + "\"own_tilt\": %.1f, \"own_over\": %s, "
                        + "\"other_tilt\": %.1f, \"other_over\": %s, \"own_turned\": %.0f, "
                        + "\"nearest\": %.2f, \"off_x\": %.2f, \"off_z\": %.2f, "
                        + "\"lined_most\": %d}",
                k, LEAD ? "null" : String.valueOf(turnAt >= 0), turnAt, contactAt,
                tilt, tilt > 70, otherTilt, otherTilt > 70, turned,
                Double.isInfinite(nearest) ? -1.0 : nearest,
                Double.isInfinite(offX) ? 99.0 : offX, Double.isInfinite(offZ) ? 99.0 : offZ,
                alignedMost);
        RESULTS.add(line);
        Vettura.LOGGER.info("pit test ({}) round {}: {}", ROLE, k, line);
    }

    /**
     * Gives "[]" until a round has been summarised.
     */
    static String json() {
        return "[" + String.join(", ", RESULTS) + "]";
    }
}
