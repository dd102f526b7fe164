/*
 * Simulates a vehicle drivetrain one tick at a time. Driver input sets ignition, pedal, transfer
 * case and gear. The clutch is driven toward an engagement target and passes torque to the wheels.
 * Engine speed is then integrated against the share of that torque the wheels took, and the gauges
 * are summed at the end of the tick. The call order each tick is: direction (optional), controls,
 * drive (which runs motors and clutchTorque on hybrids), carried (which runs engine), then
 * endTick. fuelUsed and energy are zeroed in controls, added to in engine and carried, and read in
 * endTick, which along with several other steps assumes a fixed 0.05 s tick.
 */
package com.ixrebex.vettura.vehicle.physics;

import java.util.Arrays;

/**
 * Runtime state and mechanics of the drivetrain: gear selection, clutch, shift
 * timing, automatic shifting, four-wheel drive and low range, the engine
 * starting sequence, fuel flow, and the technical gauges (coolant temperature,
 * fuel flow, electrical power, hybrid state).
 *
 * State is mutable and is carried between ticks. The gauge readings are
 * snapshotted to plain numbers in {@link #endTick()}.
 */
public final class Drivetrain {

    // Starting sequence states.
    public static final int KEY_OFF = 0, PREHEAT = 1, CRANK = 2;

    /**
     * Converts rad/s to rev/min: 1 rad/s × 60/(2π) ≈ 9.549, so an omega of 104.7 rad/s reads as
     * about 1000 rpm.
     */
    private static final double RPM = 60.0 / (2 * Math.PI);

    // Clutch engagement speeds (RPM): bite starts, full engagement, and the slip
    // below which the clutch locks.
    private static final double BITE = 900, BITE_FULL = 1500, LOCK_SLIP = 60;
    // Driveline rpm below which a locked clutch lets go: off the accelerator, and
    // lugging on it.
    private static final double OUT_IDLE = 850, OUT_LUG = 650;
    // Slipper clutch on single-track vehicles: engine braking through the clutch
    // is limited to this share of its capacity.
    private static final double SLIPPER = 0.3;

    // Accelerator travel rates per second: pressing and lifting. Lifting is
    // quicker.
    private static final double PEDAL_DOWN = 3.0, PEDAL_UP = 6.0;

    // Idle governor band.
    private static final double IDLE_BAND = 60, CUT_BAND = 250;

    // Start-up idle flare: extra rpm above normal idle, held for FLARE_HOLD after
    // firing and then decaying with time constant FLARE_FALL.
    private static final double FLARE_HOLD = 0.3, FLARE_FALL = 0.45; // s

    // Coolant settling temperatures (°C) and warm-up/cool-down time constants
    // (s).
    private static final double HOT = 88, AMBIENT = 20, WARM_TAU = 150, COOL_TAU = 900;

    /**
     * Read-only vehicle description; every ratio, limit and rating below comes from it.
     */
    private final VehicleSpec spec;

    // Core kinematic state.
    public boolean running;
    /**
     * Engine angular speed in rad/s; engine() floors it at zero, so it never goes negative after
     * integration.
     */
    public double omega;
    /**
     * Gear index: -1 reverse, 0 neutral, 1 up to spec.gears.length forward; it changes only when a
     * shift timer runs out in clutchTorque, or through reset and apply.
     */
    public int gear;
    public double clutch; // engagement 0..1
    public boolean locked; // no slip: engine and driveline turn together
    public double pedal; // accelerator position after travel rate

    // Shift state.
    public int shiftTarget;
    /**
     * shiftLeft counts down by dt in clutchTorque and a shift is in progress while it is above
     * zero; shiftTotal keeps the full length for shiftProgress.
     */
    public double shiftLeft, shiftTotal;
    /**
     * low is set only while fourWheel is already on (see transfer), so low range always implies
     * four-wheel drive.
     */
    public boolean fourWheel, low;
    /**
     * Counted down 0.05 per tick in automatic; while positive, automatic raises its upshift point
     * to the top and lowers its downshift point to idle + 150.
     */
    public double manualHold; // s, paddle-upshift hold on the automatic

    // Ignition sequence.
    public int ignition;
    /**
     * Seconds spent in the current ignition phase, advanced 0.05 per key() call and zeroed on each
     * phase change.
     */
    public double ignitionTime;
    // Coolant temperature, °C.
    public double coolant = AMBIENT;
    /**
     * fuelFlow is the tick's fuel use divided by 0.05; power stays 0 on a pure combustion vehicle.
     */
    public double fuelFlow, power; // per-second fuel and electrical kW, set in endTick()
    // Engine power multiplier. 1 = unrestricted.
    public double powerScale = 1;
    // Cooling-system leak. 0 = healthy, 1 = full leak.
    public double coolantLeak;
    // Power fades above OVERHEAT; the engine stops at SEIZE.
    public static final double OVERHEAT = 110, SEIZE = 135;
    // Extra settling temperature above HOT at a full leak.
    private static final double LEAK_RISE = 70;
    // Warming time constant (s) with a leak once the coolant is past HOT.
    private static final double LEAK_TAU = 60;

    // Starter and ignition-key latch.
    public boolean autoShift; // A/T in an otherwise manual vehicle
    /**
     * Read only by fuel(), where a flat battery cuts all drive torque.
     */
    private boolean charged = true; // electric: battery has charge
    /**
     * Zero whenever no driver is present, so regen from the brake needs a driver.
     */
    private double brakeKey; // brake pedal share commanding regen
    /**
     * Joules drawn from the battery this tick: positive for drive and auxiliaries, negative for
     * regen.
     */
    private double energy; // electrical work this tick
    /**
     * keyHeld stores last tick's key state for rising-edge detection. keyLatch blocks any further
     * key action until the key is released, so holding the key after the engine fires does not
     * stop it, and holding it after a stop does not restart it.
     */
    private boolean keyHeld, keyLatch;
    /**
     * Cranking seconds needed before the engine may fire; drawn once per start attempt when the
     * sequence leaves KEY_OFF.
     */
    private double crankNeeded;
    /**
     * Starts at 10 s so a new drivetrain has no start-up flare and is already past the 0.5 s stall
     * grace.
     */
    private double sinceFired = 10;

    // Xorshift state for the random crank time.
    private long seed = 0x2545F4914F6CDD1DL;

    // Per-tick fuel consumption accumulator, turned into fuelFlow at endTick().
    private double fuelUsed;
    /**
     * clutchNow is the torque found by clutchTorque; fuelNow is the latest fuel demand; lastWheel
     * keeps the wheel speed that fuel() uses to blip toward the target gear.
     */
    private double clutchNow, fuelNow, lastWheel;

    /** Seconds a paddle upshift holds off the automatic. */
    public static final double MANUAL_HOLD = 6;

    // Shift-time sequencing.
    private double standBrake;
    /** Standstill speed (m/s) and brake hold (s) before the A/T selects reverse. */
    private static final double STAND = 0.3, REVERSE_AFTER = 0.4;
    // Cap on the accelerator. 1.0 means "no cap".
    public double throttleLimit = 1;

    // Hybrid drivetrain (absent and inert on ordinary vehicles).
    public boolean engineOn;
    private double engineStart = -1; // s since the engine start began, -1 when not starting
    /**
     * Seconds since the hybrid engine came on, compared with MIN_ON before the manager may stop
     * it.
     */
    private double engineOnTime;
    /**
     * Starts at 10 so the very first hybrid engine start is not held back by MIN_OFF.
     */
    private double engineOffTime = 10;
    /**
     * Index into spec.hybrid.modes; it is wrapped with floorMod wherever it is read or restored.
     */
    public int mode;
    /**
     * State of charge 0..1. This class only reads it to drive the manager and the arbitration;
     * nothing here changes it.
     */
    public double soc = 0.5;
    public double motorKw;
    /**
     * Per-tick energy sums turned into kW in endTick; lastDrawKw is last tick's motor draw, which
     * a series generator tries to cover.
     */
    private double motorJ, drawJ, lastDrawKw;
    /**
     * False when the fuel flag is off, which makes the manager stop the engine.
     */
    private boolean fuelLeft = true;
    /**
     * motorShare is the part of pedal demand given to the motors; chargeKw is the power the engine
     * is asked to charge with; regenShare is the wanted regen braking as a share of a nominal 0.3
     * g.
     */
    private double motorShare, chargeKw, regenShare;
    /**
     * True while a GENERATOR_LOCK_UP engine is coupled to the wheels through h.lockUpRatio.
     */
    private boolean lockedUp;
    /**
     * Torques for this tick: crankT is added to the engine by crank motors, genT is taken from it
     * by the generator, boxT is gearbox-motor drive, and chargeLoad is the charging torque that
     * fuel() adds to the throttle.
     */
    private double crankT, genT, boxT, chargeLoad;
    /**
     * batteryW is net battery power, shaftW is total motor shaft power, drawW is scaled drive
     * draw; driveNow is the force returned by drive(), which carried() divides the delivered force
     * by.
     */
    private double batteryW, shaftW, drawW, driveNow;
    /**
     * Extra force per wheel from axle and wheel motors, rebuilt from zero every tick in motors().
     */
    public final double[] motorPush;
    /**
     * Per-motor scratch for one tick: shaft speed, force per unit torque at the wheels, torque
     * capacity, and the final torque.
     */
    private final double[] motorOmega, motorLever, motorMost, motorT;

    /** Seconds the motor takes to spin the engine up to running. */
    public static final double START_TIME = 0.35;
    /** Shortest engine run and rest times (s) before the manager switches it again. */
    public static final double MIN_ON = 5.0, MIN_OFF = 2.0;

    /** Road speed (m/s) at which electric reverse drive has faded out. */
    private static final double MOTOR_REVERSE_TOP = 20 / 3.6;

    /** Generator target speed, rad/s. 0 while no series generator load is set. */
    private double genOmega;

    /** Electric conversion efficiency of generator and motors. */
    private static final double GEN_EFFICIENCY = 0.92;
    /** Mechanical efficiency of axle and wheel motor drives. */
    private static final double AXLE_EFFICIENCY = 0.95;

    /**
     * Seconds off the accelerator, counted in 0.05 steps by automatic and zeroed once the pedal
     * passes 0.05.
     */
    private double coasting;
    /** Seconds off the accelerator after which the automatic may upshift normally. */
    private static final double COAST_UP = 1.5;

    /** Deceleration estimates used by the automatic to judge whether an upshift still pulls. */
    public double coastDecel, climbDecel;

    /** Share of road speed lost during a shift above which the upshift is checked. */
    private static final double SHIFT_LOSS = 0.1;
    /** Climb deceleration above which the upshift is checked. */
    private static final double CLIMB_CHECK = 0.3;
    /**
     * Set after an upshift that passed the pull check; until it clears, downshifts wait for rpm
     * near idle + 150, so the box does not drop straight back on a grade.
     */
    private boolean climbing;

    /**
     * Copies the spec's all-wheel setting as the starting transfer mode and sizes the per-wheel
     * and per-motor arrays; the motor arrays are empty when there is no hybrid.
     */
    public Drivetrain(VehicleSpec spec) {
        this.spec = spec;
        fourWheel = spec.allWheel;
        motorPush = new double[spec.wheels];
        final var n = spec.hybrid != null ? spec.hybrid.motors.length : 0;
        motorOmega = new double[n];
        motorLever = new double[n];
        motorMost = new double[n];
        motorT = new double[n];
        if (spec.hybrid != null) mode = spec.hybrid.mode;
    }

    // Convenience state queries and setters.
    public double rpm() {
        return omega * RPM;
    }

    public boolean shifting() {
        return shiftLeft > 0;
    }

    /** Progress of the current shift, 0..1; 1 when not shifting. */
    public double shiftProgress() {
        // With shiftTotal 0.4 and shiftLeft 0.1 this gives 1 - 0.25 = 0.75; the shiftTotal > 0
        // test keeps a zero-length shift from dividing by zero.
        return shiftLeft > 0 && shiftTotal > 0 ? 1 - shiftLeft / shiftTotal : 1;
    }

    /**
     * Clutch pedal travel 0..1, the mirror of {@code 1 - clutch} while shifting or
     * slipping; 0 in neutral, with the engine stopped, or with the clutch locked.
     */
    public double clutchPedal() {
        if (shifting()) return 1 - clutch; // the clutch does the shift work
        if (gear == 0 || !running || locked) return 0; // no clutch in play
        return 1 - clutch; // plate slip mirrors pedal travel
    }

    public double ratio() {
        return ratio(gear);
    }

    private double ratio(int g) {
        // Low range multiplies every gear ratio by spec.lowRange, the reverse ratio included.
        return spec.ratio(g) * (low ? spec.lowRange : 1);
    }

    /** 0 = two-wheel drive, 1 = AWD/4WD, 2 = 4WD Low. */
    public int transferMode() {
        return low ? 2 : fourWheel ? 1 : 0;
    }

    /**
     * Returns to key-off neutral with the default transfer mode. Coolant, soc, mode, autoShift and
     * the private timers other than the hybrid start state keep their values.
     */
    public void reset() {
        running = false;
        omega = 0;
        gear = 0;
        clutch = 0;
        locked = false;
        pedal = 0;
        shiftTarget = 0;
        shiftTotal = shiftLeft = 0;
        ignition = KEY_OFF;
        ignitionTime = 0;
        keyHeld = keyLatch = false;
        fuelFlow = power = 0;
        // Coolant is kept: the engine stays warm across a reset.
        manualHold = 0;
        standBrake = 0;
        fourWheel = spec.allWheel;
        low = false;
        engineOn = false;
        engineStart = -1;
        engineOffTime = 10;
        lockedUp = false;
        motorKw = 0;
    }

    /**
     * Snapshot of the drivetrain state for saving and network sync.
     */
    public record State(boolean running, float omega, byte gear, float clutch, boolean locked, float pedal,
            byte shiftTarget, float shiftLeft, float shiftTotal, boolean fourWheel, boolean low, byte ignition,
            float ignitionTime, float coolant, float fuelFlow, float manualHold, boolean autoShift, float power,
            // Hybrid: engine phase, operating mode and motor power.
            boolean engineOn, byte mode, float motorKw) {

        /** A drivetrain at rest. */
        public static final State OFF =
                new State(false, 0, (byte) 0, 0, false, 0, (byte) 0, 0, 0, false, false, (byte) 0, 0, 20, 0, 0, false, 0,
                        false, (byte) 0, 0);

        /**
         * Summing every float field makes any NaN or infinity give a non-finite total, so one
         * isFinite test covers all of them before the range checks.
         */
        public boolean valid() {
            double v = omega + clutch + pedal + shiftLeft + shiftTotal + ignitionTime + coolant + fuelFlow + manualHold
                    + power + motorKw;
            return Double.isFinite(v)
                    && gear >= -1
                    && gear <= 12
                    && shiftTarget >= -1
                    && shiftTarget <= 12
                    && omega >= 0
                    && omega < 3000
                    && fuelFlow >= 0
                    && fuelFlow < 0.5
                    && ignition >= 0
                    && ignition <= 2
                    && manualHold >= 0
                    && manualHold <= MANUAL_HOLD
                    && Math.abs(power) < 5000
                    && Math.abs(motorKw) < 5000
                    && mode >= 0
                    && mode < 8;
        }
    }

    /**
     * Narrows doubles to float and ints to byte; the gear, ignition and mode ranges accepted by
     * valid() fit in a byte.
     */
    public State capture() {
        return new State(
                running,
                (float) omega,
                (byte) gear,
                (float) clutch,
                locked,
                (float) pedal,
                (byte) shiftTarget,
                (float) shiftLeft,
                (float) shiftTotal,
                fourWheel,
                low,
                (byte) ignition,
                (float) ignitionTime,
                (float) coolant,
                (float) fuelFlow,
                (float) manualHold,
                autoShift,
                (float) power,
                engineOn,
                (byte) mode,
                (float) motorKw);
    }

    /**
     * Restores drivetrain state from a saved or remote snapshot.
     */
    public void apply(State s) {
        // Only the recorded public state is restored; private timers such as sinceFired,
        // crankNeeded, the key latch and soc keep their local values.
        running = s.running();
        omega = s.omega();
        gear = s.gear();
        clutch = s.clutch();
        locked = s.locked();
        pedal = s.pedal();
        shiftTarget = s.shiftTarget();
        shiftLeft = s.shiftLeft();
        shiftTotal = s.shiftTotal();
        fourWheel = s.fourWheel();
        low = s.low();
        ignition = s.ignition();
        ignitionTime = s.ignitionTime();
        coolant = s.coolant();
        fuelFlow = s.fuelFlow();
        manualHold = s.manualHold();
        autoShift = s.autoShift();
        power = s.power();
        if (spec.hybrid != null) {
            // Drop a pending start when the snapshot flips the engine phase.
            if (engineOn != s.engineOn()) {
                engineStart = -1;
                if (s.engineOn()) engineOnTime = 0;
                else engineOffTime = 0;
            }
            engineOn = s.engineOn();
            // floorMod keeps a received mode inside the mode table even if it is negative: -1 with
            // three modes becomes 2.
            mode = Math.floorMod(s.mode(), spec.hybrid.modes.length);
            motorKw = s.motorKw();
        }
    }

    // True while the drivetrain is still doing something: running, spinning,
    // cranking or shifting.
    public boolean busy() {
        // omega > 0.5 rad/s is about 5 rpm, so an engine still spinning down after a stop counts
        // as busy.
        return running || omega > 0.5 || ignition != KEY_OFF || shifting();
    }

    /**
     * Apply driver input: ignition key, accelerator, transfer case and gear
     * selection.
     */
    public void controls(VehicleInput in, double vx, double wheelOmega) {
        // Zeroing these here is why controls must run before drive, carried and endTick in every
        // tick.
        fuelUsed = 0; energy = 0; // per-tick accumulators
        if (spec.hybrid != null) {
            fuelLeft = in.fuel();
            drawJ = 0;
            motorJ = 0;
            brakeKey = in.driver() ? in.brake() : 0; // the brake pedal also commands regen
            if (!in.driver()) {
                // A hybrid or electric vehicle with no driver shuts down at once, unlike the
                // combustion branch below, which keeps running while it has fuel.
                running = false;
                ignition = KEY_OFF;
                keyLatch = keyHeld = false;
            } else key(in);
        } else if (spec.electric) {
            // The fuel flag means the battery has charge.
            charged = in.fuel();
            brakeKey = in.driver() ? in.brake() : 0; // the brake pedal also commands regen
            if (!in.driver()) {
                running = false;
                ignition = KEY_OFF;
                keyLatch = keyHeld = false;
            } else key(in);
        } else if (!in.driver()) {
            // No driver: the key is released; the engine only dies without fuel.
            if (!in.fuel()) running = false;
            ignition = KEY_OFF;
            keyLatch = keyHeld = false;
        } else {
            key(in);
            if (running && !in.fuel()) running = false;
        }

        // The pedal moves toward the input by at most rate × 0.05 per tick. Pressing covers 0.15
        // per tick, so 0 to 1 takes about 7 ticks; lifting covers 0.3 per tick, about 4 ticks.
        double target = in.driver() ? in.throttle() : 0;
        double rate = target > pedal ? PEDAL_DOWN : PEDAL_UP;
        pedal += clamp(target - pedal, -rate * 0.05, rate * 0.05);

        // Only part-time 4WD vehicles have a driver-selectable transfer case; permanent all-wheel
        // and single-track vehicles ignore the button.
        if (in.transfer() && !spec.allWheel && !spec.singleTrack) {
            transfer(Math.abs(vx));
        }

        // Input is ignored mid-shift, so holding the shift button makes one step per finished
        // shift.
        if (in.shift() != 0 && !shifting()) {
            // On a self-shifting vehicle in a forward gear the shift input acts
            // as a paddle override of the automatic.
            boolean selfShiftingManual = shiftsItself() && gear >= 1;
            // In gear 1 with a -1 paddle, -1 + 1 = 0 is not ≥ 1, so the downshift to neutral goes
            // through only under 0.5 m/s; upshifts and forward downshifts always pass.
            if (!selfShiftingManual
                    ||
                    // A paddle only leaves the forward gears near standstill.
                    in.shift() + gear >= 1
                    || Math.abs(vx) < 0.5) shift(in.shift(), vx, wheelOmega);
            // A paddle upshift holds off the automatic for a while.
            if (selfShiftingManual && shifting() && shiftTarget >= 1) manualHold = MANUAL_HOLD;
        }

        // Runs every tick, even without a driver; braking counts only above 0.05 brake.
        if (shiftsItself()) automatic(vx, wheelOmega, in.driver() && in.brake() > 0.05);
        if (spec.hybrid != null) manage(vx);
    }

    /** True when the controller selects gears itself: the vehicle's automatic, or direct-control A/T. */
    public boolean shiftsItself() {
        return spec.automatic || autoShift;
    }

    private boolean reverse() {
        // During a shift the target decides, so the pedal swap in direction() flips as soon as
        // reverse is chosen.
        return shifting() ? shiftTarget < 0 : gear < 0;
    }

    /**
     * Direct-control A/T: accelerator at a standstill selects drive, a held brake
     * selects reverse, and in reverse the pedal roles are swapped.
     */
    public VehicleInput direction(VehicleInput in, double vx) {
        // Has to run before controls, because it both selects gears and rewrites the input
        // controls receives.
        if (!autoShift || !in.driver()) return in;
        boolean standing = Math.abs(vx) < STAND;
        // Grows by 0.05 per tick while stopped on the brake with no throttle, so reverse engages
        // after 8 such ticks (REVERSE_AFTER 0.4 s).
        standBrake = standing && in.brake() > 0 && in.throttle() == 0 ? standBrake + 0.05 : 0;
        if (running && !shifting() && standing) {
            // select() skips shift()'s speed and over-rev checks; the standing test above stands
            // in for them.
            if (gear <= 0 && in.throttle() > 0 && in.brake() == 0) select(1);
            else if (gear >= 0 && standBrake >= REVERSE_AFTER && spec.reverseGear > 0) select(-1);
        }
        if (!reverse()) return in;
        // Builds a copy with the first two pedal values exchanged, so in reverse the accelerator
        // and brake trade roles.
        return new VehicleInput(in.brake(), in.throttle(), in.steer(), in.handbrake(), in.shift(), in.transfer(),
                in.ignition(), in.fuel(), in.driver());
    }

    private void select(int target) {
        shiftTarget = target;
        // Leaving neutral takes 60% of the normal shift time, as in shift().
        shiftTotal = gear == 0 ? spec.shiftTime * 0.6 : spec.shiftTime;
        shiftLeft = shiftTotal;
        locked = false;
        standBrake = 0;
    }

    /** Automatic shift ladder for forward gears. */
    private void automatic(double vx, double wheelOmega, boolean braking) {
        // Coasting counts up in 0.05 steps only while the pedal is under 0.05, and resets the
        // moment it is pressed.
        coasting = pedal < 0.05 ? coasting + 0.05 : 0;
        if (manualHold > 0) manualHold = Math.max(0, manualHold - 0.05);
        // Only forward gears on a running, not-reversing vehicle with no shift under way are
        // managed.
        if (gear < 1 || shifting() || !running || vx < -0.5) return;

        // The shift points use driveline speed (wheel × ratio), not engine speed, so a slipping
        // clutch does not fool them.
        double rpm = Math.abs(wheelOmega * ratio(gear)) * RPM;
        double top = spec.cutRpm - 300;
        // The upshift point scales with the pedal. With idle 800 and cut 6500 (top 6200), pedal
        // 0.5 gives 800 + 5400 × 0.5 = 3500 rpm. Any pedal below 0.2 counts as 0.2, which gives
        // 1880 rpm.
        double up = spec.idleRpm + (top - spec.idleRpm) * clamp(pedal, 0.2, 1);
        // The downshift point rises with pedal squared. With idle 800 and cut 6500, pedal 0.5
        // gives 1100 + (3900 - 1100) × 0.25 = 1800 rpm.
        double down = spec.idleRpm + 300 + (spec.cutRpm * 0.6 - spec.idleRpm - 300) * pedal * pedal;
        boolean held = manualHold > 0;
        // Keep the gear for engine braking, and briefly after lifting off.
        boolean keep = braking || pedal < 0.05 && coasting < COAST_UP;
        // Braking raises the downshift point to at least 42% of cut, 2730 rpm with a 6500 cut, to
        // keep engine braking.
        if (braking) down = Math.max(down, spec.cutRpm * 0.42);
        double upAt = held || keep ? top : up;
        double downAt = held ? spec.idleRpm + 150 : down;
        // A kept gear, or rpm back above the downshift point, ends the post-upshift grade hold.
        if (climbing && (keep || rpm >= downAt)) climbing = false;

        // An upshift needs rpm past upAt, and either rpm past top or the next gear still landing
        // more than 150 rpm above downAt, so the new gear does not immediately trigger a
        // downshift.
        if (gear < spec.gears.length && rpm > upAt
                && (rpm > top || Math.abs(wheelOmega * ratio(gear + 1)) * RPM > downAt + 150)) {
            // Speed lost during the shift at the coast deceleration. With coastDecel 2 and
            // shiftTime 0.5, 1 m/s is lost; at 8 m/s that is 12.5%, over SHIFT_LOSS, so the pull
            // check runs.
            double lost = coastDecel * spec.shiftTime;
            double speed = Math.abs(vx);
            boolean pulls = true;
            boolean slow = lost > SHIFT_LOSS * speed;
            boolean checked = slow || climbDecel > CLIMB_CHECK;
            if (checked) {
                // Upshift only if the next gear still pulls after the speed lost in the shift.
                double after = Math.abs(wheelOmega * ratio(gear + 1)) * (slow ? Math.max(0, 1 - lost / speed) : 1)
                        * RPM;
                // The next gear pulls if its rpm after the loss stays above idle + 150 and the
                // pedal-scaled wheel force at that rpm beats mass × coastDecel.
                pulls = after > spec.idleRpm + 150
                        && pedal * spec.fullTorque(Math.max(after, downAt)) * Math.abs(ratio(gear + 1))
                                * spec.efficiency / spec.radius > spec.mass * coastDecel;
            }
            if (pulls) {
                shift(1, vx, wheelOmega);
                climbing = checked;
            }
        } else if (gear > 1 && rpm < downAt && (!climbing || rpm < spec.idleRpm + 150)) {
            climbing = false;
            double below = Math.abs(wheelOmega * ratio(gear - 1)) * RPM;
            // The lower gear must stay 600 rpm under cut to avoid over-revving, and must either
            // rescue a lugging engine or land 150 rpm below upAt, so it does not bounce straight
            // back up.
            if (below < spec.cutRpm - 600 && (rpm < spec.idleRpm + 150 || below < upAt - 150)) {
                shift(-1, vx, wheelOmega);
            }
        }
    }

    /** Ignition key: preheat, crank, fire; a fresh press on a running engine stops it. */
    private void key(VehicleInput in) {
        // press is true only on the tick the key goes down.
        boolean press = in.ignition() && !keyHeld;
        keyHeld = in.ignition();
        if (!in.ignition()) keyLatch = false;
        // A fresh press while running stops the engine and latches, so the same hold cannot
        // restart it.
        if (running) {
            ignition = KEY_OFF;
            if (press && !keyLatch) {
                running = false;
                keyLatch = true;
            }
            return;
        }
        if (!in.ignition()) {
            ignition = KEY_OFF;
            return;
        }
        // After firing or stopping, nothing happens until the key is released and pressed again.
        if (keyLatch) return;
        if (ignition == KEY_OFF) {
            ignition = PREHEAT;
            ignitionTime = 0;
            // Combustion engines need a crank time drawn uniformly between crankMin and crankMax;
            // hybrids always take 0.4 s.
            crankNeeded = spec.hybrid != null ? 0.4 : spec.crankMin + (spec.crankMax - spec.crankMin) * random();
        }
        ignitionTime += 0.05;
        // Hybrids skip preheat, since their threshold is 0.
        if (ignition == PREHEAT && ignitionTime >= (spec.hybrid != null ? 0 : spec.preheat)) {
            ignition = CRANK;
            ignitionTime = 0;
        } else if (ignition == CRANK && ignitionTime >= crankNeeded
                && (spec.electric || spec.hybrid != null || in.fuel() && rpm() > 0.5 * spec.starterRpm)) {
            running = true;
            sinceFired = 0;
            ignition = KEY_OFF;
            keyLatch = true;
        }
    }

    /** Transfer case: two-wheel drive, four-wheel drive, low range (at a standstill), back. */
    private void transfer(double speed) {
        // The transfer case is locked above fourWheelSpeed. Below it the cycle is 2WD → 4WD → Low
        // (standing, if a low range exists) → 2WD (standing); while moving, 4WD toggles straight
        // back to 2WD.
        if (speed >= spec.fourWheelSpeed) return;
        boolean standing = speed < spec.lowRangeSpeed;
        if (low) {
            if (!standing) return;
            low = false;
            fourWheel = false;
        } else if (fourWheel && standing && spec.lowRange > 1) low = true;
        else fourWheel = !fourWheel;
    }

    private void shift(int dir, double vx, double wheelOmega) {
        // Always steps one gear up or down from the current gear.
        int next = gear + (dir > 0 ? 1 : -1);
        // The lowest gear allowed is -1 only when the vehicle has a reverse gear, otherwise
        // neutral.
        if (next > spec.gears.length || next < (spec.reverseGear > 0 ? -1 : 0)) return;
        if (next == -1 && vx > 1) return; // no reverse while rolling forward
        if (next > 0 && vx < -1) return; // no forward gear while rolling back
        // Refuses a forward gear whose driveline speed at the current wheel speed would exceed
        // cutRpm, but only while the engine runs.
        if (next > 0 && running && Math.abs(wheelOmega * ratio(next)) * RPM > spec.cutRpm) return; // would over-rev
        shiftTarget = next;
        // Shifts into or out of neutral take 60% of shiftTime; gear-to-gear shifts take the full
        // time.
        shiftTotal = gear != 0 && next != 0 ? spec.shiftTime : spec.shiftTime * 0.6;
        shiftLeft = shiftTotal;
        // Unlocking makes clutchTorque re-engage from its bite logic after the shift.
        locked = false;
    }

    /** Clutch engagement for this tick and the torque it carries from the engine. */
    public double clutchTorque(double wheelOmega, double dt, double vx) {
        // Kept for fuel(), which blips the engine toward the target gear during a shift.
        lastWheel = wheelOmega;
        boolean hybrid = spec.hybrid != null;
        // Hybrids use engineRatio, which is 0 when the engine only drives a generator, and that
        // opens the clutch below.
        double ratio = hybrid ? engineRatio() : ratio(gear);
        double drive = wheelOmega * ratio;
        if (shifting()) {
            shiftLeft -= dt;
            // The gear changes on the tick the timer runs out, and the ratio is recomputed so this
            // same tick engages in the new gear.
            if (shiftLeft <= 0) {
                shiftLeft = 0;
                gear = shiftTarget;
                ratio = hybrid ? engineRatio() : ratio(gear);
                drive = wheelOmega * ratio;
            }
        }
        double driveRpm = drive * RPM;
        double engineRpm = rpm();
        double aim;
        // A hybrid engine that is off or decoupled opens its clutch immediately rather than at the
        // release rate.
        if (hybrid && (!engineOn || ratio == 0)) {
            aim = 0;
            clutch = 0;
            locked = false;
        } else if (running && gear != 0 && !shifting()) {
            // An electric drive has no bite point: the clutch simply closes and locks once it
            // passes 0.99.
            if (spec.electric) {
                aim = 1;
                if (clutch > 0.99) locked = true;
            } else {
                // Below this driveline speed, off the pedal, a locked clutch opens; it is at least
                // 850 rpm or idle + 150.
                double outIdle = Math.max(OUT_IDLE, spec.idleRpm + 150);
                // The bite band starts at biteRpm (or 900) and at least 300 rpm above stall, and
                // is 600 rpm wide. Stall 500 gives 900..1500; stall 800 gives 1100..1700.
                double biteLo = Math.max(spec.biteRpm > 0 ? spec.biteRpm : BITE, spec.stallRpm + 300);
                double biteHi = biteLo + (BITE_FULL - BITE);
                // The lugging release speed is stall + 300 if that is above 900, otherwise 650.
                double lug = spec.stallRpm + 300 > BITE ? spec.stallRpm + 300 : OUT_LUG;
                if (locked && driveRpm < (pedal > 0.05 ? lug : outIdle)) locked = false;
                // Unlocked with the pedal down, the target ramps with engine rpm across the bite
                // band (1200 rpm in a 900..1500 band gives 0.5), or is full once the driveline
                // itself is past the band. Off the pedal the clutch stays open until the driveline
                // is 150 rpm above outIdle.
                if (locked) aim = 1;
                else if (pedal > 0.05) aim = driveRpm > biteHi ? 1 : clamp((engineRpm - biteLo) / (biteHi - biteLo), 0, 1);
                else aim = driveRpm > outIdle + 150 ? 1 : 0;
                // Locking needs full target, nearly full plates, less than 60 rpm slip and a
                // driveline above the bite point.
                if (!locked && aim > 0.99 && clutch > 0.99 && Math.abs(engineRpm - driveRpm) < LOCK_SLIP
                        && driveRpm > biteLo) locked = true;
            }
        } else {
            aim = 0;
            locked = false;
        }
        // Engagement moves at dt/engageTime per tick, while release moves at 10 per second, so the
        // clutch opens fully in 0.1 s.
        double rate = aim > clutch ? dt / spec.engageTime : dt * 10;
        clutch += clamp(aim - clutch, -rate, rate);
        // A near-zero clutch snaps to 0 and carries no torque, which keeps round-off from dragging
        // the engine.
        if (clutch < 1e-4) {
            clutch = 0;
            clutchNow = 0;
        } else {
            // Torque that would bring engine and driveline together this tick,
            // limited by the clutch capacity.
            fuelNow = fuel(vx);
            // Engine speed one step ahead with no clutch load, including crank motor and generator
            // torque on hybrids.
            double free = hybrid
                    ? omega + dt / spec.engineInertia * (engineTorque(fuelNow) + crankT - genT - friction())
                    : omega + dt / spec.engineInertia * (engineTorque(fuelNow) - friction());
            // Vehicle mass reflected to the clutch through the ratio squared; the 1e-6 floor keeps
            // a zero ratio from dividing by zero.
            double massAtClutch = spec.mass * spec.radius * spec.radius / Math.max(ratio * ratio, 1e-6);
            // The torque that makes both speeds meet after dt: the engine slows by T·dt/I_engine
            // and the driveline speeds up by T·dt/I_vehicle.
            double lock = (free - drive) / (dt / spec.engineInertia + dt / massAtClutch);
            double cap = clutch * spec.clutchTorque;
            // Single-track vehicles limit the negative, engine-braking torque to 30% of capacity;
            // drive torque still gets the full capacity.
            clutchNow = clamp(lock, spec.singleTrack ? -SLIPPER * cap : -cap, cap);
        }
        return clutchNow;
    }

    public double wheelForce(double clutchTorque) {
        return clutchTorque * ratio(gear) * spec.efficiency / spec.radius;
    }

    public double clutchFor(double wheelForce) {
        double r = ratio(gear);
        // Inverse of wheelForce, used by carried to turn the delivered force back into clutch
        // torque; 0 in neutral.
        return r == 0 ? 0 : wheelForce * spec.radius / (r * spec.efficiency);
    }

    /** Drive force at the wheels for this tick. */
    public double drive(double wheelOmega, double dt, double vx) {
        if (spec.hybrid == null) return wheelForce(clutchTorque(wheelOmega, dt, vx));
        // A hybrid start in progress owns omega: it is pulled toward the target here, and engine()
        // does not integrate it.
        if (engineStart >= 0) {
            // Starting: the engine is spun up toward idle or the driveline speed.
            engineStart += dt;
            double er = engineRatio();
            // The target is idle, or the driveline speed if higher and the engine is coupled in
            // gear, so the engine joins without a jolt.
            double target = Math.max(spec.idleRpm / RPM,
                    gear != 0 && er != 0 && !shifting() ? Math.abs(wheelOmega * er) : 0);
            // First-order approach with a 0.14 s time constant (40% of START_TIME), moving min(1,
            // dt/0.14) of the gap per step.
            omega += (target - omega) * Math.min(1, dt / (START_TIME * 0.4));
            if (engineStart >= START_TIME) {
                engineOn = true;
                engineStart = -1;
                engineOnTime = 0;
                sinceFired = 0;
            }
        }
        // motors() runs first so crankT and genT are set before clutchTorque adds them to the free
        // engine speed.
        motors(wheelOmega, vx);
        double t = clutchTorque(wheelOmega, dt, vx);
        // Total hybrid drive: clutch torque through the engine ratio plus gearbox motor torque
        // through the box ratio.
        driveNow = (t * engineRatio() + boxT * boxRatio()) * spec.efficiency / spec.radius;
        return driveNow;
    }

    /** Integrates the engine with the part of the drive force the wheels actually took. */
    public void carried(double delivered, double dt, double vx) {
        if (spec.hybrid == null) {
            engine(clutchFor(delivered), dt, vx);
            return;
        }
        // The engine is loaded only by the share the wheels took: 800 of 1000 N delivered means
        // 0.8 of the clutch torque. With no drive force the full torque is used.
        double share = driveNow != 0 ? clamp(delivered / driveNow, 0, 1) : 1;
        engine(clutchNow * share, dt, vx);
        // Battery, shaft and draw powers were set in motors(); they become energy only here, once
        // the tick is known to have happened.
        energy += batteryW * dt;
        motorJ += shaftW * dt;
        drawJ += drawW * dt;
    }

    public double clutchNow() {
        return clutchNow;
    }

    /** Ratio between the engine and the wheels; 0 where the engine only drives the generator. */
    public double engineRatio() {
        var h = spec.hybrid;
        if (h == null) return ratio(gear);
        return switch (h.engine) {
            // With electric reverse on a wheel-driving engine, reverse is purely electric and the
            // engine is decoupled.
            case WHEELS -> h.electricReverse && gear < 0 ? 0 : ratio(gear);
            case GENERATOR -> 0;
            // A lock-up engine reaches the wheels only while locked up in a forward gear, through
            // its fixed lock-up ratio.
            case GENERATOR_LOCK_UP -> lockedUp && gear > 0 ? h.lockUpRatio : 0;
        };
    }

    private double boxRatio() {
        var h = spec.hybrid;
        // The gearbox path used by gearbox motors: zero only in electric reverse on a
        // wheel-driving engine.
        return h.electricReverse && h.engine == HybridSpec.Engine.WHEELS && gear < 0 ? 0 : ratio(gear);
    }

    /** Engine speed, stalling and consumption for this tick, given the clutch torque carried. */
    public void engine(double carried, double dt, double vx) {
        if (spec.hybrid != null) {
            fuelNow = fuel(vx);
            double torque = engineTorque(fuelNow) + crankT - genT - friction() - carried;
            // During a start drive() moves omega, so integration would fight it.
            if (engineStart < 0) omega = Math.max(0, omega + dt / spec.engineInertia * torque);
            sinceFired += dt;
            // A 0.5 s grace after firing lets a fresh engine pass through stall rpm without dying.
            if (engineOn && rpm() < spec.stallRpm && sinceFired > 0.5) stopEngine();
            if (engineOn) {
                // Fuel per second is demand × full torque × omega / 1000 (kW) × fuelPerKwh, plus
                // fuelIdle, all per hour, so /3600 × dt gives this step's share.
                fuelUsed += (fuelNow * spec.fullTorque(rpm()) * omega / 1000 * spec.fuelPerKwh + spec.fuelIdle)
                        / 3600 * dt;
            }
            return;
        }
        // Starter torque falls linearly to zero at starterRpm: at half starterRpm it gives half of
        // starterTorque.
        double starter = ignition == CRANK ? spec.starterTorque * Math.max(0, 1 - rpm() / spec.starterRpm) : 0;
        fuelNow = fuel(vx);
        double torque = engineTorque(fuelNow) + starter - friction() - carried;
        omega = Math.max(0, omega + dt / spec.engineInertia * torque);
        sinceFired += dt;
        // Electric drive draws shaft/0.92 from the battery when driving and returns 0.92 of the
        // shaft power when regenerating, plus auxiliaries; the motor never stalls.
        if (spec.electric) {
            if (running) {
                double shaft = engineTorque(fuelNow) * omega;
                energy += (shaft >= 0 ? shaft / GEN_EFFICIENCY : shaft * GEN_EFFICIENCY) * dt
                        + spec.auxPower * 1000 * dt;
            }
            return;
        }
        // Combustion stall, with the same 0.5 s grace after firing.
        if (running && rpm() < spec.stallRpm && sinceFired > 0.5) running = false;
        if (running) {
            fuelUsed += (fuelNow * spec.fullTorque(rpm()) * omega / 1000 * spec.fuelPerKwh + spec.fuelIdle) / 3600
                    * dt;
        }
    }

    /** Gauge snapshots and coolant temperature at the end of a tick. */
    public void endTick() {
        // Both gauges divide by 0.05 on the assumption of one fixed tick per controls/endTick
        // pair.
        fuelFlow = fuelUsed / 0.05;
        power = !spec.electric && spec.hybrid == null ? 0 : energy / 0.05 / 1000;
        if (spec.hybrid != null) {
            motorKw = motorJ / 0.05 / 1000;
            lastDrawKw = drawJ / 0.05 / 1000;
        }
        boolean hotEngine = spec.hybrid != null ? engineOn : running;
        // A leak raises the settling temperature: a half leak gives 88 + 35 = 123 °C.
        double hot = HOT + coolantLeak * LEAK_RISE;
        double target = hotEngine ? hot : AMBIENT;
        // The leak's faster 60 s constant applies only once the coolant is already at HOT, so
        // warm-up is unchanged.
        double tau = !hotEngine ? COOL_TAU : coolantLeak > 0 && coolant >= HOT ? LEAK_TAU : WARM_TAU;
        // A running engine never sits above its settling temperature; a smaller leak drops the
        // reading to the new target at once.
        if (coolant > target && hotEngine) coolant = target;
        else coolant += (target - coolant) * 0.05 / tau;
        if (spec.hybrid != null) {
            // Reaching SEIZE stops the engine; engineTorque has already derated it heavily from
            // OVERHEAT up.
            if (engineOn && coolant >= SEIZE) stopEngine();
        } else if (running && coolant >= SEIZE && !spec.electric) running = false;
    }

    private void stopEngine() {
        // The rest timer restarts only if the engine was running or starting, so repeated stops do
        // not keep pushing back the next allowed start.
        if (engineOn || engineStart >= 0) engineOffTime = 0;
        engineOn = false;
        engineStart = -1;
        locked = false;
        lockedUp = false;
    }

    public HybridSpec.Plan plan() {
        var h = spec.hybrid;
        // Returns null for non-hybrids; floorMod keeps a stray mode inside the table.
        return h == null ? null : h.modes[Math.floorMod(mode, h.modes.length)].plan();
    }

    /**
     * The hybrid energy manager: from the plan, speed, pedal and charge it decides
     * whether the engine runs, how much the motors drive, how hard the engine
     * charges and how much to regenerate. Minimum run and rest times keep the
     * engine from rapid-cycling.
     */
    private void manage(double vx) {
        var h = spec.hybrid;
        var plan = plan();
        double s = Math.abs(vx);
        // Timers advance a fixed 0.05 per tick; time spent starting counts toward neither.
        if (engineOn) engineOnTime += 0.05;
        else if (engineStart < 0) engineOffTime += 0.05;
        // Any failing condition forces a stop below, regardless of MIN_ON.
        boolean ok = // can the engine run at all
                running && fuelLeft && coolant < SEIZE && powerScale > 0.05;

        boolean series = h.engine != HybridSpec.Engine.WHEELS;
        // At or below the minimum charge, the motors are cut from drive in the allocation below.
        boolean packLow = soc <= h.socMin;
        Boolean start = null; // null = keep the engine's state
        boolean urgent = false;
        // start is tri-state: TRUE asks for a start, FALSE asks for a stop, null keeps the engine
        // as it is, which gives hysteresis.
        if (!ok) start = false;
        else if (plan == HybridSpec.Plan.SPORT || plan == HybridSpec.Plan.CHARGE) start = true; // these plans always run the engine
        else if (!h.canEv()) {
            // Without electric-only driving the engine stops only at a standstill, off the pedal,
            // with charge above the minimum, and restarts urgently.
            start = !(s < 0.3 && pedal < 0.05 && soc > h.socMin);
            urgent = start;
        } else if (series) {
            double floor = plan == HybridSpec.Plan.EV ? h.socMin : h.socHold;
            // Charge hysteresis around the floor: with socHold 0.5 the engine starts below 0.48
            // and stops above 0.53.
            start = soc < floor - 0.02 ? Boolean.TRUE : soc > floor + 0.03 ? Boolean.FALSE : null;
            // Above the lock-up speed + 1 m/s a lock-up engine is forced on so it can couple to
            // the wheels.
            if (h.engine == HybridSpec.Engine.GENERATOR_LOCK_UP && plan != HybridSpec.Plan.EV && gear > 0
                    && s > h.lockUpAbove + 1) start = true;
        } else {
            boolean ev = plan == HybridSpec.Plan.EV;
            // In EV plan only near-full pedal starts the engine; otherwise the threshold follows
            // traction power (100 kW gives 0.5), clamped to 0.25..0.6.
            double evPedal = ev ? 0.97 : clamp(h.tractionPower / 200.0, 0.25, 0.6);
            boolean onNow = s > h.evSpeed || pedal > evPedal || soc < (ev ? h.socMin : h.socHold - 0.03);
            // Stopping needs speed 10 km/h under evSpeed, pedal under 60% of the start threshold,
            // and charge back above its floor, which makes a dead band against onNow.
            boolean offNow =
                    s < h.evSpeed - 10 / 3.6 && pedal < evPedal * 0.6 && soc > (ev ? h.socMin + 0.03 : h.socHold);
            start = onNow ? Boolean.TRUE : offNow ? Boolean.FALSE : null;
            urgent = pedal > 0.97 || s > h.evSpeed; // full demand starts the engine at once
        }
        // Starts honour MIN_OFF unless the demand is urgent.
        if (start == Boolean.TRUE && !engineOn && engineStart < 0 && (engineOffTime >= MIN_OFF || urgent)) {
            engineStart = 0;
        } else if (start == Boolean.FALSE && (engineOn || engineStart >= 0) && (engineOnTime >= MIN_ON || !ok || engineStart >= 0)) {
            stopEngine();
        }

        if (h.engine == HybridSpec.Engine.GENERATOR_LOCK_UP) {
            // Lock-up engages above lockUpAbove when not shifting and releases 10 km/h below it, a
            // hysteresis band.
            if (!engineOn || gear < 1 || vx < h.lockUpAbove - 10 / 3.6) lockedUp = false;
            else if (vx > h.lockUpAbove && !shifting()) lockedUp = true;
        }

        // Locked-up series drive lets the motors help only near full pedal with charge left;
        // otherwise the share follows plan, engine state and charge.
        if (series && lockedUp) motorShare = pedal > 0.9 && !packLow ? 1 : 0;
        else if (series) motorShare = 1; // series: the motors always drive
        else if (packLow) motorShare = 0;
        else if (plan == HybridSpec.Plan.EV || !engineOn) motorShare = 1;
        else if (plan == HybridSpec.Plan.CHARGE) motorShare = 0.3;
        else motorShare = soc > h.socHold || pedal > 0.9 ? 1 : 0.5;

        chargeKw = 0;
        if (engineOn) {
            // Charge target by plan: full in CHARGE, just above minimum in EV, slightly above hold
            // otherwise.
            double target = plan == HybridSpec.Plan.CHARGE ? h.socMax
                    : plan == HybridSpec.Plan.EV ? h.socMin + 0.05 : h.socHold + 0.04;
            // Charging power is capped by pack size and by a share of the battery power limit,
            // with a higher cap in CHARGE.
            double maxKw = Math.min(h.battery * 4, h.batteryPower * 0.3);
            if (plan == HybridSpec.Plan.CHARGE) maxKw = Math.min(h.battery * 6, h.batteryPower * 0.5);
            if (soc < target) chargeKw = maxKw;
            // In a parallel hybrid at part pedal the motors stop driving while the engine charges.
            if (chargeKw > 0 && !series && pedal < 0.8) motorShare = 0; // charge-only at cruise
            // Near full pedal, outside CHARGE and with charge left, charging stops so all engine
            // power reaches the wheels.
            if (pedal > 0.9 && !packLow && plan != HybridSpec.Plan.CHARGE) chargeKw = 0; // full throttle takes all the power
        }
        // No regen at full charge; otherwise the larger of the lift-off regen and the brake pedal
        // share.
        regenShare = soc >= h.socMax ? 0 : Math.max(pedal < 0.05 ? h.regen : 0, brakeKey);
    }

    /** An axle's rolling radius; an axle without its own (NaN) uses the body's. */
    private double axleRadius(int i) {
        double r = spec.axles[i].radius;
        // A NaN radius marks an axle with no radius of its own.
        return Double.isNaN(r) ? spec.radius : r;
    }

    /**
     * Hybrid motors for this tick: per-motor demand or regen, generator or
     * charging load on the engine, then arbitration of the electrical power
     * against the battery's limits, and distribution of the motor torques to
     * crank, gearbox, axles and wheels.
     */
    private void motors(double wheelOmega, double vx) {
        var h = spec.hybrid;
        // Motor forces and loads are rebuilt from zero every tick.
        Arrays.fill(motorPush, 0);
        genOmega = 0;

        chargeLoad = 0;
        genT = boxT = crankT = 0;
        // Pedal demand capped by throttleLimit; none at all with the system off.
        double demand = running ? pedal * throttleLimit : 0;
        double s = Math.abs(vx);
        // Demand fades over the last 0.5 m/s below top speed: 0.25 m/s short keeps half.
        if (s > spec.topSpeed - 0.5) demand *= clamp((spec.topSpeed - s) / 0.5, 0, 1);
        int dir = gear > 0 ? 1 : gear < 0 ? -1 : 0;
        boolean series = h.engine != HybridSpec.Engine.WHEELS;
        double box = boxRatio();
        double er = engineRatio();
        // Electric reverse fades out as the reverse speed rises.
        if (dir < 0 && er == 0)
            demand *= clamp((MOTOR_REVERSE_TOP - s) / 1.5, 0, 1);
        // Gearbox motors act only in gear and not mid-shift; crank motors only with the engine on.
        boolean boxIn = running && gear != 0 && !shifting() && box != 0;
        boolean crankIn = running && engineOn;

        final int n = h.motors.length;
        double capSum = 0;
        for (int k = 0; k < n; k++) {
            var m = h.motors[k];
            switch (m.at) {
                case CRANK -> {
                    motorOmega[k] = omega;
                    // Only a locked clutch carries crank motor drive or regen to the wheels.
                    motorLever[k] = crankIn && locked && er != 0 ? Math.abs(er) * spec.efficiency / spec.radius : 0;
                }
                case GEARBOX -> {
                    motorOmega[k] = wheelOmega * box;
                    motorLever[k] = boxIn ? Math.abs(box) * spec.efficiency / spec.radius : 0;
                }
                case AXLE -> {
                    double r = axleRadius(m.index);
                    // Axle and wheel motors turn with road speed through their own ratio and reach
                    // the wheels at AXLE_EFFICIENCY.
                    motorOmega[k] = vx / r * m.ratio;
                    motorLever[k] = running ? m.ratio * AXLE_EFFICIENCY / r : 0;
                }
                case WHEEL -> {
                    double r = spec.wheelRadius[m.index];
                    motorOmega[k] = vx / r * m.ratio;
                    motorLever[k] = running ? m.ratio * AXLE_EFFICIENCY / r : 0;
                }
            }
            // capSum is the total braking force all motors could give at the wheels, used to split
            // regen by capacity.
            motorMost[k] = m.most(motorOmega[k]);
            capSum += motorMost[k] * motorLever[k];
        }
        // Regeneration: a share of a nominal braking force, faded in with speed
        // and capped by the battery's regen power, split over the motors by
        // capacity.
        double push = 0; // regen force wanted at the wheels
        if (running && regenShare > 0 && s > 0.3 && capSum > 0) {
            // Nominal regen force is regenShare × 0.3 g × mass, faded in up to 8 km/h. With 1500
            // kg and share 1 that is about 4415 N; a 50 kW regen limit at 20 m/s caps it at 2500
            // N.
            push = regenShare * 0.3 * 9.81 * spec.mass * clamp(s / (8 / 3.6), 0, 1);
            push = Math.min(push, h.regenPower * 1000 / s); // battery can't take more
        }
        // The same share of capacity is asked of every motor, so the regen force is split in
        // proportion to capacity.
        double pushShare = capSum > 0 ? Math.min(1, push / capSum) : 0;
        for (int k = 0; k < n; k++) {
            var m = h.motors[k];
            double ask;
            if (m.at == HybridSpec.At.CRANK) ask = crankIn ? motorMost[k] * demand * motorShare : 0;
            else if (m.at == HybridSpec.At.GEARBOX) ask = boxIn ? motorMost[k] * demand * motorShare : 0;
            else ask = dir * motorMost[k] * demand * motorShare;
            // Regen torque opposes each motor's own rotation; a motor with no path to the wheels
            // does not regenerate.
            double brake = motorLever[k] > 0
                    ? -Math.signum(motorOmega[k]) * motorMost[k] * pushShare
                    : 0;
            // Above 5% demand the motors drive; below it they regenerate.
            motorT[k] = demand > 0.05 ? ask : brake;
        }

        // Engine charging: the generator in series drives, or a motor on the
        // engine's shaft otherwise.
        double genW = 0;
        if (engineOn && (chargeKw > 0 || series)) {
            // Idle speed in rad/s, floored at 1 so the ratios below never divide by zero.
            double idle = Math.max(spec.idleRpm / RPM, 1);
            if (!series) {
                // The first motor turning with the engine shaft (the crank, or
                // the gearbox behind a locked clutch) charges.
                for (int k = 0; k < n; k++) {
                    var m = h.motors[k];
                    if (m.at != HybridSpec.At.CRANK
                            && !(m.at == HybridSpec.At.GEARBOX && boxIn && locked && clutch > 0.99)) continue;
                    if (Math.abs(motorOmega[k]) < idle * 0.7) continue; // too slow to charge
                    // Charging torque is the power over shaft speed, capped at the motor's
                    // capacity; only the first eligible motor charges.
                    double t = Math.min(chargeKw * 1000 / Math.abs(motorOmega[k]), motorMost[k]);
                    motorT[k] -= Math.signum(motorOmega[k]) * t;
                    // A gearbox motor's torque is scaled by its speed over engine speed, giving
                    // the equivalent load fuel() has to cover at the crank.
                    chargeLoad += t * (m.at == HybridSpec.At.GEARBOX ? Math.abs(motorOmega[k]) / Math.max(omega, 1) : 1);
                    break;
                }
            } else if (omega > idle * 0.7) {
                // Generator power covers last tick's motor draw plus charging, capped at the
                // generator rating; when locked up it covers charging only.
                double pg = Math.min(h.generator, (lockedUp ? 0 : Math.max(0, lastDrawKw)) + chargeKw);
                double load;
                if (lockedUp) {
                    // Locked up: the generator only charges, at engine speed.
                    load = pg * 1000 / Math.max(omega, idle);
                } else {
                    // Generator speed rises with the power asked of it.
                    double rpm =
                            spec.idleRpm + (h.enginePowerRpm - spec.idleRpm)
                                    * clamp(pg / Math.max(h.enginePower * 0.8, 1), 0, 1);
                    genOmega = rpm / RPM;
                    // The load grows with the square of the speed fraction: at half the target
                    // speed only a quarter of the load applies.
                    double ideal = clamp(omega / genOmega, 0, 1); // load eases in below the target speed
                    load = pg * 1000 / genOmega * ideal * ideal;
                }
                // Limited by what the engine can give, and faded in above idle.
                genT = Math.min(load, Math.max(0, spec.fullTorque(rpm()) * powerScale * 0.9 - friction()))
                * clamp((omega / idle - 0.7) / 0.3, 0, 1);
                genW = genT * omega * GEN_EFFICIENCY;
                if (lockedUp) chargeLoad += genT;
            }
        }

        // Battery arbitration: drive usage scales to fit the pack's limit;
        // charging beyond what the pack can take is shed.
        double driveW = 0, regenIn = genW, auxW = spec.auxPower * 1000;
        // Driving power is grossed up for conversion losses; generating power is reduced by them.
        for (int k = 0; k < n; k++) {
            double w = motorT[k] * motorOmega[k];
            if (w > 0) driveW += w / GEN_EFFICIENCY;
            else regenIn -= w * GEN_EFFICIENCY;
        }
        double capW = h.batteryPower * 1000;
        // An empty pack supplies nothing, so driving relies on regen and generator input alone.
        double dis = soc > 0.001 ? capW : 0;
        // Drive power is scaled to fit the available supply: 50 kW discharge + 10 kW regen - 2 kW
        // aux against 80 kW asked gives fit 0.725.
        double fit = driveW > 0 ? clamp((dis + regenIn - auxW) / driveW, 0, 1) : 1;
        double net = driveW * fit + auxW; // driving usage plus auxiliary drain
        // Charging is scaled so the net inflow stays within the battery power limit; a full pack
        // absorbs only what driving and auxiliaries use at that moment.
        double shed = regenIn <= 0 ? 1 : clamp((net + (soc >= 0.999 ? 0 : capW)) / regenIn, 0, 1);
        batteryW = net - regenIn * shed;
        if (shed < 1) {
            genT *= shed;
            chargeLoad *= shed;
        }
        shaftW = 0;
        drawW = driveW * fit;
        for (int k = 0; k < n; k++) {
            // Each motor is scaled by fit while driving and by shed while generating, then its
            // torque is routed to where it acts.
            motorT[k] *= motorT[k] * motorOmega[k] > 0 ? fit : shed;
            shaftW += motorT[k] * motorOmega[k];
            var m = h.motors[k];
            switch (m.at) {
                case CRANK -> crankT += motorT[k];
                case GEARBOX -> boxT += motorT[k];
                case AXLE -> {
                    // Axle motor force is split evenly across the wheels mapped to that axle.
                    double t = motorT[k] * motorLever[k] / spec.axles[m.index].wheels;
                    for (int w = 0; w < spec.wheels; w++) if (spec.axleOf[w] == m.index) motorPush[w] += t;
                }
                case WHEEL -> motorPush[m.index] += motorT[k] * motorLever[k];
            }
        }
    }

    private double idleTarget() {
        if (spec.startFlare <= 0) return spec.idleRpm;
        // The flare holds for FLARE_HOLD after firing and then decays: with a 400 rpm flare and
        // sinceFired 0.75 it adds 400 × e⁻¹ ≈ 147 rpm.
        return spec.idleRpm + spec.startFlare * Math.exp(-Math.max(0, sinceFired - FLARE_HOLD) / FLARE_FALL);
    }

    /** Fuel demand 0..1 from the pedal, idle governor, rev limiter and hybrid generator control. */
    private double fuel(double vx) {
        // A stopped engine gets no fuel, so it can only be turned by the starter or a hybrid
        // start.
        if (!running) return 0;
        if (spec.electric) {
            // An electric drive cuts torque while shifting or when the battery is flat.
            if (!charged || shifting()) return 0;
            double f = pedal * throttleLimit;
            if (Math.abs(vx) > spec.topSpeed - 0.5) f *= clamp((spec.topSpeed - Math.abs(vx)) / 0.5, 0, 1);
            // The limiter fades demand to zero over the last 250 rpm below cutRpm: 125 rpm short
            // gives half.
            return f * clamp((spec.cutRpm - rpm()) / CUT_BAND, 0, 1);
        }
        var h = spec.hybrid;
        if (h != null && !engineOn) return 0;
        if (h != null && h.engine != HybridSpec.Engine.WHEELS && !lockedUp) {
            // Generator-only engine: hold the generator load and steer toward
            // the generator's target speed.
            double rpm = rpm(), wot = spec.fullTorque(rpm);
            double demand = Math.max(spec.idleRpm, genOmega * RPM);
            // Feed-forward fuel holds the generator torque plus friction; the (demand - rpm)/300
            // term then steers toward the generator's target speed.
            double f = wot > 1 ? (genT + friction()) / wot : 0;
            // Idle governor: fuel floor rises to full when 60 rpm below the idle target, flare
            // included.
            double floor = clamp((idleTarget() - rpm) / IDLE_BAND, 0, 1);
            return clamp(Math.max(f + (demand - rpm) / 300, floor), 0, 1) * clamp((spec.cutRpm - rpm) / CUT_BAND, 0, 1);
        }
        // Mechanically coupled engine: the pedal, plus any charging load.
        double rpm = rpm();
        double f = pedal;
        // Charging load adds to the pedal as a share of full torque at the current rpm.
        if (h != null && chargeLoad > 0) // cover the charging load
        f = Math.min(1, f + chargeLoad / Math.max(spec.fullTorque(rpm), 1));
        if (shifting()) {
            // While shifting, blip toward the target gear's speed.
            double tgt = Math.abs(lastWheel * ratio(shiftTarget)) * RPM;
            f = shiftTarget != 0 && tgt > rpm ? clamp((tgt - rpm) / 300, 0, 1) : 0;
        }
        if (Math.abs(vx) > spec.topSpeed - 0.5) f *= clamp((spec.topSpeed - Math.abs(vx)) / 0.5, 0, 1);
        f *= throttleLimit;
        // The idle governor floor still applies after the pedal, top-speed fade and throttle cap.
        double floor = clamp((idleTarget() - rpm) / IDLE_BAND, 0, 1);
        return Math.max(f, floor) * clamp((spec.cutRpm - rpm) / CUT_BAND, 0, 1);
    }

    /** Engine (or electric motor) torque for a fuel demand, derated by powerScale and overheating. */
    private double engineTorque(double f) {
        // Torque falls linearly from OVERHEAT to 20% at SEIZE: at 122.5 °C the multiplier is 0.6 ×
        // powerScale.
        double cap = powerScale * (1 - 0.8 * clamp((coolant - OVERHEAT) / (SEIZE - OVERHEAT), 0, 1));
        // An electric drive nets its regen torque into the same value, so fuel 0 with regen gives
        // negative torque.
        if (spec.electric) return f * spec.fullTorque(rpm()) * cap - regenTorque();
        return f * spec.fullTorque(rpm()) * cap;
    }

    /**
     * Regenerative braking torque of an electric vehicle, from lifting off the
     * accelerator or pressing the brake. Capped by the regen power and faded out
     * at crawling speed.
     */
    private double regenTorque() {
        // No regen in neutral, mid-shift, or at a near-stop (under 1 rad/s).
        if (!running || gear == 0 || shifting() || omega < 1) return 0;
        double brakeShare = Math.max(pedal < 0.05 ? spec.regen : 0, brakeKey);
        if (brakeShare <= 0) return 0;
        double g = Math.abs(ratio(gear));
        // A braking force of brakeShare × 0.3 g at the wheels, converted to motor torque through
        // the gear ratio.
        double tq = brakeShare * 0.3 * 9.81 * spec.mass * spec.radius / Math.max(g, 1e-6);
        // The battery can't take more than the regen power.
        tq = Math.min(tq, spec.regenPower * 1000 / omega);
        // Fade out below crawling speed.
        double engage = 8 / 3.6 / spec.radius * g;
        return tq * clamp(omega / engage, 0, 1);
    }

    /** Internal friction torque of the engine. */
    private double friction() {
        // Friction grows linearly with rpm and is zero at rest, so a stopped engine is not pushed
        // backward.
        return omega <= 0 ? 0 : spec.frictionA + spec.frictionB * rpm();
    }

    /**
     * 64-bit xorshift with shifts 13, 7, 17; the top 53 bits scaled by 2⁻⁵³ give a uniform double
     * in [0, 1).
     */
    private double random() {
        seed ^= seed << 13;
        seed ^= seed >>> 7;
        seed ^= seed << 17;
        return (seed >>> 11) * (1.0 / (1L << 53));
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
