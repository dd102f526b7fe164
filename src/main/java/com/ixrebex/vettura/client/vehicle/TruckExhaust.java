/*
 * Emits exhaust smoke particles from every pickup truck within 64 blocks of the camera, once per
 * client tick. The tick handler finds the trucks and keeps one State per truck in a weak map; step
 * turns engine start, throttle, revs, coolant and outdoor air into darkness, whiteness, opacity,
 * size and lifetime. It then releases particles along the path each stack travelled since the last
 * tick, and puff builds and tints each one.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.fx.ColdMistParticle;
import com.ixrebex.vettura.registry.VetturaParticles;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleHooks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Diesel smoke: a visible plume on every exhaust stack of every pickup near the camera. */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class TruckExhaust {

    /**
     * Compared squared (4096) against the camera distance; trucks farther out keep their stored
     * State but it is not advanced.
     */
    private static final double RANGE = 64.0;
    // Coolant temperature range over which cold white smoke fades out: full at COLD_FROM, gone at WARM_AT.
    static final double COLD_FROM = 45.0;
    /**
     * Cold weight is (75 − coolant) / 30, clamped: coolant 60 gives 0.5, and 45 or below gives 1.
     */
    static final double WARM_AT = 75.0;
    // Revs below this under a hard throttle lug the engine: a dark puff.
    static final double LUG_RPM = 1700.0;
    // Air temperature at which exhaust vapour starts to show, and where it is at its fullest.
    static final double VAPOUR_FROM = 6.0;
    /**
     * VAPOUR_FULL lies below VAPOUR_FROM, so the divisor is a positive 21: air at −4.5 gives 0.5
     * vapour.
     */
    static final double VAPOUR_FULL = -15.0;
    // Ticks of dark smoke after the engine catches.
    private static final int CATCH_TICKS = 24;

    /**
     * Weak keys let a truck's State go once nothing else references the truck, with no explicit
     * removal.
     */
    private static final Map<PickupTruckEntity, State> STATES = new WeakHashMap<>();

    private TruckExhaust() {}

    /** Per-truck memory that turns the momentary machine state into a smoke timeline. */
    private static final class State {
        /**
         * Engine state from the previous step, compared with the current one to detect a start.
         */
        boolean running;
        /** Ticks since the current run began: 0..CATCH_TICKS is the catch itself. */
        int sinceCatch = 1000;
        /** Air is sampled once a second. */
        int airAge = 1000;
        /**
         * Previous tick's pedal, so the per-tick change can be measured.
         */
        float pedal;
        /**
         * Lug darkness, 0..1, raised by hard throttle at low revs and decayed every tick.
         */
        float lug;
        double air = 15;
        /** Emission rate carries between ticks so sub-unit rates are not zeroed by floor(). */
        double carry;
        /**
         * First stack's position on the previous step, or null before the first.
         */
        Vec3 last;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Entity cam = mc.getCameraEntity();
        // Paused ticks return early, so no timers, decay or particles advance.
        if (level == null || cam == null || mc.isPaused()) return;

        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof PickupTruckEntity truck && truck.distanceToSqr(cam) < RANGE * RANGE) {
                step(level, truck, STATES.computeIfAbsent(truck, t -> new State()));
            }
        }
    }

    private static void step(ClientLevel level, PickupTruckEntity truck, State s) {
        boolean run = truck.engineRunning();
        // State begins with running false, so a truck first seen with its engine already on also
        // gets catch smoke.
        if (run && !s.running) s.sinceCatch = 0;
        s.running = run;
        // Incremented after the reset, so the first running tick sees 1 and start is 1 − 1/24 ≈
        // 0.96.
        s.sinceCatch++;

        // How far the first tip moved since the last tick; jumps of 3 blocks or more are not swept.
        double[][] tips = truck.pts().exhaust();
        Vec3 tip = truck.framePoint(tips[0][0], tips[0][1], tips[0][2], 1.0f);
        Vec3 from
                = s.last != null && s.last.distanceToSqr(tip) < 9.0 ? s.last : tip;
        // Vector from this tick's tip back to last tick's; zero on the first step or after a jump
        // of 3 blocks or more.
        Vec3 shift = from.subtract(tip);
        s.last = tip;

        // airAge starts at 1000, so the first step samples the air at once; after that it is every
        // 20 ticks.
        if (++s.airAge >= 20) {
            s.airAge = 0;
            s.air = VehicleHooks.outdoorAir(level, BlockPos.containing(tip));
        }

        float pedal = truck.throttlePedal();
        double rpm = truck.tachometer(1.0f);
        double coolant = truck.coolantGauge(1.0f);

        float push = pedal - s.pedal;
        s.pedal = pedal;
        // Example: 1400 rpm gives (1700 − 1400) / 600 = 0.5; 1100 rpm or less gives 1.
        float low = (float) Mth.clamp((LUG_RPM - rpm) / 600.0, 0.0, 1.0);
        if (run && (push > 0.15f || pedal > 0.8f) && low > 0.0f) {
            s.lug = Math.max(s.lug, Math.min(1.0f, pedal) * low);
        }
        // This runs even with the engine off; 0.93 per tick roughly halves lug in 10 ticks.
        s.lug *= 0.93f;

        // Everything above still runs when stopped, so pedal, lug, air and last stay current for
        // the next start.
        if (!run) return;

        // Example: idle revs with the pedal up give 0.35; twice idle at full pedal gives 2.
        double flow = rpm / truck.spec().idleRpm * (0.35 + 0.65 * pedal);
        float cold = (float) Mth.clamp((WARM_AT - coolant) / (WARM_AT - COLD_FROM), 0.0, 1.0);
        float vapour = (float) Mth.clamp((VAPOUR_FROM - s.air) / (VAPOUR_FROM - VAPOUR_FULL), 0.0, 1.0);
        float start = s.sinceCatch < CATCH_TICKS ? 1.0f - s.sinceCatch / (float) CATCH_TICKS : 0.0f;

        float dark = Math.max(start * 0.8f, s.lug);
        float white = Math.max(cold * 0.8f, vapour);
        float alpha = 0.035f + 0.040f * pedal + 0.30f * cold * cold + 0.22f * vapour + 0.45f * dark;
        float shade = Mth.clamp(0.42f + 0.40f * white - 0.32f * dark, 0.08f, 0.88f);
        // Ranges from 28 ticks for plain smoke to 70 when white and dark are both at 1.
        int life = Math.round(28 + 22 * white + 20 * dark);

        // The emitted count per tick is carried, not floored, so low rates still puff every few ticks.
        s.carry += Math.min(3.0, 0.45 + 0.35 * flow + 2.0 * dark);

        // Out the tailpipe, in the truck's own frame.
        double[] o = truck.pts().exhaustOut();
        Vec3 out = truck.frameDirection(o[0], o[1], o[2], 1.0f);
        double v = 0.05 + 0.025 * flow;
        double carX = (truck.getX() - truck.xo) * 0.25;
        double carZ = (truck.getZ() - truck.zo) * 0.25;
        RandomSource r = level.random;
        // Example: at idle (flow 0.35, no dark) carry grows 0.5725 per tick, so each stack puffs
        // about every other tick.
        int n = (int) s.carry;
        s.carry -= n;
        for (int i = 0; i < n * tips.length; i++) {
            // i / tips.length is integer division: it picks the round 0..n−1, and the random part
            // spreads that round across its 1/n slice. With n = 2, the first round lands in [0,
            // 0.5) and the second in [0.5, 1).
            double t = (i / tips.length + r.nextDouble()) / n;
            double[] tp = tips[i % tips.length];
            Vec3 at = truck.framePoint(tp[0], tp[1], tp[2], 1.0f);
            // Where each particle was released this tick: the stack swept through space.
            Vec3 p = at.add(shift).lerp(at, t);
            puff(
                    level,
                    p,
                    out.x * v + carX + ((r.nextDouble() - 0.5) * 0.01),
                    0.004 + ((r.nextDouble() - 0.5) * 0.01),
                    out.z * v + carZ + ((r.nextDouble() - 0.5) * 0.01),
                    0.035f + 0.020f * (float) Math.min(flow, 3.0) + 0.040f * dark,
                    shade,
                    Math.min(0.85f, alpha),
                    life);
        }
    }

    /**
     * Creates one cold-mist particle with the given velocity. When the engine returns a
     * ColdMistParticle, it sets lifetime, size, opacity and grey shade; any other result,
     * including null, is left unconfigured.
     */
    static void puff(ClientLevel level, Vec3 at, double vx, double vy, double vz, float size, float shade, float alpha, int life) {
        Particle particle = Minecraft.getInstance()
                .particleEngine
                .createParticle(
                        VetturaParticles.COLD_MIST.get(), at.x, at.y, at.z, vx, vy, vz);
        if (particle instanceof ColdMistParticle mist) {
            RandomSource r = level.random;
            mist.configure(
                    life + r.nextInt(Math.max(1, life / 3)),
                    size * (0.85f + 0.30f * r.nextFloat()),
                    4.5f,
                    alpha,
                    -4.0e-4,
                    0.93,
                    0.002);
            mist.setColor(shade, shade, shade);
        }
    }
}
