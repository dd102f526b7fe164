/*
 * Each server tick, finds the living bodies the truck's boxes touch and hits those it is closing
 * on fast enough. The tick method works out the truck's speed and gathers the nearby bodies. For
 * each body it gets a closing speed from the horizontal direction out of the centre of mass, the
 * velocity of the truck's point at the body, and the body's own movement. The hit method turns
 * that closing speed into damage through the Numbers table and into a throw. The LAST map enforces
 * a per-body cooldown. THROWN and BUMPED hold entries only during the hurt call, so that thrown
 * and bump can read them from inside it.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A truck running into living things: the damage is read off the closing speed, and the
 * body is thrown by the closing speed and the truck's mass against its own.
 */
public final class VehicleImpact {
    /**
     * The hit method looks this type up with getHolderOrThrow, so it must exist in the level's
     * damage type registry or every hit throws.
     */
    public static final ResourceKey<DamageType> VEHICLE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("vettura", "vehicle"));

    /** The game time each body was last hit, for the cooldown. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** The bodies whose hit, slower than the knock speed, is being dealt. */
    private static final Set<UUID> BUMPED = new HashSet<>();

    /** Which way and how hard a body is thrown, held while its hit is being dealt. */
    private static final Map<UUID, Vec3> THROWN = new HashMap<>();

    /** The tuning; speeds are in metres a second. */
    static final class Numbers {
        /** The slowest closing speed that hits. */
        final double minSpeed = 0.8;
        /// Below this closing speed a hit is a bump.
        final double knockSpeed = 1.5;

        /// How far beyond its boxes the truck reaches.
        final double inflate = 0.15;
        /// And how much further for every metre a second.
        final double inflatePerSpeed = 0.03;

        /// Scales the throw.
        final double throwFactor = 1.2;
        /// Upward throw for every metre a second of closing speed.
        final double lift = 0.15;
        /// The most upward throw there is.
        final double liftMax = 3.0;
        /// The truck's mass.
        final double mass = 1450.0;
        /// A body's mass per cubic block of its bounding box.
        final double density = 108.0;

        /// Ticks before the same body can be hit again.
        final long cooldown = 10;

        /** Closing speed in, damage out of 100 out. */
        final double[][] damage = {
                {0.8, 0.5},
                {1.5, 1.0},
                {3.0, 4.0},
                {5.6, 15.0},
                {8.3, 36.0},
                {11.1, 62.0},
                {13.9, 90.0},
                {16.7, 120.0},
        };

        /**
         * Draws straight lines between the table's points, stays flat below the first point and
         * extends past the last. At 4.3 m/s the result is 4 + 1.3/2.6 × 11 = 9.5. At 19.5 m/s,
         * which is 2.8 past the last point at a rate of 30 per 2.8, the result is 150.
         */
        double damageAt(double speed) {
            if (speed <= damage[0][0]) return damage[0][1];
            for (int i = 1; i < damage.length; i++) {
                if (speed <= damage[i][0]) {
                    return damage[i - 1][1] + (speed - damage[i - 1][0])
                            / (damage[i][0] - damage[i - 1][0]) * (damage[i][1] - damage[i - 1][1]);
                }
            }
            // Past the last point, at the rate between the last two.
            int n = damage.length;
            return damage[n - 1][1] + (speed - damage[n - 1][0])
                    * (damage[n - 1][1] - damage[n - 2][1]) / (damage[n - 1][0] - damage[n - 2][0]);
        }
    }

    private static final VehicleImpact.Numbers NUMBERS = new VehicleImpact.Numbers();

    private VehicleImpact() {
    }

    /**
     * A zero velocity never beats the physics' own, so this form always uses the physics'
     * velocity.
     */
    static void tick(PickupTruckEntity truck, VehiclePhysics physics) {
        tick(truck, physics, 0.0, 0.0);
    }

    /**
     * Hits the living things the truck's boxes touch. The horizontal velocity is the larger of
     * the physics' own and the one given.
     */
    static void tick(PickupTruckEntity truck, VehiclePhysics physics, double wasX, double wasZ) {
        if (!(truck.level() instanceof ServerLevel level)) return;

        VehicleImpact.Numbers c = NUMBERS;
        double vx = physics.v.x;
        double vz = physics.v.z;
        // Both horizontal components are taken as a pair from whichever velocity is faster; the
        // two are never mixed.
        if (wasX * wasX + wasZ * wasZ > vx * vx + vz * vz) {
            vx = wasX;
            vz = wasZ;
        }

        double linear = Math.sqrt(vx * vx + physics.v.y * physics.v.y + vz * vz);
        // Spin counts as speed too, as though three metres out.
        double speed = linear + physics.w.length() * 3.0;
        if (Boolean.getBoolean("vettura.dev.flatout")
                && truck.tickCount % 20 == 0
                && truck.getControllingPassenger() != null) {
            Vettura.LOGGER.info("impact: the server's physics has it at {} m/s, checked at {} m/s",
                    String.format("%.1f", physics.v.length()), String.format("%.1f", linear));
        }
        // This gate uses the speed that includes spin. A truck standing still but turning at 0.3
        // rad/s counts as 0.9 m/s and goes on, while the reach uses the linear speed alone.
        if (speed < c.minSpeed) return;

        long now = level.getGameTime();
        // Every 200 ticks, entries older than the cooldown are dropped; between these sweeps the
        // map only grows.
        if (now % 200 == 0) {
            // Forget the bodies whose cooldown has run out.
            LAST.values().removeIf(t -> now - t > c.cooldown);
        }

        // At 10 m/s the reach is 0.15 + 0.3 = 0.45 blocks. It widens the bounds for the search and
        // each box for the touch test.
        double reach = c.inflate + linear * c.inflatePerSpeed;
        List<AABB> boxes = truck.collisionBoxes();
        AABB area = truck.collisionBounds().inflate(reach);
        for (var e : level.getEntities(truck, area, e -> e instanceof LivingEntity
                && e.isAlive() && !e.isSpectator()
                && !truck.passesThrough(e))) {
            LivingEntity body = (LivingEntity) e;
            // Creative and spectator players are never hit, and while the truck is a ghost no
            // player is hit; other bodies still are.
            if (body instanceof Player p && (p.isCreative() || p.isSpectator()
                    || truck.ghost())) continue;
            if (truck.insideBody(body)) continue;

            boolean touches = false;
            for (AABB b : boxes) {
                if (b.inflate(reach).intersects(body.getBoundingBox())) {
                    touches = true;
                    break;
                }
            }
            if (!touches) continue;

            Long last = LAST.get(body.getUUID());
            // With a cooldown of 10, a body hit at tick 100 can next be hit at tick 110.
            if (last != null && now - last < c.cooldown) continue;

            // The normal is horizontal, from the centre of mass to the body.
            Vector3d com = physics.com;
            double nx = body.getX() - com.x;
            double nz = body.getZ() - com.z;
            double n = Math.sqrt(nx * nx + nz * nz);
            // A body almost straight above or below the centre of mass gives no horizontal
            // direction, so it is skipped.
            if (n < 1e-3) continue;
            nx /= n;
            nz /= n;
            // The velocity of the truck's point at the body's middle height.
            double rx = body.getX() - com.x;
            double ry = body.getY() + body.getBbHeight() * 0.5 - com.y;
            double rz = body.getZ() - com.z;
            // These are the x and z parts of the truck's velocity plus the spin crossed with the
            // offset from the centre of mass.
            double px = vx + (physics.w.y * rz - physics.w.z * ry);
            double pz = vz + (physics.w.x * ry - physics.w.y * rx);
            // Relative to the body's own movement, which for a player is not counted.
            Vec3 own = (body instanceof Player) ? Vec3.ZERO
                    : body.getDeltaMovement().scale(20.0);
            // Delta movement is in blocks a tick, so times 20 it becomes metres a second. The
            // closing speed is the relative velocity along the normal: a truck point at 5 m/s
            // straight at a body backing off at 2 m/s gives 3. A body pulling away faster gives a
            // negative value and is skipped.
            double closing = (px - own.x) * nx + (pz - own.z) * nz;

            if (Boolean.getBoolean("vettura.dev.flatout") && closing < c.minSpeed) {
                Vettura.LOGGER.info("impact: {} touched but closing only {} m/s (its point {} {},"
                                + " the body's own {} {}, toward it {} {})",
                        body.getType().getDescriptionId(), String.format("%.1f", closing),
                        String.format("%.1f", px), String.format("%.1f", pz),
                        String.format("%.1f", own.x), String.format("%.1f", own.z),
                        String.format("%.2f", nx), String.format("%.2f", nz));
            }
            if (closing < c.minSpeed) continue;

            // The time is stored before the hit, so the cooldown holds even if the hurt is
            // refused.
            LAST.put(body.getUUID(), now);
            hit(level, truck, body, closing, nx, nz);
        }
    }

    private static void hit(ServerLevel level, PickupTruckEntity truck, LivingEntity body,
                            double closing, double nx, double nz) {
        VehicleImpact.Numbers c = NUMBERS;
        double health = c.damageAt(closing);

        // The body's mass, from the size of its box.
        double m = body.getBbWidth() * body.getBbWidth() * body.getBbHeight() * c.density;
        // A 0.6 by 0.6 by 1.8 box gives about 70 kg. At 10 m/s closing the outward throw is 1.2 ×
        // 10 × 1450/1520, about 11.4 m/s, and the lift is min(3, 1.5) = 1.5 m/s. Heavier bodies
        // are thrown less.
        double out = c.throwFactor * closing * c.mass / (c.mass + m);
        double up = Math.min(c.liftMax, c.lift * closing);
        Vec3 thrown = new Vec3(nx * out, up, nz * out);

        LivingEntity driver = truck.getControllingPassenger();
        // The truck is the direct source and the driver, when there is one, is the cause; with no
        // driver the truck is both.
        DamageSource source = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(VEHICLE),
                truck, driver != null ? driver : truck);

        // Set before the blow, so the hurt can read them.
        THROWN.put(body.getUUID(), thrown);
        if (closing < c.knockSpeed) BUMPED.add(body.getUUID());
        boolean took = false;
        double asked = health;
        boolean alive = false;
        float was = 0;
        try {
            // The table's 0 to 100 scale becomes game health points at one fifth, so 100 is 20
            // points. The truck records the same amount only when the hurt was taken.
            took = health > 0 && body.hurt(source, (float) (health / 5.0));
            if (took) truck.damage().ranDown((float) (health / 5.0));
            // Read for the dev log.
            alive = body.isAlive();
            was = body.getHealth();
        } finally {
            THROWN.remove(body.getUUID());
            BUMPED.remove(body.getUUID());
        }

        if (Boolean.getBoolean("vettura.dev.flatout")) {
            Vettura.LOGGER.info(
                    "impact: {} at {} m/s closing, {} of 100 asked ({} vanilla points), taken {}, "
                            + "its health now {}, alive {}",
                    body.getType().getDescriptionId(), String.format("%.1f", closing),
                    String.format("%.0f", asked), String.format("%.1f", asked / 5.0),
                    took, was, alive);
        }

        // The sound plays on every hit, whether the damage was taken or not, at a pitch between
        // 0.95 and 1.05.
        level.playSound(null, body.getX(), body.getY(), body.getZ(), VetturaSounds.BODY_FALL.get(),
                SoundSource.PLAYERS, 1.0F, 0.95F + body.getRandom().nextFloat() * 0.1F);

        if (!body.isAlive()) return;
        // The throw is in metres a second, movement in blocks a tick.
        body.setDeltaMovement(thrown.scale(0.05));
        // The hurtMarked flag makes the server send the new movement to clients.
        body.hurtMarked = true;
        body.hasImpulse = true;
    }

    /** Whether the body is being hurt by a hit slower than the knock speed. */
    public static boolean bump(Entity body) {
        // True only inside the hurt call of a hit whose closing speed is below the knock speed,
        // because hit adds the entry just before that call and removes it just after.
        return BUMPED.contains(body.getUUID());
    }

    /** The throw of a body while its hit is being dealt, or null. */
    @Nullable
    public static Vec3 thrown(Entity body) {
        return THROWN.get(body.getUUID());
    }
}
