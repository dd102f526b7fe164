/*
 * Runs a scripted gun test on the server and reports each result as a PASS or FAIL log line.
 * register arms it only when the marker file exists, and hooks the server tick and TACZ's
 * block-hit event. tick counts ticks to drive a fixed schedule: set-up at tick 60, aiming at 75,
 * then from 120 one shot every 30 ticks and a check 6 ticks after each. Static fields carry the
 * before-shot snapshots from the firing tick to the checking tick. After five steps, or at the
 * tick-450 timeout, it checks the vehicle's save data, logs the totals and halts the server.
 */
package com.ixrebex.vettura.compat.tacz;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.init.ModDamageTypes;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <p>Shoots a parked {@link PickupTruckEntity} with three riders from a TACZ gun, five shots in
 * turn, and checks what each shot broke. Runs only when the {@code vettura_taczcheck_server} file
 * is in the game directory, and stops the server when done.</p>
 */
final class TaczServerCheck {
    private static final ResourceLocation GUN = ResourceLocation.fromNamespaceAndPath("tacz", "ak47");

    /**
     * Ticks since register, starting at 1 on the first handled tick; every scheduled action is
     * keyed to this value.
     */
    private static int ticks;
    /**
     * Running tallies updated by check and reported in the final log line.
     */
    private static int pass;
    private static int fail;

    /**
     * Index of the current shot, 0 to 4; target and the check switch both read it.
     */
    private static int step;
    private static PickupTruckEntity truck;
    private static ArmorStand shooter;
    private static final List<Mob> riders = new ArrayList<>();
    /**
     * Snapshots taken on the firing tick and compared on the checking tick: truck damage from
     * state, rider health from healths, and the bullet-hole count.
     */
    private static float[] before;
    private static float[] health;
    private static int holes;
    /**
     * Set when the current shot did not fire, so its check tick only moves step on.
     */
    private static boolean misfired;
    /**
     * Set only after register finds the marker file; TaczVehicleHits reads it through on() to
     * decide whether to log gun hits.
     */
    private static boolean on;

    private TaczServerCheck() {} 

    static boolean on() {
        return on;
    }

    static void register() {
        // Without the marker file this returns before any listener is added, so nothing else in
        // the class ever runs.
        if (!Files.exists(FMLPaths.GAMEDIR.get().resolve("vettura_taczcheck_server"))) return;
        on = true;
        VehicleDamage.gunDebug = true;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, TaczServerCheck::tick);
        NeoForge.EVENT_BUS.addListener(AmmoHitBlockEvent.class, e -> Vettura.LOGGER
                .info("TaczCheck bullet hit block {} at {}", e.getState(), e.getHitResult().getLocation()));
        Vettura.LOGGER.info("TaczCheck armed");
    }

    /**
     * Each call counts exactly one pass or one fail.
     */
    private static void check(boolean ok, String what) {
        if (ok) pass++; else fail++;
        Vettura.LOGGER.info("TaczCheck {} {}", ok ? "PASS" : "FAIL", what);
    }

    /** The truck's damage now: body, the four tyres, then the front, rear, left and right panes. */
    private static float[] state() {
        // Index layout of the result: 0 is the body, 1 to 4 are tyres 0 to 3, and 5 to 8 are the
        // panes, so the checks read index 1 for tyre 0 and index 7 for the left pane.
        var d = truck.damage();
        return new float[] { d.body(), d.tyre(0), d.tyre(1), d.tyre(2), d.tyre(3), d.glass(VehicleDamage.Pane.FRONT),
                d.glass(VehicleDamage.Pane.REAR), d.glass(VehicleDamage.Pane.LEFT), d.glass(VehicleDamage.Pane.RIGHT) };
    }

    private static float[] healths() {
        var h = new float[riders.size()];
        // Entries follow the riders list order, so index 0 is the first villager spawned and index
        // 2 is the third.
        for (int i = 0; i < h.length; i++) h[i] = riders.get(i).getHealth();
        return h;
    }

    private static String fmt(float[] a) {
        var b = new StringBuilder();
        // Locale.ROOT forces a dot as the decimal separator whatever the default locale; for
        // example {1, 0.5f} gives "1.000 0.500" after trimming the trailing space.
        for (float f : a) b.append(String.format(Locale.ROOT, "%.3f ", f));
        return b.toString().trim();
    }

    private static ShootResult fire(Vec3 at) {
        var eye = shooter.getEyePosition();
        var d = at.subtract(eye);
        // Yaw follows Minecraft's convention: a target along +x gives atan2(-1, 0) = -90 degrees.
        // Pitch is negative when the target is above, so d = (0, 1, 1) gives pitch -45.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // The stand is turned to face the target, and shoot also receives the same angles as
        // suppliers.
        shooter.setYRot(yaw);
        shooter.setYHeadRot(yaw);
        shooter.setXRot(pitch);
        // The caller treats any result other than SUCCESS as a failed shot.
        return IGunOperator.fromLivingEntity(shooter).shoot(() -> pitch, () -> yaw);
    }

    /** Where each shot of the run aims, reading the truck's live spec. */
    private static Vec3 target(int s) {
        var spec = truck.spec();
        return switch (s) {
            // Aims at wheel 0's hub, built from the live spec's hub position and radius; check 0
            // treats this wheel as the left front tyre.
            case 0 -> truck.point(-spec.hubZ[0], spec.hubX[0], spec.wheelRadius[0]);
            case 1 -> truck.point(1.7, -0.75, 0.75); // the body
            case 2 -> truck.point(0.2, -0.8, 1.45); // the left pane
            // Aims at the middle of the tank box lengthwise, 0.06 above its bottom y0, so that the
            // hole lies below the fuel surface and check 4 can expect a leak.
            case 4 -> {
                var t = truck.damage().tankBox();
                yield truck.point((t.f0() + t.f1()) / 2.0, t.r0(), t.y0() + 0.06);
            }
            // Covers step 3, aiming at the third rider 55% of the way up its bounding box.
            default -> riders.get(2).position().add(0, riders.get(2).getBbHeight() * 0.55, 0);
        };
    }

    private static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var level = server.overworld();
        ticks++;
        try {
            // Set-up runs once: it clears the area, builds the truck, spawns the riders, then
            // builds and arms the shooter.
            if (ticks == 60) {
                var spawn = level.getSharedSpawnPos();
                // Removes any truck, villager or armour stand within 48 blocks of spawn, so the
                // entities found later are only the ones spawned here.
                for (var e : level.getEntities((Entity) null, new AABB(spawn).inflate(48),
                        e -> e instanceof PickupTruckEntity || e instanceof Villager || e instanceof ArmorStand))
                    e.discard();
                // y is the first free height at spawn. A 21 by 21 stone floor is laid at y - 1,
                // with five layers of air cleared above it.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
                for (int dx = -10; dx <= 10; dx++)
                    for (int dz = -10; dz <= 10; dz++) {
                        level.setBlockAndUpdate(new BlockPos(spawn.getX() + dx, y - 1, spawn.getZ() + dz),
                                Blocks.STONE.defaultBlockState());
                        for (int dy = 0; dy < 5; dy++)
                            level.setBlockAndUpdate(new BlockPos(spawn.getX() + dx, y + dy, spawn.getZ() + dz),
                                    Blocks.AIR.defaultBlockState());
                    }
                truck = PickupTruckEntity.create(level, new Vec3(spawn.getX() + 0.5, y, spawn.getZ() + 0.5), 0);
                level.addFreshEntity(truck);
                // The tank is filled to capacity so the tank shot has fuel to leak.
                truck.setFuel(truck.tank());
                // Three villagers with no AI are forced onto the truck. Their order in riders
                // fixes which index the later health checks read.
                for (int i = 0; i < 3; i++) {
                    var m = EntityType.VILLAGER.create(level);
                    m.setPos(truck.position());
                    m.setNoAi(true);
                    level.addFreshEntity(m);
                    m.startRiding(truck, true);
                    riders.add(m);
                }
                for (var part : truck.getParts())
                    Vettura.LOGGER.info("TaczCheck part box {}", part.getBoundingBox());
                Vettura.LOGGER.info("TaczCheck truck box {}", truck.getBoundingBox());
                // The seatOf(m) >= 0 guard keeps a rider with no seat from indexing seats with -1.
                for (var m : riders) Vettura.LOGGER.info("TaczCheck rider {} seat {} cab {}", m.getId(),
                        truck.seatOf(m), truck.seatOf(m) >= 0 && truck.layout().seats[truck.seatOf(m)].cab());
                // The shooter: an armour stand holding the gun in its main hand.
                shooter = EntityType.ARMOR_STAND.create(level);
                shooter.setPos(truck.point(0.4, -4.5, 0)); // beside the truck
                // Without gravity the stand stays where it was placed, so its eye position, and
                // every aim computed from it, stays fixed.
                shooter.setNoGravity(true);
                level.addFreshEntity(shooter);
                // The gun is built with 30 rounds and one already in the barrel; the operator data
                // is initialised before the gun is drawn.
                var gun = GunItemBuilder.create().setId(GUN).setAmmoCount(30).setAmmoInBarrel(true)
                        .build(level.registryAccess());
                shooter.setItemInHand(InteractionHand.MAIN_HAND, gun);
                var op = IGunOperator.fromLivingEntity(shooter);
                op.initialData();
                op.draw(() -> shooter.getMainHandItem());
                check(!gun.isEmpty(), "gun built: " + gun);
            }
            // Aiming starts 45 ticks before the first shot.
            if (ticks == 75) IGunOperator.fromLivingEntity(shooter).aim(true);
            // Shots are spaced by t = ticks - 120. Step 0 fires at tick 120 and is checked at 126,
            // step 1 fires at 150 and is checked at 156, and so on up to step 4 at 240 and 246.
            if (ticks >= 120 && step < 5) {
                int t = ticks - 120;
                if (t % 30 == 0) {
                    // The snapshots are taken before firing, so the check six ticks later compares
                    // against the state just before this shot.
                    before = state();
                    health = healths();
                    holes = truck.holes().all().size();
                    // Log what the line of fire meets: the first block and the truck's box.
                    var eye = shooter.getEyePosition();
                    var aimAt = target(step);
                    // The ray runs three times the distance to the target, so it passes beyond the
                    // aim point. The log then shows the first colliding block and where the ray
                    // meets the truck's box.
                    var clip = level.clip(new ClipContext(eye, eye.add(aimAt.subtract(eye)
                            .scale(3)), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, shooter));
                    Vettura.LOGGER.info("TaczCheck shot {} eye {} block {} {} truck box clip {}", step, eye,
                            clip.getBlockPos(), clip.getLocation(),
                            truck.getBoundingBox().clip(eye, eye.add(aimAt.subtract(eye).scale(3))));
                    var r = fire(aimAt);
                    Vettura.LOGGER.info("TaczCheck shot {} at {}: {}", step, target(step), r);
                    // A shot that does not fire is recorded as a failure, and its check tick only
                    // moves step on.
                    if (r != ShootResult.SUCCESS) {
                        check(false, "shot " + step + " fired: " + r);
                        misfired = true;
                    }
                } else if (t % 30 == 6 && misfired) {
                    misfired = false;
                    step++;
                } else if (t % 30 == 6) {
                    var after = state();
                    var h = healths();
                    Vettura.LOGGER.info("TaczCheck shot {} state {} -> {}, riders {} -> {}", step, fmt(before),
                            fmt(after), fmt(health), fmt(h));
                    switch (step) {
                        case 0 -> {
                            // Compares tyre 0 (index 1) with the body (index 0).
                            check(after[1] < before[1] && after[0] == before[0],
                                    "tyre shot: the left front tyre took it, not the body");
                            check(truck.holes().all().size() == holes, "tyre shot: no bullet hole");
                        }
                        case 1 -> {
                            check(after[0] < before[0] && after[1] == before[1] && after[7] == before[7],
                                    "body shot: the body took it");
                            var all = truck.holes().all();
                            // The newest hole is the last one in the list, and it must not be a
                            // glass hole.
                            check(all.size() == holes + 1 && !all.get(all.size() - 1).glass(),
                                    "body shot: a bullet hole in the metal " + (all.isEmpty() ? ""
                                            : all.get(all.size() - 1)));
                        }
                        case 2 -> {
                            check(after[7] < before[7], "window shot: the left pane took it");
                            var all = truck.holes().all();
                            // The check expects a pane hole's kind to be the pane's ordinal plus
                            // one.
                            check(all.size() == holes + 1
                                    && all.get(all.size() - 1).kind() == VehicleDamage.Pane.LEFT.ordinal() + 1,
                                    "window shot: a bullet hole in the left pane");
                            check(h[0] < health[0], "window shot: the driver behind it was hurt");
                            var last = riders.get(0).getLastDamageSource();
                            // A bullet-tagged last damage source shows the rider was hurt through
                            // the gun's own hurt event, redirected by the truck's damage model.
                            check(last != null && last.is(ModDamageTypes.BULLETS_TAG),
                                    "window shot: through the gun's own hit (" + last + ")");
                            check(h[1] == health[1], "window shot: the other cab rider untouched");
                        }
                        case 3 -> {
                            check(h[2] < health[2], "bed shot: the bed rider was hurt");
                            check(after[0] == before[0], "bed shot: the body untouched");
                        }
                        default -> {
                            var tank = truck.damage().tankHoles();
                            check(tank.size() == 1, "tank shot: a hole in the fuel tank " + tank);
                            // The isEmpty guard keeps get(0) from running on an empty list.
                            check(!tank.isEmpty() && truck.damage().jetSpeed(tank.get(0)) > 0.0,
                                    "tank shot: below the surface it leaks, "
                                            + (tank.isEmpty() ? 0.0 : truck.damage().jetSpeed(tank.get(0))) + " m/s, fuel "
                                            + truck.fuel());
                        }
                    }
                    step++;
                }
            }
            // Tick 450 is a timeout; a normal run finishes its last check at tick 246.
            if (step >= 5 || ticks > 450) {
                // Bullet holes and tank holes must be written with the vehicle's save data.
                if (truck != null) {
                    var tag = new CompoundTag();
                    truck.saveWithoutId(tag);
                    // List type 10 is the NBT compound tag. At least two holes are expected, one
                    // from the body shot and one from the window shot.
                    int n = tag.getCompound("Holes").getList("List", 10).size();
                    check(n == truck.holes().all().size() && n >= 2, "holes saved with the vehicle: " + n);
                    // At least one tank hole is expected, from the tank shot.
                    int k = tag.getCompound("Damage").getList("TankHoles", 10).size();
                    check(k == truck.damage().tankHoles().size() && k >= 1,
                            "tank holes saved with the vehicle: " + k);
                }
                Vettura.LOGGER.info("TaczCheck done: {} passed, {} failed", pass, fail);
                server.halt(false);
                step = 99; // stop further checks
                // Moves ticks far below every scheduled value, so the set-up, aiming and shooting
                // steps do not match again.
                ticks = Integer.MIN_VALUE;
            }
        } catch (RuntimeException e) {
            // Any runtime exception counts as one more failure and stops the server.
            Vettura.LOGGER.error("TaczCheck FAIL exception", e);
            fail++;
            server.halt(false);
            ticks = Integer.MIN_VALUE;
        }
    }
}
