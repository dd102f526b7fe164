/*
 * Describes one vehicle as an immutable set of public fields built from a mutable Builder. The
 * constructor copies the builder's values and asks it for validated axles. It then spreads each
 * axle's data into parallel per-wheel arrays, ordered by axle from front to back and, on a pair,
 * left before right. From these it derives the static spring compression, steering arms, link
 * shares and clamped aero values, and throws IllegalArgumentException on input that cannot stand.
 * Query methods read the finished fields: torque interpolation, overall gear ratios, the aero load
 * factor and speed-dependent steering lock. A complete preset builder can be copied and edited.
 */
package com.ixrebex.vettura.vehicle.physics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The physical description of one vehicle, in SI units: engine curve, gearbox,
 * tyres, suspension, body. Torques are in newton-metres, spring rates in
 * newtons per metre, angles in radians.
 *
 * <p>A spec is immutable; its public arrays are shared without defensive
 * copies and must not be modified.
 */
public final class VehicleSpec {
    /**
     * The order of steps matters: the builder is mutated first (motor curve, tyre radius), then
     * read. The hybrid part is built last, so it sees every other field already set. Any
     * IllegalArgumentException from the checks aborts construction, and the builder keeps whatever
     * was written into it.
     */
    private VehicleSpec(Builder b) {
        this.electric = b.electric;
        this.battery = b.battery;
        this.motorPower = b.motorPower;
        this.motorTorque = b.motorTorque;
        this.regen = b.regen;
        // An unset or non-positive regenPower defaults from the motor, e.g. motorPower 150 gives
        // 90 kW.
        this.regenPower = b.regenPower > 0 ? b.regenPower : b.motorPower * 0.6;
        this.chargeAc = b.chargeAc;
        this.chargeDc = b.chargeDc;
        this.auxPower = b.auxPower;
        // motor() overwrites the builder's cutRpm, torque curve, clutchTorque and tank, so it must
        // run before those fields are copied further down.
        if (b.electric) b.motor();
        // A vehicle-wide tyre size replaces the builder's radius before hubY, radius, the
        // wheelRadius fallback and the crown check read it.
        if (b.tyre != null) b.radius = Builder.radiusOf(b.tyre, "tyre");

        this.mass = b.mass;
        this.ix = b.ix;
        this.iy = b.iy;
        this.iz = b.iz;

        // The centre of mass lies on the centreline.
        this.comX = 0;
        this.comY = b.comY;
        this.comZ = b.comZ;

        // Validates the axle layout and parses tyres, throwing on any bad axle field before any
        // per-wheel array exists.
        this.axles = b.axles();
        // Counts wheels per axle (1 or 2 each), so n is at most MOST_WHEELS.
        int n = 0;
        int nDriven = 0;
        for (Axle axle : axles) {
            n += axle.wheels;
            if (axle.driven) nDriven += axle.wheels;
        }
        this.wheels = n;
        this.drivenWheels = nDriven;
        this.hubX = new double[n];
        this.hubZ = new double[n];
        this.front = new boolean[n];
        this.left = new boolean[n];
        this.partner = new int[n];
        this.locked = new boolean[n];
        this.antiRoll = new double[n];
        this.axleOf = new int[n];
        this.steered = new boolean[n];
        this.driven = new boolean[n];
        this.brakeShare = new double[n];
        this.spring = new double[n];
        this.damping = new double[n];
        this.dual = new boolean[n];
        this.steerArm = new double[n];
        // The steering line: the mean position of the axles that do not steer.
        double lineSum = 0;
        int lineN = 0;
        for (Axle axle : axles) {
            if (!axle.steer) { lineSum += axle.z; lineN++; }
        }
        // axlesOnly rejects a layout where every axle steers, so lineN is at least 1. On the T15
        // only the rear axle is fixed, giving line = 1.25.
        final double line = lineSum / lineN;
        // k walks the axles and i walks the wheels across all of them, so wheel i belongs to axle
        // k. On a four-wheel car this yields FL, FR, RL, RR as indices 0 to 3.
        for (int k = 0, i = 0; k < axles.length; k++) {
            Axle axle = axles[k];
            for (int j = 0; j < axle.wheels; j++, i++) {
                // A single wheel stands on the centreline; a pair lists its
                // left wheel first.
                left[i] = axle.wheels == 2 && j == 0;
                // The left wheel sits at negative X and the right at positive X.
                hubX[i] = axle.wheels == 1 ? 0 : left[i] ? -axle.halfTrack : axle.halfTrack;
                hubZ[i] = axle.z;
                // Only wheels on axle 0 count as front, even when later axles also steer.
                front[i] = k == 0;
                // A pair's wheels are adjacent indices, so each wheel's partner is the index
                // beside it.
                partner[i] = axle.wheels == 1 ? -1 : (j == 0 ? i + 1 : i - 1);
                locked[i] = axle.locked;
                antiRoll[i] = axle.antiRoll;
                axleOf[i] = k;
                steered[i] = axle.steer;
                driven[i] = axle.driven;
                // The axle's brake share is split evenly over its wheels, e.g. the T15 front share
                // 0.65 gives 0.325 per wheel.
                brakeShare[i] = axle.brake / axle.wheels;
                spring[i] = axle.spring;
                damping[i] = axle.damping;
                dual[i] = axle.dual;
                // A non-steering axle at the line gets 0. On the T15 each front wheel gets 1.25 −
                // (−1.6) = 2.85 m.
                steerArm[i] = line - axle.z;
            }
        }

        // Every hub is placed at the vehicle radius, even when an axle has its own wheel radius.
        this.hubY = b.radius;
        this.radius = b.radius;
        this.wheelRadius = new double[n];
        for (int i = 0; i < n; i++) {
            // An axle radius of NaN means the axle gave none and no per-axle tyre size set one.
            double r = axles[axleOf[i]].radius;
            wheelRadius[i] = Double.isNaN(r) ? b.radius : r;
        }
        this.bump = b.bump;
        this.droop = b.droop;

        Axle first = axles[0];
        Axle last = axles[axles.length - 1];
        // The wheelbase is measured from the first axle to the steering line, not to the last
        // axle. On the T15 this is 2.85 m.
        this.wheelbase = line - first.z;
        this.track = 2 * first.halfTrack;
        // Two axles take exactly the lever rule's loads; more are found by
        // requiring the loads to sum to the weight and to balance about the
        // centre of mass.
        this.staticCompression = axles.length == 2
                ? leverCompression(b.comZ, first, last)
                : springCompression(b.comZ);
        // The test is written negated, so zero, negative and NaN compression all fail. The
        // reported load is compression × spring rate, rounded to newtons.
        for (int i = 0; i < wheels; i++) {
            if (!(staticCompression[i] > 0)) throw new IllegalArgumentException(
                    "comZ: the centre of mass lifts axles[" + axleOf[i] + "] off the ground (its static load "
                            + Math.round(staticCompression[i] * spring[i]) + " N); it must lie between the axles");
        }
        this.stopRate = b.stopRate;
        this.stopDepth = b.stopDepth;
        // A single-track vehicle steers no more than 60 degrees.
        this.singleTrack = axles.length == 2 && first.wheels == 1 && last.wheels == 1;
        // On the 60° cap: a builder lock under 60° is kept.
        this.maxSteer = singleTrack ? Math.min(b.maxSteer, Math.toRadians(60)) : b.maxSteer;
        this.steerGrip = b.steerGrip;
        this.steerRate = b.steerRate;
        this.steerReturn = b.steerReturn;

        this.topSpeed = b.topSpeed;
        this.torqueRpm = b.torqueRpm;
        this.torqueNm = b.torqueNm;
        this.idleRpm = b.idleRpm;
        this.cutRpm = b.cutRpm;
        this.frictionA = b.frictionA;
        this.frictionB = b.frictionB;
        this.engineInertia = b.engineInertia;
        this.stallRpm = b.stallRpm;
        this.starterTorque = b.starterTorque;
        this.starterRpm = b.starterRpm;
        this.preheat = b.preheat;
        this.crankMin = b.crankMin;
        this.crankMax = b.crankMax;
        this.startFlare = b.startFlare;
        this.fuelPerKwh = b.fuelPerKwh;
        this.fuelIdle = b.fuelIdle;

        // The array is shared with the builder, not copied.
        this.gears = b.gears;
        // A hybrid that reverses electrically and has no reverse gear set
        // reverses on the first forward ratio.
        this.reverseGear = b.hybrid != null && b.hybrid.electricReverse && !(b.reverseGear > 0)
                ? b.gears[0] : b.reverseGear;
        // A zero or unset reverseGear stays as given unless the hybrid rule above applies.
        this.finalDrive = b.finalDrive;
        this.efficiency = b.efficiency;
        this.clutchTorque = b.clutchTorque;
        this.shiftTime = b.shiftTime;
        this.engageTime = b.engageTime;
        this.biteRpm = b.biteRpm;
        this.automatic = b.automatic;
        this.tractionControl = b.tractionControl;
        this.tank = b.tank;
        this.electricParkingBrake = b.electricParkingBrake;
        this.autoPark = b.autoPark;
        this.stabilityControl = b.stabilityControl;
        this.allWheel = b.allWheel;
        this.fourWheelSpeed = b.fourWheelSpeed;
        this.lowRange = b.lowRange;
        this.lowRangeSpeed = b.lowRangeSpeed;
        this.brakeForce = b.brakeForce;
        this.brakeFront = b.brakeFront;
        this.rolling = b.rolling;
        this.drag = b.drag;
        // Negative downforce is raised to 0.
        this.downforce = Math.max(0, b.downforce);
        // The front share is clamped into 0..1, the same clamp axlesOnly applies for its default
        // shares.
        this.downforceFront = Math.max(0, Math.min(1, b.downforceFront));
        // Anti-dive and anti-squat are clamped to 0..1.5; unset (NaN) is 0.
        this.antiDive = Double.isNaN(b.antiDive) ? 0 : Math.max(0, Math.min(1.5, b.antiDive));
        this.antiSquat = Double.isNaN(b.antiSquat) ? 0 : Math.max(0, Math.min(1.5, b.antiSquat));
        // Built from the clamped antiDive and antiSquat values, so NaN never reaches these shares.
        this.linkShare = new double[wheels];
        // The axle spread is floored at 0.5 m and a negative centre-of-mass height counts as 0.
        // T15: 0.72 / 2.85 ≈ 0.253.
        final double lever = Math.max(0, b.comY) / Math.max(0.5, last.z - first.z);
        for (int i = 0; i < wheels; i++) {
            // Front wheels take −antiDive × lever; every other axle takes antiSquat × lever.
            linkShare[i] = (front[i] ? -antiDive : antiSquat) * lever;
        }
        this.slipPeak = b.slipPeak;
        this.slideGrip = b.slideGrip;
        this.slipSpeed = b.slipSpeed;
        this.tyreGrip = b.tyreGrip;
        this.hull = b.hull;
        // Checked against the radius after any tyre size replaced it, e.g. radius 0.36 allows
        // crown up to 0.324.
        if (b.crown < 0 || b.crown > 0.9 * b.radius)
                throw new IllegalArgumentException("crown: 0 (a flat tread) up to 0.9 of the radius, not " + b.crown);
        this.crown = b.crown;
        this.camberThrust = b.camberThrust;
        this.maxLean = b.maxLean;
        this.standLean = b.standLean;
        this.leanRate = b.leanRate;
        this.leanGrip = b.leanGrip;
        this.balanceOmega = b.balanceOmega;
        this.balanceZeta = b.balanceZeta;
        this.barRate = b.barRate;
        this.directSteer = b.directSteer;
        this.bodyLean = b.bodyLean;
        this.turnGain = b.turnGain;

        // This check comes after all other fields are set, so a bad electric-and-hybrid
        // combination still throws only here.
        if (b.electric && b.hybrid != null)
                throw new IllegalArgumentException("hybrid: not on an electric vehicle");
        // Passes the nearly finished spec: every field but hybrid is already assigned.
        this.hybrid = b.hybrid == null ? null : b.hybrid.build(this);
    }

    // ---- the vehicle ------------------------------------------------------

    /** Wheel indices on a vehicle of two axles with two wheels each. */
    public static final int FL = 0;
    public static final int FR = 1;
    public static final int RL = 2;
    public static final int RR = 3;

    /**
     * The sum of all axles' wheel counts, which is also the length of every per-wheel array.
     */
    public final int wheels;
    /**
     * Ordered front to back, with z strictly increasing.
     */
    public final Axle[] axles;
    /** Per wheel: twin tyres on its hub. */
    public final boolean dual[];
    /**
     * axlesOnly enforces 2 to this many axles.
     */
    public static final int MOST_AXLES = 6;
    /**
     * Six axles of at most two wheels each.
     */
    public static final int MOST_WHEELS = 12;

    /** The tread compounds a tyre may name, besides "pack". */
    public static final java.util.List<String> TREADS = java.util.List.of(
            "road", "sport", "offroad", "truck", "moto");

    /** Per wheel: its axle, whether it steers, whether it is driven, and its share of the brake force. */
    public final int[] axleOf;
    public final boolean[] steered;
    public final boolean[] driven;
    public final double[] brakeShare;
    public final int drivenWheels;
    /** Per wheel: its suspension. */
    public final double[] spring, damping;

    /**
     * Per wheel: its distance ahead of the steering line, {@code line - z},
     * in metres; the steering line is the mean position of the axles that do
     * not steer.
     */
    public final double[] steerArm;
    /** Per wheel: the hub's lateral position. */
    public final double[] hubX;
    /** Per wheel: the hub's longitudinal position (front -Z). */
    public final double[] hubZ;
    /**
     * Equal to the vehicle-wide radius for every wheel.
     */
    public final double hubY;
    /**
     * Either the builder's radius or the one parsed from its vehicle-wide tyre size.
     */
    public final double radius;
    /** Per wheel: the radius, its axle's {@code radius} — or the vehicle's
     * when the axle gives none. */
    public final double[] wheelRadius;

    /** How far each wheel's spring is compressed at rest, in metres. */
    public final double[] staticCompression;
    /** Per wheel: on the first axle. */
    public final boolean[] front;

    public final double bump;
    /** Per wheel: the left one of a pair. */
    public final boolean[] left;
    /** Per wheel: the other wheel on its axle, or {@code -1} on a single wheel. */
    public final int[] partner;
    /** Per wheel: on a solid axle, whose two wheels turn as one. */
    public final boolean[] locked;
    /** Per wheel: its axle's anti-roll rate. */
    public final double[] antiRoll;

    public final double droop;
    // ---- body and inertia ------------------------------------------------

    public final double mass;

    /** m/s²; not set by the builder. */
    public final double gravity = 9.81;

    public final double ix;

    public final double iy;

    public final double iz;

    /** The centre of mass (metres), the wheelbase and the front track. */
    public final double comX, comY, comZ, wheelbase, track;

    public final double stopRate;

    public final double stopDepth;

    public final double maxSteer;

    public final double steerGrip;

    /** Rad/s of steering, and how fast it recentres. */
    public final double steerRate;

    public final double steerReturn;

    public final double topSpeed;

    /**
     * Must be ascending for fullTorque's search to be correct.
     */
    public final double[] torqueRpm;

    /**
     * Paired index by index with torqueRpm, so the two must be the same length.
     */
    public final double[] torqueNm;

    public final double idleRpm;

    /**
     * On an electric vehicle this is the builder's motorRpm.
     */
    public final double cutRpm;

    public final double frictionA;

    public final double frictionB;

    public final double engineInertia;

    public final double stallRpm;

    public final double starterTorque;

    public final double starterRpm;

    public final double preheat;

    public final double crankMin, crankMax, startFlare;

    public final double fuelPerKwh;

    public final double fuelIdle;

    /** Forward ratios, first gear first. */
    public final double[] gears;

    /**
     * Held as a positive magnitude; ratio() applies the sign.
     */
    public final double reverseGear;

    public final double finalDrive;

    public final double efficiency;

    public final boolean automatic, electricParkingBrake, stabilityControl;

    public final boolean allWheel;

    public final boolean tractionControl;

    public final boolean autoPark;

    /**
     * On an electric vehicle this is the battery's capacity in watt-hours, rounded.
     */
    public final int tank;

    public final double clutchTorque;

    public final double shiftTime, engageTime, biteRpm;

    public final double fourWheelSpeed;

    public final double lowRange;

    public final double lowRangeSpeed;

    public final double brakeForce;

    public final double brakeFront;

    public final double rolling;

    public final double drag;

    /**
     * Never negative. aero() multiplies it by speed squared to get a force.
     */
    public final double downforce;

    public final double downforceFront;

    public final double antiDive;

    public final double antiSquat;

    /**
     * Per wheel: the share of load transfer its linkage carries — anti-dive
     * at the front (negative), anti-squat elsewhere — times the height of the
     * centre of mass over the axles' spread.
     */
    public final double[] linkShare;

    public final double slipPeak;

    public final double slideGrip;

    public final double slipSpeed;

    public final double tyreGrip;

    /**
     * Flattened x, y, z triples, as produced by the hull helpers below.
     */
    public final double[] hull;

    /** Two axles of one wheel each. */
    public final boolean singleTrack;

    /**
     * Between 0 and 0.9 × radius, enforced by the constructor.
     */
    public final double crown;

    public final double camberThrust;

    public final double maxLean;

    public final double standLean;

    public final double leanRate;

    public final double leanGrip;

    public final double balanceOmega;

    public final double balanceZeta;

    public final double barRate;

    public final double directSteer;

    public final double bodyLean;

    public final double turnGain;

    // ---- electric -----------------------------------------------------------------

    /**
     * Whether this is an electric vehicle: the torque curve is built from the
     * motor, and the tank holds the battery's charge.
     */
    public final boolean electric;

    /**
     * The builder's default is 60; motor() also turns it into the tank value.
     */
    public final double battery; // kWh
    /** Kilowatts. */
    public final double motorPower;
    /** Newton-metres, flat up to the motor's base speed. */
    public final double motorTorque;

    /**
     * The builder's default is 0.4.
     */
    public final double regen;
    /** Kilowatts; 0.6 of the motor's power when not set. */
    public final double regenPower;

    public final double chargeAc;

    public final double chargeDc;

    public final double auxPower;

    public static final double MOTOR_EFFICIENCY = 0.92;

    // ---- hybrid -------------------------------------------------------------------

    @Nullable
    public final HybridSpec hybrid;

    // ---- the T15 ------------------------------------------------------------------

    public static final VehicleSpec T15 = t15();

    /**
     * Runs once at class initialisation, so a failing check in the preset would throw from static
     * init.
     */
    private static VehicleSpec t15() {
        return t15Builder().build();
    }

    /**
     * Returns a fresh builder with freshly allocated arrays on every call, so edits made through
     * fromT15 never touch T15.
     */
    private static Builder t15Builder() {
        Builder b = new Builder();
        // Uses the two-axle path (frontZ, rearZ) with default two wheels per axle; front steers,
        // rear is driven.
        b.mass = 1450;
        b.ix = 2600;
        b.iy = 2800;
        b.iz = 620;
        b.comY = 0.72;
        // Lies between the axles (−1.6 and 1.25), giving a front share of 1.625 / 2.85 ≈ 0.570.
        // The lever rule then gives about 0.101 m front and 0.096 m rear static compression.
        b.comZ = -0.375;
        b.frontZ = -1.6;
        b.rearZ = 1.25;
        b.halfTrack = 0.712;
        b.radius = 0.36;
        b.bump = 0.1;
        b.droop = 0.12;
        b.springFront = 40000;
        b.springRear = 32000;
        b.dampFront = 2800;
        b.dampRear = 2500;
        b.stopRate = 250000;
        b.stopDepth = 0.12;
        // In radians, as are steerRate and steerReturn below.
        b.maxSteer = Math.toRadians(32);
        b.steerGrip = 8.3385;
        b.antiRollFront = 18000;
        b.antiRollRear = 6000;
        b.steerRate = Math.toRadians(90);
        b.steerReturn = Math.toRadians(120);
        b.topSpeed = 27.77777777777778;
        // Ascending rpm with a torque value for each, peaking at 240 Nm at 2400 rpm.
        b.torqueRpm = new double[] { 0, 750, 1200, 1800, 2400, 3000, 3600, 4000, 4400 };
        b.torqueNm = new double[] { 120, 150, 195, 230, 240, 225, 175, 150, 120 };
        b.idleRpm = 760;
        b.cutRpm = 4300;
        b.frictionA = 18;
        b.frictionB = 0.01;
        b.engineInertia = 0.25;
        b.stallRpm = 350;
        b.starterTorque = 80;
        b.starterRpm = 300;
        b.preheat = 0.8;
        b.crankMin = 0.5;
        b.crankMax = 1.5;
        b.fuelPerKwh = 0.28;
        b.fuelIdle = 0.2;
        // Overall ratio in first is 3.93 × 4.1 ≈ 16.11; reverse is −4.48 × 4.1 ≈ −18.37.
        b.gears = new double[] { 3.93, 2.33, 1.45, 1.0, 0.85 };
        b.reverseGear = 4.48;
        b.finalDrive = 4.1;
        b.efficiency = 0.9;
        b.clutchTorque = 350;
        b.shiftTime = 0.35;
        b.engageTime = 0.25;
        b.fourWheelSpeed = 5.555555555555555;
        b.lowRange = 2.28;
        b.lowRangeSpeed = 0.8;
        b.brakeForce = 14000;
        b.brakeFront = 0.65;
        b.rolling = 0.015;
        b.drag = 0.7;
        b.slipPeak = 0.12;
        b.slideGrip = 0.85;
        b.slipSpeed = 2;
        b.tyreGrip = 1;
        // 74 points, flattened to 222 doubles.
        b.hull = t15Hull();
        return b;
    }

    /** The T15's hull points, flattened as x, y, z triples. */
    private static double[] t15Hull() {
        // Each entry is one x, y, z point, flattened at the end.
        List<double[]> p = new ArrayList<>();
        // Five stations across the width; each adds three points at the front face (z −2.39 to
        // −2.27) and two at the rear.
        for (double x : new double[] { -0.84, -0.42, 0, 0.42, 0.84 }) {
            p.add(new double[] { x, 0.32, -2.39 });
            p.add(new double[] { x, 0.62, -2.39 });
            p.add(new double[] { x, 0.95, -2.27 });
            // Rear points are set 2% wider than the front ones.
            p.add(new double[] { x * 1.02, 0.32, 2.36 });
            p.add(new double[] { x * 1.02, 0.55, 2.36 });
        }
        // Three points across, at two heights above the rear face.
        for (double x : new double[] { -0.75, 0, 0.75 }) {
            p.add(new double[] { x, 0.85, 2.25 });
            p.add(new double[] { x, 1.1, 2.25 });
        }
        // Mirrors each side's points about x = 0.
        for (double side : new double[] { -1, 1 }) {
            for (double z : new double[] { -2.2, -1.1, -0.6, -0.1, 0.4, 0.9, 1.8, 2.2 }) {
                p.add(new double[] { side * 0.845, 1.0, z });
            }
            for (double z : new double[] { -2.2, -0.9, -0.3, 0.3, 0.6, 2.2 }) {
                p.add(new double[] { side * 0.845, 0.55, z });
            }
            for (double z : new double[] { -0.55, -0.1, 0.28 }) {
                p.add(new double[] { side * 0.79, 1.45, z });
            }
            p.add(new double[] { side * 0.75, 1.84, -0.42 });
            p.add(new double[] { side * 0.75, 1.84, 0.3 });
            p.add(new double[] { side * 0.45, 0.3, -0.6 });
            p.add(new double[] { side * 0.45, 0.3, 0.3 });
        }
        // A single roof-centre point on the centreline.
        p.add(new double[] { 0, 1.845, -0.05 });
        // Copies each point's three coordinates into slots 3i to 3i+2.
        double[] out = new double[p.size() * 3];
        for (int i = 0; i < p.size(); i++) {
            System.arraycopy(p.get(i), 0, out, i * 3, 3);
        }
        return out;
    }

    /** Hull points of a box body with a cabin on top, flattened as x, y, z triples. */
    public static double[] boxHull(double halfWidth, double front, double rear, double bottom, double belt,
            double cabinHalfWidth, double cabinFront, double cabinRear, double roof) {
        // For a box body, front and rear are z positions, with front normally negative since front
        // is −Z.
        List<double[]> p = new ArrayList<>();
        // Half way between the body's bottom and belt heights.
        double mid = (bottom + belt) / 2;
        // Five stations across the width, at both end faces and three heights: 30 points.
        for (double t : new double[] { -1, -0.5, 0, 0.5, 1 }) {
            double x = t * halfWidth;
            for (double z : new double[] { front, rear }) {
                // The lowest face points sit 0.1 above bottom.
                p.add(new double[] { x, bottom + 0.1, z });
                p.add(new double[] { x, mid, z });
                p.add(new double[] { x, belt, z });
            }
        }
        // Each side is sampled at n + 1 = 9 evenly spaced z stations from front to rear.
        int n = 8;
        for (double side : new double[] { -1, 1 }) {
            for (int i = 0; i <= n; i++) {
                // i = 0 gives front and i = n gives rear.
                double z = front + (rear - front) * i / n;
                p.add(new double[] { side * halfWidth, belt, z });
                p.add(new double[] { side * halfWidth, mid, z });
            }
            for (double z : new double[] { cabinFront, (cabinFront + cabinRear) / 2, cabinRear }) {
                p.add(new double[] { side * cabinHalfWidth, (belt + roof) / 2, z });
                p.add(new double[] { side * cabinHalfWidth, roof, z });
            }
            // Two underside points per side, at half width and half of each end's z.
            p.add(new double[] { side * halfWidth * 0.5, bottom, front * 0.5 });
            p.add(new double[] { side * halfWidth * 0.5, bottom, rear * 0.5 });
        }
        p.add(new double[] { 0, roof, (cabinFront + cabinRear) / 2 });
        // 30 face points, 26 per side and one roof centre: 83 points, or 249 doubles.
        double[] out = new double[p.size() * 3];
        for (int i = 0; i < p.size(); i++) {
            System.arraycopy(p.get(i), 0, out, i * 3, 3);
        }
        return out;
    }

    /**
     * Used only for two axles, where the loads follow from statics alone. A centre of mass outside
     * the axles makes one share negative, which the constructor then rejects.
     */
    private double[] leverCompression(double comZ, Axle first, Axle last) {
        // The share of weight on the first axle, by moments about the last axle. On the T15 this
        // is (1.25 + 0.375) / 2.85 ≈ 0.570.
        double frontShare = (last.z - comZ) / (last.z - first.z);
        double[] out = new double[wheels];
        for (int i = 0; i < wheels; i++) {
            // front marks only axle 0, so every other wheel here is on the last axle. The load is
            // split evenly over the axle's wheels.
            double load = mass * gravity * (front[i] ? frontShare : 1 - frontShare) / axleWheels(i);
            out[i] = load / spring[i];
        }
        return out;
    }

    /** One common drop and one pitch slope, so the spring loads sum to the
     * weight and balance about the centre of mass. */
    private double[] springCompression(double comZ) {
        // k, s and q are the zeroth, first and second spring-weighted moments of hub position
        // about the centre of mass.
        double k = 0;
        double s = 0;
        double q = 0;
        for (int i = 0; i < wheels; i++) {
            double dz = hubZ[i] - comZ;
            k += spring[i];
            s += spring[i] * dz;
            q += spring[i] * dz * dz;
        }
        // Compression at wheel i is h + p × dz. Requiring Σ spring × compression = W gives k·h +
        // s·p = W, and zero moment gives s·h + q·p = 0.
        double weight = mass * gravity;
        // Always positive here: springs are positive and axle z values are distinct, so the
        // moments cannot satisfy k·q = s².
        double det = k * q - s * s;
        // When comZ is the spring-weighted mean of hub positions, s = 0. Then p = 0 and every
        // wheel compresses W / k.
        double h = weight * q / det;
        double p = -weight * s / det;
        double[] out = new double[wheels];
        for (int i = 0; i < wheels; i++) {
            // A wheel ahead of or behind the centre of mass gets more or less drop along the pitch
            // slope, which may go to zero or below and is then rejected.
            out[i] = h + p * (hubZ[i] - comZ);
        }
        return out;
    }

    /**
     * 1 or 2, read from the wheel's axle.
     */
    public int axleWheels(int wheel) {
        return axles[axleOf[wheel]].wheels;
    }

    /**
     * Returns the whole axle's downforce share, not a per-wheel split.
     */
    public double downforceShare(int wheel) {
        return axles[axleOf[wheel]].downforce;
    }

    /** One axle, as built: where it stands, its track, wheels, suspension, shares and tyres. */
    public static final class Axle {
        public final double z;
        public final double halfTrack;
        public final double spring;
        public final double damping;
        public final double antiRoll;
        public final double brake;
        public final double downforce;
        /**
         * Distance between twin tyres' centres; 0 means single tyres.
         */
        public final double dualGap;
        public final double radius;
        public final int wheels;
        public final boolean steer;
        public final boolean driven;
        public final boolean dual;
        @Nullable
        public final String bone;
        /**
         * Filled in by Builder.axles() after construction, from the axle's own size or the
         * vehicle-wide one.
         */
        @Nullable
        public TyreSize tyre;
        /**
         * Overwritten by Builder.axles() with a checked tread.
         */
        public String tread = "road";
        /**
         * Set only by axlesOnly, and only on a non-steering axle of two wheels.
         */
        public boolean locked;

        /**
         * True when a size is set and the tread is one of TREADS rather than "pack".
         */
        public boolean builtinTyre() {
            return tyre != null && !tread.equals("pack");
        }

        /**
         * No twin tyres, no bone name, and no own radius.
         */
        public Axle(double z, double halfTrack, int wheels, double spring, double damping, double antiRoll,
                double brake, double downforce, boolean steer, boolean driven) {
            this(z, halfTrack, wheels, spring, damping, antiRoll, brake, downforce, steer, driven, 0, null);
        }

        public Axle(double z, double halfTrack, int wheels, double spring, double damping, double antiRoll,
                double brake, double downforce, boolean steer, boolean driven, double dualGap, @Nullable String bone) {
            this(z, halfTrack, wheels, spring, damping, antiRoll, brake, downforce, steer, driven, dualGap, bone,
                    Double.NaN);
        }

        /**
         * Does no validation itself; Builder.axlesOnly checks every value before calling it.
         */
        public Axle(double z, double halfTrack, int wheels, double spring, double damping, double antiRoll,
                double brake, double downforce, boolean steer, boolean driven, double dualGap, @Nullable String bone,
                double radius) {
            this.radius = radius;
            this.dualGap = dualGap;
            this.dual = dualGap > 0;
            this.bone = bone;
            this.z = z;
            this.halfTrack = halfTrack;
            this.wheels = wheels;
            this.spring = spring;
            this.damping = damping;
            this.antiRoll = antiRoll;
            this.brake = brake;
            this.downforce = downforce;
            this.steer = steer;
            this.driven = driven;
        }
    }

    /** The full-throttle torque at an rpm, interpolated along the curve. */
    public double fullTorque(double rpm) {
        // Torques between curve points are linear. At 2100 rpm on the T15 curve it gives 230 + 10
        // × 300 / 600 = 235 Nm.
        final var x = torqueRpm;
        final var y = torqueNm;

        // At or below the first rpm point the first torque is held.
        if (rpm <= x[0]) return y[0];

        for (int i = 1; i < x.length; i++) {
            // The first point at or above rpm closes the bracketing segment.
            if (rpm <= x[i]) return y[i - 1] + (y[i] - y[i - 1]) * (rpm - x[i - 1]) / (x[i] - x[i - 1]);
        }

        // Beyond the last point the last torque is held.
        return y[y.length - 1];

    }

    /** The overall ratio of a gear: 0 in neutral, negative in reverse. */
    public double ratio(int gear) {
        // Gear numbers are 1-based forward gears; a gear above gears.length throws
        // ArrayIndexOutOfBoundsException.
        if (gear == 0) return 0;
        // Every negative gear number maps to the single reverse ratio.
        return (gear < 0 ? -reverseGear : gears[gear - 1]) * finalDrive;
    }

    /** The downforce the wind raises at a speed, as a factor on the weight it
     *  presses: 1 standing, growing with the speed squared.
     */
    public double aero(double speed) {
        // With downforce 0, as on the T15, it is always 1.
        return 1 + downforce * speed * speed / (mass * gravity);
    }

    /** The steering lock at a speed, capped by the lateral grip. */
    public double steerLimit(double speed) {
        // Uses tan(angle) = wheelbase × lateral acceleration / v². On the T15 at 20 m/s this is
        // atan(2.85 × 8.3385 / 400) ≈ 0.059 rad; grip starts limiting below 32° above about 6.2
        // m/s. The 1e-6 floor keeps a standing vehicle at maxSteer.
        return Math.min(maxSteer, Math.atan(wheelbase * steerGrip / Math.max(speed * speed, 1e-6)));
    }

    /**
     * The same, with the lateral grip capped by the ground's and raised by
     * downforce.
     */
    public double steerLimit(double speed, double groundGrip) {
        // groundGrip is scaled by 9.81 into m/s². E.g. groundGrip 0.5 gives 4.9, which undercuts a
        // steerGrip of 8.3385.
        final double lateral = Math.min(steerGrip, groundGrip * gravity) * aero(speed);
        return Math.min(maxSteer, Math.atan(wheelbase * lateral / Math.max(speed * speed, 1e-6)));
    }

    /**
     * Public mutable fields; build() reads them and also writes some back (radius, and the motor
     * fields on an electric vehicle).
     */
    public static final class Builder {
        public double mass, ix, iy, iz;
        public double comY, comZ;
        public double frontZ, rearZ;
        public double halfTrack;
        public double radius;
        public double bump, droop;
        public double springFront, springRear;
        public double dampFront, dampRear;
        public double stopRate, stopDepth;
        public double maxSteer;

        public double steerGrip;
        public double antiRollFront, antiRollRear;
        public double steerRate, steerReturn;

        public double topSpeed;
        public double idleRpm, cutRpm;

        public double frictionA, frictionB;

        public double engineInertia, stallRpm, starterTorque, starterRpm, preheat;
        public double crankMin, crankMax, startFlare;
        public double fuelPerKwh, fuelIdle;
        public double reverseGear;

        public double finalDrive;

        public double efficiency, clutchTorque, shiftTime, engageTime, biteRpm;
        public double fourWheelSpeed, lowRange, lowRangeSpeed, brakeForce;

        public double brakeFront, rolling, drag;

        public double slipPeak, slideGrip, slipSpeed, tyreGrip;

        /**
         * Also sets the default front brake-free aero split when axles leave downforce unset.
         */
        public double downforce, downforceFront = 0.42;
        public double antiDive, antiSquat;
        /**
         * Used only when axles is null; each must be 1 or 2.
         */
        public int frontWheels = 2, rearWheels = 2;
        /**
         * When set, replaces the frontZ, rearZ and frontWheels path entirely.
         */
        public AxleBuilder[] axles;
        /**
         * Vehicle-wide defaults that each AxleBuilder's own tyre and tread override.
         */
        public String tyre, tread;
        public double crown;

        /**
         * One axle in its own right: where it stands, its track, its wheel
         * count, its suspension (any field left NaN takes the chassis's for
         * this position), its brake and downforce shares, what it does, and the
         * hub's name in the model.
         */
        public static final class AxleBuilder {
            /**
             * NaN marks a value as unset; z has no fallback and must be given.
             */
            public double z = Double.NaN;
            public double halfTrack = Double.NaN;
            public double spring = Double.NaN, damp = Double.NaN, antiRoll = Double.NaN;
            public double brake = Double.NaN, downforce = Double.NaN;
            /**
             * 0 means single tyres; a positive gap needs two wheels and must be less than the half
             * track.
             */
            public double dual;
            /** The wheels' own radius (NaN = the chassis's {@code radius}). */
            public double radius = Double.NaN;
            /**
             * 1 places the wheel on the centreline.
             */
            public int wheels = 2;
            /**
             * null means the default: steer on the first axle only, driven where not steered, not
             * locked.
             */
            public Boolean steer, driven, locked;
            public String bone;
            public String tyre;
            public String tread;
        }

        /**
         * Re-throws a parse failure with the field path prefixed, e.g. "axles[1].tyre: ...".
         */
        private static double radiusOf(String size, String where) {
            try {
                return TyreSize.parse(size).radius();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(where + ": " + e.getMessage());
            }
        }

        /**
         * The axles, with tyre sizes parsed and treads checked; an unset tread
         * is "moto" on a bike and "road" on anything else.
         */
        Axle[] axles() {
            // The axle layout is validated first, then tyre sizes and treads are applied to the
            // result.
            Axle[] out = axlesOnly();
            // Two single-wheel axles; only this case changes the default tread.
            boolean bike = out.length == 2 && out[0].wheels == 1 && out[1].wheels == 1;
            for (int k = 0; k < out.length; k++) {
                String at = axles != null ? "axles[" + k + "]." : "";
                // A per-axle size wins over the vehicle-wide one.
                String size = axles != null && axles[k].tyre != null ? axles[k].tyre : tyre;
                String kind = axles != null && axles[k].tread != null ? axles[k].tread : tread;
                // A per-axle tyre already supplied the radius in axlesOnly, so an explicit radius
                // alongside it is rejected.
                if (axles != null && axles[k].tyre != null && !Double.isNaN(axles[k].radius))
                    throw new IllegalArgumentException(at + "tyre: not with radius (the size gives it)");
                // Sizes are parsed again here to keep the TyreSize itself. The field path prefix
                // appears only for a per-axle size.
                if (size != null) try {
                    out[k].tyre = TyreSize.parse(size);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException((axles != null && axles[k].tyre != null ? at : "")
                            + "tyre: " + e.getMessage());
                }
                // An explicit tread wins; otherwise "moto" on a bike and "road" on anything else.
                out[k].tread = kind != null ? kind : bike ? "moto" : "road";
                // Only TREADS entries and "pack" are accepted.
                if (!TREADS.contains(out[k].tread) && !out[k].tread.equals("pack"))
                    throw new IllegalArgumentException(at + "tread: one of " + String.join(", ", TREADS)
                            + " or pack, not \"" + out[k].tread + "\"");
            }
            return out;
        }

        private Axle[] axlesOnly() {
            // Default aero shares use the clamped front share.
            double downFront = Math.max(0, Math.min(1, downforceFront));
            if (axles == null) {
                // Only the wheel counts are checked on this path; sums are fixed by construction.
                if (frontWheels < 1 || frontWheels > 2 || rearWheels < 1 || rearWheels > 2)
                    throw new IllegalArgumentException(
                            "one or two wheels on an axle, not " + frontWheels + " and " + rearWheels);
                // Front steers and is not driven; rear is driven and does not steer. Brake and
                // aero shares are split between just these two.
                return new Axle[] {
                        new Axle(frontZ, halfTrack, frontWheels, springFront, dampFront, antiRollFront,
                                brakeFront, downFront, true, false),
                        new Axle(rearZ, halfTrack, rearWheels,
                                springRear, dampRear, antiRollRear, 1 - brakeFront, 1 - downFront, false, true) };
            }
            final int n = axles.length;
            // Enforces 2 to MOST_AXLES, so later code may read axles[0] and the last axle.
            if (n < 2 || n > MOST_AXLES) throw new IllegalArgumentException("axles: 2 to " + MOST_AXLES + ", not " + n);
            int brakes = 0, downs = 0;
            // Counts how many axles set each share explicitly.
            for (AxleBuilder a : axles) { if (!Double.isNaN(a.brake)) brakes++; if (!Double.isNaN(a.downforce)) downs++; }
            // A partial set would leave the split ambiguous, so it is all axles or none.
            if (brakes != 0 && brakes != n) throw new IllegalArgumentException("axles: brake on every axle or on none");
            if (downs != 0 && downs != n) throw new IllegalArgumentException("axles: downforce on every axle or on none");
            Axle[] out = new Axle[n];
            double brakeSum = 0, downSum = 0;
            boolean anyDriven = false, anyFixed = false;
            for (int k = 0; k < n; k++) {
                AxleBuilder a = axles[k];
                boolean first = k == 0;
                String at = "axles[" + k + "]";
                if (Double.isNaN(a.z))
                    throw new IllegalArgumentException(at + ".z: where the axle is (m, front -Z) is needed");
                // Requires strictly increasing z, which also keeps springCompression's determinant
                // positive.
                if (k > 0 && !(a.z > axles[k - 1].z))
                    throw new IllegalArgumentException(at + ".z: the axles front to back, each behind the last");
                if (a.wheels < 1 || a.wheels > 2)
                    throw new IllegalArgumentException(at + ".wheels: 1 (in the middle) or 2, not " + a.wheels);
                // An axle without its own half track inherits the chassis one.
                double half = Double.isNaN(a.halfTrack) ? halfTrack : a.halfTrack;
                if (a.wheels == 2 && !(half > 0))
                    throw new IllegalArgumentException(at + ".halfTrack: more than 0");
                // The first axle falls back to the front values; every later axle falls back to
                // the rear values.
                double spring = Double.isNaN(a.spring) ? (first ? springFront : springRear) : a.spring;
                double damp = Double.isNaN(a.damp) ? (first ? dampFront : dampRear) : a.damp;
                double roll = Double.isNaN(a.antiRoll) ? (first ? antiRollFront : antiRollRear) : a.antiRoll;
                if (!(spring > 0) || damp < 0 || roll < 0)
                    throw new IllegalArgumentException(at + ": spring more than 0, damp and antiRoll 0 or more");
                // Default split: the front takes brakeFront and the rest share the remainder
                // evenly. With three axles and 0.65 this gives 0.65, 0.175, 0.175.
                double brake = brakes > 0 ? a.brake : (first ? brakeFront : (1 - brakeFront) / (n - 1));
                double down = downs > 0 ? a.downforce : (first ? downFront : (1 - downFront) / (n - 1));
                if (brake < 0 || down < 0)
                    throw new IllegalArgumentException(at + ": brake and downforce 0 or more");
                // The default driven flag follows the resolved steer, so an axle told to steer is
                // not driven unless it says so.
                boolean steer = a.steer != null ? a.steer : first;
                boolean driven = a.driven != null ? a.driven : !steer;
                if (first && !steer) throw new IllegalArgumentException(at + ".steer: the first axle steers");
                // The negated test also rejects NaN.
                if (!(a.dual >= 0) || a.dual > 0 && (a.wheels != 2 || a.dual >= half))
                    throw new IllegalArgumentException(at + ".dual: twin tyres' centres apart (m), on an axle of two wheels, less than the half track; 0 for single tyres");
                anyDriven |= driven;
                anyFixed |= !steer;
                brakeSum += brake;
                downSum += down;
                // An explicit radius must lie strictly between 0.05 and 2.
                if (!Double.isNaN(a.radius) && !(a.radius > 0.05 && a.radius < 2))
                    throw new IllegalArgumentException(at + ".radius: the wheels' radius (m), 0.05 to 2");
                // A per-axle tyre size sets the radius; otherwise the explicit value or NaN is
                // kept.
                double r = a.tyre != null ? radiusOf(a.tyre, at + ".tyre") : a.radius;
                out[k] = new Axle(a.z, half, a.wheels,
                        spring, damp, roll, brake, down, steer, driven, a.dual, a.bone, r);
                // A null Boolean counts as not locked.
                if (a.locked != null && a.locked) {
                    if (a.wheels != 2 || steer) throw new IllegalArgumentException(at
                            + ".locked: a solid axle has two wheels and does not steer");
                    out[k].locked = true;
                }
            }
            if (!anyDriven) throw new IllegalArgumentException("axles: at least one driven");
            if (!anyFixed) throw new IllegalArgumentException("axles: at least one that does not steer");
            // Default shares always sum to 1; the 1e-3 tolerance allows for rounding in explicit
            // shares.
            if (Math.abs(brakeSum - 1) > 1e-3)
                throw new IllegalArgumentException("axles: the brake shares add up to 1, not " + brakeSum);
            // Checked only when shares are explicit, since default shares sum to 1 by
            // construction.
            if (downs > 0 && Math.abs(downSum - 1) > 1e-3)
                throw new IllegalArgumentException("axles: the downforce shares add up to 1, not " + downSum);
            return out;
        }

        public double camberThrust = 0.85, leanRate = 3, leanGrip = 0.8;
        public double maxLean = Math.toRadians(50), standLean = Math.toRadians(10);
        public double balanceOmega = 5, balanceZeta = 1;
        public double barRate = 4;
        public double directSteer = 0.6, bodyLean = 1, turnGain = 1;
        public double[] hull;
        public double[] torqueRpm, torqueNm;
        public double[] gears;
        public boolean automatic, allWheel, tractionControl, stabilityControl, electricParkingBrake, autoPark;
        /**
         * On an electric vehicle motor() overwrites this with the battery's watt-hours.
         */
        public int tank = 60;

        public boolean electric;
        /**
         * Used only when electric is true: battery in kWh, motor power in kW and torque in Nm.
         */
        public double battery = 60, motorPower = 150, motorTorque = 300;
        /**
         * Cut speed, and the top of the generated torque curve.
         */
        public double motorRpm = 12000;
        /**
         * A regenPower of 0 leaves the spec to default it to 0.6 × motorPower.
         */
        public double regen = 0.4, regenPower;
        public double chargeAc = 11, chargeDc = 150, auxPower = 0.5;

        public HybridSpec.Builder hybrid;

        /**
         * The builder stays usable, but it carries values build() wrote into it.
         */
        public VehicleSpec build() {
            return new VehicleSpec(this);
        }

        /** The defaults of an electric vehicle: one ratio, no engine start or
         * fuel use, and an electric parking brake. Sizes, tyres and suspension
         * are the caller's, as for any vehicle.
         */
        public Builder electricDefaults() {
            // Setting electric makes build() run motor(), which then replaces any torque curve,
            // cutRpm, clutchTorque and tank set here or later.
            this.electric = true;
            this.gears = new double[] { 1 };
            this.reverseGear = 1;
            this.finalDrive = 9;
            this.efficiency = 0.95;
            this.automatic = true;
            this.shiftTime = 0.25;
            this.engageTime = 0.05;
            this.idleRpm = 0;
            this.stallRpm = 0;
            this.starterTorque = 0;
            this.starterRpm = 1;
            this.preheat = 0;
            this.crankMax = this.crankMin = 0.4;
            this.startFlare = 0;
            this.frictionA = 1.5;
            this.frictionB = 0.0004;
            this.engineInertia = 0.06;
            this.fuelPerKwh = 0;
            this.fuelIdle = 0;
            this.electricParkingBrake = true;
            return this;
        }

        /** Builds the torque curve from {@link #motorTorque}, {@link #motorPower}
         * and {@link #motorRpm}: flat up to the base speed, then on the rated
         * power up to the cut at {@code motorRpm}; the tank holds the battery
         * in watt-hours. */
        void motor() {
            // Called from the constructor when electric is set, before any of these fields are
            // copied.
            this.cutRpm = motorRpm;
            // The base speed in rpm where flat torque meets rated power. Defaults: 150 kW / 300 Nm
            // = 500 rad/s ≈ 4775 rpm.
            final double base = motorPower * 1e3 / motorTorque * 60.0 / (2 * Math.PI);
            // The curve has 14 points: 0 rpm, then 13 evenly spaced from base to the cut.
            final int n = 12;
            torqueRpm = new double[n + 2];
            torqueNm = new double[n + 2];
            torqueRpm[0] = 0;
            torqueNm[0] = motorTorque;
            for (int i = 0; i <= n; i++) {
                // Taking the larger of motorRpm and base + 1 keeps the points ascending when
                // motorRpm is at or below base. With the defaults the last point is 12000 rpm at
                // about 119 Nm.
                double rpm = base + (Math.max(motorRpm, base + 1) - base) * i / n;
                torqueRpm[i + 1] = rpm;
                // Above the base speed the torque holds the rated power.
                torqueNm[i + 1] = Math.min(motorTorque, motorPower * 1e3 / (rpm * 2 * Math.PI / 60.0));
            }
            // Defaults give 1200 Nm.
            this.clutchTorque = motorTorque * 4;
            // Defaults give 60 kWh → 60000.
            this.tank = (int) Math.round(battery * 1e3);
        }

    }

    /**
     * Returns a new, independent T15 builder for callers to edit before build().
     */
    public static Builder fromT15() {
        return t15Builder();
    }

}
