/*
 * A client-side multiplayer test harness: when a role is set by system property, it drives or
 * watches through chat commands on a fixed tick schedule, measures how vehicles are drawn frame by
 * frame, counts the mod's sounds, and finally writes a JSON report and stops the client. The tick
 * handler advances the shared clock, runs the driver or watcher script, reports every 200 ticks
 * and ends the run at endTick. The frame handler fills one Track per rendered truck, and the sound
 * handler fills the two sound maps. The driver script sets drivingFrom, which the frame handler
 * uses to skip the scripted setup. All of this state is static and is read by report.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.StatePlayback;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.seat.RiderSeat;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevMp {
    /**
     * Never instantiated; the three event handlers share the static state below.
     */
    private DevMp() {}

    /**
     * Empty by default, so no role matches and every handler returns at once unless the property
     * is set.
     */
    private static final String ROLE = System.getProperty("vettura.dev.mp", "");
    private static final boolean CHASE = ROLE.equals("chase");
    /**
     * The chase and lead roles run the driver script too; chase only starts at a different spot
     * and leaves existing vehicles alive.
     */
    private static final boolean DRIVER = ROLE.equals("driver") || ROLE.equals("lead") || CHASE;
    private static final boolean WATCHER = ROLE.equals("watcher");
    /**
     * Driving time in seconds; times 20 gives ticks, so the default 150 runs 3000 ticks after
     * getting in.
     */
    private static final int SECONDS = Integer.getInteger("vettura.dev.mp.seconds", 150);
    private static final boolean BUILD = Boolean.getBoolean("vettura.dev.mp.build");

    /**
     * Sends the command without its slash; with no player the command is dropped without a log
     * line.
     */
    private static void command(Minecraft mc, String cmd) {
        if (mc.player == null) return;
        Vettura.LOGGER.info("mp test ({}): /{}", ROLE, cmd);
        mc.player.connection.sendCommand(cmd);
    }
    /**
     * When empty, the final report is only logged, never written to a file.
     */
    private static final String OUT = System.getProperty("vettura.dev.mp.out", "");
    /**
     * Null means a plain dev spawn, and the mount selector then looks for a pickup_t15.
     */
    private static final String VEHICLE = System.getProperty("vettura.dev.mp.vehicle");
    // Summon the pickup with the vanilla command instead of spawning it through the dev command.
    private static final boolean SUMMON = Boolean.getBoolean("vettura.dev.mp.summon");

    /**
     * Set once, on the driver's first tick in a truck; the watcher reports it empty.
     */
    private static String driven = "";
    private static final String FOLLOW = System.getProperty("vettura.dev.mp.follow", "");
    /**
     * Number of online players the driver waits for at tick 290.
     */
    private static final int PLAYERS = Integer.getInteger("vettura.dev.mp.players", 1);
    /**
     * Ticks spent holding the clock; the cap of 6000 is five minutes at 20 ticks per second.
     */
    private static int waited;
    // Thresholds for a frame-to-frame change of velocity (m/s^2) and of yaw rate (deg/s^2).
    private static final double TWITCH = 40;
    /**
     * Compared against the change of yaw rate per second, in degrees per second squared.
     */
    private static final double TWIST = 1500;
    /**
     * Ground height for the teleports: the start spot is at this Y, the first teleport 10 above it
     * and the watcher 4 above it.
     */
    private static final int gy = Integer.getInteger("vettura.dev.mp.ground", -60);

    /** Client ticks in the world, the unit every schedule here is on. */
    private static int ticks;
    /** Tick at which the player got into the truck, or -1. */
    private static int drivingFrom = -1;
    /** Corrections already counted when driving began. */
    private static int corrections0;
    /**
     * A value of -1 means no end is set; tick only ends the run once this is positive and reached.
     */
    private static int endTick = -1;
    /**
     * Once true, every handler returns at once, so nothing is measured or reported after the final
     * report.
     */
    private static boolean done;

    /**
     * Per-vehicle render measurements, created the first time a truck is drawn, keyed by entity id
     * and never removed.
     */
    private static final class Track {
        Track(int id) { this.id = id; }
        final int id;
        boolean own;
        /**
         * frames counts only judged frames; the other counters are subsets of those frames.
         */
        int frames, moving, twitches, twists, backs, stalls, jumps;
        int appearances;
        double worstAccel, worstTwist, worstJump;
        /** How far from us it first showed up, and the worst jump right after showing up. */
        double firstDistance = -1, appearWorst;
        /**
         * Increased every client tick for every track and reset when the truck is drawn; above 40
         * (two seconds) the measurement restarts.
         */
        private int sinceSeen;
        /**
         * Time in ticks plus partial tick of the last judged position.
         */
        double lastT = Double.NaN, lastYaw;
        /**
         * lastU is the drawn velocity in m/s at the previous judged frame; it is null after a
         * restart, so the first frame computes no acceleration.
         */
        Vec3 last, lastU;
        double lastW = Double.NaN;
        /**
         * Judged frames since the latest appearance, used to limit appearWorst to the first 40.
         */
        private int appearFrames;
        // How far each other player is drawn from the seat the vehicle gives them, also
        // split along the chassis's forward and right axes.
        int riderFrames;
        double riderWorst, riderSum, riderAheadSum, riderRightSum;
    }

    /**
     * A HashMap, so vehicles appear in the report in hash order, not in order of id.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    /**
     * TreeMaps keep the sound names sorted in the report.
     */
    private static final Map<String, Integer> SOUNDS = new TreeMap<>();
    /** Distance to the nearest vehicle for each collision-like sound. */
    private static final Map<String, Double> SOUND_NEAREST = new TreeMap<>();

    // Steering continuity: per-tick changes of the truck's steer angle.
    private static double steerWorst, steerSum;
    /**
     * steerTicks counts compared ticks; steerSteps counts those where the angle moved more than
     * 0.0001.
     */
    private static int steerSteps, steerTicks, steerJumps;
    /**
     * NaN means no previous angle yet, so the first tick in the truck records nothing.
     */
    private static float steerLast = Float.NaN;
    /**
     * Opened lazily on the first tick in a truck and closed when the run ends.
     */
    private static PrintWriter wheelLog;

    /**
     * Each step fires on exactly one tick, because ticks rises by one per call; the only hold is
     * at 290, before the vehicle is cleared, spawned and mounted.
     */
    private static void driver(Minecraft mc) {
        // Optionally build the track, then clear two block layers over the area while
        // it is force-loaded.
        if (ticks == 110 && BUILD) command(mc, "vettura dev track");
        // The fill comes 88 ticks after the forceload, so the area is loaded when the two layers
        // are cleared.
        if (ticks == 112) command(mc, "forceload add 104 122 207 205");
        if (ticks == 200) command(mc, "fill 104 -59 122 207 -58 205 air");
        if (ticks == 205) command(mc, "forceload remove 104 122 207 205");
        // One vehicle per run: remove the ones earlier runs left behind.
        if (ticks == (DevPit.ON || DevStep.ON ? 350 : 300) && !CHASE) {
            // Skipped for the chase role, so vehicles that are already present survive its run.
            command(mc, "kill @e[type=vettura:pickup_t15]"); command(mc, "kill @e[type=vettura:vehicle]");
        }
        // Go to the start: the stair course's waiting point, or a spot on the ground that
        // depends on the role and on the pit course.
        if (ticks == 320) command(mc, "tp @s " + (DevStep.ON ? DevStep.waitAt()
            : (CHASE ? 0 : 60) + " " + gy + " " + (DevPit.ON ? -230 : 6)) + " 180 0");
        // Summon a pickup next to the player, or spawn the configured vehicle.
        if (ticks == 360) command(mc, SUMMON ? "summon vettura:pickup_t15 ~ ~ ~5"
            : VEHICLE == null ? "vettura dev vehicle spawn" : "vettura dev vehicle spawn type " + VEHICLE);
        // Fuel and key are given 20 ticks after the spawn and 20 ticks before mounting.
        if (ticks == 380) { command(mc, "vettura dev vehicle fuel 100"); command(mc, "vettura dev vehicle key ignition"); }
        // Mounts the nearest matching entity within 12 blocks; the pickup id is chosen when no
        // vehicle is configured or the pickup is configured, and vettura:vehicle otherwise.
        if (ticks == 400) command(mc, "ride @s mount @e[type=vettura:"
            + (VEHICLE == null || VEHICLE.equals("vettura:pickup_t15") ? "pickup_t15" : "vehicle")
            + ",limit=1,sort=nearest,distance=..12]");
        // The pit and stair courses end the run shortly after they report finished.
        if ((DevPit.finished || DevStep.finished) && endTick > ticks + 40) endTick = ticks + 40;
        // Runs every tick from 400 on while the local player rides a PickupTruckEntity.
        if (ticks >= 400 && mc.player.getVehicle() instanceof PickupTruckEntity truck) {
            // First tick in the truck: until this sets endTick, the pit and stair shortening above
            // cannot apply because endTick is still -1. For example, getting in at tick 402 with
            // 150 seconds gives endTick 3402.
            if (drivingFrom < 0) {
                drivingFrom = ticks;
                driven = truck.vehicleType().id.toString();
                corrections0 = PickupTruckEntity.devCorrections;
                endTick = ticks + SECONDS * 20;
                Vettura.LOGGER.info("mp test (driver): in the truck, driving for {} s", SECONDS);
            }
            // The steer angle at partial tick 1, which is the full current tick.
            float s = truck.steerAngle(1);
            if (!Float.isNaN(steerLast)) {
                // Absolute change per tick; for example 0.10 then 0.13 gives a step of 0.03.
                double step = Math.abs(s - steerLast);
                steerWorst = Math.max(steerWorst, step);
                steerSum += step;
                steerTicks++;
                if (step > 0.0001) steerSteps++;
            }
            steerLast = s;
            // Log the drawn wheel, the steering and the truck's state per tick to wheel.csv.
            VehiclePhysics ph = truck.devPhysics();
            // On an I/O failure the writer falls back to a null writer, so the printf below needs
            // no check; the file is wheel.csv in the game directory.
            if (wheelLog == null) {
                try {
                    wheelLog = new PrintWriter(Files.newBufferedWriter(
                        mc.gameDirectory.toPath().resolve("wheel.csv")));
                    wheelLog.println("tick,wheel,steer,key,speed,view,corrections,local,x,y,z,up");
                } catch (IOException e) {
                    wheelLog = new PrintWriter(Writer.nullWriter());
                }
            }
            // Y of the unit up vector after ph.q transforms it; 1 when the truck has no physics.
            double up = ph != null ? ph.q.transform(new Vector3d(0, 1, 0)).y : 1;
            // Locale.ROOT keeps decimal points, so the commas only ever separate the columns,
            // which follow the header's order.
            wheelLog.printf(Locale.ROOT,
                "%d,%.5f,%.5f,%.3f,%.3f,%.4f,%d,%b,%.2f,%.2f,%.2f,%.3f%n",
                ticks, truck.wheelTurn(1), s,
                ph != null ? ph.steerKey : 0f, ph != null ? ph.forwardSpeed() : 0,
                Mth.wrapDegrees(mc.player.getYRot() - truck.getYRot()),
                PickupTruckEntity.devCorrections, truck.isControlledByLocalInstance(),
                truck.getX(), truck.getY(), truck.getZ(), up);
        } else if (ticks > 1200 && drivingFrom < 0 && endTick < 0) {
            // Only when no end is set yet; the run then stops one second later.
            Vettura.LOGGER.warn("mp test (driver): not in a truck after a minute, giving up (riding {})", mc.player.getVehicle());
            endTick = ticks + 20;
        }
    }

    /**
     * Runs the watcher script; its end is an absolute tick, (150 + 40) * 20 = 3800 with the
     * default.
     */
    private static void watcher(Minecraft mc) {
        // Watch as a spectator from above the course.
        if (ticks == 110) command(mc, "gamemode spectator");
        // Yaw 0 and pitch 15 after the coordinates.
        if (ticks == 120) command(mc, "tp @s 190 " + (gy + 4) + " -16 0 15");
        // Optionally follow a target, moving next to it every two seconds.
        if (!FOLLOW.isEmpty() && ticks > 120 && ticks % 40 == 0)
            command(mc, "execute at " + FOLLOW + " run tp @s ~8 ~6 ~8");
        // The watcher stops at a fixed tick: the driving time plus 40 seconds.
        if (ticks == 120) endTick = (SECONDS + 40) * 20;
    }

    // ----- Schedule -------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The same guard opens every handler: no role, or the run is over.
        if (!(DRIVER || WATCHER) || done) return;
        Minecraft mc = Minecraft.getInstance();
        // The clock only counts ticks with a player in a loaded level.
        if (mc.player == null || mc.level == null) return;
        ticks++;
        // sinceSeen is counted in ticks, not frames.
        for (Track t : TRACKS.values()) t.sinceSeen++;

        // The whole schedule is in client ticks. The driver holds the clock until the
        // expected number of players is online.
        if (DRIVER && ticks == 290 && mc.getConnection() != null) {
            // The decrement makes the next tick 290 again; waited grows after the comparison, so
            // at most 6000 ticks are held. The watcher never holds, so the two clocks drift apart
            // by the wait.
            if (mc.getConnection().getOnlinePlayers().size() < PLAYERS && waited++ < 6000) {
                ticks--; // waiting is not time; after five minutes, go on anyway
                return;
            }
        }

        // Both roles make their first teleport at tick 40.
        if (ticks == 40) command(mc, "tp @s 0 " + (gy + 10) + " 0 0 0");

        if (DRIVER) driver(mc); else watcher(mc);

        // Progress report every 200 ticks, that is every ten seconds.
        if (ticks % 200 == 0) report(false);
        if (endTick > 0 && ticks >= endTick) {
            // done is set first, so the handlers stop recording before the final report, the log
            // close and the client stop.
            done = true;
            report(true);
            if (wheelLog != null) wheelLog.close();
            mc.stop();
        }
    }

    // ----- Watching -------------------------------------------------------

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        if (!(DRIVER || WATCHER) || done) return;
        // Measures once per rendered frame, after the entities are drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (ticks < 120) return; // the setup must not be read as misbehaviour
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // now is in ticks with a fraction, for example 500.25 a quarter of the way into tick 501.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = ticks + pt;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof PickupTruckEntity truck)) continue;
            Track t = TRACKS.computeIfAbsent(truck.getId(), Track::new);
            // Once set, own is never cleared, even if the player gets out.
            if (mc.player.getVehicle() == truck) t.own = true;

            Vec3 p = PickupTruckEntity.renderPosition(truck, pt);
            // Which way the model is drawn: the chassis frame's forward axis.
            Vec3 f = truck.frameDirection(1, 0, 0, pt);
            // Every other player riding this vehicle.
            for (Entity rider : truck.getPassengers()) {
                // Only other players are measured; the local player and non-player passengers are
                // skipped.
                if (rider == mc.player || !(rider instanceof Player)) continue;
                RiderSeat seat = truck.riderSeat(truck.riderSeatIndex(rider), pt);
                if (seat == null) continue;
                Vec3 box = PickupTruckEntity.renderPosition(rider, pt);
                // Horizontal offset of the drawn rider from the seat cushion.
                Vec3 off = new Vec3(box.x - seat.cushion().x, 0, box.z - seat.cushion().z);
                Vec3 right = truck.frameDirection(0, 1, 0, pt);
                // Project onto the frame axes, normalised on the horizontal plane.
                double fLen = Math.hypot(f.x, f.z);
                double rLen = Math.hypot(right.x, right.z);
                // Dividing by the horizontal length of the axis projects onto it; a near-vertical
                // axis gives 0. For example, f = (0.6, 0, 0.8) and off = (0.3, 0, 0.4) give 0.5
                // ahead.
                double ahead = fLen > 1e-6 ? (off.x * f.x + off.z * f.z) / fLen : 0;
                double across = rLen > 1e-6 ? (off.x * right.x + off.z * right.z) / rLen : 0;
                t.riderFrames++;
                t.riderSum += off.length();
                t.riderAheadSum += ahead;
                t.riderRightSum += across;
                // Logs only when the worst offset grows by more than 0.5 m, so offsets of 0.6 and
                // then 1.2 both log, but 0.8 after 0.6 does not.
                if (off.length() > t.riderWorst + 0.5)
                    Vettura.LOGGER.info("mp test ({}): rider {} of vehicle {} drawn {} m from its seat ({} ahead, {} right)",
                        ROLE, rider.getName().getString(), truck.getId(),
                        String.format("%.2f", off.length()), String.format("%.2f", ahead), String.format("%.2f", across));
                t.riderWorst = Math.max(t.riderWorst, off.length());
            }
            // Yaw in degrees of the forward axis, measured as atan2(z, x).
            double yaw = Math.toDegrees(Math.atan2(f.z, f.x));

            // Either it just appeared, or it has not been seen for two seconds: both
            // restart the measurement.
            if (t.last == null || t.sinceSeen > 40) {
                t.appearances++;
                double d = p.distanceTo(mc.player.position());
                if (t.firstDistance < 0) t.firstDistance = d;
                Vettura.LOGGER.info("mp test ({}): vehicle {} shows up {} m away at {} {} {}",
                    ROLE, truck.getId(), Math.round(d), Math.round(p.x), Math.round(p.y), Math.round(p.z));
                t.last = p; t.lastT = now; t.lastYaw = yaw; t.lastU = null; t.lastW = Double.NaN;
                t.appearFrames = 0;
                t.sinceSeen = 0;
                continue;
            }
            t.sinceSeen = 0;
            // dt is in seconds; frames less than 1e-4 s apart are skipped without moving the
            // baseline.
            double dt = (now - t.lastT) / 20.0;
            if (dt < 1e-4) continue;
            // The driver is judged only some time after getting in: the moves before that
            // are the scripted setup.
            if (DRIVER && (drivingFrom < 0 || ticks < drivingFrom + 120)) {
                t.last = p; t.lastT = now; t.lastYaw = yaw; t.lastU = null; t.lastW = Double.NaN;
                continue;
            }
            t.frames++;
            Vec3 step = p.subtract(t.last);
            Vec3 u = step.scale(1.0 / dt);
            // Speed over the last tick, from the entity's own positions.
            double tickSpeed = truck.position().subtract(truck.xOld, truck.yOld, truck.zOld).length() * 20;
            double yawStep = yaw - t.lastYaw;
            // Wraps into [-180, 180], so a step of 350 degrees becomes -10.
            yawStep -= 360 * Math.round(yawStep / 360.0);
            double w = yawStep / dt;
            // Moving when either the entity's tick speed or the drawn speed exceeds 2 m/s.
            boolean moving = tickSpeed > 2.0 || u.length() > 2.0;
            if (moving) {
                t.moving++;
                if (t.lastU != null) {
                    // For example, 10 m/s then 12 m/s over 0.05 s gives 40 m/s², which does not
                    // count because the test is strictly greater.
                    double accel = u.subtract(t.lastU).length() / dt;
                    t.worstAccel = Math.max(t.worstAccel, accel);
                    if (accel > TWITCH) t.twitches++;
                    // A reversal of direction between two frames while it was moving.
                    if (u.dot(t.lastU) < 0 && t.lastU.length() > 2.0) t.backs++;
                }
                if (!Double.isNaN(t.lastW)) {
                    // Change of yaw rate per second between consecutive judged frames.
                    double twist = Math.abs(w - t.lastW) / dt;
                    t.worstTwist = Math.max(t.worstTwist, twist);
                    if (twist > TWIST) t.twists++;
                }
                // A stall means the tick speed says above 5 m/s while the drawn position did not
                // move between frames.
                if (tickSpeed > 5.0 && step.length() < 1e-4) t.stalls++;
            }
            // A frame may move as far as the faster of the tick speed and the last frame's
            // speed allows; anything beyond that is a jump.
            double expected = Math.max(tickSpeed,
                t.lastU == null ? 0 : t.lastU.length()) * dt;
            double jump = step.length() - expected;
            if (jump > 1.0) {
                t.jumps++;
                Vettura.LOGGER.info("mp test ({}): vehicle {} jumped {} m in a frame ({} km/h), frame {} after it showed up",
                    ROLE, truck.getId(), String.format("%.2f", step.length()), Math.round(tickSpeed * 3.6), t.appearFrames);
            }
            // jump is negative for slow frames; the worst starts at 0, so it never reports below
            // 0.
            t.worstJump = Math.max(t.worstJump, jump);
            // Worst jump over the first 40 frames after it showed up.
            if (t.appearFrames < 40) t.appearWorst = Math.max(t.appearWorst, jump);
            t.appearFrames++;
            // Storing u and w lets the next frame compute acceleration and twist.
            t.last = p; t.lastT = now; t.lastYaw = yaw; t.lastU = u; t.lastW = w;
        }
    }

    // ----- Sound ----------------------------------------------------------

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        if (!(DRIVER || WATCHER) || done) return;
        if (event.getSound() == null) return;
        ResourceLocation id = event.getSound().getLocation();
        // Only sounds in the mod's namespace are counted.
        if (!id.getNamespace().equals("vettura")) return;
        String name = id.getPath();
        SOUNDS.merge(name, 1, Integer::sum);
        // Where the sound played, and how far that is from the nearest vehicle.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 at = new Vec3(event.getSound().getX(), event.getSound().getY(), event.getSound().getZ());
        // Stays infinite when no truck is loaded, which the report writes as null.
        double nearest = Double.POSITIVE_INFINITY;
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof PickupTruckEntity) nearest = Math.min(nearest, e.position().distanceTo(at));
        // Collision-like sounds are picked by substring and get a log line and a distance; all
        // other mod sounds are only counted.
        if (name.contains("crash") || name.contains("scrape") || name.contains("hit")
            || name.contains("bottom") || name.contains("wreck") || name.contains("fall")
            || name.contains("latch")) {
            Vettura.LOGGER.info("mp test ({}): sound {} at {} {} {}, {} m from the nearest vehicle",
                ROLE, name, Math.round(at.x), Math.round(at.y), Math.round(at.z),
                String.format("%.1f", nearest));
            // Keeps the smallest distance seen for each sound name.
            SOUND_NEAREST.merge(name, nearest, Math::min);
        }
    }

    // ----- Report ---------------------------------------------------------

    private static void report(boolean last) {
        // The JSON is built by hand, and its field names match the ones the report file is read
        // by.
        StringBuilder json = new StringBuilder();
        json.append("{\n  \"role\": \"").append(ROLE).append("\",\n  \"vehicle\": \"").append(driven).append("\"")
            .append(",\n  \"seconds\": ").append(ticks / 20)
            .append(",\n  \"corrections\": ").append(PickupTruckEntity.devCorrections - corrections0)
            .append(",\n  \"lerps\": ").append(PickupTruckEntity.devLerps)
            .append(",\n  \"playback\": {\"coasted\": ").append(StatePlayback.devCoasted)
            .append(", \"waited\": ").append(StatePlayback.devWaited)
            .append(", \"fresh\": ").append(StatePlayback.devFresh)
            .append(", \"skipped\": ").append(StatePlayback.devSkipped).append("}")
            .append(",\n  \"steer\": {\"ticks\": ").append(steerTicks).append(", \"moving\": ").append(steerSteps)
            .append(", \"worst_step\": ").append(String.format(Locale.ROOT, "%.4f", steerWorst))
            .append(", \"mean_step\": ").append(String.format(Locale.ROOT, "%.4f", steerTicks > 0 ? steerSum / steerTicks : 0))
            .append("},\n  \"vehicles\": [");
        boolean first = true;
        for (Track t : TRACKS.values()) {
            // Vehicles never judged are left out, so the array can be empty.
            if (t.frames == 0) continue;
            json.append(first ? "\n" : ",\n")
                .append(String.format(Locale.ROOT,
                    "    {\"id\": %d, \"own\": %s, \"frames\": %d, \"moving\": %d, \"twitches\": %d, \"twists\": %d, \"backs\": %d, \"stalls\": %d, \"jumps\": %d, \"appearances\": %d, \"first_distance\": %.1f, \"worst_accel\": %.1f, \"worst_twist\": %.0f, \"worst_jump\": %.2f, \"appear_worst_jump\": %.2f, \"rider_frames\": %d, \"rider_worst\": %.2f, \"rider_mean\": %.2f, \"rider_mean_ahead\": %.2f, \"rider_mean_right\": %.2f}",
                    t.id, t.own, t.frames, t.moving, t.twitches, t.twists, t.backs, t.stalls, t.jumps, t.appearances, t.firstDistance, t.worstAccel, t.worstTwist, t.worstJump, t.appearWorst, t.riderFrames, t.riderWorst, t.riderFrames > 0 ? t.riderSum / t.riderFrames : 0,
                    t.riderFrames > 0 ? t.riderAheadSum / t.riderFrames : 0,
                    t.riderFrames > 0 ? t.riderRightSum / t.riderFrames : 0));
            first = false;
        }
        json.append("\n  ],\n  \"sounds\": {");
        first = true;
        for (var s : SOUNDS.entrySet()) { json.append(first ? "" : ", ").append('"').append(s.getKey()).append("\": ").append(s.getValue()); first = false; }
        json.append("},\n  \"sound_nearest_vehicle\": {");
        first = true;
        for (var s : SOUND_NEAREST.entrySet()) {
            json.append(first ? "" : ", ").append('"').append(s.getKey()).append("\": ")
                .append(Double.isInfinite(s.getValue()) ? "null" : String.format(Locale.ROOT, "%.1f", s.getValue()));
            first = false;
        }
        json.append("}");
        // The pit and stair courses add their own sections when they are on.
        if (DevPit.ON) json.append(",\n  \"pit\": ").append(DevPit.json());
        if (DevStep.ON) json.append(",\n  \"step\": ").append(DevStep.json());
        json.append("\n}\n");
        // Newlines are replaced so each report is a single log line.
        Vettura.LOGGER.info("mp test ({}) {}: {}", ROLE, last ? "result" : "so far", json.toString().replace('\n', ' '));
        // Only the final report is written to the file; a failed write is logged, and the client
        // still stops.
        if (last && !OUT.isEmpty()) {
            try { Files.writeString(Path.of(OUT), json.toString(), StandardCharsets.UTF_8); }
            catch (IOException e) { Vettura.LOGGER.warn("mp test: result not written", e); }
        }
    }
}
