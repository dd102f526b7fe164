/*
 * Steps a rigid vehicle body through fixed ticks of SUBSTEPS inner steps. tick reads the driver's
 * input through controls, then each step sums gravity, downforce, suspension, tyre and drive
 * forces wheel by wheel, integrates linear and angular velocity, moves the body and pushes its
 * hull points out of the world and other bodies. Cars and single-track bikes share this path; ride
 * adds rider balance, feet and stand for bikes. Many per-car buffers (rot, scratch, work, fwd and
 * the cMin and cn probe fields) are reused across methods, so calls must not overlap and
 * wheelGround's results must be read before the next probe. Results leave through capture, hits,
 * the public pose fields and fault.
 */
package com.ixrebex.vettura.vehicle.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Rigid-body vehicle: suspension, tyres, drivetrain coupling and hull collisions,
 * stepped SUBSTEPS times per tick.
 */
public final class VehiclePhysics {
    /**
     * Inner steps per tick.
     */
    public static final int SUBSTEPS = 4;
    /**
     * One tick, in seconds.
     */
    public static final double TICK = 0.05;
    /**
     * One inner step, in seconds.
     */
    public static final double DT = TICK / SUBSTEPS;

    /** Below this horizontal speed (m/s) a resting car is held still. */
    private static final double HOLD_SPEED = 0.15;
    /** Below this yaw rate (rad/s) a resting car is held still. */
    private static final double HOLD_TURN = 0.1;
    /** Held ticks before the car goes to sleep. */
    private static final int SLEEP_TICKS = 20;
    /**
     * Restitution of hull impacts: the normal impulse is -(1 + BOUNCE) times the approach speed
     * over the inverse mass, so against fixed ground a point hitting at 2 m/s leaves at 0.3 m/s.
     */
    private static final double BOUNCE = 0.15;
    /** Friction of the hull sliding against anything. */
    private static final double HULL_FRICTION = 0.50;
    /** Share of a hull penetration pushed back out per step, */
    private static final double CORRECT = 0.80;
    /** and the deepest penetration that is corrected at once. */
    private static final double CORRECT_MAX = 0.20;

    /**
     * Points along the tyre, as fractions of its radius, where the ground is sampled.
     */
    private static final double[] SAMPLES = {-1.0, -0.66, -0.33, 0.33, 0.66, 1.0};

    /**
     * Source of every size, mass and per-wheel table; all per-wheel arrays here are sized
     * spec.wheels and indexed the same way.
     */
    public final VehicleSpec spec;

    /**
     * World position of the centre of mass, not of the model origin; origin() subtracts the
     * rotated com offset to get the model origin back.
     */
    public final Vector3d com = new Vector3d();
    /**
     * Body orientation; in rot, made from it, the columns (m00..m02, m10..m12, m20..m22) are the
     * body x (right), y (up) and z axes in world space, and forward is minus the z axis.
     */
    public final Quaterniond q = new Quaterniond();
    /**
     * Linear velocity of the centre of mass, world frame, m/s.
     */
    public final Vector3d v = new Vector3d();
    /**
     * Angular velocity, world frame, rad/s; step turns it into body axes to apply the diagonal
     * inertia.
     */
    public final Vector3d w = new Vector3d();
    /**
     * Steering angle in radians, slewed toward a target each tick and kept within plus or minus
     * spec.maxSteer; per-wheel angles come from it plus steerPull.
     */
    public double steer;
    /**
     * Per-wheel arrays: travel is suspension travel in metres (set to minus droop when the wheel
     * hangs free), spin the wheel angle wrapped below 2 pi once per tick, spinRate in rad/s.
     */
    public final double[] wheelSteer, travel, spin, spinRate;
    /**
     * True for wheels that found ground within reach in the last inner step.
     */
    public final boolean[] contact;
    /**
     * travelBefore holds travel at step start for the anti-roll term; load and lastFx are the last
     * step's normal and tread force per wheel; lockShare is a locked axle's load-weighted drive
     * share, or -1 for the normal split.
     */
    private final double[] travelBefore, load, lastFx, lockShare;
    /**
     * Steepest tilt of the suspension normal away from the body's up axis.
     */
    private static final double MOST_TILT = Math.toRadians(4.0);
    /**
     * Cached so the tilt clamp in step can rebuild a normal at exactly MOST_TILT from the body up
     * axis.
     */
    private static final double COS_TILT = Math.cos(MOST_TILT);
    private static final double SIN_TILT = Math.sin(MOST_TILT);
    /**
     * Engine and gearbox model: step asks it for drive force each inner step and reports back how
     * much the tyres passed on.
     */
    public final Drivetrain drivetrain;

    /**
     * Wheel centre height found for each wheel, kept for steps where the ground can't be read.
     */
    private final double[] lastCentre;
    /** Ground normal found for each wheel. */
    private final double[][] lastNormal;
    /**
     * Grip of the ground each wheel last found; starts at 1.0 so a fallback before any probe has a
     * neutral value.
     */
    private final double[] lastGrip;


    /**
     * Rotation matrix of q, refreshed by q.get(rot) where a computation starts; rollRadius,
     * spinRadius and ride read it as last set.
     */
    private final Matrix3d rot = new Matrix3d();
    /**
     * Per-step rotation increment, built from the angular velocity and premultiplied into q.
     */
    private final Quaterniond dq = new Quaterniond();

    /**
     * World-frame force sum for the current inner step; starts as gravity.
     */
    private final Vector3d force = new Vector3d();
    /**
     * World-frame torque sum about the centre of mass for the current inner step.
     */
    private final Vector3d torque = new Vector3d();
    /**
     * Shared temporary; rot.transform and q.transform return it, so a vector read from scratch
     * must be used before the next call that writes it.
     */
    private final Vector3d scratch = new Vector3d();
    /**
     * Velocity of a body point, rewritten by each pointVelocity call.
     */
    private final Vector3d pointVel = new Vector3d();
    /**
     * Tyre forward direction in step; also the output of invInertia, so effectiveMass and impulse
     * overwrite it.
     */
    private final Vector3d work = new Vector3d();
    /**
     * Tyre sideways direction in the ground plane, the tread direction crossed with the ground
     * normal.
     */
    private final Vector3d lateral = new Vector3d();
    private final Vector3d up = new Vector3d();
    private final Vector3d fwd = new Vector3d();
    /**
     * wb and tb are the angular velocity and torque in body axes during the Euler update.
     */
    private final Vector3d wb = new Vector3d();
    private final Vector3d tb = new Vector3d();
    /**
     * Query record the world fills for each ground probe.
     */
    private final VehicleWorld.Ground ground = new VehicleWorld.Ground();
    /**
     * Query record the world fills for each hull point test: normal, depth and the other body.
     */
    private final VehicleWorld.Push push = new VehicleWorld.Push();
    /**
     * Brake amount for this tick after controls has adjusted it.
     */
    private double brake;
    private boolean handbrake;
    /**
     * Whether this step may freeze a resting car; set only with near-zero drive, no throttle and
     * no pushing.
     */
    private boolean holdable;
    /**
     * Below this forward speed (m/s) auto park applies the handbrake.
     */
    private static final double AUTO_PARK_BELOW = 0.3;

    private static final double EPB_DYNAMIC = 1.5;
    /**
     * Speed band (m/s) over which the steering aid fades in.
     */
    private static final double STEER_AID_FROM = 3.0;
    /**
     * With STEER_AID_FROM the aid's weight is clamp((speed - 3) / 5, 0, 1), so it is 0 up to 3
     * m/s, 0.5 at 5.5 m/s and full from 8 m/s.
     */
    private static final double STEER_AID_OVER = 5.0;

    /**
     * Default share of the slip peak the steering may add beyond the axle's direction of travel;
     * arcade replaces it.
     */
    private static final double STEER_SLIP = 0.55;
    /**
     * Yaw-rate limit factors with and without the aid, applied to lateral grip over speed;
     * YAW_BAND is the fraction of the limit over which the allowed lock tapers to zero.
     */
    private static final double YAW_AIDED = 1.12;
    private static final double YAW_FREE = 1.4;
    private static final double YAW_BAND = 0.2;

    /**
     * Lowest value the left and right headroom factors reach; below zero the allowed lock can
     * point back against the yaw.
     */
    private static final double YAW_BACK = -0.6;
    /**
     * Share of the self-centring toward the front axle's direction applied before the slip angle
     * reaches CATCH_FROM, with and without the aid.
     */
    private static final double CASTER_AIDED = 0.6;
    private static final double CASTER_FREE = 0.3;

    /**
     * Share of grip kept for side force when traction control or ABS trims the longitudinal force.
     */
    private static final double TC_SIDE = 0.9;
    private static final double ABS_SIDE = 0.6;
    /**
     * Grip lost per unit of load above the static load.
     */
    private static final double LOAD_FADE = 0.12;
    /**
     * With LOAD_FADE the grip factor is 1 - 0.12 (load share - 1), held between these bounds;
     * twice the static load gives 0.88.
     */
    private static final double LOAD_FADE_MIN = 0.55;
    private static final double LOAD_FADE_MAX = 1.25;


    /**
     * Shape constants of slipCurve.
     */
    private static final double CURVE_C = 1.6;
    private static final double CURVE_B = Math.tan(0.9817477042468103);
    /**
     * Player assists (stability and traction control).
     */
    public boolean steerAid = true;
    /**
     * Steering key of the last tick; ride blends toward it when balance is low.
     */
    public float steerKey;
    /**
     * How much the aids are cutting the throttle, 0..1.
     */
    private double aidCut;
    /**
     * Average grip of the ground under the wheels.
     */
    private double groundGrip = 1.0;
    /**
     * The rear has let go.
     */
    private boolean sliding;
    /**
     * When set on a car (never on a single-track), feel raises grip, peak, brake force and
     * inertia.
     */
    public boolean arcade;

    /**
     * Whether the car is in the drift state, and seconds the rear slip has stayed calm enough to
     * leave it.
     */
    private boolean drift;
    private double driftCalm;
    /**
     * Drift entry needs at least 5 m/s; once in, it lasts down to 2.5 m/s.
     */
    private static final double DRIFT_FROM = 5.0;
    private static final double DRIFT_END = 2.5;
    /**
     * Rear slip, as a share of the slip peak, that starts and ends a throttle drift.
     */
    private static final double DRIFT_IN = 1.0;
    private static final double DRIFT_OUT = 0.6;
    private static final double DRIFT_CALM = 0.3;
    private static final double DRIFT_THROTTLE = 0.6;
    private static final double DRIFT_SIDE = 0.6;
    private static final double DRIFT_STEER = 1.0;
    /**
     * Throttle of this tick, clamped to 0..1.
     */
    private double throttleNow;
    /**
     * When set, steering is aimed at the drift slip angle or at the front axle's direction of
     * travel instead of following the key alone.
     */
    public boolean counterSteer = true;
    /**
     * Slip angle the drift steering is slewed toward.
     */
    private double driftAim;
    /**
     * Body slip angle.
     */
    private double driftAngle;

    /**
     * Change of driftAngle per tick, in rad/s, used as a lead to predict the slip.
     */
    private double driftRate;
    /**
     * 0..1: how much throttle still takes side grip from driven rear wheels; falls as the slip
     * passes the aim.
     */
    private double driftBite = 1.0;
    /**
     * Drift aim at full key is capped by this angle and by DRIFT_HOLD_LOCK of the full lock;
     * DRIFT_COAST is the aim share kept with no throttle.
     */
    private static final double DRIFT_HOLD = Math.toRadians(30.0);
    private static final double DRIFT_HOLD_LOCK = 0.8;
    private static final double DRIFT_COAST = 0.4;

    /**
     * Slew rates of the drift aim in rad/s: toward a held key, back with no key, and across the
     * slip.
     */
    private static final double DRIFT_AIM_IN = 3.0;
    private static final double DRIFT_AIM_BACK = 1.6;
    private static final double DRIFT_AIM_OVER = 1.0;
    /**
     * DRIFT_SWING is the slip rate at which bite drops to zero when steering across; DRIFT_BAND
     * scales the steering error; DRIFT_LEAD is the prediction time in seconds; DRIFT_OVER is the
     * overshoot past the aim that removes all bite.
     */
    private static final double DRIFT_SWING = 0.9;
    private static final double DRIFT_BAND = Math.toRadians(10.0);
    private static final double DRIFT_LEAD = 0.22;
    private static final double DRIFT_OVER = Math.toRadians(16.0);
    /**
     * Traction control only cuts drive in a drift once driftBite falls below this.
     */
    private static final double DRIFT_TC = 0.35;
    /**
     * Slip angle band over which the countersteer help fades in.
     */
    private static final double CATCH_FROM = Math.toRadians(3.0);
    /**
     * Between CATCH_FROM and CATCH_FULL the self-centring share rises linearly to full.
     */
    private static final double CATCH_FULL = Math.toRadians(9.0);
    /**
     * 0..1, slewed toward 1 in an arcade drift over DRIFT_MIX_TIME; blends the peak back to the
     * spec value and cuts grip by DRIFT_REAR and DRIFT_FRONT.
     */
    private double driftMix;
    /**
     * Roll recovery: it works when the body's up y is below ROLL_UNDER, speed is below ROLL_BELOW
     * m/s and the car has been off the ground under ROLL_GROUND seconds; ROLL_RATE is the roll
     * rate aimed for at full key.
     */
    private static final double ROLL_UNDER = 0.6;
    private static final double ROLL_BELOW = 8.0;
    private static final double ROLL_GROUND = 0.4;
    private static final double ROLL_RATE = 2.2;
    /**
     * ROLL_PUSH scales the torque cap; after a push, roll rates above ROLL_CATCH rad/s are caught
     * for ROLL_LAND seconds.
     */
    private static final double ROLL_PUSH = 2.2;
    private static final double ROLL_LAND = 1.0;
    private static final double ROLL_CATCH = 1.0;
    /**
     * rollKey is the roll rate aimed for; offGround counts seconds with no wheel or hull contact.
     */
    private double rollKey, offGround;
    /**
     * Seconds since the last roll push, capped at 100; starts high so nothing is caught at spawn.
     */
    private double sinceRoll = 100;
    private static final double DRIFT_REAR = 0.6;
    private static final double DRIFT_FRONT = 0.6;
    private static final double DRIFT_MIX_TIME = 0.25;

    /**
     * Tyre feel, taken from the spec or raised for arcade.
     */
    private double gripE, peakE, slideE, brakeE, steerGripE, liftE, ixE, iyE, izE;
    /**
     * feel recomputes only on the first call or when arcade has changed since the last.
     */
    private boolean feelSet, feelFor;

    /**
     * Arcade multipliers and floors used by feel.
     */
    private static final double ARCADE_GRIP = 1.75;
    private static final double ARCADE_PEAK = 1.5;
    private static final double ARCADE_PEAK_MOST = Math.toRadians(11.0);
    private static final double ARCADE_SLIDE = 0.9;
    private static final double ARCADE_BRAKE = 1.3;
    private static final double ARCADE_LIFT = 0.6;
    private static final double ARCADE_LIFT_MOST = 0.85;
    /**
     * Roll margin used in liftE: the car should tip only above this many times its grip.
     */
    private static final double ARCADE_ROLL_MARGIN = 1.5;

    private static final double ARCADE_YAW_INERTIA = 1.0;
    private static final double ARCADE_ROLL_INERTIA = 1.2;

    private static final double ARCADE_STEER_RATE = 1.5;
    private static final double ARCADE_YAW = 1.2;
    private static final double ARCADE_STEER_SLIP = 0.8;
    /**
     * Steer rates, yaw factor and steering slip share in use after feel.
     */
    private double steerRateE;
    private double steerReturnE;
    private double yawE;
    private double steerSlipE;
    /**
     * Slip peak in use, blended from peakE toward the spec peak by driftMix.
     */
    private double peakNow;

    /**
     * Sets the tyre feel the sim drives with.
     */
    private void feel() {
        // Skips the work while the arcade flag is unchanged.
        if (feelSet && feelFor == arcade) return;
        feelSet = true;
        feelFor = arcade;
        // Single-track vehicles always get the spec values.
        boolean on = arcade && !spec.singleTrack;
        gripE = on ? spec.tyreGrip * ARCADE_GRIP : spec.tyreGrip;
        // The arcade peak is 1.5 times the spec peak but no more than 11 degrees, and never below
        // the spec peak.
        peakE = on ? Math.max(spec.slipPeak, Math.min(ARCADE_PEAK_MOST, spec.slipPeak * ARCADE_PEAK)) :
                spec.slipPeak;
        slideE = on ? Math.max(spec.slideGrip, ARCADE_SLIDE) : spec.slideGrip;
        // Arcade brake force is at least 1.3 g of the raised grip for the whole mass.
        brakeE = on ? Math.max(spec.brakeForce, ARCADE_BRAKE * spec.mass * 9.81 * gripE) : spec.brakeForce;
        steerGripE = on ? spec.steerGrip * ARCADE_GRIP : spec.steerGrip;
        // Floors the centre-of-mass height at 0.1 m so the lift share can't blow up.
        double h = Math.max(0.1, spec.comY);
        // Example: track 1.6, height 0.5, gripE 1.75 gives 1.6 / 2.625 = 0.61, so 1 - 0.61 = 0.39,
        // raised to the 0.6 floor.
        liftE = on ? clamp(1.0 - spec.track / (2.0 * h * ARCADE_ROLL_MARGIN * gripE), ARCADE_LIFT, ARCADE_LIFT_MOST) : 0.0;
        ixE = on ? spec.ix * ARCADE_ROLL_INERTIA : spec.ix;
        iyE = on ? spec.iy * ARCADE_YAW_INERTIA : spec.iy;
        izE = on ? spec.iz * ARCADE_ROLL_INERTIA : spec.iz;
        steerRateE = on ? spec.steerRate * ARCADE_STEER_RATE : spec.steerRate;
        steerReturnE = on ? spec.steerReturn * ARCADE_STEER_RATE : spec.steerReturn;
        yawE = on ? ARCADE_YAW : 1.0;
        steerSlipE = on ? ARCADE_STEER_SLIP : STEER_SLIP;
        // Rebuilt here since peakE may have just changed.
        peakNow = peakE + (spec.slipPeak - peakE) * driftMix;
    }

    /**
     * Pose at the start of the inner step; undoIfLost goes back to it.
     */
    private final Vector3d stepCom = new Vector3d();
    private final Quaterniond stepQ = new Quaterniond();
    /**
     * First problem noted in the current step; cleared at each step's start.
     */
    @Nullable
    private String stage;

    /**
     * Description of the last undone step; set by undoIfLost and not cleared in this class.
     */
    public @Nullable String fault;

    /**
     * Sizes every per-wheel array from spec.wheels, marks every wheel's ground as not yet found
     * (NaN), starts grip and rolling factors at 1 and tyres at full radius, then sets the tyre
     * feel.
     */
    public VehiclePhysics(VehicleSpec spec) {
        this.spec = spec;
        int n = spec.wheels;
        wheelSteer = new double[n];
        travel = new double[n];
        spin = new double[n];
        spinRate = new double[n];
        contact = new boolean[n];
        travelBefore = new double[n];
        load = new double[n];
        lastFx = new double[n];
        lockShare = new double[n];
        lastCentre = new double[n];
        lastNormal = new double[n][3];
        lastGrip = new double[n];
        tyreRadius = new double[n];
        tyreGrip = new double[n];
        tyreRolling = new double[n];
        Arrays.fill(lastCentre, Double.NaN);
        Arrays.fill(lastGrip, 1.0);
        Arrays.fill(tyreGrip, 1.0);
        Arrays.fill(tyreRolling, 1.0);
        drivetrain = new Drivetrain(spec);
        System.arraycopy(spec.wheelRadius, 0, tyreRadius, 0, n);
        feel();
    }

    /**
     * Yaw in degrees becomes a Y rotation of 180 - yaw, which round-trips through yaw(): yaw 90
     * gives forward (-1, 0, 0), and yaw() reads atan2(1, 0) = 90.
     */
    public void reset(double x, double y, double z, float yaw) {
        reset(x, y, z, new Quaterniond().rotationY(Math.toRadians(180.0 - yaw)));
    }

    /**
     * Places the centre of mass at the given model origin plus the rotated com offset, the inverse
     * of origin().
     */
    public void reset(double x, double y, double z, Quaterniond orientation) {
        q.set(orientation).normalize();
        q.transform(scratch.set(spec.comX, spec.comY, spec.comZ));
        com.set(x, y, z).add(scratch);
        v.zero();
        w.zero();
        steer = 0;
        // Clears the bike lean state and frees the wheelie and stoppie limits.
        leanTrim = leanTarget = lean = 0.0;
        stoppie = wheelie = 1.0;
        asleep = false;
        restTicks = 0;
        for (int i = 0; i < spec.wheels; i++) {
            travel[i] = 0;
            spinRate[i] = 0;
            wheelSteer[i] = 0;
            // NaN so no wheel falls back to ground found at the old place.
            lastCentre[i] = Double.NaN;
        }
    }

    /**
     * Writes the model origin into out and returns it: the centre of mass minus the rotated com
     * offset.
     */
    public Vector3d origin(Vector3d out) {
        q.transform(out.set(spec.comX, spec.comY, spec.comZ));
        return out.set(com.x - out.x, com.y - out.y, com.z - out.z);
    }

    /**
     * Heading in degrees from the world x and z of the forward axis.
     */
    public float yaw() {
        q.transform(scratch.set(0, 0, -1));
        return (float) Math.toDegrees(Math.atan2(-scratch.x, scratch.z));
    }

    /**
     * Returns a new array of the velocity along the forward axis and along the right axis, in m/s.
     */
    public double[] bodyVelocity() {
        q.transform(scratch.set(0, 0, -1));
        double forward = v.dot(scratch);
        q.transform(scratch.set(1, 0, 0));
        return new double[]{forward, v.dot(scratch)};
    }

    public double forwardSpeed() {
        q.transform(scratch.set(0, 0, -1));
        return v.dot(scratch);
    }

    /**
     * Clears sleep and the rest count so the next tick steps again.
     */
    public void wake() {
        asleep = false;
        restTicks = 0;
    }

    /**
     * Snapshot in floats: position at the model origin, orientation, velocities, steer, copies of
     * travel and spinRate, sleep flag and drivetrain state.
     */
    public VehicleState capture() {
        Vector3d o = origin(new Vector3d());
        float[] t = new float[spec.wheels];
        float[] s = new float[spec.wheels];
        for (int i = 0; i < spec.wheels; i++) {
            t[i] = (float) travel[i];
            s[i] = (float) spinRate[i];
        }
        return new VehicleState(o.x, o.y, o.z, (float) q.x, (float) q.y, (float) q.z, (float) q.w,
                (float) v.x, (float) v.y, (float) v.z, (float) w.x, (float) w.y, (float) w.z, (float) steer,
                t, s, asleep, drivetrain.capture());
    }

    /**
     * Takes over a captured state; states that don't fit this car or aren't finite are ignored.
     */
    public void apply(VehicleState s) {
        // A sum is NaN or infinite if any term is, so one finiteness test covers several values;
        // the quaternion also needs a squared length of at least 1e-6 to be normalized.
        if (s.travel().length != spec.wheels || s.spinRate().length != spec.wheels
                || !Double.isFinite(s.x() + s.y() + s.z())
                || !Float.isFinite(s.qx() + s.qy() + s.qz() + s.qw() + s.vx() + s.vy() + s.vz()
                + s.wx() + s.wy() + s.wz())
                || s.qx() * s.qx() + s.qy() * s.qy() + s.qz() * s.qz() + s.qw() * s.qw() < 1e-6f) return;
        q.set(s.qx(), s.qy(), s.qz(), s.qw()).normalize();
        // Stored position is the model origin, so the com offset is added back.
        q.transform(scratch.set(spec.comX, spec.comY, spec.comZ));
        com.set(s.x() + scratch.x, s.y() + scratch.y, s.z() + scratch.z);
        v.set(s.vx(), s.vy(), s.vz());
        w.set(s.wx(), s.wy(), s.wz());
        steer = s.steer();
        for (int i = 0; i < spec.wheels; i++) {
            travel[i] = s.travel()[i];
            spinRate[i] = s.spinRate()[i];
        }
        drivetrain.apply(s.drive());
        asleep = s.asleep();
        restTicks = 0;
        // Per-wheel angles are not stored in the state, so they are rebuilt from steer.
        steerWheels();
    }


    public boolean asleep;
    public double devDrive;
    public double devHs;
    public double devTurn;
    public int devGrounded;
    private int restTicks;
    /**
     * Whether every inner step of this tick held the car still.
     */
    private boolean heldAll;
    /**
     * Hull points resting on the ground in the last step.
     */
    private int hullDown;
    /**
     * Wheel centre height, ground normal and grip found by the last ground probe.
     */
    private double cMin, cnx, cny, cnz, cGrip;


    /**
     * One entry per other body per tick, summing the impulses given to it.
     */
    public static final class Hit {
        /**
         * The other body, as keyed in met.
         */
        public Object other;
        /**
         * The contact point and the impulse given to the other body.
         */
        public double x, y, z, jx, jy, jz;
    }

    /**
     * Cleared at the start of every tick, including ticks where the car sleeps.
     */
    public final List<Hit> hits = new ArrayList<>();
    /**
     * Optional replacement for spec.hull: x, y, z triples in model coordinates.
     */
    public double[] hull;
    /**
     * Tick count.
     */
    private long ticks;

    /**
     * True if the body was in hull contact within the last 3 ticks.
     */
    public boolean touched(Object other) {
        Met m = met.get(other);
        return m != null && ticks - m.last <= 3;
    }

    /**
     * Applies an impulse at a world point, clamped into the hull's bounding box.
     */
    public void shove(double px, double py, double pz, double jx, double jy, double jz) {
        // Non-finite input is dropped before it can reach the velocities.
        if (!Double.isFinite(px + py + pz + jx + jy + jz)) return;
        wake();
        q.get(rot);
        // Hit point relative to the centre of mass, in body axes.
        Vector3d r = rot.transformTranspose(scratch.set(px - com.x, py - com.y, pz - com.z));
        double[] p = hull != null ? hull : spec.hull;
        // Bounding box of the hull points in model coordinates, shifted by the com offset so the
        // clamped lever arm stays inside the hull; with hull x from -1 to 1 and comX 0, a hit at
        // body x 3 acts at x 1.
        if (p.length >= 3) {
            double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
            double y0 = x0, y1 = x1, z0 = x0, z1 = x1;
            for (int k = 0; k + 2 < p.length; k += 3) {
                x0 = Math.min(x0, p[k]);
                x1 = Math.max(x1, p[k]);
                y0 = Math.min(y0, p[k + 1]);
                y1 = Math.max(y1, p[k + 1]);
                z0 = Math.min(z0, p[k + 2]);
                z1 = Math.max(z1, p[k + 2]);
            }
            if (Double.isFinite(x0 + x1 + y0 + y1 + z0 + z1)) {
                r.set(clamp(r.x, x0 - spec.comX, x1 - spec.comX),
                        clamp(r.y, y0 - spec.comY, y1 - spec.comY),
                        clamp(r.z, z0 - spec.comZ, z1 - spec.comZ));
            }
        }
        // Back to world axes, then applied and capped.
        rot.transform(r);
        impulse(r.x, r.y, r.z, jx, jy, jz);
        limit();
    }

    /**
     * Caps linear and angular speed.
     */
    private void limit() {
        // Scales down while keeping direction: 120 m/s linear, 25 rad/s angular.
        double s = v.length();
        if (s > MOST_SPEED) v.mul(MOST_SPEED / s);
        double t = w.length();
        if (t > MOST_TURN) w.mul(MOST_TURN / t);
    }

    public Vector3d velocity(Vector3d out) {
        return out.set(v);
    }


    /**
     * One tick, made of SUBSTEPS inner steps.
     */
    public void tick(VehicleInput in, VehicleWorld world) {
        // Feel first so a change of arcade takes effect this tick.
        feel();
        hits.clear();
        ticks++;
        for (Met m : met.values()) {
            // Shifts each body's impulse history one tick older (three numbers per tick, newest
            // first) and zeroes the newest slot; the oldest tick drops off.
            System.arraycopy(m.given, 0, m.given, 3, m.given.length - 3);
            m.given[0] = m.given[1] = m.given[2] = 0;
        }
        // Input or a busy drivetrain wakes the car; a sleeping car is not stepped at all.
        if (!in.idle() || drivetrain.busy()) wake();
        if (asleep) return;
        throttleKey = in.throttle() > 0;


        // On a single-track, holding brake and throttle together keeps only the brake.
        if (spec.singleTrack && in.brake() > 0 && in.throttle() > 0)
            in = new VehicleInput(0, in.brake(), in.steer(), in.handbrake(), in.shift(), in.transfer(),
                    in.ignition(), in.fuel(), in.driver());
        in = drivetrain.direction(in, forwardSpeed());
        // Auto park rewrites the handbrake: on when there is no throttle and forward speed is
        // under 0.3 m/s, off otherwise.
        if (spec.autoPark && in.driver()) {
            boolean hold = in.throttle() <= 0 && Math.abs(forwardSpeed()) < AUTO_PARK_BELOW;
            if (hold != in.handbrake())
                in = new VehicleInput(in.throttle(), in.brake(), in.steer(), hold, in.shift(),
                        in.transfer(), in.ignition(), in.fuel(), in.driver());
        }
        q.transform(scratch.set(0, 0, -1));
        double vs = v.lengthSquared();
        // scratch.y is the forward axis's vertical part, the sine of pitch. Example: level,
        // rolling 0.015, drag 0.4, 1200 kg at 20 m/s gives 0.147 + 0.133 = 0.28 m/s^2.
        drivetrain.coastDecel = 9.81 * (scratch.y + spec.rolling) + spec.drag * vs / spec.mass;
        drivetrain.climbDecel = 9.81 * scratch.y;
        controls(in);
        // Reset to zero while any hull point or wheel touched in the last step.
        offGround = hullDown > 0 || devGrounded > 0 ? 0 : offGround + TICK;
        // Steering while tipped asks for a roll rate opposite to the key, for drivers of cars
        // only, slow and recently grounded.
        rollKey = in.driver() && !spec.singleTrack && offGround < ROLL_GROUND
                && v.lengthSquared() < ROLL_BELOW * ROLL_BELOW ? -in.steer() * ROLL_RATE : 0;
        sinceRoll = Math.min(100.0, sinceRoll + TICK);
        heldAll = true;
        // Each step may clear heldAll; it stays true only if all four held the car.
        for (int s = 0; s < SUBSTEPS; s++) step(in, world);
        drivetrain.endTick();
        // Wheel angle advanced once per tick from the last step's rate and wrapped.
        for (int i = 0; i < spec.wheels; i++) spin[i] = (spin[i] + spinRate[i] * TICK) % (2 * Math.PI);
        // Twenty held ticks in a row (one second) with idle input and handbrake put the car to
        // sleep with zero velocity.
        if (heldAll && in.idle() && in.handbrake() && !drivetrain.busy()) {
            if (++restTicks >= SLEEP_TICKS) {
                asleep = true;
                v.zero();
                w.zero();
            }
        } else restTicks = 0;
    }

    /**
     * Whether the ground under any wheel has moved since it was last probed.
     */
    public boolean groundChanged(VehicleWorld world) {
        // Probes every wheel at the current pose; true when a found centre moved over 0.02 m or
        // ground appeared or vanished. Each probe also overwrites the wheel's stored ground.
        q.get(rot);
        up.set(rot.m10, rot.m11, rot.m12);
        for (int i = 0; i < spec.wheels; i++) {
            Vector3d hub = rot.transform(scratch.set(spec.hubX[i] - spec.comX,
                    spec.wheelRadius[i] - spec.comY, spec.hubZ[i] - spec.comZ)).add(com);
            q.transform(fwd.set(Math.sin(wheelSteer[i]), 0, -Math.cos(wheelSteer[i])));
            double before = lastCentre[i];
            // Unreadable ground counts as unchanged.
            if (!wheelGround(world, i, hub.x, hub.y, hub.z, fwd.x, fwd.z, rollRadius(i))) continue;
            if (Double.isNaN(before) != Double.isNaN(cMin) || Math.abs(cMin - before) > 0.02) return true;
        }
        return false;
    }


    /**
     * Reads the driver's controls for this tick.
     */
    private void controls(VehicleInput in) {
        // Sets brake, handbrake and the steering or lean aim; runs once per tick, before the inner
        // steps.
        double speed = forwardSpeed();
        steerKey = in.steer();
        brake = in.brake();
        handbrake = in.handbrake();

        // A bike's handbrake above 1.5 m/s turns into at least 0.7 brake.
        if (handbrake && spec.singleTrack && Math.abs(speed) > 1.5) {
            handbrake = false;
            brake = Math.max(brake, 0.7f);
        }
        drivetrain.controls(in, speed, speed / spec.radius);

        if (spec.singleTrack) {
            rider = in.driver();


            // Holding brake with no throttle below 0.3 m/s for 0.4 s starts pushing backwards, and
            // the brake is released so the push can move the bike.
            boolean back = rider && in.brake() > 0 && !throttleKey && speed < PUSH_BELOW && !in.handbrake();
            pushHeld = back ? pushHeld + TICK : 0;
            pushing = pushHeld >= PUSH_AFTER;
            if (pushing) brake = 0;


            // Cornering brake falls with cos^4 of the lean, at least 0.3; at 30 degrees it is
            // 0.5625.
            double c2 = Math.cos(lean) * Math.cos(lean);
            if (spec.turnGain > 1.0) brake *= (float) Math.max(CORNER_BRAKE_LEAST, c2 * c2);

            // Lateral acceleration at full lock is v^2 tan(maxSteer) / wheelbase; the lean that
            // balances it over g times turnGain caps the lean.
            double d = speed * speed * Math.tan(spec.maxSteer);
            double lock = Math.atan(d / (9.81 * spec.wheelbase * spec.turnGain));
            double held = spec.leanGrip * groundGrip * spec.tyreGrip / spec.turnGain;
            // Braking leaves less grip for leaning.
            if (spec.turnGain > 1.0) {
                double mu = groundGrip * spec.tyreGrip * 9.81;
                // Friction circle: the grip left for leaning is sqrt(1 - (decel / mu)^2), at least
                // 0.35; braking at half of mu leaves 0.87.
                held *= Math.max(0.35, Math.sqrt(Math.max(0, 1 - decelSeen * decelSeen / (mu * mu))));
            }
            double most = Math.min(spec.maxLean, Math.min(Math.atan(held), lock));
            double aim = rider ? in.steer() * most : 0;
            // Lean aim slews by at most leanRate per second; the rate actually moved is kept for
            // ride.
            double moved = clamp(aim - leanTarget, -spec.leanRate * TICK, spec.leanRate * TICK);
            leanTarget += moved;
            leanAimRate = moved / TICK;
            return;
        }


        // updateDrift reads the last step's rear slip; throttleNow must be set before holdDrift,
        // which scales the aim by it.
        updateDrift(in, speed);
        throttleNow = clamp(in.throttle(), 0, 1);
        holdDrift(in);
        double toward = drift && arcade ? 1 : 0;
        // Slews at TICK / 0.25 per tick, so driftMix goes from 0 to 1 in five ticks.
        driftMix += clamp(toward - driftMix, -TICK / DRIFT_MIX_TIME, TICK / DRIFT_MIX_TIME);
        peakNow = peakE + (spec.slipPeak - peakE) * driftMix;
        double steerGripE = this.steerGripE;
        double held = Math.min(steerGripE, groundGrip * gripE * 9.81) * spec.aero(Math.abs(speed));
        // Bicycle-model lock giving lateral acceleration held at this speed: atan(wheelbase times
        // held / v^2). Wheelbase 2.6, held 9.81, 20 m/s gives 0.064 rad.
        double limit = Math.min(spec.maxSteer, Math.atan(spec.wheelbase * held / Math.max(speed * speed, 1e-6)));
        double target = steerTarget(in.steer(), speed, limit);

        // Slews at the steer rate while a key is held and at the return rate when released.
        double rate = (in.steer() != 0 ? steerRateE : steerReturnE) * TICK;
        steer += clamp(target - steer, -rate, rate);

        steer = clamp(steer, -spec.maxSteer, spec.maxSteer);
        steerWheels();
    }

    /**
     * Enters and leaves the drift state, with hysteresis.
     */
    private void updateDrift(VehicleInput in, double speed) {
        // Braking blocks entry but not an ongoing drift; speed below the entry or exit threshold
        // ends it.
        if (speed < (drift ? DRIFT_END : DRIFT_FROM) || (in.brake() > 0 && !drift)) {
            drift = false;
            driftCalm = 0;
            return;
        }
        boolean rearHand = handbrake && !spec.singleTrack;
        if (!drift) {
            // Entry: handbrake with steering, or aids off with at least 0.6 throttle and rear slip
            // above DRIFT_IN of the peak.
            drift = rearHand && in.steer() != 0
                    || !steerAid && in.throttle() >= DRIFT_THROTTLE
                    && devSlipR > DRIFT_IN * peakE;
            driftCalm = 0;
            return;
        }
        // Exit needs rear slip under DRIFT_OUT of the peak, without handbrake, for DRIFT_CALM
        // seconds in a row.
        driftCalm = devSlipR < DRIFT_OUT * peakNow && !rearHand ? driftCalm + TICK : 0;
        if (driftCalm >= DRIFT_CALM) drift = false;
    }

    private void holdDrift(VehicleInput in) {
        double[] body = bodyVelocity();
        // Body slip angle atan2(-right speed, forward speed), forward floored at 0.1 so reversing
        // reads near 90 degrees; below 1 m/s it is zero.
        double now = Math.hypot(body[0], body[1]) < 1.0 ? 0 : Math.atan2(-body[1], Math.max(body[0], 0.1));
        driftRate = (now - driftAngle) / TICK;
        driftAngle = now;
        driftBite = 1.0;
        if (!drift || !counterSteer) {
            driftAim = now;
            return;
        }
        // Full key with maxSteer 35 degrees gives min(30, 28) = 28 degrees, shrunk to 11.2 with no
        // throttle.
        double want = in.steer() * Math.min(DRIFT_HOLD, spec.maxSteer * DRIFT_HOLD_LOCK) * (DRIFT_COAST + (1 - DRIFT_COAST) * throttleNow);
        // Steering against the slip changes the aim more slowly.
        boolean across = in.steer() * now < 0 || in.steer() * driftAim < 0;
        double rate = (in.steer() == 0 ? DRIFT_AIM_BACK : across ? DRIFT_AIM_OVER : DRIFT_AIM_IN) * TICK;
        driftAim += clamp(want - driftAim, -rate, rate);
        double side = Math.signum(now);
        // Bite is 1 while the predicted slip is at or short of the aim on its side and reaches 0
        // at DRIFT_OVER past it: aim 20, slip 30 degrees, no rate gives 1 - 10/16 = 0.375.
        driftBite = clamp(1 - side * (now + driftRate * DRIFT_LEAD - driftAim) / DRIFT_OVER, 0, 1);
        // Steering across also scales bite down as the slip swings quickly.
        if (across) driftBite *= clamp(1 - Math.abs(driftRate) / DRIFT_SWING, 0, 1);
    }

    public boolean drifting() {
        return drift;
    }

    /**
     * The steering angle to aim for, from the key, speed and the grip-limited lock.
     */
    private double steerTarget(double key, double speed, double limit) {
        q.get(rot);
        // Front axle centre relative to the centre of mass, at body x 0 with wheel 0's radius and
        // hub z; along and across are its forward and right speeds.
        Vector3d r = rot.transform(scratch.set(0, spec.wheelRadius[0] - spec.comY, spec.hubZ[0] - spec.comZ));
        pointVelocity(r.x, r.y, r.z, pointVel);
        double along = -(rot.m20 * pointVel.x + rot.m21 * pointVel.y + rot.m22 * pointVel.z);
        double across = rot.m00 * pointVel.x + rot.m01 * pointVel.y + rot.m02 * pointVel.z;
        double moving = clamp((speed - STEER_AID_FROM) / STEER_AID_OVER, 0, 1);
        // Without countersteer help a drift steers straight from the key.
        if (drift && !counterSteer) return key * spec.maxSteer;
        // Handbrake drift without throttle: point the wheels along the front axle's motion, offset
        // by the key in units of the slip peak.
        if (drift && handbrake && throttleNow == 0) return clamp(Math.atan2(across, Math.max(Math.abs(along), 1)) + key * DRIFT_STEER * peakNow, -spec.maxSteer, spec.maxSteer);
        if (drift) {
            // Steering error between aim and predicted slip, in units of DRIFT_BAND, clamped to
            // plus or minus 1.
            double ask = clamp((driftAim - driftAngle - driftRate * DRIFT_LEAD) / DRIFT_BAND, -1, 1);
            return clamp(Math.atan2(across, Math.max(Math.abs(along), 1)) + ask * DRIFT_STEER * peakNow, -spec.maxSteer, spec.maxSteer);
        }

        // Direction the front axle is moving, faded in with speed; steering to it points the
        // wheels where the front is going.
        double axle = moving * Math.atan2(across, Math.max(Math.abs(along), 1));

        double steerGripE = this.steerGripE;
        double lateral = Math.min(steerGripE, groundGrip * gripE * 9.81) * spec.aero(speed);
        // Yaw-rate limit from lateral grip over speed, speed floored at 3 m/s; aided at 20 m/s
        // with 9.81 gives 1.12 times 9.81 / 20 = 0.55 rad/s.
        double yawLimit = (steerAid ? YAW_AIDED : YAW_FREE) * yawE * lateral / Math.max(Math.abs(speed), 3.0);
        double band = YAW_BAND * yawLimit;
        double slip = steerSlipE * peakNow;
        // Yaw headroom each way in units of the band: 1 is full room, it falls as w.y nears the
        // limit on that side, down to YAW_BACK.
        double right = clamp((yawLimit + w.y) / band, YAW_BACK, 1);
        double left = clamp((yawLimit - w.y) / band, YAW_BACK, 1);
        // Lock allowed each way: the grip-limited lock, scaled by headroom as speed rises, or the
        // axle direction plus the slip allowance, whichever is larger.
        double inR = limit * (1 - moving + moving * clamp(right, 0, 1));
        double inL = limit * (1 - moving + moving * clamp(left, 0, 1));
        double most = Math.min(spec.maxSteer, Math.max(inR, moving * (axle + slip * right)));
        double least = Math.max(-spec.maxSteer, Math.min(-inL, moving * (axle - slip * left)));
        // Positive key scales most, negative key scales least.
        if (key != 0) return key > 0 ? key * most : -key * least;
        if (!counterSteer) return 0;
        double caster = steerAid ? CASTER_AIDED : CASTER_FREE;
        // With no key the wheels centre toward the axle direction: only the caster share until the
        // slip reaches CATCH_FROM, rising to all of it at CATCH_FULL.
        return axle * (caster + (1 - caster) * clamp((Math.abs(driftAngle) - CATCH_FROM) / (CATCH_FULL - CATCH_FROM), 0, 1));
    }

    /**
     * Smoothed rear load, as a share of the static load.
     */
    private double rearLoadSeen = 1.0;
    /**
     * Smoothed deceleration.
     */
    private double decelSeen;
    /**
     * Forward speed at the last ride call; NaN until then, so the first call doesn't read a jump.
     */
    private double lastFs = Double.NaN;
    private double leanAimRate;
    /**
     * 0..1 limits on throttle (wheelie) and bike braking (stoppie), from how much load is left at
     * the other end.
     */
    private double wheelie = 1.0, stoppie = 1.0;

    /**
     * Room is (load share - 0.08) / 0.30, clamped to 0..1; the limits fall up to 0.15 and rise up
     * to 0.02 per inner step.
     */
    private static final double LIFT_LOAD = 0.08;
    private static final double LIFT_BAND = 0.30;
    private static final double LIFT_DOWN = 0.15;
    private static final double LIFT_UP = 0.02;

    /**
     * Feet hold the bike fully below 1 m/s and not at all from 3 m/s; FOOT_OMEGA is their
     * stiffness in rad/s.
     */
    private static final double FOOT_FROM = 1.0;
    private static final double FOOT_TO = 3.0;
    private static final double FOOT_OMEGA = 6.0;
    /**
     * Below this speed a riderless bike is held on its stand.
     */
    private static final double STAND_SPEED = 0.7;
    /**
     * Lean this far past maxLean counts as fallen, and balance stops.
     */
    private static final double FALLEN = Math.toRadians(20.0);

    /**
     * Pushing back starts below 0.3 m/s after 0.4 s of brake; it aims at 0.7 m/s backwards with up
     * to 1.5 m/s^2.
     */
    private static final double PUSH_BELOW = 0.3;
    private static final double PUSH_AFTER = 0.4;
    private static final double PUSH_SPEED = 0.7;
    private static final double PUSH_ACCEL = 1.5;
    private double pushHeld;
    private boolean throttleKey;
    /**
     * The rider is pushing the bike backwards.
     */
    public boolean pushing;

    /**
     * Single-track balance: rider lean, bars and the feet or stand at low speed.
     */
    private void ride(double fs) {
        // Runs in each inner step before the wheels; reads lean from the body axes, adds balance
        // and foot torques, sets steer and the wheel angles.
        double fx = -rot.m20, fy = -rot.m21, fz = -rot.m22;
        lean = Math.atan2(-rot.m01, rot.m11);
        // Roll rate about the forward axis.
        double rate = w.x * fx + w.y * fy + w.z * fz;
        double cos = Math.max(Math.cos(lean), 0.3);


        // Deceleration from the change of forward speed per inner step, smoothed by a factor of
        // min(1, TICK times 2.5) = 0.125.
        if (!Double.isNaN(lastFs)) decelSeen += (Math.max(0, (lastFs - fs) / DT) - decelSeen) * Math.min(1.0, TICK * 2.5);
        lastFs = fs;
        double m = spec.mass, h = spec.comY, g = 9.81;
        // Roll inertia about the ground contact line: body inertia plus m h^2.
        double ie = spec.iz + m * h * h;
        boolean fallen = Math.abs(lean) > spec.maxLean + FALLEN;

        double target = 0;

        if (rider) {
            // Balance fades in from 0 at 1.5 m/s to 1 at 3.5 m/s.
            double balance = !fallen && !(fs <= 0.0) ? clamp((fs - BALANCE_FROM) / BALANCE_OVER, 0, 1) : 0.0;
            double bars = 0;
            if (balance > 0.0) {
                // Learn a trim from how far the lean sits off its aim while leaning; let it fade otherwise.
                if (Math.abs(leanTarget) > TRIM_FROM) leanTrim = clamp(leanTrim + (lean - leanTarget) * BALANCE_TRIM * DT, -TRIM_MOST, TRIM_MOST);
                else leanTrim -= leanTrim * Math.min(1.0, DT / TRIM_FADE);
                // Balance frequency eases above 28 m/s, down to 0.7 times: at 40 m/s the ratio
                // 28/40 is exactly 0.7.
                double wn = spec.balanceOmega * clamp(SLOWER_FROM / fs, SLOWER_MOST, 1);
                // Wanted lean acceleration: a spring-damper on the lean error (with trim) and on
                // the roll rate.
                double want = -(wn * wn * (lean - leanTarget + leanTrim) + 2 * spec.balanceZeta * wn * rate);
                // The bodyLean share of it is given directly as a torque about the forward axis.
                double body = balance * spec.bodyLean * ie * want;
                torque.add(fx * body, fy * body, fz * body);

                double most = groundGrip * spec.tyreGrip * g;
                double room = spec.turnGain > 1.0 ? Math.max(0.35, Math.sqrt(Math.max(0, 1 - decelSeen * decelSeen / (most * most)))) : 1.0;
                // Side force cap: SIDE_GRIP of the grip, less under braking and, on high turnGain
                // bikes, less when the rear is light.
                double grip = SIDE_GRIP * most * room * (spec.turnGain > 1.0 ? clamp(rearLoadSeen, REAR_LOAD_LEAST, 1) : 1);

                // Side acceleration needed: the gravity part of the lean plus the rest of the
                // wanted lean acceleration, over cos of the lean.
                double side = clamp((g * Math.sin(lean) * spec.turnGain - (1 - spec.bodyLean) * ie / (m * h) * want) / cos, -grip, grip);
                double asked = side;
                // Adds a term pulling the side force toward the one that matches the current yaw
                // rate at this speed.
                if (spec.turnGain > 1.0) side = clamp(side + YAW_FIX * (side + w.y * fs), -grip, grip);
                // Pull the yaw rate toward what the asked side force gives, outside a margin.
                if (spec.turnGain > 1.0 && contact[0] && contact[spec.wheels - 1]) {
                    // With both ends on the ground, yaw-rate error beyond 0.15 rad/s is taken off
                    // at DT / YAW_SNAP, about 0.42 of it per inner step.
                    double err = w.y + asked / Math.max(fs, YAW_SPEED_LEAST);
                    if (Math.abs(err) > YAW_MARGIN)
                        w.y -= balance * (err - Math.copySign(YAW_MARGIN, err)) * Math.min(1.0, DT / YAW_SNAP);
                }
                // Make the lean rate follow the rider's aim.
                if (spec.turnGain > 1.0 && (contact[0] || contact[1])) {
                    double follow = leanAimRate - LEAN_FOLLOW * (lean - leanTarget);
                    double fix = balance * (follow - rate) * Math.min(1.0, DT / LEAN_SNAP);
                    w.add(fx * fix, fy * fix, fz * fix);
                }
                // Bar angle giving that side acceleration at this speed: atan(a L / v^2 / cos
                // lean).
                bars = Math.atan(side * spec.wheelbase / (fs * fs) / cos);
            } else leanTrim = 0;
            // As balance fades at low speed, the bars blend toward the key times directSteer.
            target = balance * bars + (1 - balance) * steerKey * spec.maxSteer * spec.directSteer;
        }
        target = clamp(target, -spec.maxSteer, spec.maxSteer);
        // Bars move by at most barRate per second.
        steer += clamp(target - steer, -spec.barRate * DT, spec.barRate * DT);
        if (pushing) steer = 0;
        steerWheels();


        double speed = Math.abs(fs);
        double hold = 0, aim = 0;
        // Rider's feet hold fully below FOOT_FROM; a riderless bike with both wheels down below
        // STAND_SPEED rests on its stand at minus standLean.
        if (rider) hold = clamp((FOOT_TO - speed) / (FOOT_TO - FOOT_FROM), 0, 1);
        else if (speed < STAND_SPEED && contact[0] && contact[1]) {
            hold = 1;
            aim = -spec.standLean;
        }
        if (hold > 0) {
            double k = FOOT_OMEGA;
            // Cancels the toppling moment of gravity and adds a spring-damper toward the aim lean.
            double tq = hold * (-m * g * h * Math.sin(lean) - ie * (k * k * (lean - aim) + 2 * k * rate));
            torque.add(fx * tq, fy * tq, fz * tq);
        }
    }

    /**
     * Radius from the hub to the ground, shrinking toward the crown as the wheel leans.
     */
    private double rollRadius(int i) {
        // ay is the vertical part of the steered wheel's axle, so sqrt(1 - ay^2) is cos of the
        // wheel's lean. Radius 0.3, crown 0.1, ay 0.5 gives 0.1 + 0.2 times 0.866 = 0.273.
        double r = tyreRadius[i];
        if (spec.crown <= 0) return r;
        double s = wheelSteer[i];
        double ay = rot.m01 * Math.cos(s) + rot.m21 * Math.sin(s);
        double crown = Math.min(spec.crown, r);
        return crown + (r - crown) * Math.sqrt(Math.max(0, 1 - ay * ay));
    }

    /**
     * Radius the wheel rolls on when leaned.
     */
    private double spinRadius(int i) {
        // Same lean term applied the other way: radius 0.3, crown 0.1, ay 0.5 gives 0.2 + 0.0866 =
        // 0.287.
        double r = tyreRadius[i];
        if (spec.crown <= 0) return r;
        double s = wheelSteer[i];
        double ay = rot.m01 * Math.cos(s) + rot.m21 * Math.sin(s);
        double crown = Math.min(spec.crown, r);
        return r - crown + crown * Math.sqrt(Math.max(0, 1 - ay * ay));
    }

    /**
     * steerPull is added to the driver's steer for every wheel.
     */
    private void steerWheels() {
        for (int i = 0; i < spec.wheels; i++)
            wheelSteer[i] = wheelSteer(spec, steer + steerPull, i);
    }

    /**
     * Steering angle of one wheel for a given steer, with Ackermann geometry for paired wheels.
     */
    public static double wheelSteer(VehicleSpec spec, double steer, int wheel) {
        // Wheels that don't steer, and near-zero steer, get 0.
        if (!spec.steered[wheel] || Math.abs(steer) < 1e-5) return 0;
        boolean alone = spec.partner[wheel] < 0;
        // A lone wheel on the first axle takes the steer angle itself.
        if (alone && spec.axleOf[wheel] == 0) return steer;
        // Turn radius from the wheelbase and steer; each wheel's angle is atan of its steer arm
        // over the radius at that wheel.
        double turn = spec.wheelbase / Math.tan(Math.abs(steer));
        double arm = spec.steerArm[wheel];
        if (alone) return Math.signum(steer) * Math.atan(arm / turn);
        boolean inner = spec.left[wheel] == steer < 0;
        // Inner wheel radius is shortened by |hubX|, the outer lengthened. Wheelbase 2.6, steer
        // 0.3: turn 8.41; arm 2.6, hubX 0.8 gives 0.33 inner and 0.275 outer.
        return Math.signum(steer) * Math.atan(arm / (turn + (inner ? -1 : 1) * Math.abs(spec.hubX[wheel])));
    }

    /**
     * Effective tyre radius per wheel.
     */
    public final double[] tyreRadius;
    /**
     * Grip factor per wheel.
     */
    public final double[] tyreGrip;
    /**
     * Rolling resistance factor per wheel.
     */
    public final double[] tyreRolling;

    /**
     * Radius of a flat tyre as a share of the full radius.
     */
    public static final double FLAT_SHARE = 0.8055555555555556;
    /**
     * Grip and rolling-resistance factors of a flat tyre.
     */
    public static final double FLAT_GRIP = 0.45;
    public static final double FLAT_ROLLING = 8.0;

    /**
     * Steering added on top of steer for every wheel.
     */
    public double steerPull;

    /**
     * Flags beyond the array's length count as not flat; a flat on a dual wheel keeps the full
     * radius with grip 0.725 and rolling 4.5.
     */
    public void tyres(boolean[] flat) {
        for (int i = 0; i < spec.wheels; i++) {
            boolean f = i < flat.length && flat[i];
            if (f && spec.dual[i]) {
                // A flat on a dual wheel is carried by its twin.
                tyreRadius[i] = spec.wheelRadius[i];
                tyreGrip[i] = 0.725;
                tyreRolling[i] = 4.5;
            } else {
                tyreRadius[i] = f ? spec.wheelRadius[i] * FLAT_SHARE : spec.wheelRadius[i];
                tyreGrip[i] = f ? FLAT_GRIP : 1.0;
                tyreRolling[i] = f ? FLAT_ROLLING : 1.0;
            }
        }
    }

    /**
     * One inner step.
     */
    private void step(VehicleInput in, VehicleWorld world) {
        // One inner step: gathers wheel forces, runs the aids, integrates, then hull contacts and
        // a finiteness check.
        double dt = DT, m = spec.mass;
        // Pose before this step, kept for undoIfLost.
        stepCom.set(com);
        stepQ.set(q);
        stage = null;
        q.get(rot);
        up.set(rot.m10, rot.m11, rot.m12);
        force.set(0, -m * 9.81, 0);
        torque.zero();
        int grounded = 0;
        System.arraycopy(travel, 0, travelBefore, 0, spec.wheels);
        double gripSum = 0, nSumX = 0, nSumY = 0, nSumZ = 0;
        double fs = forwardSpeed();
        // Bike balance runs before the wheels so its steer and torque apply this step.
        if (spec.singleTrack) ride(fs);
        // Drive force for this step, from the wheel rate implied by forward speed.
        double drive = drivetrain.drive(fs / spec.radius, dt, fs);
        double delivered = 0.0;
        double[] motorPush = drivetrain.motorPush;
        double loadSum = 0.0;
        // Uses last step's loads, since this step's are not known yet.
        for (int i = 0; i < spec.wheels; i++) if (drivetrain.fourWheel || spec.driven[i]) loadSum += load[i];
        // A locked axle splits its drive by the load on each wheel.
        for (int i = 0; i < spec.wheels; i++) {
            int p = spec.partner[i];
            // Locked driven pair: drive split by load; two driven wheels with loads 3000 and 1000
            // give 1 times 3000 / 4000 = 0.75; otherwise -1.
            lockShare[i] = drivetrain.fourWheel || !spec.locked[i] || !spec.driven[i] || p < 0
                    || !(load[i] + load[p] > 1.0) ? -1.0
                    : (2.0 / spec.drivenWheels) * load[i] / (load[i] + load[p]);
        }

        holdable = Math.abs(drive) < 50 && in.throttle() == 0 && !pushing;
        if (spec.hybrid != null) for (double p : motorPush) if (Math.abs(p) >= 50.0) holdable = false;
        // Stability braking needs the rear to be sliding above 3 m/s; brakeRight follows the yaw
        // sign.
        boolean escBrake = stability() && sliding && fs > 3.0;
        boolean brakeRight = w.y > 0;
        boolean spinning = false;

        double frontSlip = 0, rearSlip = 0;
        int frontN = 0, rearN = 0, groundN = 0;
        double gripSeen = 0;
        for (int i = 0; i < spec.wheels; i++) {
            // Wheel reference at full radius above its ground point, relative to the centre of
            // mass, in world axes.
            Vector3d r0 = rot.transform(scratch.set(spec.hubX[i] - spec.comX,
                    spec.wheelRadius[i] - spec.comY, spec.hubZ[i] - spec.comZ));
            if (spec.downforce > 0) {
                // Downforce grows with forward speed squared, split over the axle's wheels, and
                // pushes along minus the body up axis.
                double press = spec.downforce * fs * fs * spec.downforceShare(i) / spec.axleWheels(i);
                double dx0 = -up.x * press, dy0 = -up.y * press, dz0 = -up.z * press;
                force.add(dx0, dy0, dz0);
                torque.add(r0.y * dz0 - r0.z * dy0, r0.z * dx0 - r0.x * dz0, r0.x * dy0 - r0.y * dx0);
            }
            double hx = com.x + r0.x, hy = com.y + r0.y, hz = com.z + r0.z;
            rot.transform(fwd.set(Math.sin(wheelSteer[i]), 0, -Math.cos(wheelSteer[i])));
            double roll = rollRadius(i);
            // Each probe sets cMin, the normal and grip for this wheel; an unreadable probe falls
            // back to the last stored values.
            if (!wheelGround(world, i, hx, hy, hz, fwd.x, fwd.z, roll)) {
                // The ground couldn't be read; use what this wheel last found, if anything.
                if (Double.isNaN(lastCentre[i])) {
                    airborne(i);

                    continue;
                }
                cMin = lastCentre[i];
                cnx = lastNormal[i][0];
                cny = lastNormal[i][1];
                cnz = lastNormal[i][2];
                cGrip = lastGrip[i];
            }
            // No ground, or the body tipped so far that its up axis is nearly level, leaves the
            // wheel hanging.
            if (Double.isNaN(cMin) || up.y < 0.3) {
                airborne(i);
                continue;
            }
            // reach is how far the ground pushes the wheel up the body axis, in metres; past minus
            // droop the wheel can't reach.
            double reach = (cMin - hy) / up.y;
            if (reach < -spec.droop) {
                airborne(i);
                continue;
            }

            boolean driven = drivetrain.fourWheel || spec.driven[i];
            // Travel stops at the bump stop; the wheel centre is moved up the body axis by it.
            double t = Math.min(reach, spec.bump);
            double rx = r0.x + up.x * t, ry = r0.y + up.y * t, rz = r0.z + up.z * t;
            pointVelocity(rx, ry, rz, pointVel);
            double closing;
            if (spec.singleTrack) {
                // Bike: closing speed along the ground normal, scaled to the body axis by the
                // normal's cosine, floored at 0.3.
                closing = -pointVel.dot(cnx, cny, cnz) / Math.max(0.3, up.x * cnx + up.y * cny + up.z * cnz);
            } else {
                // Closing speed along the ground normal, tilted at most MOST_TILT from the body's up axis.
                double un = up.x * cnx + up.y * cny + up.z * cnz, nx = cnx, ny = cny, nz = cnz;
                // Ground normals tilted over 4 degrees from the body up axis are swung back to
                // exactly 4 degrees in the same direction.
                if (un < COS_TILT) {

                    double px = cnx - up.x * un, py = cny - up.y * un, pz = cnz - up.z * un;
                    double pl = Math.sqrt(px * px + py * py + pz * pz);
                    if (pl > 1e-9) {
                        nx = up.x * COS_TILT + px / pl * SIN_TILT;
                        ny = up.y * COS_TILT + py / pl * SIN_TILT;
                        nz = up.z * COS_TILT + pz / pl * SIN_TILT;
                        un = COS_TILT;
                    } else {
                        nx = up.x;
                        ny = up.y;
                        nz = up.z;
                        un = 1.0;
                    }
                }

                // Dividing by the cosine turns closing speed along the normal into speed along the
                // body axis.
                closing = -pointVel.dot(nx, ny, nz) / un;
            }
            int partner = spec.partner[i];
            double damp = spec.damping[i] * closing;
            // Spring on static compression plus travel, and anti-roll against the partner's travel
            // at step start.
            double load = spec.spring[i] * (spec.staticCompression[i] + t)
                    + (partner >= 0 ? spec.antiRoll[i] * (t - travelBefore[partner]) : 0);
            if (reach > spec.bump) {
                // Past the bump stop.
                load += spec.stopRate * Math.min(reach - spec.bump, spec.stopDepth);
                damp += 3.0 * spec.damping[i] * closing;
            }
            // Damping may not do more than stop this wheel's share of the closing speed in one step.
            if (!spec.singleTrack) {
                // Cap: the damping force whose impulse this step would stop this wheel's share of
                // the closing speed at that point.
                double most = Math.abs(closing) / (effectiveMass(rx, ry, rz, up.x, up.y, up.z) * dt * spec.wheels);
                damp = clamp(damp, -most, most);
            }
            load += damp;

            // Part of last step's tread force is carried into load through the linkage.
            load += spec.linkShare[i] * lastFx[i];
            // The suspension only pushes, never pulls.
            double n = Math.max(0, load);
            this.load[i] = n;
            travel[i] = t;
            contact[i] = true;
            grounded++;
            // Contact patch: wheel centre minus the normal times the tyre radius.
            double px = rx - cnx * tyreRadius[i], py = ry - cny * tyreRadius[i], pz = rz - cnz * tyreRadius[i];
            // A crowned tyre touches at the edge of its crown when leaned.
            double camber = 0;
            if (spec.crown > 0) {
                double s = wheelSteer[i];
                double cs = Math.cos(s), ss = Math.sin(s);

                // Axle of the steered wheel in world axes; an is its part along the ground normal,
                // zero when the wheel stands upright on the ground.
                double ax = rot.m00 * cs + rot.m20 * ss, ay = rot.m01 * cs + rot.m21 * ss,
                        az = rot.m02 * cs + rot.m22 * ss;
                double an = ax * cnx + ay * cny + az * cnz;
                double across = Math.sqrt(Math.max(1e-9, 1 - an * an));
                double crown = Math.min(spec.crown, tyreRadius[i]);
                // On a crowned tyre the patch sits at the crown's edge, offset along the ground
                // from under the centre; camber is the wheel's lean against the ground.
                double ring = (tyreRadius[i] - crown) / across;
                px = rx + (-cnx + an * ax) * ring - cnx * crown;
                py = ry + (-cny + an * ay) * ring - cny * crown;
                pz = rz + (-cnz + an * az) * ring - cnz * crown;

                camber = Math.asin(clamp(-an, -1, 1));
            }
            pointVelocity(px, py, pz, pointVel);
            // Tyre forward and sideways directions in the ground plane.
            double level = fwd.x * cnx + fwd.y * cny + fwd.z * cnz;
            // Wheel heading projected into the ground plane; if it is nearly along the normal the
            // raw heading is used.
            work.set(fwd.x - cnx * level, fwd.y - cny * level, fwd.z - cnz * level);
            if (work.lengthSquared() < 1e-9)
                work.set(fwd);
            work.normalize();
            // Sideways direction is tread direction crossed with the normal; forward -z on flat
            // ground gives +x, right.
            lateral.set(work.y * cnz - work.z * cny, work.z * cnx - work.x * cnz,
                    work.x * cny - work.y * cnx);
            double vl = pointVel.dot(work);

            double vs = pointVel.dot(lateral);
            // Load-sensitive grip.
            double loadShare = n / (spec.spring[i] * spec.staticCompression[i]);
            boolean rear = !spec.front[i];
            // Example: ground grip 1, load 4000 N at static load, full tyre and gripE 1 give 4000
            // N; in a full arcade drift rear grip is 0.6 of that.
            double grip = cGrip * n * tyreGrip[i] * gripE * clamp(1 - LOAD_FADE * (loadShare - 1), LOAD_FADE_MIN, LOAD_FADE_MAX)
                    * (1 - (1 - (rear ? DRIFT_REAR : DRIFT_FRONT)) * driftMix);

            // A locked axle forces both wheels to the same speed; the yaw makes them slip.
            double lockSlip = 0, lockF = 0;
            // A locked pair, except rear wheels under handbrake, is forced to one speed; yaw makes
            // them slip.
            if (spec.locked[i] && partner >= 0 && !(handbrake && rear)) {
                double ex = spec.hubX[partner] - spec.hubX[i];
                double ez = spec.hubZ[partner] - spec.hubZ[i];
                double wx = ex * rot.m00 + ez * rot.m20, wy = ex * rot.m01 + ez * rot.m21,
                        wz = ex * rot.m02 + ez * rot.m22;
                double pair = n + this.load[partner];
                double mine = pair > 1.0 ? this.load[partner] / pair : 0.5;
                // Speed difference the yaw forces between the pair, this wheel taking the
                // partner's load share, so the lighter wheel slips more.
                lockSlip = mine * (work.x * (w.y * wz - w.z * wy) + work.y * (w.z * wx - w.x * wz)
                        + work.z * (w.x * wy - w.y * wx));
                lockF = grip * slipCurve(lockSlip / Math.max(Math.abs(vl), spec.slipSpeed));
                double cbx = rot.m00 * work.x + rot.m01 * work.y + rot.m02 * work.z;
                double cby = rot.m10 * work.x + rot.m11 * work.y + rot.m12 * work.z;
                double cbz = rot.m20 * work.x + rot.m21 * work.y + rot.m22 * work.z;
                // Lever arm of the pair's offset about the tread direction, in body axes, and its
                // inverse inertia k.
                double qx = -ez * cby, qy = ez * cbx - ex * cbz, qz = ex * cby;
                double k = qx * qx / ixE + qy * qy / iyE + qz * qz / izE;
                if (k > 1e-12) {
                    // No more force than stops the slip within one step.
                    lockF = clamp(lockF, -Math.abs(lockSlip) / (k * dt), Math.abs(lockSlip) / (k * dt));
                }
            }
            double fx = lockF, share = 0;
            if (driven) {
                // Share: locked split if set, else by load with four-wheel drive (equal when there
                // is no load), else equal among driven wheels.
                share = lockShare[i] >= 0 ? lockShare[i]
                        : drivetrain.fourWheel
                        ? (loadSum > 1.0 ? this.load[i] / loadSum : 1.0 / spec.wheels)
                        : 1.0 / spec.drivenWheels;
            }
            // Wheel's own drive plus any motor push on it.
            double own = drive * share + motorPush[i];
            boolean pushed = driven || motorPush[i] != 0;
            fx += own;

            // Brake force fades to zero near standstill through vl / 0.3, so it never drives the
            // car backwards; at 0.15 m/s it is half.
            fx -= (spec.singleTrack ? brake * stoppie : brake) * brakeE * spec.brakeShare[i]
                    * clamp(vl / 0.3, -1, 1);

            if (handbrake && rear)
                fx -= 0.8 * grip * clamp(vl / 0.3, -1, 1);
            // Pushing drives the rear toward 0.7 m/s backwards.
            if (pushing && rear) fx += m * PUSH_ACCEL * clamp((-PUSH_SPEED - vl) / 0.3, -1, 1);

            // Stability control brakes the outer front wheel.
            if (escBrake && spec.front[i] && partner >= 0 && spec.left[i] != brakeRight)
                fx -= 0.35 * grip * clamp(vl / 0.3, -1, 1);
            // Rolling resistance, scaled by the tyre's factor and load, fading near standstill.
            fx -= spec.rolling * tyreRolling[i] * n * clamp(vl / 0.5, -1, 1);

            // Slip angle; slipSpeed floors the forward speed so slow wheels don't reach huge
            // angles.
            double alpha = Math.atan2(vs, Math.max(Math.abs(vl), spec.slipSpeed));
            if (rear) {
                rearSlip += Math.abs(alpha);
                rearN += 1;
            } else {
                frontSlip += Math.abs(alpha);
                frontN += 1;
            }
            gripSeen += cGrip;
            groundN += 1;
            // Handbrake halves rear side grip.
            double side = handbrake && rear ? 0.5 : 1.0;

            // Near zero slipCurve is about C B alpha / peak, so shifting alpha by camberThrust
            // times camber times peak / (C B) gives a thrust of about camberThrust times camber of
            // the grip.
            double fy = -grip * side * slipCurve(camber == 0.0 ? alpha :
                    alpha - spec.camberThrust * camber * peakNow / (CURVE_C * CURVE_B));
            // Throttle in a drift takes side grip from driven rear wheels, less as bite falls.
            if (drift && rear && driven) fy *= 1 - DRIFT_REAR * throttleNow * driftBite;

            // Side force beyond the camber thrust may not do more than stop the sideways slip in one step.
            if (spec.singleTrack) {
                // Bike: the lever arm of the patch about the sideways direction gives the inverse
                // mass there; the side force beyond camber thrust is capped like the damping.
                double ex = py * lateral.z - pz * lateral.y;
                double ey = pz * lateral.x - px * lateral.z;
                double ez = px * lateral.y - py * lateral.x;
                double bx = rot.m00 * ex + rot.m01 * ey + rot.m02 * ez;
                double by = rot.m10 * ex + rot.m11 * ey + rot.m12 * ez;
                double bz = rot.m20 * ex + rot.m21 * ey + rot.m22 * ez;
                double most = Math.abs(vs) / ((1.0 / m + bx * bx / spec.ix + by * by / spec.iy
                        + bz * bz / spec.iz) * dt * spec.wheels);
                double thrust = camber == 0.0 ? 0.0
                        : -grip * side * slipCurve(-spec.camberThrust * camber * peakNow / (CURVE_C * CURVE_B));
                fy = thrust + clamp(fy - thrust, -most, most);
            }

            double total = Math.hypot(fx, fy);
            double scale = 1.0;

            double fxAsked = fx;

            // Bike braking past grip: side force first, then braking up to what the friction
            // circle leaves.
            if (spec.singleTrack && brake > 0 && total > grip) {
                fy = Math.copySign(Math.min(Math.abs(fy), grip), fy);
                double cap = Math.sqrt(Math.max(0, grip * grip - fy * fy));
                if (Math.abs(fx) > cap) fx = Math.copySign(cap, fx);
            } else if (steerAid && brake > 0 && total > grip) {
                // ABS: keep part of the grip for steering, brake with the rest.
                fy = Math.copySign(Math.min(Math.abs(fy), ABS_SIDE * grip), fy);
                double cap = Math.sqrt(Math.max(0, grip * grip - fy * fy));
                if (Math.abs(fx) > cap) fx = Math.copySign(cap, fx);
                // scale records how much of the asked braking was kept.
                scale = asked(fx, fxAsked);
            } else if ((spec.tractionControl || steerAid || drift) && (!drift || driftBite < DRIFT_TC) && pushed && brake == 0 && !handbrake && own * fx > 0 && total > grip) {
                // Traction control: keep side grip, cut the drive force.
                fy = Math.copySign(Math.min(Math.abs(fy), TC_SIDE * grip), fy);
                double cap = Math.sqrt(Math.max(0, grip * grip - fy * fy));
                if (Math.abs(fx) > cap) {
                    scale = cap / Math.abs(fx);
                    fx *= scale;
                }
            } else if (total > grip && total > 0) {
                // Friction circle.
                scale = grip / total;

                fx *= scale;

                fy *= scale;
            }
            // Drive the tyres passed on, reported to the drivetrain.
            delivered += drive * share * scale;
            lastFx[i] = fx;
            double tx = work.x * fx + lateral.x * fy, ty = work.y * fx + lateral.y * fy, tz = work.z * fx + lateral.z * fy;

            // Ground force on the patch: normal load plus tread force, added with its torque about
            // the centre of mass.
            double ox = cnx * n + tx, oy = cny * n + ty, oz = cnz * n + tz;
            force.add(ox, oy, oz);
            torque.add(py * oz - pz * oy, pz * ox - px * oz, px * oy - py * ox);

            // Part of the tyre force's roll moment is taken away, so the car tips less.
            double lift = liftE * Math.max(0.0, -(px * cnx + py * cny + pz * cnz));
            if (lift > 0) {
                double cx = cny * tz - cnz * ty, cy = cnz * tx - cnx * tz, cz = cnx * ty - cny * tx;
                torque.add(lift * cx, lift * cy, lift * cz);
            }
            // Rolling speed with lock slip, over the leaned rolling radius; handbrake rear wheels
            // stop.
            spinRate[i] = handbrake && rear ? 0 : (vl + lockSlip) / spinRadius(i);
            // A driven wheel that is out of grip turns with the engine.
            if (driven && scale < 0.95 && drivetrain.clutch > 0.5 && drivetrain.engineRatio() != 0 && !(handbrake && rear)) {
                spinRate[i] = drivetrain.omega / drivetrain.engineRatio();

                // Counts as wheelspin only if the drive pushes the way the wheel moves and exceeds
                // 0.3 of the grip.
                if (own * vl >= 0 && Math.abs(own) > 0.3 * grip) spinning = true;
            } else if (motorPush[i] != 0 && scale < 0.95 && !(handbrake && rear)
                    && own * vl >= 0 && Math.abs(own) > 0.3 * grip)
                spinning = true;
            gripSum += cGrip;
            nSumX += cnx;
            nSumY += cny;
            nSumZ += cnz;
        }

        if (bad(force) || bad(torque))
            note("wheels", "drive " + drive + ", clutch torque " + drivetrain.clutchNow()
                    + ", speed " + fs + ", rpm " + drivetrain.rpm()
                    + ", loads " + Arrays.toString(load) + ", travel " + Arrays.toString(travel)
                    + ", tyre radii " + Arrays.toString(tyreRadius) + ", grip " + Arrays.toString(tyreGrip));
        // Tells the drivetrain how much of its force was used.
        drivetrain.carried(delivered, dt, fs);
        if (spec.singleTrack) {
            int r = spec.wheels - 1;
            double share = contact[r] ? load[r] / (spec.spring[r] * spec.staticCompression[r]) : 0.0;
            // Rear load share smoothed with a 0.1 s time constant, 0.125 per inner step.
            rearLoadSeen += (share - rearLoadSeen) * Math.min(1.0, DT / REAR_LOAD_SEEN);
        }

        devLoadF = load[0];
        devLoadR = load[spec.wheels - 1];
        devSlipF = frontN > 0 ? frontSlip / frontN : 0;
        devSlipR = rearN > 0 ? rearSlip / rearN : 0;

        // Aids read the average front and rear slip of the grounded wheels.
        aids(spinning, frontN > 0 ? frontSlip / frontN : 0, rearN > 0 ? rearSlip / rearN : 0, fs);

        // Wheelie and stoppie limits from how much load is left on the front and rear.
        if (spec.singleTrack) {
            double front = 0, rear = 0, frontStill = 0, rearStill = 0;
            for (int i = 0; i < spec.wheels; i++) {

                double still = spec.spring[i] * spec.staticCompression[i];

                if (spec.front[i]) {
                    front += load[i];
                    frontStill += still;
                } else {
                    rear += load[i];
                    rearStill += still;
                }
            }

            // Front load share left sets the room for throttle before a wheelie.
            double room = clamp((front / frontStill - LIFT_LOAD) / LIFT_BAND, 0, 1);

            wheelie += clamp(room - wheelie, -LIFT_DOWN, LIFT_UP);

            // Applied after aids has set throttleLimit, so the tighter limit stands.
            drivetrain.throttleLimit = Math.min(drivetrain.throttleLimit, wheelie);

            // With no wheel down the stoppie limit rises back toward 1.
            room = grounded == 0 ? 1.0 : clamp((rear / rearStill - LIFT_LOAD) / LIFT_BAND, 0, 1);
            stoppie += clamp(room - stoppie, -LIFT_DOWN, LIFT_UP);
        }
        // Average ground grip, kept when no wheel is down.
        if (groundN > 0) groundGrip = gripSeen / groundN;

        double s = v.length();
        // Quadratic drag, -drag times |v| times v.
        force.sub(v.x * spec.drag * s, v.y * spec.drag * s, v.z * spec.drag * s);


        // Velocity updated before position, so the move below uses the new velocity.
        v.fma(dt / m, force);


        rot.transformTranspose(wb.set(w));
        rot.transformTranspose(tb.set(torque));
        // Steering while on the side rolls the car back over; after that, the roll rate is caught.
        if (rollKey != 0 && up.y < ROLL_UNDER) {
            double most = m * 9.81 * halfWidth() * ROLL_PUSH;
            tb.z += clamp((rollKey - wb.z) * izE / (4 * dt), -most, most);
            sinceRoll = 0;
        } else if (sinceRoll < ROLL_LAND && Math.abs(wb.z) > ROLL_CATCH) {
            double most = m * 9.81 * halfWidth();
            tb.z += clamp((Math.copySign(ROLL_CATCH, wb.z) - wb.z) * izE / (4 * dt), -most, most);
        }
        double lx = ixE * wb.x, ly = iyE * wb.y, lz = izE * wb.z;
        tb.sub(wb.y * lz - wb.z * ly, wb.z * lx - wb.x * lz, wb.x * ly - wb.y * lx);
        wb.add(tb.x / ixE * dt, tb.y / iyE * dt, tb.z / izE * dt);
        rot.transform(w.set(wb));
        if (bad(v) || bad(w))
            note("velocities", "force " + force + ", torque " + torque + ", drag speed " + s + ", turn rate " + wb.length());
        limit();
        // Hold a resting car still where the ground's slope is within its grip.
        boolean held = false;
        devDrive = drive;
        devGrounded = grounded;
        devHs = Math.hypot(v.x, v.z);
        devTurn = w.y;
        // Rest needs all wheels down, or with handbrake at least one wheel plus up to two hull
        // points making three.
        boolean resting = grounded == spec.wheels || (in.handbrake() && grounded >= 1 && grounded + Math.min(hullDown, 2) >= 3);
        if (holdable && resting && (rollKey == 0.0 || up.y >= ROLL_UNDER)) {
            // Slope as horizontal over vertical of the summed normals; held only below 0.9 times
            // the average grip, so grip 1 holds up to 0.9.
            double hs = Math.hypot(v.x, v.z), tan = Math.hypot(nSumX, nSumZ) / Math.max(nSumY, 1e-6);
            if (hs < HOLD_SPEED && Math.abs(w.y) < HOLD_TURN && tan < 0.9 * gripSum / grounded) {


                // Vertical speed is kept so the suspension still settles.
                v.x = 0;
                v.z = 0;
                w.y = 0;
                held = true;
            }
        }
        if (!held) heldAll = false;


        com.fma(dt, v);
        double turn = w.length() * dt;
        // Turns by |w| dt about w; premultiplying because w is in world axes.
        if (turn > 1e-12) q.premul(dq.rotationAxis(turn, w.x, w.y, w.z)).normalize();
        // Hull contacts move the body after the integration; speeds are capped again and the step
        // is undone if anything went non-finite.
        hull(world);
        limit();
        undoIfLost();
    }

    /**
     * Share of the asked force that was given, 0..1.
     */
    private static double asked(double given, double asked) {
        // No force asked counts as all of it given.
        return Math.abs(asked) < 1e-9 ? 1.0 : clamp(given / asked, 0, 1);
    }

    /**
     * A sum is non-finite if any part is.
     */
    private static boolean bad(Vector3d x) {
        return !Double.isFinite(x.x + x.y + x.z);
    }

    private static boolean bad(double[] x) {
        for (double e : x) if (!Double.isFinite(e)) return true;
        return false;
    }

    /**
     * Keeps the first thing that went wrong in this step.
     */
    private void note(String where, String seen) {
        if (stage == null) stage = where + ": " + seen;
    }

    /**
     * If the step left non-finite values, records a fault and goes back to the last good pose at rest.
     */
    private void undoIfLost() {
        // Any non-finite pose, velocity, wheel value or engine speed counts as lost.
        boolean lost = bad(com) || bad(v) || bad(w) || !Double.isFinite(q.x + q.y + q.z + q.w)
                || bad(travel) || bad(spinRate) || !Double.isFinite(drivetrain.omega);


        if (!lost) return;

        // Names the first stage noted this step, or else the hull, with the state seen.
        fault = (stage != null ? stage
                : "hull (" + (hull != null ? "bent, " : "") + (hull != null ? hull.length : spec.hull.length) / 3 + " points)")
                + "; com " + com + ", v " + v + ", w " + w + ", q " + q;
        // Goes back to the start pose only if that pose is finite itself.
        if (!bad(stepCom) && Double.isFinite(stepQ.x + stepQ.y + stepQ.z + stepQ.w)) {
            com.set(stepCom);
            q.set(stepQ);
        }
        v.zero();
        w.zero();
        for (int i = 0; i < spec.wheels; i++) {
            if (!Double.isFinite(travel[i])) travel[i] = 0;
            if (!Double.isFinite(spinRate[i])) spinRate[i] = 0;
        }
        if (!Double.isFinite(drivetrain.omega)) drivetrain.omega = 0;

        // Stored ground is dropped so no wheel falls back to values found in the bad step.
        Arrays.fill(lastCentre, Double.NaN);
    }

    /**
     * A hanging wheel carries no load or tread force, droops fully and spins down by 1% per inner
     * step.
     */
    private void airborne(int i) {
        contact[i] = false;
        load[i] = 0;
        lastFx[i] = 0;
        travel[i] = -spec.droop;
        spinRate[i] *= 0.99;
    }

    /**
     * Stability and traction control: decides whether the rear is sliding and how much throttle to cut.
     */
    private void aids(boolean spinning, double frontSlip, double rearSlip, double forwardSpeed) {
        // Sliding starts when the rear slip passes 0.9 of the peak and beats the front by 0.03
        // rad, and ends when it falls under DRIFT_OUT of the peak.
        sliding = !drift
                && stability() && forwardSpeed > 3.0
                && (sliding
                ? rearSlip > DRIFT_OUT * peakE
                : rearSlip > 0.9 * peakE
                && rearSlip > frontSlip + 0.03);

        // Sliding cuts all throttle; wheelspin raises the cut by 0.12 per step to 0.85 (in eight
        // steps, two ticks); otherwise it falls 0.04 per step.
        if (sliding) aidCut = 1;
        else if ((spec.tractionControl || steerAid) && !drift && spinning) aidCut = Math.min(0.85, aidCut + 0.12);
        else aidCut = Math.max(0, aidCut - 0.04);

        drivetrain.throttleLimit = 1.0 - aidCut;
    }

    private boolean stability() {
        return spec.stabilityControl || steerAid;
    }

    /**
     * Tyre force for a slip angle, as a share of the grip: sin(C atan(B x)) up to the peak, then fading to the slide grip.
     */
    private double slipCurve(double alpha) {
        // x is the slip in units of the peak; past it force falls linearly to slideE at x = 3.5.
        // With slideE 0.7 and x 2: 1 - 0.3 times 0.4 = 0.88.
        double x = Math.abs(alpha) / peakNow;
        double f = x <= 1.0
                ? Math.sin(CURVE_C * Math.atan(CURVE_B * x))
                : 1.0 - (1.0 - slideE) * Math.min(1.0, (x - 1.0) / 2.5);
        return Math.copySign(f, alpha);
    }

    private void pointVelocity(double rx, double ry, double rz, Vector3d out) {
        // Velocity of a body point: v plus w x r.
        out.set(v.x + w.y * rz - w.z * ry, v.y + w.z * rx - w.x * rz, v.z + w.x * ry - w.y * rx);
    }

    /**
     * Finds the highest wheel centre the ground allows, sampling along the tyre's heading,
     * and sets cMin (NaN for no ground), the ground normal and grip.
     *
     * @param hx the horizontal heading of the wheel, with hz
     * @param r  the rolling radius
     * @return false if the ground couldn't be read
     */
    private boolean wheelGround(VehicleWorld world, int i, double x, double y, double z,
                                double hx, double hz, double r) {
        // Heading is made a unit vector, so samples sit at true fractions of the radius.
        double len = Math.hypot(hx, hz);
        if (len > 1e-6) {
            hx /= len;
            hz /= len;
        }
        // Searches from the bump stop plus 0.25 m above the hub to full droop, the radius and 0.6
        // m below.
        double top = y + spec.bump + 0.25, bottom = y - spec.droop - r - 0.6;
        double hint = y - r;
        if (!world.ground(x, z, hint, top, bottom, ground)) return false;

        double best = Double.NEGATIVE_INFINITY;
        if (ground.found) {
            // A wheel resting on a slope sits r / ny above the point under its centre; ny 0.8 and
            // r 0.3 give 0.375. ny is floored at 0.3.
            best = ground.height + r / Math.max(ground.ny, 0.3);
            cnx = ground.nx;
            cny = ground.ny;
            cnz = ground.nz;
            cGrip = ground.grip;
        }
        // Each sample along the heading asks what centre height a circle of radius r resting on
        // that ground point would need.
        for (double k : SAMPLES) {

            double off = k * r;

            if (!world.ground(x + hx * off, z + hz * off, hint, top, bottom, ground) || !ground.found)
                continue;

            double lift = Math.sqrt(Math.max(0, r * r - off * off));
            double centre = ground.height + lift;
            // Needs 5 mm more height, so flat ground keeps the surface normal.
            if (centre > best + 0.005) {
                best = centre;
                // The tyre rests on an edge: the normal points from the edge to the wheel centre.
                cnx = -hx * off / r;
                cny = lift / r;
                cnz = -hz * off / r;
                cGrip = ground.grip;
            }
        }
        // NaN when nothing was found; returns true even then, and stores the result as this
        // wheel's fallback.
        cMin = best == Double.NEGATIVE_INFINITY ? Double.NaN : best;
        lastCentre[i] = cMin;
        lastNormal[i][0] = cnx;
        lastNormal[i][1] = cny;
        lastNormal[i][2] = cnz;
        lastGrip[i] = cGrip;
        return true;
    }

    /**
     * Half the hull's width, at least half a metre.
     */
    private double halfWidth() {
        // Largest |x| among spec.hull points, in model coordinates.
        double most = 0.5;
        for (int k = 0; k < spec.hull.length; k += 3) most = Math.max(most, Math.abs(spec.hull[k]));
        return most;
    }

    /**
     * Pushes the hull points out of the world and other bodies, with impulses and friction.
     */
    private void hull(VehicleWorld world) {
        // For each hull point: asks the world for a push, moves the body out by part of the depth,
        // then gives a normal impulse and capped friction.
        double[] p = hull != null ? hull : spec.hull;
        hullDown = 0;
        for (int k = 0; k < p.length; k += 3) {
            q.get(rot);
            Vector3d r = rot.transform(scratch.set(p[k] - spec.comX, p[k + 1] - spec.comY, p[k + 2] - spec.comZ));
            double rx = r.x, ry = r.y, rz = r.z;
            if (!Double.isFinite(rx + ry + rz)) {
                note("hull point", "point " + k / 3 + " (" + p[k] + ", " + p[k + 1] + ", " + p[k + 2] + ")"
                        + (hull != null ? " of the bent hull" : ""));
                continue;
            }
            push.other = null;
            push.mass = 0;
            push.vx = push.vy = push.vz = 0;
            // Tells the world whether the point is below the centre of mass and how far it falls
            // this step.
            push.low = ry < 0;
            pointVelocity(rx, ry, rz, pointVel);
            push.sink = Math.max(0, -pointVel.y) * DT;
            if (!world.solid(com.x + rx, com.y + ry, com.z + rz, push)) continue;
            double nx = push.nx, ny = push.ny, nz = push.nz;
            double nl = nx * nx + ny * ny + nz * nz;
            if (!Double.isFinite(nl + push.depth) || nl < 1e-12) {
                note("hull push", "point " + k / 3 + ", out (" + nx + ", " + ny + ", " + nz + ") by " + push.depth
                        + (push.other != null ? ", out of " + push.other : ""));
                continue;
            }
            // Another body counts only with a positive, finite mass and velocity; otherwise the
            // contact is fixed world.
            Object other = push.mass > 0 && Double.isFinite(push.mass + push.vx + push.vy + push.vz)
                    ? push.other : null;
            // World contacts with a mostly upward normal count as resting on the ground.
            if (other == null && ny > 0.7) hullDown++;
            double light = other != null ? 1.0 / push.mass : 0;
            double ovx = other != null ? push.vx : 0;
            double ovy = other != null ? push.vy : 0;
            double ovz = other != null ? push.vz : 0;
            double px = com.x + rx, py = com.y + ry, pz = com.z + rz;
            Met m = null;
            if (other != null) {
                m = met.computeIfAbsent(other, key -> new Met());
                m.last = ticks;
                // Count the impulses given to the other body in the last ticks, which it may not have taken up yet.
                for (int t = 0; t < Math.min(MOST_LAG, Math.max(1, hitLag)); t++) {
                    ovx += m.given[3 * t] * light;
                    ovy += m.given[3 * t + 1] * light;
                    ovz += m.given[3 * t + 2] * light;
                }
            }
            pointVelocity(rx, ry, rz, pointVel);
            double vn = (pointVel.x - ovx) * nx + (pointVel.y - ovy) * ny + (pointVel.z - ovz) * nz;
            // Corrects 0.8 of up to 0.2 m depth; against a body of equal mass the share is 0.5,
            // and a quarter of that when already separating.
            double move = Math.min(push.depth, CORRECT_MAX) * CORRECT
                    * (other != null ? light / (light + 1.0 / spec.mass) * (vn < 0 ? 1.0 : 0.25) : 1.0);
            com.add(nx * move, ny * move, nz * move);
            // Impulses apply only while the point moves into the surface.
            if (!(vn >= 0)) {
                double k1 = effectiveMass(rx, ry, rz, nx, ny, nz) + light;
                double j = -(1.0 + BOUNCE) * vn / k1;
                impulse(rx, ry, rz, nx * j, ny * j, nz * j);
                if (other != null) {
                    hit(other, px, py, pz, -nx * j, -ny * j, -nz * j);
                    // The opposite impulse is recorded as given to the other body.
                    m.given[0] -= nx * j;
                    m.given[1] -= ny * j;
                    m.given[2] -= nz * j;
                }
                pointVelocity(rx, ry, rz, pointVel);
                double sx = pointVel.x - ovx, sy = pointVel.y - ovy, sz = pointVel.z - ovz;
                vn = sx * nx + sy * ny + sz * nz;
                double tx = sx - nx * vn, ty = sy - ny * vn, tz = sz - nz * vn;
                double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
                if (!(tl < 1e-6)) {
                    tx /= tl;
                    ty /= tl;
                    tz /= tl;
                    // Friction impulse stops the sliding at most, and stays within HULL_FRICTION
                    // times the normal impulse.
                    double jt = Math.min(tl / (effectiveMass(rx, ry, rz, tx, ty, tz) + light), HULL_FRICTION * j);
                    impulse(rx, ry, rz, -tx * jt, -ty * jt, -tz * jt);
                    if (other != null) {
                        hit(other, px, py, pz, tx * jt, ty * jt, tz * jt);
                        m.given[0] += tx * jt;
                        m.given[1] += ty * jt;
                        m.given[2] += tz * jt;
                    }
                }
            }
        }
    }

    /**
     * Merges into one entry per body: the point is the latest, impulses add up.
     */
    private void hit(Object other, double x, double y, double z, double jx, double jy, double jz) {
        Hit h = null;
        for (Hit one : hits) if (one.other == other) h = one;
        if (h == null) {
            hits.add(h = new Hit());
            h.other = other;
        }
        h.x = x;
        h.y = y;
        h.z = z;
        h.jx += jx;
        h.jy += jy;
        h.jz += jz;
    }

    /**
     * Inverse of the mass felt at a body point along a direction.
     */
    private double effectiveMass(double rx, double ry, double rz, double nx, double ny, double nz) {
        // 1/m plus n . ((I^-1 (r x n)) x r): how hard a push along n at r is to start moving.
        invInertia(ry * nz - rz * ny, rz * nx - rx * nz, rx * ny - ry * nx, work);
        double ex = work.y * rz - work.z * ry;
        double ey = work.z * rx - work.x * rz;
        double ez = work.x * ry - work.y * rx;
        return 1.0 / spec.mass + nx * ex + ny * ey + nz * ez;
    }

    /**
     * Changes linear velocity by j/m and angular velocity by I^-1 (r x j).
     */
    private void impulse(double rx, double ry, double rz, double jx, double jy, double jz) {
        v.add(jx / spec.mass, jy / spec.mass, jz / spec.mass);
        invInertia(ry * jz - rz * jy, rz * jx - rx * jz, rx * jy - ry * jx, work);
        w.add(work);
    }

    /**
     * Inverse of the diagonal body inertia, taken in body axes with the feel values and turned
     * back to world.
     */
    private void invInertia(double x, double y, double z, Vector3d out) {
        q.get(rot);
        rot.transformTranspose(out.set(x, y, z));
        out.set(out.x / ixE, out.y / iyE, out.z / izE);
        rot.transform(out);
    }

    private static double clamp(double x, double lo, double hi) {
        // A NaN x passes through unchanged, since neither comparison holds.
        return x < lo ? lo : x > hi ? hi : x;
    }

    /**
     * Ticks of given impulses remembered per other body.
     */
    private static final int MOST_LAG = 6;

    /**
     * Contact with another body: the last tick touched and the impulses given it, newest first.
     */
    private static final class Met {
        long last;
        final double[] given = new double[3 * MOST_LAG];

    }

    /**
     * Weak keys: bodies no longer referenced elsewhere drop out on their own.
     */
    private final Map<Object, Met> met = new WeakHashMap<>();
    /**
     * Ticks of given impulses counted against another body's velocity.
     */
    public int hitLag = 4;
    /**
     * Caps used by limit, in m/s and rad/s.
     */
    private static final double MOST_SPEED = 120.0;
    private static final double MOST_TURN = 25.0;

    /**
     * Body lean and the lean aimed for, in radians.
     */
    public double lean, leanTarget;
    /**
     * Read-outs of the last step: average front and rear slip angles and the first and last
     * wheel's loads.
     */
    public double devSlipF;
    public double devSlipR;
    public double devLoadF;
    public double devLoadR;
    /**
     * Learned lean offset, within plus or minus TRIM_MOST, learned while the lean aim is over
     * TRIM_FROM and fading over TRIM_FADE seconds otherwise.
     */
    private double leanTrim;
    /**
     * Whether a driver is aboard, set each tick by controls on single-track vehicles.
     */
    private boolean rider;

    /**
     * Balance frequency eases above SLOWER_FROM m/s, down to SLOWER_MOST of its value.
     */
    private static final double SLOWER_FROM = 28.0;
    private static final double SLOWER_MOST = 0.7;
    /**
     * Speed band over which the rider's balance takes over from the feet.
     */
    private static final double BALANCE_FROM = 1.5;
    private static final double BALANCE_OVER = 2.0;
    private static final double BALANCE_TRIM = 1.0;
    private static final double TRIM_MOST = 0.25;
    private static final double TRIM_FROM = 0.1;
    private static final double TRIM_FADE = 0.3;
    /**
     * Share of the grip the balancing side force may use.
     */
    private static final double SIDE_GRIP = 0.9;
    /**
     * LEAN_FOLLOW is the gain on the lean error in the rate aimed for; LEAN_SNAP the time in
     * seconds to reach it.
     */
    private static final double LEAN_FOLLOW = 8.0;
    private static final double LEAN_SNAP = 0.04;
    /**
     * Gain pulling the side force toward the one matching the yaw rate.
     */
    private static final double YAW_FIX = 1.5;
    /**
     * Least share of bike braking kept at full lean.
     */
    private static final double CORNER_BRAKE_LEAST = 0.3;
    /**
     * Least rear load share the side grip is scaled by, and the smoothing time of that share.
     */
    private static final double REAR_LOAD_LEAST = 0.35;
    private static final double REAR_LOAD_SEEN = 0.1;
    /**
     * Yaw error allowed before correction, and the time in seconds the correction takes.
     */
    private static final double YAW_MARGIN = 0.15;
    private static final double YAW_SNAP = YAW_MARGIN / 5.0;
    /**
     * Floor on speed, m/s, when turning side force into a yaw rate.
     */
    private static final double YAW_SPEED_LEAST = 3.0;
}
