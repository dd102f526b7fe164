/*
 * Drives every sound a pickup truck makes on the client. Each client tick, tick finds trucks near
 * the camera and gives each one a Voice, kept in a weak map. The Voice reads the truck's state and
 * turns continuous sounds into Loop targets. Each Loop eases toward its target and feeds a
 * tickable Instance. Changes against last tick's stored values fire one-shot sounds at points on
 * the body. A static flag set during the tick lets the sound-play handler drop world rain while
 * the player sits in a rained-on cab.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.radio.RadioPlayer;
import com.ixrebex.vettura.client.vehicle.synth.EngineSynth;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.jetbrains.annotations.Nullable;

/**
 * All truck audio. Every truck near the camera gets a {@link Voice} that
 * loops its engine records crossfaded by RPM, tyres keyed to the surface
 * under the wheels, wind from speed, and one-shot doors, hood, gate, fuel
 * cap, shifter, handbrake, horn, signal and wiper sounds.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class TruckSounds {

    /**
     * Radius in blocks around the camera entity inside which trucks gain a voice. Voices are kept
     * out to RANGE + 8, so a truck hovering at the edge does not start and stop every tick.
     */
    private static final double RANGE = 64.0;

    /** Starter speed the crank loop's pitch is measured against. */
    static final double CRANK_RPM = 250.0;

    /** The idle record fades out across this window as the mid record
     *  fades in. */
    static final double MIX_FROM = 850.0;

    /**
     * Width of the idle-to-mid crossfade. At 850 RPM x is 0 and at 1750 RPM x is 1. At 1300 RPM x
     * is 0.5, which gives equal-power weights of about 0.71 each.
     */
    static final double MIX_SPAN = 900.0;

    /** The coasting record blends in above this RPM while the pedal is up
     *  and a gear is engaged. */
    static final double COAST_FROM = 1100.0;

    /** Ticks after the engine catches before the running records start to
     *  fade in. */
    private static final int CATCH_DELAY = 6;

    /**
     * Ticks over which the running records ramp from silent to full once CATCH_DELAY has passed.
     * For example, sinceCatch 14 gives a fade of (14 - 6) / 16 = 0.5.
     */
    private static final int CATCH_FADE = 16;

    /** Ground speed in m/s at which the tyre loops reach full level. */
    private static final double TYRE_FULL = 11.0;

    /**
     * Ground speed in m/s at which the wind curve reaches full. The curve starts at 2 m/s, so 14
     * m/s gives (12 / 24)^1.3, about 0.41, before the open-air boost.
     */
    private static final double WIND_FULL = 24.0;

    /** Lateral or wheel slip speed that counts as sliding. */
    private static final double SKID_SLIP = 3.0;

    /** Gain applied to the truck's sounds when heard from under its roof. */
    private static final float CAB_MUFFLE = 0.72F;

    /** Indices of the surface tyre loops. */
    static final int ASPHALT = 0, GRAVEL = 1, DIRT = 2, GRASS = 3;

    /** Opening below this reads as closed. */
    private static final float SHUT_AT = 5.0F;

    /**
     * Largest change in wetness per tick. Going from dry to full rain therefore takes at least 50
     * ticks.
     */
    private static final float WET_EASE = 0.02F;

    /** Pitch of the wiper clunks in the fast wiper mode. */
    private static final float WIPER_HIGH_PITCH = 1.3F;

    /** Set each tick when the player sits under a truck roof in the rain;
     *  read by {@link #muteRainInCab}. */
    private static boolean cabRain;

    private TruckSounds() {}

    /**
     * Wheel hub positions in truck-local (forward, across) coordinates.
     */
    static double[][] wheels(PickupTruckEntity truck) {
        // Forward is the negated hubZ and across is hubX, so the spec's z axis runs opposite to
        // the forward coordinate that truck.point takes. A fresh array is built on every call.
        VehicleSpec spec = truck.spec();
        double[][] w = new double[spec.wheels][];
        for (int i = 0; i < spec.wheels; i++) w[i] = new double[] {-spec.hubZ[i], spec.hubX[i]};
        return w;
    }

    /**
     * Keys are held weakly, so an entry does not keep a truck object alive. The map is only read
     * and written from the tick methods in this class.
     */
    private static final Map<PickupTruckEntity, Voice> VOICES = new WeakHashMap<>();

    /** Level the voices belong to; all voices stop when it changes. */
    private static ClientLevel trackedLevel;

    /**
     * Length of the stall curve in seconds. Voice.tick advances t by 0.05 per tick, so a stall
     * runs for about 27 ticks before stallAge returns to -1.
     */
    static final float STALL_TIME = 1.3F;
    /**
     * Fraction by which the stall pitch has sunk at the end of the curve, leaving it near 0.55 of
     * normal between coughs.
     */
    static final float STALL_SINK = 0.45F;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A changed or null level discards every voice before anything else runs, since the cached
        // trucks belong to the old world.
        if (level != trackedLevel) {
            VOICES.values().forEach(Voice::stop);
            VOICES.clear();
            trackedLevel = level;
        }
        // Cleared before the early returns. While paused, or with no level or camera, world rain
        // is never muted.
        cabRain = false;
        if (level == null || mc.isPaused()) return;
        Entity camera = mc.getCameraEntity();
        if (camera == null) return;
        for (Entity e : level.entitiesForRendering()) {
            // Squared distances are compared against RANGE squared (4096) to skip the square root.
            // computeIfAbsent creates the Voice on the first tick a truck comes in range.
            if (e instanceof PickupTruckEntity truck && truck.distanceToSqr(camera) < RANGE * RANGE) {
                VOICES.computeIfAbsent(truck, Voice::new).tick(mc);
            }
        }
        // Sweeps every voice, including ones not ticked this round. A voice survives only if its
        // truck is live, in the current level and within 72 blocks. A dropped voice is stopped
        // first, so its loops do not keep playing.
        VOICES.entrySet().removeIf(v -> {
            PickupTruckEntity t = v.getKey();
            if (!t.isRemoved() && t.level() == level && t.distanceToSqr(camera) < (RANGE + 8) * (RANGE + 8)) {
                return false;
            }
            v.getValue().stop();
            return true;
        });
    }

    /**
     * Per-truck sound state. Most fields hold the value last heard, so tick can detect edges
     * between ticks.
     */
    private static final class Voice {
        final PickupTruckEntity truck;

        // Engine records and body loops.
        final Loop idle, mid, load, coast, crank, wind, horn;

        /**
         * One loop per step of the type's on-throttle and off-throttle record ladders, indexed the
         * same as own.on() and own.off().
         */
        final Loop[] onLoops;
        final Loop[] offLoops;

        /** Siren tones, one loop per tone. */
        final Loop[] sirens;

        /** Air horn over the sirens, if the type has one. */
        @Nullable final Loop sirenHorn;

        final Loop[] tyres = new Loop[4]; // asphalt, gravel, dirt, grass
        final Loop tyreWet, rain, motor;
        /**
         * Whether the combustion engine was heard running last tick. It is compared with run to
         * find the catch and stop edges.
         */
        boolean running;

        // One-shot state
        boolean ready;

        /**
         * Door open flags from last tick: index 0 is the left side, 1 the right.
         */
        boolean[] open = new boolean[2];
        /**
         * handbrake is last tick's pulled state and leverWas whether the driver was at the lever.
         * flashLit is the flasher lamp state last heard.
         */
        boolean hood, filler, charger, handbrake, leverWas, hazard, flashLit;

        /**
         * Cleared at the end of the first tick. While set, no edge one-shot plays, so a truck
         * first heard mid-state does not fire a burst of door, signal and crash sounds.
         */
        boolean first = true;
        /**
         * Horn button state last tick, used to play a one-press horn once per press.
         */
        boolean hornWas;

        /** Ticks into a wrecked engine's stall, or -1 when not stalling. */
        int stallAge = -1;

        /** Ignition phase, turn signal and transfer mode last heard. */
        int ignition, signal, transfer;

        /** Ticks since this truck's engine caught. Starts high so a truck
         *  already running when the voice is created is not faded in. */
        int sinceCatch = 1000;

        /** Age at which the glow plug click plays. */
        int glowAt = -1, age;

        /** Cooldowns for the body sounds. */
        int crashWait, scrapeWait, skidWait, bumpWait;

        /** Door angles last heard, for closing thresholds. */
        float[] doorAngle = new float[2];

        /** Wheel travel last heard, for bump stops at suspension limits. */
        float[] travel = new float[12];

        /**
         * Hood and tailgate angles last heard. They are used with shuts and the full-open
         * thresholds to find closing and opening edges.
         */
        float hoodAngle, tailgateAngle;

        /** Custom opening parts last heard, per layout index. */
        final boolean[] partWas = new boolean[8];

        /**
         * Absolute swing angle of each layout opening last heard, indexed by layout position like
         * partWas.
         */
        final float[] partSwing = new float[8];

        /**
         * speed is last tick's ground speed in m/s for crash detection. shiftTotal is last tick's
         * shift progress and wiperPhase last tick's wiper phase.
         */
        double speed, shiftTotal, wiperPhase;

        /**
         * Eased rain wetness between 0 and 1. It moves the asphalt tyre level onto the wet tyre
         * loop.
         */
        float wet;

        /**
         * Builds every loop once. The position suppliers are evaluated later, inside each
         * Instance, so engine and horn sounds follow the truck as it moves. Wind and cab rain are
         * relative loops placed on the listener.
         */
        Voice(PickupTruckEntity truck) {
            this.truck = truck;
            VehicleType.EngineSounds own = truck.vehicleType().sounds;
            java.util.function.Supplier<Vec3> engine = () -> truck.point(own.at()[0], own.at()[1], own.at()[2]);
            java.util.function.Supplier<Vec3> middle = () -> truck.point(0.0, 0.0, 0.3);
            idle = new Loop(own.idle(), engine, false);
            mid = new Loop(own.mid(), engine, false);
            load = new Loop(own.load(), engine, false);
            coast = new Loop(own.coast(), engine, false);
            crank = new Loop(own.crank(), engine, false);
            onLoops = own.on().stream().map(st -> new Loop(st.sound(), engine, false)).toArray(Loop[]::new);
            offLoops = own.off().stream().map(st -> new Loop(st.sound(), engine, false)).toArray(Loop[]::new);
            java.util.function.Supplier<Vec3> hornAt = () -> truck.point(truck.pts().horn());
            horn = new Loop(truck.vehicleType().horn, hornAt, false);
            sirens = truck.vehicleType().sirenTones.stream()
                    .map(t -> new Loop(t.sound(), hornAt, false)).toArray(Loop[]::new);
            // An attack and release of 1 make each tone jump straight to its target, so switching
            // siren tones cuts over within one tick.
            for (Loop l : sirens) { l.release = 1.0F; l.attack = 1.0F; l.follow = true; }
            sirenHorn = truck.vehicleType().sirenHorn == null ? null
                    : new Loop(truck.vehicleType().sirenHorn, hornAt, false);
            if (sirenHorn != null) sirenHorn.follow = true;
            wind = new Loop(VetturaSounds.TRUCK_WIND, middle, true);
            tyres[ASPHALT] = new Loop(VetturaSounds.TRUCK_TYRES_ASPHALT, middle, false);
            tyres[GRAVEL] = new Loop(VetturaSounds.TRUCK_TYRES_GRAVEL, middle, false);
            tyres[DIRT] = new Loop(VetturaSounds.TRUCK_TYRES_DIRT, middle, false);
            tyres[GRASS] = new Loop(VetturaSounds.TRUCK_TYRES_GRASS, middle, false);
            tyreWet = new Loop(VetturaSounds.TRUCK_TYRES_WET, middle, false);
            rain = new Loop(VetturaSounds.TRUCK_CAB_RAIN, middle, true);
            // Rain and motor ease slowly. At 0.05 per tick the cab rain takes 20 ticks to reach
            // full.
            rain.release = rain.attack = 0.05F;
            motor = new Loop(VetturaSounds.EV_MOTOR, middle, false);
            motor.release = motor.attack = 0.08F;
        }

        /** Whether the type plays a key sound when the ignition turns. */
        private static boolean keyTurned(PickupTruckEntity truck) {
            // True only for types that need a key and also define a key sound.
            return !truck.vehicleType().keyless && truck.vehicleType().sounds.key() != null;
        }

        /**
         * Runs once per client tick for a truck in range. It works out the listener state, handles
         * engine edges, sets every loop target, fires one-shots against last tick's fields, and
         * finally updates every loop. The stored edge fields are written even on the first tick,
         * so the next tick compares against real values.
         */
        void tick(Minecraft mc) {
            age++;
            ClientLevel level = (ClientLevel) truck.level();
            // seat stays -1 unless the local player rides this truck.
            boolean rider = mc.player != null && mc.player.getVehicle() == truck;
            int seat = rider ? truck.seatOf(mc.player) : -1;
            boolean cab = mc.player != null && truck.underRoof(mc.player);
            float muffle = cab ? CAB_MUFFLE : 1.0F;
            // The truck's radio ducks the engine records.
            float radioGain = RadioPlayer.engineGain(truck);
            // The engine records take both the cab muffle and radio ducking. Tyres, wind and rain
            // take at most the muffle.
            float engineMuffle = muffle * radioGain;

            // Tells each loop whether the local player is riding. Loop.update restarts a
            // non-follow instance once this no longer matches how that instance was created.
            for (Loop l : new Loop[] {idle, mid, load, coast, crank, horn,
                    tyres[0], tyres[1], tyres[2], tyres[3], tyreWet, motor}) {
                l.ride = rider;
            }
            for (Loop l : onLoops) l.ride = rider;
            for (Loop l : offLoops) l.ride = rider;
            for (Loop l : sirens) l.ride = rider;
            if (sirenHorn != null) sirenHorn.ride = rider;

            // A hybrid's combustion engine runs only while the hybrid system
            // asks for it.
            boolean hybrid = truck.hybrid();
            boolean on = truck.engineRunning();
            // on means the vehicle is switched on, and run means combustion is heard. For a
            // non-hybrid the two are the same.
            boolean run = hybrid ? on && truck.hybridEngineOn() : on;
            int ign = truck.ignitionPhase();
            double rpm = truck.tachometer(1.0F);

            // Edge sounds are skipped on the first tick, but the state below is still stored.
            if (first) { // no one-shots for a truck already running when first heard
            } else if (hybrid) {
                if (ign != 0 && ignition == 0 && keyTurned(truck)) once(truck.vehicleType().sounds.key(), truck.point(truck.pts().dash()), 1.0F, 1.0F);
                // Tests ready, last tick's on state, rather than running. A hybrid can be on with
                // its engine stopped.
                if (!on && ready && truck.keyInIgnition() && keyTurned(truck)) once(truck.vehicleType().sounds.key(), truck.point(truck.pts().dash()), 1.0F, 0.94F);
                // A hybrid's engine catch plays no start record and skips most of the delay.
                // sinceCatch becomes 16 after the increment, giving a fade of 10/16 straight away.
                if (run && !running) sinceCatch = 15;
            } else {
                if (ign != 0 && ignition == 0) {
                    if (keyTurned(truck)) once(truck.vehicleType().sounds.key(), truck.point(truck.pts().dash()), 1.0F, 1.0F);
                    // Schedules the glow plug click four ticks after the key turns, two ticks
                    // before the running records could start fading in.
                    glowAt = age + CATCH_DELAY - 2;
                }
                if (!run && running && truck.keyInIgnition() && keyTurned(truck)) {
                    once(truck.vehicleType().sounds.key(), truck.point(truck.pts().dash()), 1.0F, 0.94F);
                }
                if (run && !running) {
                    java.util.function.Supplier<SoundEvent> start = truck.vehicleType().sounds.start();
                    if (start != null) once(start, engineAt(), 1.0F, 1.0F);
                    // With a start record, 0 holds the loops back for CATCH_DELAY ticks so the
                    // record is heard first. Without one, 19 becomes 20 after the increment, a
                    // fade of 14/16 that brings the loops in almost at once.
                    sinceCatch = start != null ? 0 : 19;
                }
                if (!run && running) {
                    java.util.function.Supplier<SoundEvent> stop = truck.vehicleType().sounds.stop();
                    // A motor has no stop record. A wrecked engine stalls
                    // instead of playing its stop record.
                    if (!truck.vehicleType().sounds.isMotor()) {
                        // stallAge 0 begins the stall curve further down, which takes over the
                        // idle loop.
                        if (truck.damage().wrecked()) stallAge = 0;
                        else if (stop != null) once(stop, engineAt(), 1.0F, 1.0F);
                    }
                }
            }
            // age rises every tick, so the click fires once, on the single tick that equals
            // glowAt.
            if (age == glowAt && truck.vehicleType().sounds.glowClick() != null) {
                once(truck.vehicleType().sounds.glowClick(), truck.point(1.5, -0.4, 0.8), 1.0F, 1.0F);
            }
            // Stored after all the edge checks, so the checks compared against last tick.
            running = run;
            ready = on;
            ignition = ign;

            sinceCatch++;
            // sinceCatch of 6 or less gives 0, 14 gives 0.5, and 22 or more gives 1.
            float fadeIn = Mth.clamp((sinceCatch - CATCH_DELAY) / (float) CATCH_FADE, 0, 1);

            // Engine records, crossfaded by RPM.
            float pedal = truck.throttlePedal();
            // A gear counts as engaged when not in neutral, the clutch is less than half pressed
            // and no shift is in progress.
            boolean engaged = truck.gear() != 0 && truck.clutchPedal() < 0.5F && truck.shiftTotal() <= 0;
            double x = Mth.clamp((rpm - MIX_FROM) / MIX_SPAN, 0, 1);
            // Running records sit at 0.8 with the pedal up and 1.0 flat out, before fade and
            // muffle. The coast weight below rises from 0 at 1100 RPM to its 0.9 cap at 1800 RPM.
            float base = run ? (0.8F + 0.2F * pedal) * fadeIn * engineMuffle : 0.0F;
            // Coasting is only heard with a gear engaged and the pedal up.
            float coastW = run && engaged && pedal < 0.12F
                    ? (float) Mth.clamp((rpm - COAST_FROM) / 700.0, 0, 1) * 0.9F * fadeIn * engineMuffle : 0.0F;
            VehicleType.EngineSounds own = truck.vehicleType().sounds;
            // Reference RPM of each record, used as pitch divisors. The plain set reads them as
            // idle, mid, load and coast in that order.
            double[] rec = own.rpms();

            if (own.isMotor()) {
                // An electric motor uses the idle loop alone, pitched by its
                // speed against the cut-off RPM, and is silent at standstill.
                double v = Mth.clamp(rpm / Math.max(1.0, truck.spec().cutRpm), 0, 1);
                // v is motor speed as a share of cutRpm. The gate v / 0.04 keeps the motor silent
                // at standstill. At half speed and half pedal the level is 0.35 + 0.225 + 0.1 =
                // 0.675 before fade and muffle, with pitch 0.55 + 0.725 = 1.275.
                float vol = run ? (float) Mth.clamp(v / 0.04, 0, 1)
                        * (0.35F + 0.45F * pedal + 0.2F * (float) v) * fadeIn * engineMuffle : 0.0F;
                idle.set(vol, (float) (0.55 + 1.45 * v));
                mid.set(0, 1); load.set(0, 1); coast.set(0, 1);
            } else if (own.hasLadder()) {
                // Record ladder: on-throttle and off-throttle sets, each
                // crossfaded by RPM.
                boolean free = truck.gear() == 0 || truck.clutchPedal() >= 0.5F && truck.shiftTotal() <= 0;
                // onShare is the largest of three values. Pedal times 2.5 is full at 40 percent
                // pedal. Nearness to rec[0] is full at rec[0] and zero 600 RPM above it. A free
                // drivetrain gives 0.8. Example: 10 percent pedal, 1000 RPM above rec[0], in gear
                // gives 0.25, so the off ladder gets 0.75 of the volume times 0.85.
                float onShare = Math.max(
                        Math.max(Mth.clamp(pedal * 2.5F, 0f, 1f),
                                (float) Mth.clamp(1 - (rpm - rec[0]) / 600.0, 0, 1)),
                        free ? 0.8F : 0.0F);
                float vol = run ? (0.75F + 0.25F * pedal) * fadeIn * engineMuffle : 0.0F;
                // EngineSynth.drive gets the radio ducking but not the cab muffle, a flag for a
                // first-person view from the cab, and the engine offset from the rider's eye. When
                // it returns true the ladder volume is zeroed.
                if (rider && mc.player != null) {
                    // When the synth plays the engine for the rider, the
                    // ladder loops are silenced.
                    if (EngineSynth.drive(truck, own, pedal,
                            run ? fadeIn * radioGain : 0.0, cab
                                    && mc.options.getCameraType().isFirstPerson(), free,
                            engineAt().subtract(mc.player.getEyePosition()))) vol = 0;
                }
                // The on and off ladders share one volume, split by onShare. The off side is
                // scaled by a further 0.85.
                ladder(onLoops, own.on(), rpm, vol * onShare);
                ladder(offLoops, own.off(), rpm, vol * (1 - onShare) * 0.85F);
                idle.set(0, 1); mid.set(0, 1); load.set(0, 1); coast.set(0, 1);
            } else {
                // Idle and mid use the cosine and sine of the same x, so their squared weights
                // always sum to 1. Mid drops by up to 45 percent as the coast record blends in.
                idle.set(base * (float) Math.cos(x * Math.PI / 2), pitch(rpm / rec[0]));
                mid .set(base * (float) Math.sin(x * Math.PI / 2) * (1 - 0.5F * coastW), pitch(rpm / rec[1]));
                // Load rises with RPM from 900 to 1600, scaled by the pedal. With no gear engaged
                // it plays at 0.35, as when revving in neutral.
                load.set(run ? pedal * (float) Mth.clamp((rpm - 900) / 700.0, 0, 1) * (engaged ? 1 : 0.35F) * fadeIn * engineMuffle : 0, pitch(rpm / rec[2]));
                coast.set(coastW, pitch(rpm / rec[3]));
            }
            // Starter cranking; electric motors have none.
            crank.set(ign == 2 && !own.isMotor() ? engineMuffle : 0,
                    (float) Mth.clamp(rpm / CRANK_RPM, 0.85, 1.15));
            // Once the engine stops, the records fade out faster: 0.4 per tick instead of 0.25.
            boolean releaseFast = !run;
            idle.release = mid.release = load.release = coast.release = releaseFast ? 0.4F : 0.25F;
            idle.attack = 0.25F;

            // Stall: the idle loop coughs and sinks instead of a stop record.
            if (stallAge >= 0) {
                // t is in seconds at 20 ticks per second. The post-increment makes the first stall
                // tick read t = 0.
                float t = (stallAge++) * 0.05F;
                if (t > STALL_TIME) stallAge = -1;
                else {
                    float[] st = TruckSounds.stall(t);
                    idle.set(0.8F * st[0] * engineMuffle, st[1]);
                    // Full attack and release let the idle loop follow the curve exactly instead
                    // of easing toward it.
                    idle.release = idle.attack = 1.0F;
                }
            }

            // Ground velocity from the server when synced, otherwise from
            // last tick's position.
            Vec3 synced = truck.syncedGroundVelocity();

            // The fallback multiplies last tick's displacement by 20 ticks per second to get m/s.
            // Only horizontal motion is used.
            double vx = synced != null ? synced.x : (truck.getX() - truck.xo) * 20;
            double vz = synced != null ? synced.z : (truck.getZ() - truck.zo) * 20;
            double v = Math.sqrt(vx * vx + vz * vz);

            Vec3 across = truck.frameDirection(0.0, 1.0, 0.0, 1.0f);
            // Magnitude of the ground velocity along the truck's across direction.
            double lateral = Math.abs(vx * across.x + vz * across.z);

            // Wheel speed against ground speed is the grip deficit.
            double wheel = truck.speedometer(1.0F) / 3.6;

            // Sudden loss of speed between ticks sounds as a crash or a scrape.
            double drop = speed - v;
            // A drop of more than 2.5 m/s in one tick is a crash, and more than 6 m/s a heavy
            // crash, followed by a 10-tick cooldown. Example: 12 m/s to 4 m/s drops 8, a heavy
            // crash.
            if (!first && crashWait <= 0 && drop > 2.5) {
                boolean heavy = drop > 6;
                once(heavy ? VetturaSounds.TRUCK_CRASH_HEAVY : VetturaSounds.TRUCK_CRASH_LIGHT,
                        truck.point(0.8, 0, 0.7), 1.0F, 0.95F + 0.1F * level.random.nextFloat());
                crashWait = 10;
            } else if (!first && scrapeWait <= 0 && drop > 1.0 && v > 2.0) {
                once(VetturaSounds.TRUCK_SCRAPE, truck.point(0, 0, 0.6), 1.0F, 1.0F);
                scrapeWait = 30;
            }
            // Stored even on the first tick, so the first compared drop uses a real speed.
            speed = v;

            // Hybrid traction motor, scaled by its share of rated power and
            // by wheel speed.
            if (hybrid) {
                // share is full at 40 percent of rated motor power, and moving gates the sound off
                // below 1.5 m/s wheel speed. Example: 20 kW of a 100 kW motor at a wheel speed of
                // 20 m/s gives a volume of 0.5 × 0.525 = 0.2625 and a pitch of about 0.89.
                double kw = Math.abs(truck.hybridMotorKw());
                // The floor of 1 keeps the share from dividing by zero when the motor power is
                // zero.
                double most = Math.max(1.0, truck.spec().hybrid.motorPower);
                float share = (float) Mth.clamp(kw / most * 2.5, 0, 1);
                float moving = (float) Mth.clamp(wheel / 1.5, 0, 1);
                motor.set(on ? share * moving * (0.35F + 0.35F * (float) Mth.clamp(wheel / 40.0, 0, 1))
                        * engineMuffle : 0,
                        (float) (0.55 + 1.2 * Mth.clamp(wheel / 70.0, 0, 1)));
            } else motor.set(0, 1);

            // The cooldowns keep counting below zero; only "0 or less" is ever tested.
            crashWait--;
            scrapeWait--;

            // Tyre loops keyed to the surface under each wheel.
            float[] share = new float[4];
            // One mutable position is reused for every wheel and for the step down to the block
            // below.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int touching = 0;
            double[][] wheels = wheels(truck);
            for (double[] w : wheels) {
                // Samples at each hub's forward and across position, 0.05 down in truck-local
                // height.
                Vec3 at = truck.point(w[0], w[1], -0.05);
                p.set(Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z));
                BlockState s = level.getBlockState(p);
                // A block with an empty collision shape is looked through to the block below it.
                // If that is air, the wheel counts as off the ground and adds to no surface.
                if (s.getCollisionShape(level, p).isEmpty()) s = level.getBlockState(p.move(0, -1, 0));
                if (s.isAir()) continue;
                share[surface(s)] += 1;
                touching++;
            }
            // Sliding needs more than 4 m/s of ground speed and either more than 3 m/s sideways or
            // ground speed more than 3 m/s above wheel speed.
            boolean sliding = v > 4 && (lateral > SKID_SLIP || v - wheel > SKID_SLIP);
            // At 5.5 m/s, half of TYRE_FULL, roll is 0.5^0.8, about 0.57. Pitch runs from 0.75 at
            // rest to 1.0 at 11 m/s.
            float roll = (float) Math.pow(Mth.clamp(v / TYRE_FULL, 0, 1), 0.8);
            float tyrePitch = (float) Mth.clamp(0.75 + 0.25 * v / TYRE_FULL, 0.7, 1.4);

            // Rain shifts the asphalt loop toward the wet tyre loop; the
            // wetness eases in and out.
            BlockPos roof = BlockPos.containing(truck.getX(), truck.getY() + 2.5, truck.getZ());
            // Rain is checked at the block 2.5 above the truck's origin, so a truck under cover
            // reads as dry.
            float raining = level.isRainingAt(roof) ? level.getRainLevel(1.0F) : 0;
            // Example: wet at 0.3 in full rain moves to 0.32; with no rain it moves to 0.28.
            wet += Mth.clamp(raining - wet, -WET_EASE, WET_EASE);
            for (int i = 0; i < 4; i++) {
                // Each surface's share is its wheel count over all wheels, so airborne wheels
                // lower the total. Two of four wheels on gravel gives 0.5.
                float s = touching > 0 ? share[i] / wheels.length : 0;
                // Sliding is louder on loose surfaces.
                float slideBoost = sliding && i != ASPHALT ? 1.5F : 1.0F;
                float vol = Math.min(1, roll * s * slideBoost * muffle);
                // Only asphalt splits between the dry and wet loops. Loose surfaces keep their own
                // loop in the rain and drop to 0.9 pitch while sliding.
                tyres[i].set(i == ASPHALT ? vol * (1 - wet) : vol,
                        tyrePitch * (sliding && i != ASPHALT ? 0.9F : 1.0F));
                if (i == ASPHALT) tyreWet.set(vol * wet, tyrePitch);
            }
            // Rain on the cab roof; the world rain sounds are dropped by
            // muteRainInCab meanwhile.
            rain.set(cab ? raining : 0, 1);
            if (cab && raining > 0) cabRain = true;
            // The skid one-shot needs at least two wheels on asphalt. On loose surfaces a slide
            // only makes the loops louder and lower.
            if (!first && sliding && share[ASPHALT] >= 2 && skidWait <= 0) {
                once(VetturaSounds.TRUCK_SKID, truck.point(0, 0, 0.2), (float) Mth.clamp(v / 15.0, 0.5, 1), 1.0F);
                skidWait = 30;
            }
            // Holding the cooldown at 10 or more during a slide means one continuous slide plays
            // the skid once. Another needs the slide to stop for about ten ticks.
            if (sliding) skidWait = Math.max(skidWait, 10);
            skidWait--;

            // Wind is heard only by riders, from 2 m/s up, and is 1.3 times louder outside a cab.
            // At 26 m/s it reaches 1.0 in a cab. Pitch tops out at 1.225 from 36 m/s.
            wind.set(rider ? (float) Math.pow(Mth.clamp((v - 2) / WIND_FULL, 0, 1), 1.3)
                            * (cab ? 1.0F : 1.3F) : 0,
                    (float) (0.85 + 0.25 * Math.min(v / WIND_FULL, 1.5)));

            // Suspension bottom-outs.
            for (int i = 0; i < wheels(truck).length; i++) {
                float t = truck.wheelTravel(i, 1.0F);
                // The clunk threshold sits 0.01 short of the spec's bump travel.
                float stop = (float) truck.spec().bump - 0.01F;
                java.util.function.Supplier<SoundEvent> clunk =
                        truck.vehicleType().bottomOut;
                // A clunk needs the travel to cross the threshold this tick and to have moved by
                // more than 0.025. The volume is 12 per unit of movement, so a 0.05 jump gives
                // 0.6.
                if (clunk != null && !first && bumpWait <= 0 && t >= stop && travel[i] < stop && t - travel[i] > 0.025F) {
                    once(clunk, truck.point(wheels(truck)[i][0], wheels(truck)[i][1], 0.4),
                            Mth.clamp((t - travel[i]) * 12, 0.5F, 1), 1.0F);
                    // One cooldown covers all wheels, so a bump felt by several wheels at once
                    // clunks once.
                    bumpWait = 8;
                }
                // Stored every tick for each wheel; the array has room for 12 wheels.
                travel[i] = t;
            }
            bumpWait--;

            // Doors.
            for (int side = 0; side < 2; side++) {
                boolean right = side == 1;
                boolean o = truck.doorOpen(right);
                float a = truck.doorAngle(right, 1.0F);
                Vec3 door = truck.point(VehicleLayout.side(truck.pts().doorHandle(), right));
                if (!first && o && !open[side]) once(truck.vehicleType().doorOpen, door, 1.0F, 1.0F);
                // The closing sound waits for the door angle to fall through SHUT_AT rather than
                // for the flag, so the slam lines up with the door reaching the frame.
                if (!first && !o && shuts(doorAngle[side], a)) once(truck.vehicleType().doorClose, door, 1.0F, 1.0F);
                open[side] = o;
                doorAngle[side] = a;
            }
            boolean h = truck.hoodOpen();
            float ha = truck.hoodAngle(1.0F), ta = truck.tailgateAngle(1.0F);
            // The hood reuses the door sounds at 0.8 pitch; its opening sound is also quieter.
            if (!first && h && !hood) once(truck.vehicleType().doorOpen, truck.point(truck.pts().hood()), 0.8F, 0.8F);
            if (!first && !h && shuts(hoodAngle, ha)) once(truck.vehicleType().doorClose, truck.point(truck.pts().hood()), 1.0F, 0.8F);
            // The tailgate sounds from its own point, or from the rear face
            // when the type has none.
            Vec3 gate = truck.pts().tailgate() != null
                    ? truck.point(truck.pts().tailgate()) : truck.point(truck.layout().rear, 0.0, 0.8);
            // The gate sounds once on reaching fully down (from below 89.5 to 89.99 or more) and
            // again when it swings shut.
            if (!first && tailgateAngle < 89.5F && ta >= 89.99F) once(VetturaSounds.TRUCK_TAILGATE, gate, 0.85F, 0.95F);
            if (!first && !truck.tailgateOpen() && shuts(tailgateAngle, ta)) once(VetturaSounds.TRUCK_TAILGATE, gate, 1.0F, 1.05F);
            hood = h;
            hoodAngle = ha;
            tailgateAngle = ta;

            // Custom opening parts use their own sounds when they have them,
            // otherwise the tailgate or door sounds.
            List<VehicleLayout.Opening> openings = truck.layout().openings;
            for (int i = 0; i < openings.size(); i++) {
                VehicleLayout.Opening part = openings.get(i);
                boolean o = truck.partOpen(i);
                // Angles are compared as magnitudes; part.angle's sign gives the direction of
                // swing.
                float a = Math.abs(truck.partAngle(i, 1.0F));
                float span = Math.abs(part.angle());
                // The sound point follows the handle as the part swings. signum restores the
                // direction that the absolute angle dropped.
                Vec3 at = truck.point(part.swing(part.handle(), Math.signum(part.angle()) * a));
                boolean ownSound = !part.sounds().isEmpty();
                // Gate parts use the same full-open and shut edges as the tailgate. With their own
                // sounds, index 0 plays on open and index 1 on close.
                if (!first && part.kind().equals("gate")) {
                    if (partSwing[i] < span - 0.5F && a >= span - 0.01F)
                        once(ownSound ? part.sounds().get(0) : VetturaSounds.TRUCK_TAILGATE, at, 0.85F, ownSound ? 1.0F : 0.95F);
                    if (!o && shuts(partSwing[i], a))
                        once(ownSound ? part.sounds().get(1) : VetturaSounds.TRUCK_TAILGATE, at, 1.0F, ownSound ? 1.0F : 1.05F);
                } else if (!first) {
                    // Without its own sounds, a lid uses the door sounds at 0.8 pitch and 0.8
                    // volume; any other part uses them at 1.0.
                    float pitch = ownSound ? 1.0F : part.kind().equals("lid") ? 0.8F : 1.0F;
                    if (o && !partWas[i])
                        once(ownSound ? part.sounds().get(0) : truck.vehicleType().doorOpen, at,
                                pitch == 1.0F ? 1.0F : 0.8F, pitch);
                    // A part using one sound for both ways closes slightly
                    // higher; sliding parts close as soon as they start to.
                    float shutPitch = ownSound && part.sounds().get(0) == part.sounds().get(1) ? 1.05F : pitch;
                    // A sliding part with its own sounds closes on the first tick its open flag
                    // clears. Other parts wait for the angle to cross SHUT_AT.
                    if (!o && (ownSound && part.slides() ? partWas[i] : shuts(partSwing[i], a)))
                        once(ownSound ? part.sounds().get(1) : truck.vehicleType().doorClose, at, 1.0F, shutPitch);
                }
                partWas[i] = o;
                partSwing[i] = a;
            }

            // Fuel caps.
            boolean fillerNow = truck.fillerOpen();
            // Both open and close come from the flag edge. The charger port below uses the same
            // sounds at 1.1 pitch.
            if (!first && fillerNow != filler)
                once(fillerNow ? VetturaSounds.TRUCK_FUEL_CAP_OPEN : VetturaSounds.TRUCK_FUEL_CAP_CLOSE, truck.point(truck.pts().filler()), 1.0F, 1.0F);
            filler = fillerNow;
            boolean c = truck.chargerOpen();
            if (!first && c != charger)
                once(c ? VetturaSounds.TRUCK_FUEL_CAP_OPEN : VetturaSounds.TRUCK_FUEL_CAP_CLOSE, truck.chargerPoint(), 1.0F, 1.1F);
            charger = c;

            // Gear shifter clack when a shift starts; single-track and
            // electric vehicles have none.
            Vec3 lever = truck.point(truck.pts().lever());
            double st = truck.shiftTotal();
            java.util.function.Supplier<SoundEvent> shiftSound =
                    truck.spec().singleTrack || truck.spec().electric ? null : truck.vehicleType().shiftSound;
            // Fires when a shift begins, meaning shiftTotal goes from zero or less to above zero.
            if (!first && st > 0 && shiftTotal <= 0
                    && shiftSound != null) {
                once(shiftSound, lever, 1.0F, 0.95F + 0.1F * level.random.nextFloat());
            }
            shiftTotal = st;
            int mode = truck.transferMode();
            // Any change of transfer mode clicks, at a lower pitch when entering or leaving mode
            // 2.
            if (!first && mode != transfer) once(VetturaSounds.TRUCK_TRANSFER, lever, 1.0F, mode == 2 || transfer == 2 ? 0.88F : 1.0F);
            transfer = mode;
            // The handbrake clicks only for the driver holding the wheel, and
            // not on single-track or auto-parking vehicles.
            boolean atLever = seat == 0 && truck.wheelHeld();
            // The jump input is read as the handbrake. atLever already implies seat 0, which only
            // happens when mc.player is the rider.
            boolean hb = atLever && mc.player.input.jumping;
            java.util.function.Supplier<SoundEvent> hbSound = truck.spec().singleTrack || truck.spec().autoPark ? null
                    : hb ? truck.vehicleType().handbrakeOn : truck.vehicleType().handbrakeOff;
            // leverWas requires the driver to have been at the lever last tick too, so taking the
            // seat while holding jump does not click.
            if (!first && atLever && leverWas && hb != handbrake && hbSound != null) {
                once(hbSound, lever, 1.0F, 1.0F);
            }
            handbrake = hb;
            leverWas = atLever;

            // siren is counted from 1, and 0 silences every tone. Tone i plays while siren equals
            // i + 1.
            int siren = truck.siren();
            for (int i = 0; i < sirens.length; i++) {
                sirens[i].set(siren == i + 1 ? 1.0F : 0, 1);
            }
            boolean single = truck.vehicleType().hornOnce;
            boolean honk = truck.horn();
            // Only a looping horn uses this loop. Full attack starts it within one tick, and a
            // release of 0.5 stops it within two.
            horn.set(honk && !single ? 1.0F : 0, 1);
            horn.attack = 1.0F;
            horn.release = 0.5F;
            // A one-press horn plays once per press instead of looping.
            if (single && honk && !hornWas)
                once(truck.vehicleType().horn, truck.point(truck.pts().horn()), 1.0F, 1.0F);
            hornWas = honk;
            if (sirenHorn != null) {
                sirenHorn.set(truck.airHorn() ? 1.0F : 0, 1);
                sirenHorn.attack = 1.0F;
                sirenHorn.release = 0.3F;
            }

            // Turn signals and hazards: a switch click when they change,
            // otherwise a tick and tock with the flasher.
            int sig = truck.turnSignal();
            boolean hz = truck.hazard();
            // True while any turn lamp is lit and a signal or the hazards are active.
            boolean lit = (sig != 0 || hz) && (truck.turnLit(false, 1.0F) || truck.turnLit(true, 1.0F));
            Vec3 dash = truck.point(truck.pts().dash());
            boolean switched = false;
            // A switch click on a tick suppresses the flasher tick or tock for that tick, so the
            // two never stack.
            if (!first && sig != signal) {
                once(sig != 0 ? VetturaSounds.TRUCK_SIGNAL_ON : VetturaSounds.TRUCK_SIGNAL_OFF, dash, 1.0F, 1.0F);
                switched = true;
            }
            if (!first && hz != hazard) {
                once(hz ? VetturaSounds.TRUCK_SIGNAL_ON : VetturaSounds.TRUCK_SIGNAL_OFF, dash, 0.8F, 1.12F);
                switched = true;
            }
            if (!first && !switched && lit != flashLit) {
                once(lit ? VetturaSounds.TRUCK_SIGNAL_TICK : VetturaSounds.TRUCK_SIGNAL_TOCK, dash, 1.0F, 1.0F);
            }
            signal = sig;
            hazard = hz;
            flashLit = lit;

            // Wiper clunks at the start of each sweep and at its turning
            // point halfway through the phase.
            double ph = truck.wipers(0.0F).phase();
            // A sweep starts when the phase leaves zero from rest or wraps back to a lower value.
            // The return clunk fires as the phase crosses 0.5. Example: 0.9 then 0.1 is a new
            // sweep; 0.45 then 0.55 is the return.
            boolean up = ph > 0 && (wiperPhase == 0 || ph < wiperPhase);
            boolean down = wiperPhase < 0.5 && ph >= 0.5;
            if (!first && (up || down)) {
                // Mode 3 raises the pitch, and each clunk adds up to 3 percent random pitch either
                // way.
                float high = truck.wiperMode() == 3 ? WIPER_HIGH_PITCH : 1.0F;
                once(up ? VetturaSounds.TRUCK_WIPER : VetturaSounds.TRUCK_WIPER_RETURN,
                        truck.point(truck.pts().wiper()), 1.0F, high * (0.97F + 0.06F * level.random.nextFloat()));
            }
            wiperPhase = ph;

            // Cleared before the loops update, so one-shots are live from the second tick on.
            first = false;
            // Every loop is updated even at zero target, so it can ease out and eventually end.
            for (Loop l : new Loop[] {idle, mid, load, coast, crank, wind, horn,
                    tyres[0], tyres[1], tyres[2], tyres[3], tyreWet, rain, motor}) {
                l.update(mc);
            }
            for (Loop l : onLoops) l.update(mc);
            for (Loop l : offLoops) l.update(mc);
            for (Loop l : sirens) l.update(mc);
            if (sirenHorn != null) sirenHorn.update(mc);
        }

        /**
         * Current world position of the engine sound point. One-shots placed here stay where they
         * started.
         */
        private Vec3 engineAt() {
            double[] at = truck.vehicleType().sounds.at();
            return truck.point(at[0], at[1], at[2]);
        }

        /** Two-of-N crossfade over a record ladder. */
        private static void ladder(Loop[] loops, List<VehicleType.EngineSounds.Step> steps,
                double rpm, float volume) {
            // Finds the lower step i of the pair around rpm, never past n - 2, so i + 1 always
            // exists; at least two steps are needed. Example: steps at 800, 2000 and 3500 with
            // 2600 RPM give i = 1 and t = 0.4, so step 1 plays at about 0.81 and step 2 at about
            // 0.59.
            int n = steps.size(), i = 0;
            while (i < n - 2 && rpm >= steps.get(i + 1).rpm()) i++;
            double t = Mth.clamp((rpm - steps.get(i).rpm())
                    / (steps.get(i + 1).rpm() - steps.get(i).rpm()), 0, 1);
            for (int j = 0; j < n; j++) {
                double w = j == i ? Math.cos(t * Math.PI / 2)
                        : j == i + 1 ? Math.sin(t * Math.PI / 2) : 0;
                loops[j].set(volume * (float) w, pitch(rpm / steps.get(j).rpm()));
                loops[j].attack = loops[j].release = 0.2F;
                // keep holds the steps from two below to three above the active pair alive at zero
                // volume, so nearby records do not restart as RPM moves.
                loops[j].keep = volume > 0 && j >= i - 2 && j <= i + 3;
            }
        }

        private static float pitch(double ratio) {
            // Example: 4000 RPM on a 1500 RPM record is a ratio of 2.67 and plays at 2.0.
            return (float) Mth.clamp(ratio, 0.5, 2.0);
        }

        /** True when an opening crosses below {@link #SHUT_AT}. */
        private static boolean shuts(float before, float now) {
            // An edge only: it is true on the single tick the angle falls through the threshold,
            // and false while it stays shut.
            return before >= SHUT_AT && now < SHUT_AT;
        }

        /**
         * Ends every instance at once without fading, and clears each loop's instance.
         */
        void stop() {
            for (Loop l : new Loop[] {idle, mid, load, coast, crank, wind, horn,
                    tyres[0], tyres[1], tyres[2], tyres[3], tyreWet, rain, motor}) {
                l.end();
            }
            for (Loop l : onLoops) l.end();
            for (Loop l : offLoops) l.end();
            for (Loop l : sirens) l.end();
            if (sirenHorn != null) sirenHorn.end();
        }

        /** Plays a one-shot sound at a point. */
        private void once(java.util.function.Supplier<SoundEvent> sound, Vec3 at, float volume, float pitch) {
            // Each one-shot plays at a fixed point in the neutral category with a fresh random
            // source.
            Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                    sound.get(), SoundSource.NEUTRAL, volume, pitch,
                    RandomSource.create(), at.x, at.y, at.z));
        }
    }

    /**
     * Drops the world rain sounds while the player sits in a cab being
     * rained on; the cab rain loop plays instead.
     */
    @SubscribeEvent
    public static void muteRainInCab(PlaySoundEvent event) {
        // Runs for every sound the client starts. It changes nothing unless the latest voice tick
        // set cabRain.
        if (!cabRain || event.getSound() == null) return;
        ResourceLocation id = event.getSound().getLocation();
        if (!id.equals(SoundEvents.WEATHER_RAIN.getLocation())
                && !id.equals(SoundEvents.WEATHER_RAIN_ABOVE.getLocation())) return;
        // Replacing the sound with null drops this rain sound from playback.
        event.setSound(null);
    }

    /**
     * Maps a block to the index of its tyre loop; anything unclassified is
     * asphalt.
     */
    static int surface(BlockState s) {
        // The checks run in order, so a block matching several groups takes the first one listed.
        if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.MYCELIUM) || s.is(Blocks.PODZOL)
                || s.is(Blocks.MOSS_BLOCK) || s.getSoundType() == SoundType.GRASS) return GRASS;
        if (s.is(Blocks.GRAVEL) || s.is(BlockTags.SAND)) return GRAVEL;
        if (s.is(BlockTags.DIRT) || s.is(Blocks.DIRT_PATH) || s.is(Blocks.FARMLAND)
                || s.is(BlockTags.SNOW) || s.getSoundType() == SoundType.MUD) return DIRT;
        return ASPHALT;
    }


    /** Cough centres across {@link #STALL_TIME}. */
    static final float[] COUGHS = {0.20F, 0.55F, 0.90F};

    /**
     * Stall curve at time t as {gain, pitch}. The pitch sinks over
     * {@link #STALL_TIME} while each cough briefly lifts gain and pitch, and
     * the gain fades out at the end.
     */
    static float[] stall(float t) {
        // Example at t = 0.55, the middle cough: the base pitch is about 0.85 and the cough lifts
        // it 12 percent to about 0.96. Gain becomes 1.15 and is clamped to 1.
        float pitch = 1.0F - STALL_SINK * (float) Math.pow(t / STALL_TIME, 1.3);
        float volume = 0.55F;
        for (float c : COUGHS) {
            // Each cough is a Gaussian bump 0.05 s wide, near zero a few tenths of a second away
            // from its centre.
            float b = (float) Math.exp(-Math.pow((t - c) / 0.05F, 2));
            pitch *= 1.0F + 0.12F * b;
            volume += 0.6F * b;
        }
        // The gain fades to zero over the last 0.4 seconds.
        volume *= Mth.clamp((STALL_TIME - t) / 0.4F, 0, 1);
        return new float[] {Mth.clamp(volume, 0, 1), pitch};
    }

    /** A looping sound eased toward a volume target. Volume and pitch are
     *  changed on the playing instance, so the loop is not restarted. */
    private static final class Loop {
        final java.util.function.Supplier<SoundEvent> sound;
        final java.util.function.Supplier<Vec3> at;
        final boolean relative;
        Instance playing;
        /**
         * volume is the eased level that is actually sent; attack and release are its largest rise
         * and fall per tick.
         */
        float target, volume, pitch = 1, attack = 0.25F, release = 0.25F;
        /** Keeps the sound playing even at zero target. */
        boolean keep;
        /** Heard from the rider's seat. */
        boolean ride;
        /** Placed relative to the listener and faded with distance here
         *  instead of by the sound engine. */
        boolean follow;
        /**
         * Ticks the loop has been silent in a row; after more than 20, the instance is ended.
         */
        int silent;

        Loop(java.util.function.Supplier<SoundEvent> sound, java.util.function.Supplier<Vec3> at, boolean relative) {
            this.sound = sound;
            this.at = at;
            this.relative = relative;
        }

        void set(float target, float pitch) {
            // Only the target is clamped; pitch is passed through as given.
            this.target = Mth.clamp(target, 0, 1);
            this.pitch = pitch;
        }

        void update(Minecraft mc) {
            // Example: volume 0.2 heading to 1 with attack 0.25 reaches 0.45 this tick. Heading to
            // 0 with release 0.4 it reaches 0.
            volume += Mth.clamp(target - volume, -release, attack);
            if (volume < 0.002F && target <= 0 && !keep) {
                volume = 0;
                // Stop only once the loop has been silent for a while.
                if (++silent > 20) end();
                return;
            }
            silent = 0;
            // Restart when the rider state no longer matches the instance.
            if (playing != null && !follow && playing.rides != (ride && !relative)) end();
            // Also starts a new instance when the manager has stopped the old one. The new one
            // begins at the current eased volume.
            if (playing == null || playing.isStopped()) {
                playing = new Instance(this);
                mc.getSoundManager().play(playing);
            }
        }

        void end() {
            if (playing != null) playing.finish();
            playing = null;
        }
    }

    /** Tickable sound instance that follows one {@link Loop}. */
    private static final class Instance extends AbstractTickableSoundInstance {
        private final Loop loop;
        final boolean rides;

        Instance(Loop loop) {
            super(loop.sound.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.loop = loop;
            // Fixed at creation. Loop.update compares it with the current rider state to decide on
            // a restart.
            this.rides = loop.ride && !loop.relative;
            this.looping = true;
            this.delay = 0;
            // Relative instances have no attenuation, so their level comes from volume alone.
            // World-placed ones fade linearly with distance.
            this.relative = loop.relative || rides || loop.follow;
            this.attenuation = relative ? Attenuation.NONE : Attenuation.LINEAR;
            // Follow instances start silent because their distance fade is not yet computed; tick
            // sets the real level.
            this.volume = loop.follow ? 0 : loop.volume;
            this.pitch = loop.pitch;
            place();
        }

        /**
         * Allows the instance to start at zero volume, so loops can fade in from silence.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }

        /**
         * Distance fade for follow loops: 1 at the listener, falling to 0 at the sound's
         * attenuation distance.
         */
        private float fall = 1.0F;

        private void place() {
            if (loop.relative) {
                x = y = z = 0;
                return;
            }
            Vec3 p = loop.at.get();
            if (loop.follow) {
                // Head-relative, with the distance fade computed here.
                Minecraft mc = Minecraft.getInstance();
                LocalPlayer me = mc.player;
                // Riders measure from their eyes; everyone else measures from the camera.
                Vec3 from = loop.ride && me != null ? me.getEyePosition() : mc.gameRenderer.getMainCamera().getPosition();
                Vec3 d = p.subtract(from);
                // Example: an attenuation distance of 48 and a horn 12 blocks away give a fall of
                // 0.75.
                float most = sound != null ? sound.getAttenuationDistance() : 16.0F;
                fall = (float) Mth.clamp(1 - d.length() / Math.max(1, most), 0, 1);
                p = EngineSynth.toListener(mc, d);
                x = p.x;
                y = p.y;
                z = p.z;
                return;
            }
            if (rides) {
                // Riders hear the sound relative to their eyes.
                LocalPlayer me = Minecraft.getInstance().player;
                // Turns the offset from the rider's eye into listener space; with no player, the
                // sound sits on the listener.
                p = me != null ? EngineSynth.toListener(Minecraft.getInstance(), p.subtract(me.getEyePosition())) : Vec3.ZERO;
            }
            x = p.x;
            y = p.y;
            z = p.z;
        }

        /**
         * Called each tick while the sound plays. It copies the Loop's eased volume and pitch and
         * re-places the sound, so changes apply without a restart.
         */
        public void tick() {
            place();
            volume = loop.follow ? loop.volume * fall : loop.volume;
            pitch = loop.pitch;
        }

        void finish() {
            stop();
        }
    }
}
