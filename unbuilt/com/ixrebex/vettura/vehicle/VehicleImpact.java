/*
 * Strikes living bodies that a moving truck touches, once per physics tick on the server. tick
 * picks the faster of the current and an earlier horizontal velocity, gathers bodies touching the
 * truck's collision boxes grown by a speed-dependent reach, and works out each one's closing speed
 * from the truck's linear and spin velocity at that body. hit turns that speed into damage and a
 * throw, deals the damage, charges the truck, plays a sound and sets the body's velocity. The
 * static maps are shared by all trucks: LAST holds a per-body cooldown, while THROWN and BUMPED
 * are filled only for the duration of the hurt call so code reacting to the damage can read them.
 */
package com.ixrebex.vettura.vehicle;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A moving vehicle striking living things: damage, a throw and a sound, from the
 * physics' own velocity.
 */
public final class VehicleImpact {

    /** Damage type of being struck by a vehicle. */
    public static final ResourceKey<DamageType> VEHICLE = ResourceKey.create(Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("vettura", "vehicle"));

    /** Game time of each body's last hit, for the cooldown. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /** The throw velocity of a body while it is being hurt; removed again in a finally. */
    private static final Map<UUID, Vec3> THROWN = new HashMap<>();

    /** Bodies struck below the knock speed, while they are being hurt. */
    private static final Set<UUID> BUMPED = new HashSet<>();

    /** Tuning of impacts. */
    static final class Numbers {
        /* Below this speed nothing is struck. */
        final double minSpeed = 0.8;
        /* Below this closing speed a hit is only a bump. */
        final double knockSpeed = 1.5;
        /* How far the collision boxes are grown to find touching bodies. */
        final double inflate = 0.15;
        // the reach grows with speed by this much per metre a second
        final double inflatePerSpeed = 0.03;
        /* Scale of the horizontal throw against the closing speed. */
        final double throwFactor = 1.2;
        /* Upward throw per metre a second of closing speed. */
        final double lift = 0.15;
        /* Upper limit of the upward throw. */
        final double liftMax = 3.0;
        /* Mass of the truck. */
        final double mass = 1450.0;
        /* Mass of a body per unit of width * width * height of its bounding box. */
        final double density = 108.0;
        /* Ticks before the same body can be struck again. */
        final long cooldown = 10L;

        /* Closing speed in metres a second against damage out of a hundred. */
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
         * Linear interpolation in the table: 4.3 m/s lies between 3.0 and 5.6, so 4.0 + (1.3 /
         * 2.6) * 11.0 = 9.5. At or below 0.8 it is 0.5.
         */
        double damageAt(double speed) {
            if (speed <= damage[0][0]) return damage[0][1];
            for (int i = 1; i < damage.length; i++) {
                if (speed <= damage[i][0]) {
                    return damage[i - 1][1]
                        + (speed - damage[i - 1][0]) / (damage[i][0] - damage[i - 1][0])
                        * (damage[i][1] - damage[i - 1][1]);
                }
            }
            /* Past the last point the last slope carries on rather than holding flat. */
            int n = damage.length;
            // Past 16.7 the slope is 30 / 2.8, so 20 m/s gives about 120 + 3.3 * 10.71 = 155.4.
            return damage[n - 1][1] + (speed - damage[n - 1][0])
                * (damage[n - 1][1] - damage[n - 2][1]) / (damage[n - 1][0] - damage[n - 2][0]);
        }
    }

    private static final Numbers NUMBERS = new Numbers();

    private VehicleImpact() {}

    /**
     * A zero start velocity never beats the current one, so only the current velocity is used.
     */
    static void tick(PickupTruckEntity v, VehiclePhysics p) { tick(v, p, 0, 0); }

    /**
     * Strikes every living thing the truck touches this tick. `vxStart`/`vzStart` is a
     * horizontal velocity from earlier in the tick, used when it is faster than the
     * current one.
     */
    static void tick(PickupTruckEntity v, VehiclePhysics p, double vxStart, double vzStart) {
        if (!(v.level() instanceof ServerLevel level)) {
            return;
        }
        Numbers n = NUMBERS;
        double vx = p.v.x;
        double vz = p.v.z;
        // Compares squared speeds; the faster pair of components is kept.
        if (vxStart * vxStart + vzStart * vzStart > vx * vx + vz * vz) {
            vx = vxStart;
            vz = vzStart;
        }
        // The chosen x and z combined with the current vertical velocity.
        double horizontal = Math.sqrt(vx * vx + p.v.y * p.v.y + vz * vz);

        // spin counts toward the speed checked against the threshold
        double speed = horizontal + p.w.length() * 3.0;
        // Development logging only when the system property is set, every 20 ticks and only with a
        // driver.
        if (Boolean.getBoolean("vettura.dev.flatout") && v.tickCount % 20 == 0 && v.getControllingPassenger() != null) {
            com.ixrebex.vettura.Vettura.LOGGER.info("impact: the server's physics has it at {} m/s, checked at {} m/s",
                String.format("%.1f", p.v.length()), String.format("%.1f", horizontal));
        }
        if (speed < n.minSpeed) {
            return;
        }
        long now = level.getGameTime();
        // Every 200 ticks entries older than the cooldown are dropped; they no longer block
        // anything, so this only keeps the map small.
        if (now % 200 == 0) {
            LAST.values().removeIf(t -> now - t > n.cooldown);
        }

        // At 10 m/s the reach is 0.15 + 10 * 0.03 = 0.45.
        double reach = n.inflate + horizontal * n.inflatePerSpeed;
        List<net.minecraft.world.phys.AABB> boxes = v.collisionBoxes();
        // The overall bounds select candidates; each box is tested afterwards.
        net.minecraft.world.phys.AABB area = v.collisionBounds().inflate(reach);
        for (Entity e : level.getEntities(v, area,
            e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && !v.passesThrough(e))) {
            LivingEntity body = (LivingEntity) e;
            /* Creative and spectating players, and bodies inside the truck, are not struck. */
            if ((body instanceof net.minecraft.world.entity.player.Player p2 && (p2.isCreative() || p2.isSpectator())
                    || v.insideBody(body))) {
                continue;
            }

            net.minecraft.world.phys.AABB box = body.getBoundingBox();
            boolean touches = false;
            for (net.minecraft.world.phys.AABB b : boxes) {
                if (b.inflate(reach).intersects(box)) {
                    touches = true;
                    break;
                }
            }
            if (!touches) continue;
            // LAST is shared by all trucks, so a body struck by one truck is skipped by every
            // truck for the next ten ticks.
            Long last = LAST.get(body.getUUID());
            if (last != null && now - last < n.cooldown) {
                continue;
            }
            /* Horizontal direction from the centre of mass to the body. */
            Vector3d com = p.com;
            double rx = body.getX() - com.x;
            double rz = body.getZ() - com.z;
            double len = Math.sqrt(rx * rx + rz * rz);
            // A body straight above or below the centre of mass has no horizontal direction and is
            // skipped.
            if (len < 0.001) {
                continue;
            }
            rx /= len;
            rz /= len;
            /* The truck's velocity at the body's middle, v + w x r, not only its
               linear velocity. */
            double rvx = body.getX() - com.x;
            // The lever arm reaches to the body's mid-height.
            double rvy = body.getY() + body.getBbHeight() * 0.5 - com.y;
            double rvz = body.getZ() - com.z;
            Vector3d w = p.w;
            // The x and z components of w x r added to the linear velocity.
            double px = vx + (w.y * rvz - w.z * rvy);
            double pz = vz + (w.x * rvy - w.y * rvx);
            /* A player's own movement is not taken off the closing speed. */
            Vec3 own = body instanceof net.minecraft.world.entity.player.Player ? Vec3.ZERO
                : body.getDeltaMovement().scale(20.0);
            // Relative velocity projected on the direction to the body: a point velocity of (5, 0)
            // toward a still body in direction (0.6, 0.8) closes at 3.0.
            double closing = (px - own.x) * rx + (pz - own.z) * rz;
            if (Boolean.getBoolean("vettura.dev.flatout")) {
                if (closing < n.minSpeed) {
                    com.ixrebex.vettura.Vettura.LOGGER.info("impact: {} touched but closing only {} m/s (its point {} {}, the body's own {} {}, toward it {} {})",
                        body.getType().getDescriptionId(), String.format("%.1f", closing), String.format("%.1f", px), String.format("%.1f", pz),
                        String.format("%.1f", own.x), String.format("%.1f", own.z), String.format("%.2f", rx), String.format("%.2f", rz));
                }
            }
            // The cooldown is recorded only for bodies actually struck, so a glancing touch does
            // not start it.
            if (closing < n.minSpeed) {
                continue;
            }
            LAST.put(body.getUUID(), now);
            hit(level, v, body, closing, rx, rz);
        }
    }

    /** Hurts and throws a struck body; (rx, rz) is the horizontal direction to throw it in. */
    private static void hit(ServerLevel level, PickupTruckEntity truck, LivingEntity body, double closing,
                            double rx, double rz) {
        Numbers n = NUMBERS;
        double damage = n.damageAt(closing);
        /* The body's mass from the size of its bounding box. */
        double m = body.getBbWidth() * body.getBbWidth() * body.getBbHeight();
        double brought = n.density * m;
        /* The throw shrinks as the body's mass grows against the truck's. */
        double out = n.throwFactor * closing * n.mass / (n.mass + brought);
        double up = Math.min(n.liftMax, n.lift * closing);
        Vec3 thrown = new Vec3(rx * out, up, rz * out);
        /* The driver, if any, is named as the one dealing the damage. */
        LivingEntity driver = truck.getControllingPassenger();
        // The truck is the direct cause; the driver, or the truck without one, is named as the
        // causing entity.
        DamageSource source = new DamageSource(
            level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(VEHICLE),
            truck, driver != null ? driver : truck);
        /* Readable through thrown() and bump() while the damage is being dealt. */
        THROWN.put(body.getUUID(), thrown);
        if (closing < n.knockSpeed) {
            BUMPED.add(body.getUUID());
        }
        try {
            /* Damage out of a hundred, dealt as a fifth of it in vanilla points. */
            boolean took = damage > 0 && body.hurt(source, (float) (damage / 5.0));
            if (took) {
                // The truck is charged only when the body actually accepted the damage.
                truck.damage().ranDown((float) (damage / 5.0));
            }
            if (Boolean.getBoolean("vettura.dev.flatout")) {
                com.ixrebex.vettura.Vettura.LOGGER.info("impact: {} at {} m/s closing, {} of 100 asked ({} vanilla points), taken {}, its health now {}, alive {}",
                    body.getType().getDescriptionId(), String.format("%.1f", closing),
                    String.format("%.0f", damage), String.format("%.1f", damage / 5.0), took,
                    body.getHealth(), body.isAlive());
            }
        } finally {
            THROWN.remove(body.getUUID());
            BUMPED.remove(body.getUUID());
        }
        // Played whether or not the damage was taken, for every nearby player.
        level.playSound(null, body.getX(), body.getY(), body.getZ(),
            VetturaSounds.BODY_FALL.get(), net.minecraft.sounds.SoundSource.PLAYERS,
            1.0f, 0.95f + body.getRandom().nextFloat() * 0.1f);
        /* A body that died is not thrown. */
        if (!body.isAlive()) {
            return;
        }
        /* Metres a second to blocks a tick. */
        body.setDeltaMovement(thrown.scale(0.05));
        // Flags the changed velocity so it is sent to the client.
        body.hurtMarked = true;
        body.hasImpulse = true;
    }

    /** Whether the body is being hurt by a hit below the knock speed. */
    public static boolean bump(Entity body) {
        // True only during the hurt call of a hit below 1.5 m/s closing.
        return BUMPED.contains(body.getUUID());
    }

    @org.jetbrains.annotations.Nullable
    public static Vec3 thrown(Entity body) {
        // Null outside the hurt call of a hit.
        return THROWN.get(body.getUUID());
    }
}
