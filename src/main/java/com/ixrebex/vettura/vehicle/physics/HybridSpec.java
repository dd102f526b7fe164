/*
 * Checks a raw hybrid description held in a mutable Builder against a VehicleSpec's axles, wheels,
 * radii, top speed and torque curve, and freezes the result into public final fields. The
 * constructor works in a fixed order: engine wiring, battery and charging, motors, generator and
 * lock-up, battery limits and charge window, modes, then the engine's peak power. The order
 * matters because the motor checks read the engine, and the battery and regen power defaults and
 * the reverse check read totals from the motor loop. Any bad value throws IllegalArgumentException
 * naming its key path, such as hybrid.motors[2].at.
 */
package com.ixrebex.vettura.vehicle.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * The hybrid description, already read out and checked. Born from {@link Builder#build(VehicleSpec)}.
 *
 * <h2>The engine wiring</h2>
 * <ul>
 *   <li>{@link Engine#WHEELS} — the engine drives the wheels; motors may sit on the crank, the
 *       gearbox, an axle or a wheel.</li>
 *   <li>{@link Engine#GENERATOR} — a series hybrid: the engine only makes electricity through the
 *       generator, and a motor off the crank must drive the wheels.</li>
 *   <li>{@link Engine#GENERATOR_LOCK_UP} — as {@code generator}, but above a speed the engine is
 *       locked to the wheels at a fixed ratio of engine turns per wheel turn.</li>
 * </ul>
 */
public final class HybridSpec
{
    public enum Engine
    {
        WHEELS, GENERATOR, GENERATOR_LOCK_UP
    }

    /** Where a motor's torque reaches the drivetrain. */
    public enum At
    {
        CRANK,
        GEARBOX,
        AXLE,
        WHEEL
    }

    /** What a mode's drivetrain does. */
    public enum Plan
    {
        EV,

        HYBRID,

        SPORT,

        CHARGE;

        /**
         * Matches the enum name without regard to case, so "EV" and "ev" both give EV; a null or
         * unknown string throws.
         */
        public static Plan of(final String s)
        {
            for (final Plan p : values())
                if (p.name().equalsIgnoreCase(s))
                    return p;
            throw new IllegalArgumentException("plan: ev, hybrid, sport or charge, not \"" + s + "\"");
        }
    }

    /** A mode the cycle offers — a drivetrain recipe under a name. */
    public record Mode(String name, Plan plan)
    {
    }

    /** One electric motor. */
    public static final class Motor
    {
        public final At at;

        /** The driving axle (0 = front) or wheel, for {@link At#AXLE} and {@link At#WHEEL} */
        public final int index;

        public final double power;

        public final double torque;

        /** The highest turns the motor makes torque at — none past that */
        public final double rpm;

        /** Motor turns per driven wheel turn, for an axle or a wheel — 1 when geared to the engine */
        public final double ratio;

        /**
         * Package-private, so only the HybridSpec constructor makes motors, after it has checked
         * every value.
         */
        Motor(final At at, final int index, final double power, final double torque,
                final double rpm, final double ratio)
        {
            this.at = at;
            this.index = index;
            this.power = power;
            this.torque = torque;
            this.rpm = rpm;
            this.ratio = ratio;
        }

        /** The most torque at a motor speed — capped by the power's worth, none past {@link #rpm} */
        public double most(final double omega)
        {
            // Omega is in rad/s and its sign is ignored; it is turned into rpm for the cut. With
            // 100 kW and 300 Nm, torque is flat up to 100000/300 ≈ 333 rad/s (about 3183 rpm), and
            // at 500 rad/s it falls to 200 Nm.
            final double w = Math.abs(omega);
            if (w * 60 / (2 * Math.PI) > rpm)
                return 0;
            // Near standstill the power limit would divide by almost zero, so full torque is
            // given.
            return w < 1e-3 ? torque : Math.min(torque, power * 1000 / w);
        }

        /** It drives the car, in some way, rather than only making electricity with the engine. */
        public boolean traction()
        {
            return at != At.CRANK;
        }
    }

    private HybridSpec(final Builder b, final VehicleSpec spec)
    {
        // The strings must match exactly, case included; "Wheels" falls to the default branch.
        engine = switch (b.engine) {
            case "wheels" -> Engine.WHEELS;
            case "generator" -> Engine.GENERATOR;
            case "generatorLockUp" -> Engine.GENERATOR_LOCK_UP;
            case "split" -> throw new IllegalArgumentException(
                    "hybrid.engine: \"split\" (a power-split hybrid) is not supported yet");
            default -> throw new IllegalArgumentException(
                    "hybrid.engine: wheels, generator or generatorLockUp, not \"" + b.engine + "\"");
        };
        // Written as negated comparisons so NaN fails too; the battery must lie between 0 and 500
        // kWh, both ends excluded.
        if (!(b.battery > 0) || !(b.battery < 500))
            throw new IllegalArgumentException("hybrid.battery: kWh, more than 0");
        battery = b.battery;
        plugIn = b.plugIn;
        // The Set flags say a charge rate was given explicitly; without plugIn that is an error.
        // Otherwise the rates become 0, so Builder's 7.4 kW default never reaches a car that is
        // not a plug-in.
        if (!plugIn && (b.chargeAcSet || b.chargeDcSet))
            throw new IllegalArgumentException("hybrid.chargeAc, chargeDc: only with \"plugIn\": true");
        chargeAc = plugIn ? b.chargeAc : 0;
        chargeDc = plugIn ? b.chargeDc : 0;
        if (chargeAc < 0 || chargeDc < 0)
            throw new IllegalArgumentException("hybrid.chargeAc, chargeDc: kW, 0 or more");

        // ---- the motors -------------------------------------------------------------------
        if (b.motors == null || b.motors.isEmpty())
            throw new IllegalArgumentException("hybrid.motors: at least one motor");
        final List<Motor> list = new ArrayList<>();
        double traction = 0;
        double all = 0;
        boolean axle = false;
        boolean box = false;
        boolean crank = false;
        for (int k = 0; k < b.motors.size(); ++k) {
            final MotorBuilder m = b.motors.get(k);
            final String where = "hybrid.motors[" + k + "]";
            // Negated comparisons reject NaN; rpm must exceed 500.
            if (!(m.power > 0) || !(m.torque > 0) || !(m.rpm > 500))
                throw new IllegalArgumentException(where + ": power (kW), torque (Nm) and rpm, more than 0");
            // A missing position becomes the empty string and ends in the final error branch.
            final String s = m.at == null ? "" : m.at;
            At at;
            int index = -1;
            if (s.equals("crank")) {
                at = At.CRANK;
            } else if (s.equals("gearbox")) {
                at = At.GEARBOX;
            } else if (s.equals("front")) {
                at = At.AXLE;
                index = 0;
            } else if (s.equals("rear")) {
                at = At.AXLE;
                // "rear" is always the last axle in spec.axles.
                index = spec.axles.length - 1;
            } else if (s.startsWith("axle:") || s.startsWith("wheel:")) {
                at = s.startsWith("axle:") ? At.AXLE : At.WHEEL;
                try {
                    // Reads everything after the first colon; "wheel:x" or "axle:" throws with the
                    // key path.
                    index = Integer.parseInt(s.substring(s.indexOf(':') + 1));
                } catch (final NumberFormatException e) {
                    throw new IllegalArgumentException(
                            where + ".at: \"" + s + "\" needs a number after the colon");
                }
                // Axle indexes are bounded by spec.axles.length and wheel indexes by spec.wheels.
                final int most = at == At.AXLE ? spec.axles.length : spec.wheels;
                if (index < 0 || index >= most)
                    throw new IllegalArgumentException(where + ".at: " + (at == At.AXLE ? "an axle" : "a wheel")
                            + " from 0 to " + (most - 1) + ", not " + index);
            } else {
                throw new IllegalArgumentException(where +
                        ".at: crank, gearbox, front, rear, axle:<n> or wheel:<n>, not \"" + s + "\"");
            }
            // A crank motor is accepted only when the engine drives the wheels.
            if (at == At.CRANK && engine != Engine.WHEELS)
                throw new IllegalArgumentException(where + ".at: crank only with \"engine\": \"wheels\""
                        + " (a generator is its own)");
            double ratio = m.ratio;
            if (at == At.AXLE || at == At.WHEEL) {
                // An axle motor uses that axle's radius, with the car's radius as fallback; a
                // wheel motor uses that wheel's radius.
                final double radius = at == At.AXLE ? radius(spec, index) : spec.wheelRadius[index];
                // The motor's top speed over the wheel's at the car's top speed, both in rad/s
                if (Double.isNaN(ratio)) {
                    // For example, 12000 rpm gives 1256.6 rad/s; at a top speed of 50 with radius
                    // 0.33 the wheel turns at 151.5 rad/s, so the ratio is about 8.29. The max
                    // with 1 keeps a zero or tiny top speed from blowing up the ratio.
                    ratio = m.rpm * 2 * Math.PI / 60 / Math.max(spec.topSpeed / radius, 1);
                }
                if (!(ratio > 0.5) || !(ratio < 50))
                    throw new IllegalArgumentException(where + ".ratio: motor turns per wheel turn, 0.5 to 50");
            } else if (!Double.isNaN(ratio)) {
                throw new IllegalArgumentException(where +
                        ".ratio: only for an axle's or a wheel's motor (the others turn with the engine"
                        + " or the gearbox)");
            }
            // Crank and gearbox motors always store ratio 1, since a given ratio was rejected
            // above.
            list.add(new Motor(at, index, m.power, m.torque, m.rpm, Double.isNaN(ratio) ? 1 : ratio));
            // All motors count toward motorPower; crank motors are left out of tractionPower.
            all += m.power;
            if (at != At.CRANK)
                traction += m.power;
            axle |= at == At.AXLE || at == At.WHEEL;
            box |= at == At.GEARBOX;
            crank |= at == At.CRANK;
        }
        motors = list.toArray(new Motor[0]);
        tractionPower = traction;
        motorPower = all;
        anyAxleMotor = axle;
        anyGearboxMotor = box;
        anyCrankMotor = crank;
        // Only crank motors lack traction, and those were already refused for series engines, so
        // this catches a generator hybrid whose list somehow has no traction motor.
        if (engine != Engine.WHEELS && tractionPower <= 0)
            throw new IllegalArgumentException("hybrid.motors: a series hybrid's engine only makes"
                    + " electricity; a motor must drive the wheels (gearbox, front, rear, axle:<n>, wheel:<n>)");

        // ---- the gear set -----------------------------------------------------------------
        if (engine != Engine.WHEELS && !(b.generator > 0))
            throw new IllegalArgumentException(
                    "hybrid.generator: kW, needed with \"engine\": \"" + b.engine + "\"");
        if (engine == Engine.WHEELS && b.generator > 0)
            throw new IllegalArgumentException(
                    "hybrid.generator: only for \"engine\": \"generator\" or \"generatorLockUp\"");
        // With the WHEELS engine the stored generator value is never positive, since a positive
        // one was rejected.
        generator = b.generator;
        if (engine == Engine.GENERATOR_LOCK_UP) {
            // NaN fails both comparisons, so generatorLockUp needs an explicit ratio and speed.
            if (!(b.lockUpRatio > 0.3) || !(b.lockUpRatio < 30) || !(b.lockUpAbove > 0))
                throw new IllegalArgumentException(
                        "hybrid.lockUp: {\"ratio\": engine turns per wheel turn, \"above\": km/h}");
        } else if (!Double.isNaN(b.lockUpAbove)) {
            // Only lockUpAbove is checked here; lockUpRatio is copied as given for every engine.
            throw new IllegalArgumentException("hybrid.lockUp: only with \"engine\": \"generatorLockUp\"");
        }
        lockUpRatio = b.lockUpRatio;
        lockUpAbove = b.lockUpAbove;

        // ---- the battery ------------------------------------------------------------------
        batteryPower = Double.isNaN(b.batteryPower) ? all : b.batteryPower;
        // An unset batteryPower defaults to the summed power of every motor, crank motors
        // included, before this check.
        if (!(batteryPower > 0))
            throw new IllegalArgumentException("hybrid.batteryPower: kW, more than 0");
        // The default EV top speed is 130 km/h for a plug-in and 60 km/h otherwise, turned into
        // m/s (about 36.1 or 16.7); an explicit value is copied unchecked.
        evSpeed = Double.isNaN(b.evSpeed) ? (plugIn ? 130 : 60) / 3.6 : b.evSpeed;
        regen = b.regen;
        if (regen < 0 || regen > 1)
            throw new IllegalArgumentException("hybrid.regen: 0..1");
        // An unset regenPower defaults to 60% of all motor power; motors of 80 and 40 kW give 72
        // kW.
        regenPower = Double.isNaN(b.regenPower) ? all * 0.6 : b.regenPower;
        final double[] soc = b.soc != null ? b.soc
                : plugIn ? new double[] {0.15, 0.30, 0.95} : new double[] {0.30, 0.55, 0.80};
        // The three levels must rise strictly and stay within 0..1; equal neighbours are rejected.
        if (soc.length != 3 || !(0 <= soc[0] && soc[0] < soc[1] && soc[1] < soc[2] && soc[2] <= 1))
            throw new IllegalArgumentException("hybrid.soc: [lowest, kept near, highest], 0..1 and rising");
        socMin = soc[0];
        socHold = soc[1];
        socMax = soc[2];
        electricReverse = b.electricReverse;
        // Reversing needs an axle or wheel motor only when the engine drives the wheels; series
        // hybrids pass this check.
        if (electricReverse && !axle && engine == Engine.WHEELS)
            throw new IllegalArgumentException(
                    "hybrid.electricReverse: needs a motor on an axle or a wheel to reverse with");

        // ---- the modes --------------------------------------------------------------------
        final List<ModeBuilder> ms = b.modes != null ? b.modes : defaultModes(plugIn);
        // Null modes means the default list; an explicitly empty list is rejected.
        if (ms.isEmpty() || ms.size() > 8)
            throw new IllegalArgumentException("hybrid.modes: one to eight");
        modes = new Mode[ms.size()];
        int start = -1;
        for (int k = 0; k < modes.length; ++k) {
            final ModeBuilder m = ms.get(k);
            final String where = "hybrid.modes[" + k + "]";
            if (m.name == null || m.name.isBlank() || m.name.length() > 12)
                throw new IllegalArgumentException(where + ".name: 1 to 12 letters");
            if (m.plan == null)
                throw new IllegalArgumentException(where + ".plan: missing");
            final Plan plan;
            try {
                // Prefixes the path, so the message reads like hybrid.modes[1].plan: ev, hybrid,
                // sport or charge…
                plan = Plan.of(m.plan);
            } catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException(where + "." + e.getMessage());
            }
            // Names are compared with earlier modes without regard to case, so "Sport" after
            // "sport" is a duplicate.
            for (int j = 0; j < k; ++j)
                if (modes[j].name().equalsIgnoreCase(m.name))
                    throw new IllegalArgumentException(where + ".name: \"" + m.name + "\" twice");
            modes[k] = new Mode(m.name, plan);
            // Duplicates are refused, so at most one mode can match the requested start name.
            if (b.mode != null && b.mode.equalsIgnoreCase(m.name))
                start = k;
        }
        if (b.mode != null && start < 0)
            throw new IllegalArgumentException("hybrid.mode: one of the modes' names, not \"" + b.mode + "\"");
        // With the default plug-in list (ev, hybrid, sport, charge) this chooses index 1, and for
        // a list with no hybrid plan it chooses index 0.
        if (start < 0) {
            // The first hybrid, else the first listed
            start = 0;
            for (int k = 0; k < modes.length; ++k)
                if (modes[k].plan() == Plan.HYBRID) {
                    start = k;
                    break;
                }
        }
        mode = start;

        // The peak power on the torque curve, up to the cut
        double best = 0;
        // Power in kW is torque times rpm times 2π/60/1000; 300 Nm at 5000 rpm gives about 157 kW.
        // Points above cutRpm are skipped. If none qualifies, enginePower is 0 and its rpm falls
        // back to 80% of the cut.
        double at = 0;
        for (int i = 0; i < spec.torqueRpm.length; ++i) {
            final double p = spec.torqueNm[i] * spec.torqueRpm[i] * 2 * Math.PI / 60 / 1000;
            if (p > best && spec.torqueRpm[i] <= spec.cutRpm) {
                best = p;
                at = spec.torqueRpm[i];
            }
        }
        enginePower = best;
        enginePowerRpm = at > 0 ? at : spec.cutRpm * 0.8;
    }

    /**
     * A NaN radius on the axle means the car-wide radius applies.
     */
    private static double radius(final VehicleSpec spec, final int axle)
    {
        final double r = spec.axles[axle].radius;
        return Double.isNaN(r) ? spec.radius : r;
    }

    /**
     * The ev and charge modes are offered only to plug-ins, so other cars get hybrid and sport.
     */
    private static List<ModeBuilder> defaultModes(final boolean plugIn)
    {
        final List<ModeBuilder> out = new ArrayList<>();
        if (plugIn)
            out.add(new ModeBuilder("ev", "ev"));
        out.add(new ModeBuilder("hybrid", "hybrid"));
        out.add(new ModeBuilder("sport", "sport"));
        if (plugIn)
            out.add(new ModeBuilder("charge", "charge"));
        return out;
    }

    // What the model keeps
    public final Engine engine;
    /**
     * Battery capacity in kWh, above 0 and below 500.
     */
    public final double battery;
    /**
     * In kW; by default the sum of every motor's power.
     */
    public final double batteryPower;
    public final boolean plugIn;
    public final double chargeAc;
    public final double chargeDc;
    public final Motor[] motors;
    public final double generator;
    public final double lockUpRatio;
    public final double lockUpAbove;
    public final double evSpeed;
    public final double regen;
    public final double regenPower;
    public final double socMin;
    public final double socHold;
    public final double socMax;
    public final boolean electricReverse;
    public final Mode[] modes;

    /** The index of the mode the car starts the trip in. */
    public final int mode;

    /** The engine's peak power in kW, read off the torque curve up to the cut rpm */
    public final double enginePower;

    /**
     * The rpm of the peak power point, or 80% of the cut rpm when no curve point qualified.
     */
    public final double enginePowerRpm;

    /**
     * Summed power in kW of motors not on the crank; motorPower counts them all.
     */
    public final double tractionPower;
    public final double motorPower;
    public final boolean anyAxleMotor;
    public final boolean anyGearboxMotor;
    public final boolean anyCrankMotor;

    /**
     * Converts the kWh capacity to watt-hours, so 1.5 gives 1500.
     */
    public double wattHours()
    {
        return battery * 1000;
    }

    /** The engine can drive the wheels, always or when locked up. */
    public boolean engineDrives()
    {
        // True for both WHEELS and GENERATOR_LOCK_UP.
        return engine != Engine.GENERATOR;
    }

    /** A motor can move the car on its own. */
    public boolean canEv()
    {
        // True when any motor sits off the crank.
        return tractionPower > 0;
    }

    /**
     * Mutable fields that a reader fills before calling build; NaN marks an unset number that gets
     * a default, and build can be called again on the same Builder.
     */
    public static final class Builder
    {
        public String engine = "wheels";
        public double battery = 1.5;
        public double batteryPower = Double.NaN;
        public double chargeAc = 7.4;
        public double chargeDc;
        public double generator;
        public double evSpeed = Double.NaN;
        public double regen = 0.30;
        public double regenPower = Double.NaN;
        public boolean plugIn;
        public boolean electricReverse;
        /**
         * Set by whoever fills the Builder, to show the charge rates were given rather than left
         * at their defaults.
         */
        public boolean chargeAcSet;
        public boolean chargeDcSet;
        public double lockUpRatio = Double.NaN;
        public double lockUpAbove = Double.NaN;
        /**
         * Null means the plug-in or non-plug-in default window; otherwise exactly three rising
         * values.
         */
        public double[] soc;
        public List<MotorBuilder> motors;
        public List<ModeBuilder> modes;
        public String mode;

        public HybridSpec build(final VehicleSpec spec)
        {
            return new HybridSpec(this, spec);
        }
    }

    public static final class MotorBuilder
    {
        public String at;
        public double power;
        public double torque;
        /**
         * A motor without an explicit ratio keeps NaN; for axle and wheel motors the constructor
         * derives one from this rpm.
         */
        public double rpm = 12000;
        public double ratio = Double.NaN;
    }

    public static final class ModeBuilder
    {
        public String name;
        public String plan;

        /**
         * Lets a reader create an empty mode and fill in its fields.
         */
        public ModeBuilder()
        {
        }

        /**
         * Used by defaultModes, where name and plan carry the same word.
         */
        ModeBuilder(final String name, final String plan)
        {
            this.name = name;
            this.plan = plan;
        }
    }
}
