/*
 * Runs after each client tick and turns every wheel's ground contact and slip into particles, for
 * each pickup truck within 48 blocks of the camera. The player's particle setting scales all
 * counts. Each truck has two pieces of state in weak maps: one wetness value that eases toward the
 * rain falling on it, and three floats per wheel that packWheel hands to the spray renderer. spray
 * zeroes those floats at the start of each truck's tick, so a wheel that stops throwing water
 * reports nothing on the next frame.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.fx.ColdMistParticle;
import com.ixrebex.vettura.client.rain.RainRenderer;
import com.ixrebex.vettura.registry.VetturaParticles;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Everything a truck's tires throw, driven by the same slip that writes the skid marks.
 *
 * <ul>
 *   <li>Wetness follows the rain over the truck, rising and falling at a fixed rate per tick.
 *   <li>On loose ground, rolling and slipping wheels throw chips of the block and, when not wet,
 *       a puff of dust in its colour.
 *   <li>On a wet grip surface every wheel throws drops and mist, and its sheet is stored for the renderer.
 *   <li>On a dry grip surface a hard slide gives off tire smoke.
 * </ul>
 *
 * Blocks are judged by what sits under the wheel. A wheel not touching the ground sprays nothing
 * and lifts its skid mark.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class TruckSpray {
    /**
     * Compared squared against distanceToSqr: 48 × 48 = 2304.
     */
    private static final double RANGE = 48.0;

    /**
     * Tread speed in blocks per second, above the 1 b/s threshold, for full rolling: roll =
     * (|spin| − 1) / 13, so 14 b/s gives roll 1.
     */
    private static final double ROLL_FULL = 13.0;
    /**
     * spin01 = slip / 5, capped at 1.5, so a slip of 7.5 b/s already hits the cap.
     */
    private static final double SLIP_FULL = 5.0;
    /** Loose material per tick at full slip, and the share of it that carries the block's colour. */
    private static final double CHIPS = 0.9;
    /**
     * On grass the dust rate is scaled again by 0.4, giving 0.7 × 0.4 = 0.28 puffs per unit of
     * amount.
     */
    private static final double DUST = 0.7;

    /** Mist puffs per wheel per tick on a wet road at full wet. */
    private static final double MIST = 1.2;
    /** Drops thrown per tick by one wheel on a wet road, at full wet. */
    private static final double DROPS = 9.0;

    /**
     * Smoke puffs per wheel per tick at full smoke amount, which is reached 6 b/s of slip past
     * SMOKE_SLIP.
     */
    private static final double SMOKE = 3.0;
    /**
     * Smoke amount is (slip − 4) / 6, so a slip of 7 gives 0.5 and then 3 × 0.5 = 1.5 puffs per
     * tick at full density.
     */
    private static final double SMOKE_SLIP = 4.0;

    /** Largest change in wetness per tick, both wetting and drying. */
    private static final float WET_EASE = 0.02f;

    /**
     * Used in place of the block's map colour whenever the surface counts as grass.
     */
    private static final int GRASS_DUST = 0x86684A;

    /** Where the drops leave the tread, in degrees around the wheel. */
    private static final double FROM_ANGLE = 15.0;
    /**
     * Angle 0 is the contact point straight below the hub and 90 is level with the hub behind it,
     * since water() places a drop at hub + back·r·sin a − up·r·cos a.
     */
    private static final double TO_ANGLE = 95.0;
    /** Cap on a drop's upward speed, blocks per second. */
    private static final double UP_MAX = 3.5;

    /** How wet each truck is right now, 0 dry to 1 soaked. WeakHashMap: gone with the entity. */
    private static final Map<PickupTruckEntity, float[]> WET = new WeakHashMap<>();

    /** Per wheel, last tick's sheet for the renderer: intensity, throwing direction along the
     *  chassis, and tread speed. */
    private static final Map<PickupTruckEntity, float[]> PACK = new WeakHashMap<>();

    private TruckSpray() {}

    /**
     * Returns early with no level, no camera entity or a paused game, so wetness, marks and
     * particles all stand still while paused.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Entity camera = mc.getCameraEntity();
        if (level == null || camera == null || mc.isPaused()) return;

        // MINIMAL makes every count zero, yet spray still runs, so wetness and skid marks keep
        // updating.
        double density = switch (mc.options.particles().get()) {
            case ALL -> 1.0;
            case DECREASED -> 0.4;
            case MINIMAL -> 0.0;
        };

        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof PickupTruckEntity truck && truck.distanceToSqr(camera) < RANGE * RANGE) {
                spray(truck, level, density);
            }
        }
    }

    /**
     * Does one truck's tick: it eases wetness, then for each wheel finds the block under it,
     * updates the skid mark and picks one of three effects from the surface and the wetness.
     */
    private static void spray(PickupTruckEntity truck, ClientLevel level, double density) {
        RandomSource random = level.random;
        // Velocity in blocks per second: the position change since last tick times 20 ticks per
        // second.
        double vx = (truck.getX() - truck.xo) * 20.0;
        double vz = (truck.getZ() - truck.zo) * 20.0;

        // Forward and sideways axes of the chassis frame, in world space.
        Vec3 fwd = truck.frameDirection(1, 0, 0, 1f);
        Vec3 right = truck.frameDirection(0, 1, 0, 1f);
        // Signed speed along the chassis, positive forward; lateral is the unsigned sideways
        // speed.
        double along = vx * fwd.x + vz * fwd.z;
        double lateral = Math.abs(vx * right.x + vz * right.z);

        // A truck seen for the first time starts dry, so one that enters range in rain wets up
        // gradually.
        float[] wet = WET.computeIfAbsent(truck, t -> new float[1]);

        float[] pack = PACK.get(truck);
        // Zeroed before the wheel loop, so any wheel that skips or is not on a wet grip surface
        // this tick leaves intensity 0.
        if (pack != null) Arrays.fill(pack, 0f);

        // Did the sky wet the truck: what it sees above it, right now.
        BlockPos roof = BlockPos.containing(truck.getX(), truck.getY() + 2.5, truck.getZ());
        // Rain counts only if it reaches a point 2.5 blocks above the truck's origin.
        float raining = level.isRainingAt(roof) ? level.getRainLevel(1f) : 0f;
        // Moves by at most 0.02 per tick, so going from dry to a rain level of 1 takes 50 ticks,
        // 2.5 seconds.
        wet[0] += Mth.clamp(raining - wet[0], -WET_EASE, WET_EASE);

        // The truck's own motion per tick, inherited by what it throws.
        Vec3 carry = new Vec3(vx / 20.0, 0.0, vz / 20.0);

        // Reused for every wheel; p.move below shifts it down, and the next wheel's set resets it.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double[][] wheels = TruckSounds.wheels(truck);
        for (int i = 0; i < wheels.length; i++) {
            double[] w = wheels[i];
            // A point 0.05 below the wheel's contact point in the chassis frame.
            Vec3 under = truck.framePoint(w[0], w[1], -0.05, 1f);
            p.set(Mth.floor(under.x), Mth.floor(under.y), Mth.floor(under.z));
            BlockState s = level.getBlockState(p);
            // A block with no collision shape is judged by the one below, and p is left there, so
            // the later map colour comes from that lower block.
            if (s.getCollisionShape(level, p).isEmpty()) s = level.getBlockState(p.move(0, -1, 0));
            // Not touching solid ground: no mark and no spray, and no stale mark hanging after it.
            if (s.isAir() || !s.getFluidState().isEmpty() || !SkidMarks.touches(truck, level, i)) {
                // Air, fluid or a wheel not touching the ground lifts the mark and skips this
                // wheel.
                SkidMarks.lift(truck, i);
                continue;
            }

            // Tread speed: the wheel spin's change over one tick, times 20, times this wheel's
            // radius. A change of 0.5 with radius 0.4 gives 0.5 × 20 × 0.4 = 4.
            double spin = (truck.wheelSpin(i, 1f) - truck.wheelSpin(i, 0f)) * 20f
                    * truck.spec().wheelRadius[i];
            // Combines the forward mismatch and the sideways speed: spin 10, along 7, lateral 4
            // gives √(9 + 16) = 5, which is full slip.
            double slip = Math.sqrt((spin - along) * (spin - along) + lateral * lateral);
            // A positive devSlip overrides both values for driven wheels only.
            if (SkidMarks.devSlip > 0 && truck.spec().driven[i]) {
                spin = along + SkidMarks.devSlip;
                slip = SkidMarks.devSlip;
            }
            // The mark fades as slip falls, which is why it is written before the early-out below.
            SkidMarks.wheel(truck, level, i, TruckSounds.surface(s) == 0, wet[0], slip, fwd);

            // roll is 0 up to 1 b/s of tread speed and reaches 1 at 14 b/s.
            double roll = Mth.clamp((Math.abs(spin) - 1) / ROLL_FULL, 0, 1);
            // A skid barely throws; a hard slide does.
            double spin01 = Mth.clamp(slip / SLIP_FULL, 0, 1.5);
            // A wheel is skipped when its tread speed is at most 1 b/s and its slip is at most 1
            // b/s (spin01 0.2).
            if (roll <= 0 && spin01 <= 0.2) continue;

            // Throws opposite to the tread's motion once the tread speed is above 0.3, otherwise
            // opposite to the truck's motion; with both at zero it falls back to −1.
            double dir = Math.abs(spin) > 0.3 ? -Math.signum(spin) : -Math.signum(along);
            if (dir == 0) dir = -1;
            // Flattened to the horizontal and normalized, so chassis pitch does not tilt the
            // throw.
            Vec3 back = new Vec3(fwd.x * dir, 0, fwd.z * dir).normalize();

            // Just behind the wheel, low under the arch.
            Vec3 from = truck.framePoint(w[0] + dir * 0.32, w[1] + Math.signum(w[1]) * 0.04, 0.12, 1f);
            // Spin 10 with spin01 0.6 gives 0.08 + 0.14 + 0.024 = 0.244; spin counts only up to
            // 25, and the total is capped at 0.42.
            double throwSpeed = Math.min(0.42, 0.08 + 0.014 * Math.min(Math.abs(spin), 25) + 0.04 * spin01);

            // A nonzero surface takes the loose-ground branch; zero takes water, and otherwise
            // smoke.
            int surface = TruckSounds.surface(s);
            if (surface != 0) {
                boolean snow = s.is(BlockTags.SNOW);
                boolean grass = surface == 3;
                // Grass throws less while merely rolling.
                double amount = roll * (grass ? 0.35 : 1.0) + spin01;

                // Wet ground throws more chips and, unless it is snow, no dust.
                int chips = count(random, amount * CHIPS * density * (wet[0] > 0.3 ? 1.3 : 1.0));
                while (chips-- > 0) chip(level, random, s, from, back, right, carry, throwSpeed);

                // Dust only while wetness stays below 0.3, or on snow at any wetness.
                if (wet[0] < 0.3 || snow) {
                    // Snow uses a fixed colour; other blocks use the map colour at p, which may be
                    // the block below the wheel.
                    int rgb = grass ? GRASS_DUST : snow ? 0xF4F8FC : s.getMapColor(level, p).col;
                    int clouds = count(random, amount * DUST * density * (grass ? 0.4 : 1.0));
                    while (clouds-- > 0) {
                        // Passes half the throw speed, 25% pale, a life of 40–70 ticks and a size
                        // of 0.18–0.28, followed by growth, alpha, gravity, drag and swirl.
                        puff(random, from, back, carry, throwSpeed * 0.5, rgb, 0.25f, 40, 70, 0.18f, 0.28f, 3.2f, 0.16f, -0.0002, 0.93, 0.003);
                    }
                }
            } else if (wet[0] > 0.05) {
                // Water off a wet road: rolling throws some, slip adds more.
                double amount = wet[0] * Mth.clamp((Math.abs(spin) - 2) / 18.0, 0, 1) + wet[0] * spin01 * 0.5;
                // Stored for the renderer: intensity, direction and tread speed.
                PACK.computeIfAbsent(truck, t -> new float[36])[i * 3] = (float) Math.min(1.0, amount);
                // Three floats per wheel starting at i × 3: intensity capped at 1, dir as ±1 along
                // the chassis, and unsigned tread speed; the array fits 12 wheels.
                PACK.get(truck)[i * 3 + 1] = (float) dir;
                PACK.get(truck)[i * 3 + 2] = (float) Math.abs(spin);
                // Drops and mist only when the rain renderer draws spray.
                if (RainRenderer.drawsSpray()) {
                    // Without drawsSpray only the packed values are kept, and no drops or mist are
                    // made.
                    water(truck, level, random, i, dir, Math.abs(spin), amount, density, vx, vz);
                }
            } else if (slip > SMOKE_SLIP) {
                // A dry slide on a grip surface burns rubber: smoke instead of debris.
                double amount = Mth.clamp((slip - SMOKE_SLIP) / 6.0, 0, 1);
                // Smoke needs slip above 4 b/s on a grip surface with wetness at or below 0.05.
                smoke(truck, random, w, spin, vx, vz, fwd, count(random, amount * SMOKE * density));
            }
        }
    }

    /**
     * Drops and mist thrown behind a wheel turning on a wet road.
     */
    private static void water(PickupTruckEntity truck, ClientLevel level, RandomSource random, int wheel, double dir, double spin, double amount, double density, double vx, double vz) {
        // Rebuilds the wheel's frame here, tilted with the chassis, unlike the flattened back used
        // in spray.
        double[][] wheels = TruckSounds.wheels(truck);
        double[] w = wheels[wheel];
        double side = Math.signum(w[1]);
        double radius = truck.spec().wheelRadius[wheel];

        // Wheel axes in world space.
        Vec3 fwd = truck.frameDirection(1, 0, 0, 1f);
        Vec3 right = truck.frameDirection(0, 1, 0, 1f);
        Vec3 up = truck.frameDirection(0, 0, 1, 1f);
        Vec3 back = fwd.scale(dir);
        Vec3 hub = truck.framePoint(w[0], w[1], radius, 1f);
        // Road height just under the contact patch.
        double road = truck.framePoint(w[0], w[1], 0, 1f).y - 0.02;
        // Light is sampled one block above the hub and passed to every particle.
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(hub.x, hub.y + 1.0, hub.z));
        // Unlike spray's carry, this stays in blocks per second and is divided by 20 only when
        // each particle is emitted.
        Vec3 carry = new Vec3(vx, 0, vz);

        // Drops leave the tread on an arc behind the wheel and fly off along it.
        int drops = count(random, amount * DROPS * density);
        while (drops-- > 0) {
            // A uniform angle between 15° and 95° around the wheel.
            double a = Math.toRadians(FROM_ANGLE + (TO_ANGLE - FROM_ANGLE) * random.nextDouble());
            Vec3 at = hub.add(back.scale(radius * Math.sin(a)))
                    .add(up.scale(-radius * Math.cos(a)))
                    .add(right.scale(side * (0.08 + 0.06 * random.nextDouble())));
            // The tangent of the tread at angle a, so each drop leaves the way that point of the
            // tire is moving.
            Vec3 along = back.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            // 30–65% of tread speed along the tangent, plus the truck's velocity, plus an outward
            // sideways part of 3–13% of tread speed.
            Vec3 v = along.scale(spin * (0.30 + 0.35 * random.nextDouble()))
                    .add(carry)
                    .add(right.scale(side * spin * (0.03 + 0.10 * random.nextDouble())));
            // Only upward speed is capped; downward speed passes unchanged.
            double vy = Math.min(v.y, UP_MAX);
            float size = 0.004f + random.nextFloat() * 0.006f;
            float tint = 0.90f + 0.06f * random.nextFloat();
            // Velocities become per tick; each drop lives 10–19 ticks.
            RainRenderer.sprayDrop(at.x, at.y, at.z, v.x / 20.0, vy / 20.0, v.z / 20.0, size, tint, road, 10 + random.nextInt(10), light);
        }

        // Mist hanging behind the tire, drifting outward and up.
        int mist = count(random, amount * MIST * density);
        while (mist-- > 0) {
            // Just past the tire's back edge, around half the radius below the hub, and pushed
            // outward on the wheel's side.
            Vec3 at = hub.add(back.scale(radius + 0.10 + 0.25 * random.nextDouble()))
                    .add(up.scale(-radius * 0.5 + 0.30 * random.nextDouble()))
                    .add(right.scale(side * (0.05 + 0.15 * random.nextDouble())));
            Vec3 v = carry.scale(0.5 + 0.2 * random.nextDouble())
                    .add(back.scale(0.30 + 0.6 * random.nextDouble()))
                    .add(right.scale(side * 0.4 * random.nextDouble()))
                    .add(0, 0.15 + 0.25 * random.nextDouble(), 0);
            // Size 0.14–0.24, alpha between 0.052 and 0.13 rising with amount, a random rotation
            // up to 2π, a floor 0.05 above the road, and a life of 28–49 ticks.
            RainRenderer.sprayMist(at.x, at.y, at.z, v.x / 20.0, v.y / 20.0, v.z / 20.0,
                    0.14f + 0.10f * random.nextFloat(), (float)(0.13 * (0.4 + 0.6 * Math.min(1.0, amount))),
                    random.nextFloat() * 6.2831855f, road + 0.05, 28 + random.nextInt(22), light);
        }

    }

    /** Wheel contact + intensity + unit world direction + tread speed for the spray mesh: {xRel, yRel, zRel, amount, dx, dy, dz, speed}. */
    public static void packWheel(PickupTruckEntity truck, int wheel, float partialTick, Vec3 cam, float[] out) {
        // Cleared first, so a truck or wheel with no data returns all zeros.
        Arrays.fill(out, 0f);
        float[] p = PACK.get(truck);
        if (p == null || p[wheel * 3] <= 0f) return;
        double[] w = TruckSounds.wheels(truck)[wheel];
        // Interpolated with partialTick and given relative to the camera.
        Vec3 c = truck.framePoint(w[0], w[1], 0, partialTick);
        // Scales the chassis forward axis by the stored ±1, so the direction turns with the truck
        // between ticks.
        Vec3 d = truck.frameDirection(p[wheel * 3 + 1], 0, 0, partialTick);
        out[0] = (float) (c.x - cam.x);
        out[1] = (float) (c.y - cam.y);
        out[2] = (float) (c.z - cam.z);
        out[3] = p[wheel * 3];
        out[4] = (float) d.x;
        out[5] = (float) d.y;
        out[6] = (float) d.z;
        out[7] = p[wheel * 3 + 2];
    }

    /**
     * Returns 0 for a truck spray has not seen yet.
     */
    public static float wet(PickupTruckEntity truck) {
        float[] w = WET.get(truck);
        return w == null ? 0 : w[0];
    }

    /** A piece of the road itself, drawn with the block's own texture. */
    private static void chip(ClientLevel level, RandomSource random, BlockState s, Vec3 from, Vec3 back, Vec3 right, Vec3 carry, double speed) {
        // Mostly backward at 50–120% of speed, a small random sideways spread, a lift that grows
        // with speed, and 30% of the truck's motion.
        Vec3 v = back.scale(speed * (0.5 + 0.7 * random.nextDouble()))
                .add(right.scale((random.nextDouble() - 0.5) * 0.12))
                .add(0, 0.10 + 0.14 * random.nextDouble() + speed * 0.30, 0)
                .add(carry.scale(0.3));
        // Created at rest and then given speed, but only when the engine returns a particle.
        Particle particle = Minecraft.getInstance().particleEngine.createParticle(new BlockParticleOption(ParticleTypes.BLOCK, s), from.x + (random.nextDouble() - 0.5) * 0.2, from.y, from.z + (random.nextDouble() - 0.5) * 0.2, 0, 0, 0);
        if (particle != null) particle.setParticleSpeed(v.x, v.y, v.z);
    }

    /** Tire smoke from a slide on a dry grip surface, blown along the direction of the slide. */
    private static void smoke(PickupTruckEntity truck, RandomSource random, double[] w, double spin, double vx, double vz, Vec3 fwd, int count) {
        if (count <= 0) return;
        // Speed the patch is actually dragged through the ground: the truck's motion minus the tread's.
        double sx = vx - spin * fwd.x;
        double sz = vz - spin * fwd.z;
        double slide = Math.sqrt(sx * sx + sz * sz);
        // Below 0.001 no direction can be formed, so no smoke is made.
        if (slide < 0.001) return;
        double ux = sx / slide;
        double uz = sz / slide;
        // A slide of 10 gives 0.16; the result is held between 0.1 and 0.32.
        double speed = Mth.clamp(slide * 0.016, 0.1, 0.32);
        Vec3 patch = truck.framePoint(w[0], w[1] + Math.signum(w[1]) * 0.06, 0.12, 1f);
        var engine = Minecraft.getInstance().particleEngine;
        for (int i = 0; i < count; i++) {
            // Spread each puff a little around the slide direction.
            double a = (random.nextDouble() - 0.5) * 0.8;
            double c = Math.cos(a);
            double sn = Math.sin(a);
            double dx = ux * c - uz * sn;
            double dz = ux * sn + uz * c;
            double k = speed * (0.6 + 0.6 * random.nextDouble());
            Particle particle = engine.createParticle(VetturaParticles.COLD_MIST.get(),
                    patch.x + dx * 0.35, patch.y, patch.z + dz * 0.35,
                    dx * k, 0.008 + 0.02 * random.nextDouble(), dz * k);
            // Emission stops for the rest of this call as soon as the engine returns anything
            // other than a ColdMistParticle, null included.
            if (!(particle instanceof com.ixrebex.vettura.client.fx.ColdMistParticle mist)) return;
            // Life of 70–130 ticks and size 0.12–0.20, with the remaining values fixed for every
            // smoke puff.
            mist.configure(70 + random.nextInt(61), 0.12f + random.nextFloat() * 0.08f, 9f, 0.38f, -0.0006, 0.92, 0.004);
            float tint = 0.94f + 0.06f * random.nextFloat();
            mist.setColor(0.894f * tint, 0.894f * tint, 0.902f * tint);
            mist.soft();
        }
    }

    /**
     * Makes one coloured mist puff thrown backward from near the given point; it returns null when
     * the engine gives no ColdMistParticle.
     */
    private static ColdMistParticle puff(RandomSource random, Vec3 from, Vec3 back, Vec3 carry, double speed, int rgb, float pale, int life0, int life1, float size0, float size1, float growth, float alpha, double gravity, double drag, double swirl) {
        Vec3 v = back.scale(speed * (0.5 + random.nextDouble())).add(0, 0.01 + 0.02 * random.nextDouble(), 0).add(carry.scale(0.4));
        Particle particle = Minecraft.getInstance().particleEngine.createParticle(VetturaParticles.COLD_MIST.get(), from.x + (random.nextDouble() - 0.5) * 0.3, from.y, from.z + (random.nextDouble() - 0.5) * 0.3, v.x, v.y, v.z);
        if (particle instanceof ColdMistParticle mist) {
            // life1 is inclusive: 40 and 70 give 40 to 70.
            int life = life0 + random.nextInt(life1 - life0 + 1);
            mist.configure(life, size0 + random.nextFloat() * (size1 - size0), growth, alpha, gravity, drag, swirl);
            // Splits the packed 0xRRGGBB value into 0–1 channels.
            float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
            float tint = 0.94f + 0.06f * random.nextFloat();
            // pale moves each channel toward 0.8 grey: with 0.25, a channel of 0.4 becomes 0.5
            // before the tint.
            mist.setColor(Mth.lerp(pale, r, 0.8f) * tint, Mth.lerp(pale, g, 0.8f) * tint, Mth.lerp(pale, b, 0.8f) * tint);
            return mist;
        }
        return null;
    }

    /** Whole part of the rate, plus one more with the fractional part as probability. */
    private static int count(RandomSource random, double perTick) {
        int whole = (int) perTick;
        // 2.3 gives 2, plus 1 with probability 0.3, so the mean stays at 2.3.
        return whole + (random.nextDouble() < perTick - whole ? 1 : 0);
    }
}
