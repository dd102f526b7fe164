/*
 * Runs a queue of scripted client-side test runs from two event handlers. The client tick steps a
 * shared counter t through each job, and the render-frame hook samples positions and grabs
 * screenshots between ticks. The static initialiser turns the requested modes into Job records,
 * each on its own strip of z. For each job, tick hands build and put to the integrated server
 * thread and waits until the spawned vehicle shows up on the client by its id. It then calls
 * devRun on both copies and calls the kind's script every tick until it returns true. Scripts
 * steer through the shared drive, brake and steer fields, which input reads, and log RESULT lines;
 * once the queue is empty the client stops.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.CabStowage;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Scripted in-game checks, switched on by the `vettura.dev.fixes` system property (a comma-separated
 * list of modes). Each job lays a strip of road, seats the player in a vehicle, runs its script and
 * writes its results to the log, with screenshots; the game stops when all jobs are done.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevFixes {
    /**
     * The property is split on commas, and when it is unset the split yields a single empty
     * string, which is what ON tests. Set.of rejects duplicates, so naming a mode twice makes
     * class initialisation throw.
     */
    private static final Set<String> DO =
        Set.of(System.getProperty("vettura.dev.fixes", "").split(","));
    public static final boolean ON = !DO.contains("");
    /**
     * Block y that the road surface is laid to; every strip, spawn point and cleared volume is
     * placed relative to it.
     */
    private static final int GROUND = Integer.getInteger("vettura.dev.mp.ground", -60);
    /**
     * Strips run from x -10 up to but not including this x, so the grade runs, which end before x
     * 360, stay well inside them.
     */
    private static final int LONG = 420;

    /**
     * One scripted run. The grade field carries whatever number the kind needs: a slope as a
     * fraction for grade, pose and skid, a tip angle for flip, a steer side for roll and an on/off
     * value for ghost. z is the strip's line, old lays the road in coarse steps and reloads it,
     * and high lays the block one level lower with heights a full 256 units taller, which leaves
     * the target surface where it was.
     */
    private record Job(String kind, String type, double grade, boolean old, int z, boolean high) {
        /**
         * Short form for every job except the high-road one.
         */
        Job(String kind, String type, double grade, boolean old, int z) { this(kind, type, grade, old, z, false); }
    }

    /**
     * Filled once at class load; job indexes into it and the list never changes afterwards.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Ticks into the current job. Starting at -120 gives the world 120 ticks before the first
     * build; finishing a job sets it to -1, so the next job starts on the following tick.
     */
    private static int t = -120;
    private static int job = 0;
    /**
     * Entity id of the spawned vehicle, written by put on the server thread and read on the
     * client; -1 until the first spawn. A single id serves both sides because in single player the
     * client entity carries the server's id.
     */
    private static int truckId = -1;
    /**
     * Frame counter shared by the items sampler and the pose screenshots; each of those kinds
     * resets it when its window opens.
     */
    private static int frames;

    static {
        // Each job after the first grade group takes the next z 20 blocks further on, so the ±6
        // block strips and the ±9 entity sweeps of neighbouring jobs stay apart. With grade on,
        // the two vehicles get z -600, -580, -560 and -540, -520, -500, which leaves z at -480.
        int z = -600;
        if (DO.contains("grade")) {
            for (String v : new String[]{"mclaren_765lt:765lt", "cs55_kz:cs55"}) {
                JOBS.add(new Job("grade", v, 0, false, z));
                // The z += 20 inside the argument list moves z on before the Job is built, so each
                // of these calls gets its own strip.
                JOBS.add(new Job("grade", v, 0.03, false, z += 20));
                JOBS.add(new Job("grade", v, 0.03, true, z += 20));
                z += 20;
            }
        }
        if (DO.contains("high"))
            JOBS.add(new Job("grade", "mclaren_765lt:765lt", 0.03, false, z += 20, true));
        // items uses a fixed strip at z -400 instead of the running z.
        if (DO.contains("items"))
            JOBS.add(new Job("items", "vettura:pickup_t15", 0, false, -400));
        if (DO.contains("pose"))
            for (String v : new String[]{"vettura:pickup_t15", "mclaren_765lt:765lt", "cs55_kz:cs55"})
                JOBS.add(new Job("pose", v, 0.03, true, z += 20));
        if (DO.contains("flip"))
            for (double way : new double[]{180, 110, 181, 182}) JOBS.add(new Job("flip", "vettura:pickup_t15", way, false, z += 20));
        if (DO.contains("roll"))
            for (double way : new double[]{-1, 1}) for (String v : new String[]{"vettura:pickup_t15", "mclaren_765lt:765lt"})
                JOBS.add(new Job("roll", v, way, false, z += 20));
        // The value 1 then 0 turns the lamp switch on for the first run and leaves it alone for
        // the second.
        if (DO.contains("ghost")) for (double on : new double[]{1, 0}) JOBS.add(new Job("ghost", "mclaren_765lt:765lt", on, false, z += 20));
        if (DO.contains("chase")) JOBS.add(new Job("chase", "mclaren_765lt:765lt", 0, false, z += 20));
        // Slope 0.15, then flat; both runs force the slip high.
        if (DO.contains("skid")) for (double g : new double[]{0.15, 0}) JOBS.add(new Job("skid", "mclaren_765lt:765lt", g, false, z += 20));
        if (DO.contains("ui")) JOBS.add(new Job("ui", "vettura:pickup_t15", 0, false, z += 20));
    }

    private DevFixes() {}

    /**
     * Looks the driven vehicle up on the client by id on every call. It gives null before put has
     * run, before the entity has reached the client, or after it was removed.
     */
    private static PickupTruckEntity truck(Minecraft mc) {
        return mc.level != null && mc.level.getEntity(truckId) instanceof PickupTruckEntity e ? e : null;
    }

    /**
     * Builds the vehicle's controls while a job runs. Without drive it gives no throttle, full
     * brake when brake is set, and the held steer. With drive it gives full throttle and steers
     * toward the line at z + 0.5, comparing the heading with a point 25 blocks ahead; cross is the
     * sine of the angle between the two. Facing yaw -90 with the vehicle 0.5 blocks off the line,
     * cross is 0.5 / 25.005, about 0.019996, which lies inside the ±0.02 dead band, so no steer is
     * given.
     */
    static VehicleInput input(PickupTruckEntity truck, boolean ignition, boolean fuel) {
        if (!drive)
            return new VehicleInput(0F, brake ? 1F : 0F, steer, true, 0, false, ignition, fuel, true);
        double yaw = Math.toRadians(truck.getYRot());
        // The index is clamped so that a call after the last job has finished still reads a valid
        // Job.
        double off = JOBS.get(Math.min(job, JOBS.size() - 1)).z + 0.5 - truck.getZ();
        double cross = (-Math.sin(yaw) * off - Math.cos(yaw) * 25.0) / Math.hypot(25.0, off);
        return new VehicleInput(1F, 0F, cross > 0.02 ? 1F : cross < -0.02 ? -1F : 0F, false, 0, false, ignition, fuel, true);
    }

    /** Scripted driving inputs: full throttle along the job's line, or brake and a held steer. */
    private static boolean drive, brake;
    /**
     * Side held by roll, -1 or 1; roll sets it and clears it, and input passes it on only while
     * drive is off.
     */
    private static float steer;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (mc.player == null || mc.level == null || server == null) return;
        mc.options.pauseOnLostFocus = false; // keep running while the window is unfocused
        // The counter goes up before any check, so every later comparison in this call sees the
        // new tick number.
        if (++t < 0) return;
        if (job >= JOBS.size()) {
            Vettura.LOGGER.info("fixes: done"); mc.stop(); return;
        }
        Job j = JOBS.get(job);
        // Both server steps are queued onto the server thread with execute. There the player is
        // looked up by the client player's UUID and may be null, which build and put both skip.
        if (t == 0) server.execute(() -> build(server.getPlayerList().getPlayer(mc.player.getUUID()), j));
        if (t == 60) server.execute(() -> put(server.getPlayerList().getPlayer(mc.player.getUUID()), j));
        PickupTruckEntity truck = truck(mc);
        // Fifty ticks after t 60 queued the spawn, the vehicle should be on the client with the
        // player riding it. If not, a warning is logged and the job carries on anyway.
        if (t == 110) {
            if (truck == null || mc.player.getVehicle() != truck)
                Vettura.LOGGER.warn("fixes: {} not seated", j);
            if (truck != null) truck.devRun();
            // The id is copied to a local so that the queued task uses this tick's value even if
            // truckId changes before the task runs.
            int id = truckId; server.execute(() -> {
                for (ServerLevel l : server.getAllLevels())
                    if (l.getEntity(id) instanceof PickupTruckEntity e) e.devRun();
            });
        }
        // Scripts get no call before t 150 or while the vehicle can't be found, so a vanished
        // vehicle stalls the job rather than ending it.
        if (truck == null || t < 150) return;

        // Any kind not named here falls to pose; pose is the only other kind the initialiser
        // queues.
        boolean finished = switch (j.kind) {
            case "grade" -> grade(j, truck);
            case "items" -> items(mc, server, j, truck);
            case "flip" -> flip(mc, j, truck);
            case "ghost" -> ghost(mc, j, truck);
            case "roll" -> roll(mc, j, truck);
            case "chase" -> chase(mc, truck);
            case "skid" -> skid(mc, j, truck);
            case "ui" -> ui(mc);
            default -> pose(mc, j, truck);
        };
        // Clearing the control flags stops the next job from inheriting throttle or brake. t -1
        // becomes 0 on the next tick, which queues that job's build.
        if (finished) { brake = false; drive = false; t = -1; job++; }
    }

    /**
     * Seconds from the start of a grade run to 100 km/h, or -1 while that speed has not been
     * reached.
     */
    private static double t100;

    private static double kmh(PickupTruckEntity truck) {
        // Horizontal movement over the last tick in blocks, times 20 ticks per second and 3.6. For
        // example, 1.389 blocks in one tick gives about 100 km/h.
        return Math.hypot(truck.getX() - truck.xo, truck.getZ() - truck.zo) * 72.0;
    }

    private static boolean grade(Job j, PickupTruckEntity truck) {
        // Throttle goes on at the first scripted tick, and the timer is armed.
        if (t == 150) { drive = true; t100 = -1; }
        int s = t - 150;
        double v = kmh(truck);
        if (t100 < 0 && v >= 100) t100 = s / 20.0;
        // The run ends when the vehicle passes x 360 or after 500 ticks (25 seconds), whichever
        // comes first. t100 stays -1 in the result if 100 km/h was never reached.
        boolean over = truck.getX() > 360 || s > 500;
        if (s % 40 == 0 || over) Vettura.LOGGER.info("fixes: {} {} % {}: {} s, x {}, y {}, {} km/h",
            j.type, j.grade * 100, j.old ? "laid before 1.2.9" : "laid now", s / 20.0, f(truck.getX()), f(truck.getY()), f(v));
        if (over) Vettura.LOGGER.info("fixes: RESULT {} {} % {}: 0-100 {} s, at x {} {} km/h after {} s",
            j.type, j.grade * 100, j.old ? "laid before 1.2.9" : "laid now", t100, f(truck.getX()), f(v), s / 20.0);
        return over;
    }

    /**
     * Two decimals with Locale.ROOT, so the log always uses a dot as the decimal separator.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /** Per carried item, in the truck's frame: its first and last place, and the most it moved
     * from the first and from frame to frame. */
    private static final Map<Integer, double[]> FIRST = new HashMap<>(), LAST = new HashMap<>();
    /**
     * Filled only by frame, logged by items at the end of its run, and cleared when driving starts
     * at t 230.
     */
    private static final Map<Integer, double[]> MOST = new HashMap<>();

    private static boolean items(Minecraft mc, MinecraftServer server, Job j, PickupTruckEntity truck) {
        int id = truckId;
        // At the first scripted tick the server is asked to spawn the items and cows; the task
        // body runs later, on the server thread.
        if (t == 150) server.execute(() -> {
            for (ServerLevel l : server.getAllLevels()) {
                if (!(l.getEntity(id) instanceof PickupTruckEntity e)) continue;
                // Three items dropped on the bed, never to be picked up.
                for (int k = 0; k < 3; k++) {
                    // For k 0, 1 and 2 the first offset is -1.6, -1.9 and -2.2, and the second is
                    // -0.25, 0 and 0.25, which puts k 1 in the middle.
                    Vec3 p = VehicleLayout.world(e.position(), e.getYRot(), -1.6 - 0.3 * k, 0.25 * (k - 1), 1.6);
                    ItemEntity it = new ItemEntity(l, p.x, p.y, p.z,
                        new net.minecraft.world.item.ItemStack(k == 0 ? net.minecraft.world.item.Items.DIAMOND
                            : k == 1 ? net.minecraft.world.item.Items.APPLE : net.minecraft.world.item.Items.BREAD), 0, 0, 0);
                    // A pick-up delay of Short.MAX_VALUE ticks keeps the player from collecting
                    // the items during the run.
                    it.setPickUpDelay(Short.MAX_VALUE);
                    l.addFreshEntity(it);
                }
                // Four cows without AI standing on the road ahead.
                for (int k = 0; k < 4; k++) {
                    net.minecraft.world.entity.animal.Cow cow =
                        net.minecraft.world.entity.EntityType.COW.create(l);
                    if (cow == null) continue;
                    // The cows stand at x 45, 52, 59 and 66, at z offsets -0.6, -0.2, 0.2 and 0.6
                    // from the line's centre, all on the path the vehicle drives.
                    cow.moveTo(45 + 7 * k, GROUND, j.z + 0.5 + 0.4 * (k - 1.5), 0, 0);
                    // Without AI the cows stay where they were placed.
                    cow.setNoAi(true);
                    l.addFreshEntity(cow);
                }
            }
        });
        // The stats are reset as driving starts; frame only begins sampling at t 232, two ticks
        // later.
        if (t == 230) { FIRST.clear(); LAST.clear(); MOST.clear(); frames = 0; drive = true; }
        // After 130 ticks of throttle the vehicle brakes until the result at t 480.
        if (t == 360) { drive = false; brake = true; }
        // Once a second: every item's place in the world and in the truck's frame.
        if (t % 20 == 0 && t >= 220) {
            for (Entity e : mc.level.entitiesForRendering()) if (e instanceof ItemEntity it) {
                double[] at = VehicleLayout.local(truck.position(), truck.getYRot(), it.position());
                Vettura.LOGGER.info("fixes: t {} truck x {} {} km/h; {} at x {} y {} z {}, in the truck's frame {} {} {}",
                    t, f(truck.getX()), f(kmh(truck)), it.getItem(), f(it.getX()), f(it.getY()), f(it.getZ()),
                    f(at[0]), f(at[1]), f(at[2]));
            }
        }
        // Until t 480 the job keeps sampling; after that it logs one RESULT line for each item id
        // that frame has seen.
        if (t < 480) return false;
        for (var e : MOST.entrySet()) Vettura.LOGGER.info(
            "fixes: RESULT carried item {}: {} frames, its place in the truck moved at most {} from the first, {} from frame to frame",
            mc.level.getEntity(e.getKey()) instanceof ItemEntity it ? it.getItem() : "gone", frames, f(e.getValue()[0]), f(e.getValue()[1]));
        return true;
    }

    private static void shot(Minecraft mc, String name) {
        // Screenshot.grab saves the image into the screenshots folder under the game directory;
        // its status message is thrown away.
        Screenshot.grab(mc.gameDirectory, "vettura_fixes_" + name + ".png", mc.getMainRenderTarget(), msg -> {});
    }

    /** Runs {@code what} on the server's copy of the truck, on whichever level it is in. */
    private static void onServer(Minecraft mc, Consumer<PickupTruckEntity> what) {
        IntegratedServer server = mc.getSingleplayerServer();
        // The id is read on the client thread now, so the queued task looks for this job's
        // vehicle.
        int id = truckId;
        server.execute(() -> {
            for (ServerLevel l : server.getAllLevels())
                if (l.getEntity(id) instanceof PickupTruckEntity e) what.accept(e);
        });
    }

    private static double up(PickupTruckEntity truck) {
        // Rotates the unit up vector by the body's orientation and keeps its y: 1 when upright, 0
        // on its side, -1 upside down.
        return truck.orientation(1F, new org.joml.Quaternionf())
            .transform(new org.joml.Vector3f(0, 1, 0)).y;
    }

    private static boolean flip(Minecraft mc, Job j, PickupTruckEntity truck) {
        int s = t - 150;
        // The name carries the angle, so flip_181 and flip_182 write separate files.
        String name = "flip_" + (int) j.grade;
        // 182 is the run where the player is taken out of the seat before the recovery.
        boolean foot = j.grade == 182;
        if (s == 0) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            onServer(mc, e -> {
                // Tips the body by at most 180 degrees. For 181 it also lays two-high stone walls
                // from x -4 to 8 at z offsets -2 and 2 from the line, so the walls hem in the
                // overturned body.
                e.devTip(Math.min(180, j.grade));
                // Stone walls on both sides of the truck.
                if (j.grade == 181) for (int x = -4; x < 9; x++) for (int y = 0; y < 2; y++) for (int dz : new int[]{-2, 2})
                    e.level().setBlock(new net.minecraft.core.BlockPos(x, GROUND + y, j.z + dz),
                        net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            });
        }
        // Fifty ticks after the tip the rider is taken off and moved one block lower in x and
        // three higher in z, so the recovery is tried on foot.
        if (s == 50 && foot) onServer(mc, e -> {
            if (e.getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer p) {
                p.stopRiding();
                p.teleportTo(e.getX() - 1, e.getY(), e.getZ() + 3);
            }
        });
        // Samples at s 2, 17, 32 and so on up to 107 while the body settles.
        if (s < 110 && s % 15 == 2) Vettura.LOGGER.info("fixes: {} tick {}: up {}, y {}",
            name, s, f(up(truck)), f(truck.getY()));
        if (s == 110) {
            Vettura.LOGGER.info("fixes: {} before: up {}, at {} {} {}, prompt for it {}",
                name, f(up(truck)), f(truck.getX()), f(truck.getY()), f(truck.getZ()), truck.flipped());
            shot(mc, name + "_before");
        }
        // The recover key is pressed through KeyMapping.set and held for 30 ticks, from s 115 to
        // 145, with a shot taken in the middle of the hold.
        if (s == 115) net.minecraft.client.KeyMapping.set(VehicleRecover.KEY.getKey(), true);
        if (s == 125) shot(mc, name + "_held");
        if (s == 145) net.minecraft.client.KeyMapping.set(VehicleRecover.KEY.getKey(), false);
        // The final state, including whether the engine runs, is logged 45 ticks after the key is
        // released.
        if (s < 190) return false;
        Vettura.LOGGER.info("fixes: RESULT {} after: up {}, at {} {} {}, engine {}",
            name, f(up(truck)), f(truck.getX()), f(truck.getY()), f(truck.getZ()), truck.engineRunning());
        shot(mc, name + "_after");
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        return true;
    }

    private static boolean roll(Minecraft mc, Job j, PickupTruckEntity truck) {
        int s = t - 150;
        // The name is built from the side and the part of the type after its colon:
        // roll_left_765lt for steer -1 with mclaren_765lt:765lt.
        String name = "roll_" + (j.grade < 0 ? "left_" : "right_") + j.type.substring(j.type.indexOf(':') + 1);
        if (s == 0) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            onServer(mc, e -> e.devTip(180));
        }
        // From here the steering is held to one side until the truck is back on its wheels.
        if (s == 90) { shot(mc, name + "_before"); steer = (float) j.grade; }
        if (s > 90 && s % 6 == 0 && steer != 0) Vettura.LOGGER.info(
            "fixes: {} tick {}: up {}, at {} {} {}", name, s - 90, f(up(truck)), f(truck.getX()), f(truck.getY()), f(truck.getZ()));
        // Shots at s 96, 102 and so on up to 126, six in all, taken while the steer is still held.
        if (s > 90 && s % 6 == 0 && steer != 0 && s < 130) shot(mc, name + "_" + (s - 90));
        // An up value above 0.9 means the up vector is within about 26 degrees of vertical. From
        // then on steer is 0, and the logging and the shots stop.
        if (steer != 0 && up(truck) > 0.9) {
            Vettura.LOGGER.info("fixes: {} on its wheels after {} ticks", name, s - 90);
            steer = 0;
        }
        // If the vehicle never came back onto its wheels by s 220, the steer is cleared here
        // before the result.
        if (s < 220) return false;
        steer = 0;
        Vettura.LOGGER.info("fixes: RESULT {}: up {}, at {} {} {}, body {} %",
            name, f(up(truck)), f(truck.getX()), f(truck.getY()), f(truck.getZ()), truck.damage());
        shot(mc, name + "_after");
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        return true;
    }

    /**
     * Ghost-run measurements, reset at that run's first scripted tick.
     */
    private static double otherMoved, slowest;
    private static Vec3 otherAt;
    private static boolean through;

    /**
     * Returns the first vehicle, other than the driven one, that is within 8 blocks of the player
     * in z, so a vehicle on a strip 20 blocks away is never picked.
     */
    private static PickupTruckEntity other(Minecraft mc) {
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof PickupTruckEntity o && o.getId() != truckId
                && Math.abs(o.getZ() - mc.player.getZ()) < 8) return o;
        return null;
    }

    /**
     * A second truck, with a villager riding it, stands in the lane ahead; the driven truck runs
     * into it with the lamp switch 26 turned on (grade 1) or not. Logs how far the other was pushed
     * and the slowest speed while level with it.
     */
    private static boolean ghost(Minecraft mc, Job j, PickupTruckEntity truck) {
        int s = t - 150;
        if (s == 0) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            otherAt = null;
            // Starting this high means any speed measured while the two are level replaces it; it
            // stays 1e9 in the log if they never come level.
            slowest = 1e9;
            otherMoved = 0;
            through = false;
            // The other truck, fuelled, in the lane ahead.
            onServer(mc, e -> {
                // Spawned on the line at x 14, 11.5 blocks ahead of the driven vehicle's x 2.5,
                // facing the same way.
                PickupTruckEntity o = PickupTruckEntity.create((ServerLevel) e.level(),
                    new Vec3(14, GROUND + 0.1, j.z + 0.5), -90);
                o.setFuel(o.tank());
                e.level().addFreshEntity(o);
                // A villager riding it, when a player drives this truck.
                net.minecraft.server.level.ServerPlayer driver = (net.minecraft.server.level.ServerPlayer)
                    e.getControllingPassenger();
                net.minecraft.world.entity.npc.Villager villager =
                    net.minecraft.world.entity.EntityType.VILLAGER.create(e.level());
                // The villager is created either way, but it is only added and seated when a
                // player controls the driven vehicle.
                if (villager != null && driver != null) {
                    villager.moveTo(o.getX(), o.getY(), o.getZ(), 0, 0);
                    e.level().addFreshEntity(villager);
                    villager.startRiding(o, true);
                }
            });
            // The lamp switch is toggled on the client before the approach starts.
            if (j.grade > 0) VehicleDriving.lampSwitch(26);
        }
        PickupTruckEntity o = other(mc);
        // Until the other vehicle reaches the client the job waits, and it gives up after s 100.
        if (o == null) return s > 100;
        // Its place at s 50, once it has settled, is the reference for how far it gets pushed.
        if (s == 50) otherAt = o.position();
        if (s == 55) shot(mc, "ghost_" + (int) j.grade + "_near");
        if (s == 60) drive = true;
        if (s >= 60 && otherAt != null) {
            // While the two are level: the slowest speed, and how far the other has been pushed.
            double gap = o.getX() - truck.getX();
            // Being within 3 blocks in x on either side counts as level.
            if (gap < 3 && gap > -3) slowest = Math.min(slowest, kmh(truck));
            otherMoved = Math.max(otherMoved, o.position().distanceTo(otherAt));
            // The through shot is taken once, on the first tick the gap drops under 3, including
            // once the driven vehicle is past.
            if (gap < 3 && !through) { through = true; shot(mc, "ghost_" + (int) j.grade + "_through"); }
        }
        if (s < 180) return false;
        Vettura.LOGGER.info(
            "fixes: RESULT ghost {}: shown {}, the other moved {}, slowest by it {} km/h, now at x {} {} km/h, shader pack {}",
            j.grade > 0, truck.ghost(), f(otherMoved), f(slowest), f(truck.getX()), f(kmh(truck)),
            com.ixrebex.vettura.client.render.ShaderCompat.currentPackLabel());
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        int gone = o.getId();
        // The other vehicle is discarded on the server thread once the result is logged.
        onServer(mc, e -> { if (e.level().getEntity(gone) instanceof PickupTruckEntity x) x.discard(); });
        return true;
    }

    /**
     * Drives with the slip forced high while the truck is tipped three times, then checks every
     * skid mark piece near the line against the surface under it and shoots the marks from outside.
     */
    private static Vec3 tippedAt = Vec3.ZERO;

    private static boolean skid(Minecraft mc, Job j, PickupTruckEntity truck) {
        int s = t - 150;
        // Throttle goes on and SkidMarks.devSlip is set for the run; both are put back at s 230.
        if (s == 0) { mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK); SkidMarks.devSlip = 9; drive = true; }
        if (s == 75) tippedAt = truck.position();
        // Tips of 35, -35 and 70 degrees at s 75, 120 and 165, 45 ticks apart; on every other tick
        // tip is 0 and nothing is sent.
        double tip = s == 75 ? 35 : s == 120 ? -35 : s == 165 ? 70 : 0;
        if (tip != 0) onServer(mc, e -> e.devTip(tip));
        // Each shot comes 10 ticks after a tip.
        if (s == 85 || s == 130 || s == 175) shot(mc, "skid_" + (int) (j.grade * 100) + "_" + s);
        if (s == 230) {
            SkidMarks.devSlip = 0; drive = false;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            // The marks are checked while the player is still in the seat.
            marks(mc, j);
            // The player gets out and stands beside where the first tip was, looking at the marks.
            Vec3 at = tippedAt;
            onServer(mc, e -> {
                if (e.getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer p) {
                    p.stopRiding();
                    // The player is placed two blocks back in x from the first tip, one block up
                    // and four to the side of the line, facing yaw -90 with pitch 25, looking
                    // downward.
                    p.teleportTo(p.serverLevel(), at.x - 2, at.y + 1, j.z + 4, -90, 25);
                }
            });
        }
        if (s == 260) shot(mc, "skid_" + (int) (j.grade * 100) + "_marks");
        return s > 270;
    }

    private static void marks(Minecraft mc, Job j) {
        try {
            // Reads a static field of SkidMarks by name through reflection. Any reflection failure
            // is rethrown unchecked and caught at the end, which logs a warning instead of a
            // result.
            java.util.function.Function<String, Object> of = n -> {
                try { var f = SkidMarks.class.getDeclaredField(n); f.setAccessible(true); return f.get(null); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
            };
            double[] x = (double[]) of.apply("X"), y = (double[]) of.apply("Y"), z = (double[]) of.apply("Z");
            float[] sx = (float[]) of.apply("SX"), sy = (float[]) of.apply("SY"), sz = (float[]) of.apply("SZ");
            // prev[i] is the index of the piece before piece i, and negative when there is none.
            int[] prev = (int[]) of.apply("PREV");
            int count = (int) of.apply("count");
            int pieces = 0, high = 0, lean = 0, steep = 0;
            double mostHigh = 0, mostLean = 0, mostSteep = 0;
            com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld world =
                new com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld(mc.level, null);
            com.ixrebex.vettura.vehicle.physics.VehicleWorld.Ground g =
                new com.ixrebex.vettura.vehicle.physics.VehicleWorld.Ground();
            for (int i = 0; i < count; i++) {
                // A piece with no predecessor has no direction, so it is skipped; so is any piece
                // more than 9 blocks in z from the line.
                if (prev[i] < 0 || Math.abs(z[i] - j.z) > 9) continue;
                pieces++;
                // Counted pieces that have no surface between half a block above and four blocks
                // below them are left out of the height and angle figures.
                if (!world.surface(x[i], z[i], y[i] + 0.5, y[i] - 4, g)) continue;
                Vec3 up = new Vec3(g.nx, g.ny, g.nz);
                Vec3 across = new Vec3(sx[i], sy[i], sz[i]).normalize();
                Vec3 way = new Vec3(x[i] - x[prev[i]], y[i] - y[prev[i]], z[i] - z[prev[i]]).normalize();
                // h is the height off the surface. a is the tilt of the across direction out of
                // the surface plane and b the tilt of the travel direction, each the asin of its
                // dot product with the surface normal; a dot of 0.174 gives 10 degrees. Math.min
                // keeps a rounding excess above 1 out of asin.
                double h = Math.abs(y[i] - g.height);
                double a = Math.toDegrees(Math.asin(Math.min(1, Math.abs(across.dot(up)))));
                double b = Math.toDegrees(Math.asin(Math.min(1, Math.abs(way.dot(up)))));
                // Thresholds: 0.05 blocks off the surface, 10 degrees across, 20 degrees along.
                if (h > 0.05) high++;
                if (a > 10) lean++;
                if (b > 20) steep++;
                mostHigh = Math.max(mostHigh, h);
                mostLean = Math.max(mostLean, a);
                mostSteep = Math.max(mostSteep, b);
            }
            Vettura.LOGGER.info("fixes: RESULT skid {} %: {} pieces; over 5 cm off the surface {} (most {} m), leaning across over 10 degrees {} (most {}), along over 20 {} (most {})",
                j.grade * 100, pieces, high, f(mostHigh), lean, f(mostLean), steep, f(mostSteep));
        } catch (IllegalStateException e) {
            Vettura.LOGGER.warn("fixes: skid", e);
        }
    }

    /**
     * The chase camera: shot at its defaults, with the chase view screen open, and with the view
     * moved through the client config; the defaults are then put back.
     */
    private static boolean chase(Minecraft mc, PickupTruckEntity truck) {
        int s = t - 150;
        ModConfigSpec c = VetturaClientConfig.SPEC;
        if (s == 0) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        if (s == 20) shot(mc, "chase_default");
        if (s == 21) mc.setScreen(new com.ixrebex.vettura.client.camera.ChaseViewScreen(null));
        if (s == 40) shot(mc, "chase_screen");
        // The config values are written only once the client config spec is loaded.
        if (s == 41 && c.isLoaded()) {
            VetturaClientConfig.CHASE_DISTANCE.set(8.0);
            VetturaClientConfig.CHASE_HEIGHT.set(2.4);
            VetturaClientConfig.CHASE_PITCH.set(22.0);
            VetturaClientConfig.CHASE_SIDE.set(1.5);
        }
        if (s == 80) shot(mc, "chase_moved");
        // At s 81, right after the moved shot, the four values go back to 5.5, 1.7, 10 and 0, and
        // the screen is closed.
        if (s == 81 && c.isLoaded()) {
            VetturaClientConfig.CHASE_DISTANCE.set(5.5);
            VetturaClientConfig.CHASE_HEIGHT.set(1.7);
            VetturaClientConfig.CHASE_PITCH.set(10.0);
            VetturaClientConfig.CHASE_SIDE.set(0.0);
            mc.setScreen(null);
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        }
        return s > 90;
    }

    /**
     * Screenshots of the settings screen, scrolled down, its second form, and the action wheel
     * held open at a fixed aim.
     */
    private static boolean ui(Minecraft mc) {
        int s = t - 150;
        if (s == 0) mc.setScreen(new com.ixrebex.vettura.client.VetturaSettingsScreen(null));
        if (s == 10) shot(mc, "ui_settings");
        // Scrolls the open screen by -10 at mid-width and y 100, so the second shot shows the
        // lower part.
        if (s == 11) mc.screen.mouseScrolled(mc.getWindow().getGuiScaledWidth() / 2.0, 100, 0, -10);
        if (s == 20) shot(mc, "ui_settings_down");
        // The extra true argument opens the screen's second form.
        if (s == 21) mc.setScreen(new com.ixrebex.vettura.client.VetturaSettingsScreen(null, true));
        if (s == 30) shot(mc, "ui_rules");
        if (s == 31) {
            mc.setScreen(null);
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            // Sets the fixed aim for the wheel to the offsets -12 and -30 before the camera shot
            // at s 45.
            com.ixrebex.vettura.client.vehicle.VehicleActionWheel.devX = -12;
            com.ixrebex.vettura.client.vehicle.VehicleActionWheel.devY = -30;
        }
        if (s == 45) shot(mc, "ui_wheel");
        if (s == 46) {
            com.ixrebex.vettura.client.vehicle.VehicleActionWheel.devX = Double.NaN;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        }
        return s > 50;
    }

    /** Pose pass: screenshots taken in the current inventory opening, and which opening it is. */
    private static int shots, phase;

    private static boolean pose(Minecraft mc, Job j, PickupTruckEntity truck) {
        int s = t - 150;
        // Survival mode for the inventory shots; it is set back to creative at s 171.
        if (s == 0) { phase = 0; mode(mc, net.minecraft.world.level.GameType.SURVIVAL); }
        // The inventory is opened three times: standing, driving, and driving seen from behind.
        if (s == 60) drive = true;
        if (s == 120) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        // The inventory opens at s 5, 80 and 140 and closes at s 50, 110 and 170. Each opening
        // resets the shot and frame counts, so frame takes up to six shots per phase.
        if (s == 5 || s == 80 || s == 140) {
            shots = 0; frames = 0; phase++;
            mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        }
        if (s == 50 || s == 110 || s == 170) mc.setScreen(null);
        if (s == 171) { mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); mode(mc, net.minecraft.world.level.GameType.CREATIVE); }
        return s >= 180;
    }

    /**
     * Sets the game mode on the server thread, looking the player up there by UUID.
     */
    private static void mode(Minecraft mc, net.minecraft.world.level.GameType mode) {
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> server.getPlayerList().getPlayer(id).setGameMode(mode));
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();
        PickupTruckEntity truck = truck(mc);
        // Nothing is sampled while the game is paused, so the item stats don't count frozen
        // frames.
        if (truck == null || job >= JOBS.size() || mc.isPaused()) return;
        // Partial tick for this frame, so positions are interpolated the same way they are drawn.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Every frame: each carried item's place in the truck's frame, against its first and last.
        if (JOBS.get(job).kind.equals("items") && t >= 232) {
            frames++;
            Vec3 at = truck.getPosition(pt);
            float yaw = truck.getViewYRot(pt);
            for (Entity e : mc.level.entitiesForRendering()) if (e instanceof ItemEntity it
                && (it.getItem().is(net.minecraft.world.item.Items.DIAMOND)
                    || it.getItem().is(net.minecraft.world.item.Items.APPLE)
                    || it.getItem().is(net.minecraft.world.item.Items.BREAD))) {
                // Each item's place in the vehicle's interpolated frame; only the first two of the
                // three components enter the distances.
                double[] p = VehicleLayout.local(at, yaw, it.getPosition(pt));
                // The first sample of an id becomes its reference. LAST falls back to the current
                // place, so the first step is 0.
                double[] a = FIRST.computeIfAbsent(it.getId(), k -> p);
                double[] b = LAST.getOrDefault(it.getId(), p);
                double[] m = MOST.computeIfAbsent(it.getId(), k -> new double[2]);
                // For example, a first place of (0.0, 0.5) and a current place of (0.3, 0.9) give
                // 0.5 from the first.
                m[0] = Math.max(m[0], Math.hypot(p[0] - a[0], p[1] - a[1]));
                m[1] = Math.max(m[1], Math.hypot(p[0] - b[0], p[1] - b[1]));
                LAST.put(it.getId(), p);
            }
        }
        // While the inventory is open during a pose run, every seventh frame is grabbed, up to six
        // per opening. Files are named by the type with ':' replaced, then the phase and the shot
        // number.
        if (JOBS.get(job).kind.equals("pose") && mc.screen instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen
            && ++frames % 7 == 0 && shots < 6)
            Screenshot.grab(mc.gameDirectory, String.format("vettura_fixes_%s_%d_%d.png",
                JOBS.get(job).type.replace(':', '_'), phase, shots++), mc.getMainRenderTarget(), msg -> {});
    }

    /** Server side: clears this job's strip and lays its road. */
    private static void build(ServerPlayer p, Job j) {
        if (p == null) return;
        // The other kinds use the grade field for other things, so their strips are laid flat.
        double grade = j.kind.equals("grade") || j.kind.equals("pose") || j.kind.equals("skid") ? j.grade : 0;
        ServerLevel level = p.serverLevel();
        if (p.getVehicle() != null) p.stopRiding();
        // The player waits at x 4, three blocks above the road and 12 to the side of the line,
        // while the strip is rebuilt.
        p.teleportTo(level, 4, GROUND + 3, j.z + 12, -90, 0);
        // The previous job's vehicle is removed if it is in this level.
        if (level.getEntity(truckId) instanceof PickupTruckEntity gone) gone.discard();
        // Clears every non-air block from GROUND up to GROUND + 16 across the strip, 13 blocks
        // wide. Flag 2 sends the change to clients without neighbour updates.
        for (int x = -10; x < LONG; x++) for (int z = j.z - 6; z <= j.z + 6; z++)
            for (int y = GROUND + 16; y >= GROUND; y--) {
                net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, y, z);
                if (!level.getBlockState(at).isAir())
                    level.setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            }
        // Entities left here by earlier jobs are logged and removed; players stay.
        for (Entity e : level.getEntities((Entity) null,
            new AABB(-20, GROUND - 5, j.z - 9, LONG, GROUND + 30, j.z + 9))) {
            if (e instanceof net.minecraft.world.entity.player.Player) continue;
            Vettura.LOGGER.info("fixes: left here before: {} at {} {} {}",
                e.getType().getDescriptionId(), f(e.getX()), f(e.getY()), f(e.getZ()));
            e.discard();
        }
        for (int x = -10; x < LONG; x++) for (int z = j.z - 6; z <= j.z + 6; z++) {
            // Picks the road block's y. The slope starts at x 20, and the -0.125 lets heights run
            // up to about 288 before the block moves up a level. With grade 0.03 at x 30 the rise
            // is 0.3, ceil(0.175) is 1 and y is GROUND. A flat strip gets y GROUND - 1 with
            // heights of 256, or GROUND - 2 with 512 when high.
            int y = GROUND + (int) Math.ceil(grade * Math.max(0, x - 20) - 0.125) - (j.high ? 2 : 1);
            int[] h = new int[4];
            int unit = j.old ? 16 : 1;
            for (int k = 0; k < 4; k++) {
                // Corner heights in 1/256 of a block above the block's base; corners 1 and 2 take
                // the rise one block further on in x. At x 30 with grade 0.03 the corners get 77
                // and 84; an old strip rounds to multiples of 16, which gives 80 for both.
                double want = GROUND + grade * Math.max(0, x + ((k == 1 || k == 2) ? 1 : 0) - 20) - y;
                h[k] = (int) Math.round(want * 256.0 / unit) * unit;
            }
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, y, z);
            // The block is placed first so that its block entity exists before the shape is set.
            level.setBlock(at, com.ixrebex.vettura.registry.VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), 2);
            if (level.getBlockEntity(at)
                instanceof com.ixrebex.vettura.road.RoadShapeBlockEntity road) {
                road.set(new com.ixrebex.vettura.road.RoadShape(h, new float[0]),
                    net.minecraft.world.level.block.Blocks.GRAY_CONCRETE.defaultBlockState());
                // Old save: heights in steps of 16/256, reloaded from NBT without the "Fine" key.
                if (j.old) {
                    net.minecraft.nbt.CompoundTag data = road.saveWithoutMetadata(level.registryAccess());
                    data.remove("Fine");
                    road.loadWithComponents(data, level.registryAccess());
                    // The reloaded data is sent to clients with an explicit block update.
                    level.sendBlockUpdated(at, road.getBlockState(), road.getBlockState(), 2);
                }
            }
        }
    }

    /** Server side: spawns the job's vehicle fuelled, gives the player its key and seats the player. */
    private static void put(ServerPlayer p, Job j) {
        if (p == null) return;
        ServerLevel level = p.serverLevel();
        VehicleType vt = VehicleType.byId(ResourceLocation.parse(j.type));
        // The spawn point is 1.5 blocks short of the player's waiting x, on the line's centre and
        // 0.1 above the road, facing yaw -90, toward +x.
        Vec3 at = new Vec3(2.5, GROUND + 0.1, j.z + 0.5);
        // The T15, or a type that is not registered, uses the pickup's own entity.
        boolean t15 = vt == null || vt == VehicleType.T15;
        // The T15 and unknown types use the pickup's own factory; any other type uses the general
        // vehicle entity and then gets its type set.
        PickupTruckEntity e = t15 ? PickupTruckEntity.create(level, at, -90)
            : PickupTruckEntity.create(VetturaEntities.VEHICLE.get(), level, at, -90);
        if (!t15) e.setVehicleType(vt);
        else if (!j.type.equals("vettura:pickup_t15"))
            Vettura.LOGGER.warn("fixes: no vehicle {}", j.type);
        // Filled to a full tank so the runs never stop for lack of fuel.
        e.setFuel(e.tank());
        e.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        level.addFreshEntity(e);
        p.getInventory().add(VehicleKeyItem.forVehicle(e.getUUID(), e.vehicleType()));
        // The player is seated in seat 0.
        e.sit(p, 0);
        // The id is written last, once the entity exists on the server, so client lookups find it
        // from the next tick on.
        truckId = e.getId();
    }
}
