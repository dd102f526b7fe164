/*
 * Holds one vehicle's fixed geometry: body boxes, seats, steering, doors, levers, pedals,
 * openings, storage, lamps and interaction points. A layout is made once from the mutable Builder,
 * whose fields the private constructor checks, normalises and copies. Pedals, points and lamps the
 * builder leaves unset are placed from the driver's seat and from the body's extent, so the extent
 * must be computed before derive() and lamps() run. At run time, pick() casts a ray in the layout
 * frame (f, r, y) against the part boxes and returns the nearest zone. world(), local() and
 * localDir() convert between world coordinates and that frame, and grip(), knob() and door() place
 * animated hand, knob and door points in the model frame.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A vehicle's measurements. Boxes and points are {@code (f, r, y)}: forward, side and up. Pedal, lever and key points are in
 * the model frame: x right, y up, z back.
 */
public final class VehicleLayout {
    /** The storage compartments a layout may declare. */
    public static final int MAX_STORAGE = 4;

    private static final double DOORWAY_STORAGE = 0.2;

    public static final int MAX_OPENINGS = 8;

    /** How many beacons a layout may declare. */
    public static final int MAX_BEACONS = 4;

    public static final int MAX_ACTUATORS = 8;

    public static final int MAX_RULES = 8;

    /** The {@link Pick#seat} value of a hit on a swung-open door leaf. */
    public static final int LEAF = 1;
    public static final double EYE_OVER_HIP = 0.9170000000000001;
    /** The driver's seat index. */
    public static final int DRIVER = 0;
    /** The seat index beside the driver. */
    public static final int PASSENGER = 1;
    /** How far the knob point is lifted above the turned lever tip. */
    public static final double KNOB_PALM = 0.02;
    /** How far the right hand's path rises midway between rim and knob. */
    public static final double HAND_ARC = 0.04;

    /**
     * The union of these boxes sets front, rear, halfWidth and top in the constructor. With an
     * empty list, front stays negative infinity and rear stays positive infinity.
     */
    public final List<Box> body;
    @Nullable
    public final Box tailgateShut;
    @Nullable
    public final Box tailgateDown;
    public final List<RainPart> rainShell;
    /**
     * cabCushion and cabFloor bound the box cabSeatHit builds around a cab seat. cabFloor is also
     * the base height for default pedals and the lower limit of the walled space in holdsItem.
     */
    public final double cabCushion;
    public final double cabFloor;
    public final double bedCushion;
    public final double bedFloor;
    /**
     * Indexed by DRIVER and PASSENGER. Pick.seat and cabSeatHit use the same indices, and
     * rightHandDrive reads the right flag of index 0.
     */
    public final Seat[] seats;

    /**
     * The wheel hub in the model frame; hub copies these three values and grip turns hand points
     * around them.
     */
    public final double wheelX;
    public final double wheelY;
    public final double wheelZ;
    /**
     * The steering column direction as its y and z parts; axis is placed a tenth of this vector
     * from the hub. grip normalises the pair only on the bar path and uses it as given on the rim
     * path.
     */
    public final double columnY;
    public final double columnZ;
    /**
     * The radius at which grip places a hand when there is no barGrip.
     */
    public final double rim;
    /** Where a hand grips a bar instead of the rim; null grips the rim at {@link #rim} radius. */
    @Nullable
    public final double[] barGrip;
    public final double steeringRatio;
    /**
     * The hinge position used by door(); hingeX is mirrored by the side sign, so one value serves
     * both doors.
     */
    public final double hingeX;
    public final double hingeZ;

    /** The door hinge's unit axis; null turns the door about the vertical. */
    @Nullable
    public final double[] doorAxis;
    /**
     * Read only by door()'s tilted-axis path; a vertical hinge ignores height.
     */
    public final double hingeY;
    /**
     * The constructor accepts 10 to 170 degrees, and the builder's default of 68 passes.
     */
    public final float doorAngle;
    public final double[] pull;
    /**
     * A model-frame point; when no points are given, derive() turns it into the door handle point
     * as (-z, -x, y).
     */
    public final double[] outer;
    public final double[] entry;
    /**
     * A fresh array holding wheelX, wheelY and wheelZ.
     */
    public final double[] hub;
    /**
     * The hub moved a tenth of the way along the column. For the shown layout, the wheel at
     * (-0.37, 1.125, -0.4) with column (-0.454, -0.891) gives about (-0.37, 1.080, -0.489).
     */
    public final double[] axis;
    /**
     * knob() turns the knob's offset from this pivot; derive() also takes the lever point from the
     * knob.
     */
    public final double[] shiftPivot;
    public final double[] shiftKnob;
    /** The transfer case lever; null when there is none. */
    @Nullable
    public final double[] transferPivot;
    /**
     * knob-side partner of transferPivot; transferKnob(double) reads both arrays, so both must be
     * set whenever hasTransfer() is true.
     */
    @Nullable
    public final double[] transferKnob;
    public final double exitF;
    public final double exitR;

    /** The three pedals (throttle, brake, clutch) and the foot rest. */
    public final double[] pedalAccel, pedalBrake, pedalClutch, footRest;
    /** How far a pedal travels from rest to floored. */
    public final double pedalTravel;

    public final boolean engineRear;
    public final boolean tankFront;
    @Nullable
    public final Box tank;

    /**
     * The builder default is true, and crushStrength must fall between 0.25 and 4 or the
     * constructor throws.
     */
    public final boolean crush;
    public final double crushStrength;

    /** {@code [rear, front]} of the cabin, or null. */
    @Nullable
    public final double[] crushCabin;

    /** An axis-aligned box, each pair ordered low first. */
    public record Box(double f0, double f1, double r0, double r1, double y0, double y1) {
        /** The same box on the other side. */
        Box mirror() {
            // Negates r and swaps the two ends, so r0 stays below r1.
            return new Box(f0, f1, -r1, -r0, y0, y1);
        }

        /** Where a ray from {@code o} along {@code d} first meets it within {@code max}, or a negative number for none. */
        public double hit(double[] o, double[] d, double max) {
            // A slab test: t0 starts at 0, so an origin inside the box returns 0. Distances are in
            // units of d's length, since d is not normalised.
            double t0 = 0, t1 = max;
            double[] lo = {f0, r0, y0}, hi = {f1, r1, y1};
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1e-9) {
                    // For a ray parallel to this axis, it either lies within the slab for its
                    // whole length or misses.
                    if (o[i] < lo[i] || o[i] > hi[i]) return -1;
                } else {
                    double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
                    if (a > b) {
                        double t = a;
                        a = b;
                        b = t;
                    }
                    t0 = Math.max(t0, a);
                    t1 = Math.min(t1, b);
                    // For a box spanning f 0 to 1 and a ray from f -1 along +f, a is 1 and b is 2,
                    // so the hit is at 1. With max 0.5, t1 drops to 0.5, below t0, and the ray
                    // misses.
                    if (t0 > t1) return -1;
                }
            }
            return t0;
        }
    }

    public record RainPart(Box box, double nf, double ny, double d) {
    }

    public record Seat(double f, double r, double cushion, float yaw, float look, boolean cab, boolean right, @Nullable String door,
                       float scale, float eyeLift, float eyeForward, @Nullable Boarding boarding, float recline, float kneesOut) {
        public Seat(double f, double r, double cushion, float yaw, float look, boolean cab, boolean right) {
            // The shorter constructors default the scale to 0.82 and recline and kneesOut to zero,
            // with no door or boarding.
            this(f, r, cushion, yaw, look, cab, right, null, 0.82f, 0f, 0f, null, 0f, 0f);
        }

        public Seat(double f, double r, double cushion, float yaw, float look, boolean cab, boolean right, @Nullable String door, float scale, float eyeLift, float eyeForward) {
            this(f, r, cushion, yaw, look, cab, right, door, scale, eyeLift, eyeForward, null, 0f, 0f);
        }

        public Seat(double f, double r, double cushion, float yaw, float look, boolean cab, boolean right, @Nullable String door, float scale, float eyeLift, float eyeForward, @Nullable Boarding boarding, float recline) {
            this(f, r, cushion, yaw, look, cab, right, door, scale, eyeLift, eyeForward, boarding, recline, 0f);
        }

        /** The eye's height over the hip, scaled with the rider. */
        public double eyeOver() {
            // Divides the scale by the default 0.82, so a default rider gets the constant
            // unchanged.
            return 0.671908f * scale / 0.82f;
        }

        /** The eye's reach ahead of the hip, scaled with the rider. */
        public double eyeAhead() {
            return 0.1025f * scale / 0.82f;
        }

        /** {@link #eyeOver} with the seat tilted back {@code recline} degrees. */
        public double eyeOverLying() {
            double a = Math.toRadians(recline);
            // Rotates the (ahead, over) eye offset by the recline angle. At 90 degrees, the height
            // becomes eyeAhead and the reach becomes -eyeOver.
            return eyeAhead() * Math.sin(a) + eyeOver() * Math.cos(a);
        }

        /** {@link #eyeAhead} with the seat tilted back {@code recline} degrees. */
        public double eyeAheadLying() {
            double a = Math.toRadians(recline);
            return eyeAhead() * Math.cos(a) - eyeOver() * Math.sin(a);
        }

        @Nullable
        public String door() {
            return door;
        }

        @Nullable
        public Boarding boarding() {
            return boarding;
        }
    }

    public record Boarding(@Nullable String way, @Nullable double[] entry,
                           @Nullable double[] handleOut, @Nullable double[] handleIn, float getIn, float getOut,
                           @Nullable double[] aisle) {
        /**
         * Leaves the aisle null, so aisleSeatBox is never tested for such a seat.
         */
        public Boarding(@Nullable String way, @Nullable double[] entry, @Nullable double[] handleOut, @Nullable double[] handleIn, float getIn, float getOut) {
            this(way, entry, handleOut, handleIn, getIn, getOut, null);
        }

        @Nullable
        public String way() {
            return way;
        }

        @Nullable
        public double[] entry() {
            return entry;
        }

        @Nullable
        public double[] handleOut() {
            return handleOut;
        }

        @Nullable
        public double[] handleIn() {
            return handleIn;
        }

        @Nullable
        public double[] aisle() {
            return aisle;
        }
    }

    /** Which part of the vehicle a ray struck. */
    public enum Zone {
        HOOD,
        DOOR_L,
        DOOR_R,
        FILLER,
        CHARGER,
        TAILGATE,
        SEAT,
        BED,
        OPENING,
        DOORWAY,
        STORAGE
    }

    /** A cargo compartment. */
    public record Storage(String kind, Box box, int rows,
                          @Nullable String lid, Box floor, float carton) {
        /** The kinds of compartment a layout may declare. */
        public static final List<String> KINDS = List.of("frunk", "trunk", "bed", "box");
        /** The most rows a compartment may hold. */
        public static final int MAX_ROWS = 24;

        /** The default {@link #carton} size. */
        public static final float CARTON = 0.5625f;
        /** The largest {@link #carton} allowed. */
        public static final float MOST_CARTON = 2f;

        public Storage(String kind, Box box, int rows, @Nullable String lid, Box floor) {
            // A missing floor defaults to the compartment's box, and a missing carton size to
            // CARTON; the layout constructor checks kind, rows, carton and lid.
            this(kind, box, rows, lid, floor, CARTON);
        }

        public Storage(String kind, Box box, int rows, @Nullable String lid) {
            this(kind, box, rows, lid, box);
        }

        /** The centre of the box, a little above its floor. */
        public double[] anchor() {
            // The height is capped at 0.15 above the floor or half the box height, whichever is
            // less. For y 0.74 to 1.16 it is 0.89.
            return new double[]{(box.f0() + box.f1()) / 2, (box.r0() + box.r1()) / 2, box.y0() + Math.min(0.15, (box.y1() - box.y0()) / 2)};
        }

        /** The part whose opening uncovers the compartment: "hood", "tailgate", an opening's bone, or null. */
        @Nullable
        public String lid() {
            return lid;
        }
    }

    /** A door, lid or gate that either swings about a hinge or slides along a track. */
    public record Opening(String bone, String kind, double[] pivot, double[] axis, float angle,
                          Box shut, Box open, double[] handle, List<String> needs,
                          double[][] slide,
                          List<Supplier<SoundEvent>> sounds) {
        /** The opening kinds a layout may declare. */
        public static final List<String> KINDS = List.of("door", "lid", "gate");
        /** The travel at which a sliding opening is fully open. */
        public static final float SLIDE_SPAN = 90f;

        /** A swinging opening: its open box is the shut box turned through {@code angle}. */
        public Opening(String bone, String kind, double[] pivot, double[] axis, float angle,
                       Box shut, @Nullable double[] handle, List<String> needs) {
            // Normalises the axis, turns the shut box's corners through the angle to get the open
            // box, and puts the handle at the shut box's centre when none is given.
            this(bone, kind, pivot, unit(axis), angle, shut, swung(shut, pivot, unit(axis), angle),
                    handle(shut, handle), List.copyOf(needs), new double[0][], List.of());
        }

        /** A sliding opening: its open box is the shut box moved the whole track. */
        public Opening(String bone, String kind, double[][] slide, Box shut, @Nullable double[] handle, List<String> needs) {
            // The pivot is zero, the axis is up and the angle is SLIDE_SPAN; the open box is the
            // shut box moved by the full track.
            this(bone, kind, new double[3], new double[]{0, 1, 0}, SLIDE_SPAN,
                    shut, moved(shut, along(slide, 1)), handle(shut, handle), List.copyOf(needs), slide, List.of());
        }

        public Opening withSounds(List<Supplier<SoundEvent>> sounds) {
            // Returns a copy with only the sounds replaced; the sound list is copied with
            // List.copyOf.
            return new Opening(bone, kind, pivot, axis, angle, shut, open, handle, needs, slide, List.copyOf(sounds));
        }

        private static double[] handle(Box shut, @Nullable double[] handle) {
            if (handle != null) return handle;
            return new double[]{(shut.f0() + shut.f1()) / 2, (shut.r0() + shut.r1()) / 2, (shut.y0() + shut.y1()) / 2};
        }

        /** Whether this opening runs along a track instead of swinging. */
        public boolean slides() {
            // An empty slide array marks a swinging opening.
            return slide.length > 0;
        }

        /** Where point {@code p} sits with this opening drawn at {@code degrees}. */
        public double[] swing(double[] p, double degrees) {
            if (slides()) {
                // The travel's absolute value as a share of SLIDE_SPAN selects how far along the
                // track to move. The model-frame offset (x, y, z) moves p, given as (f, r, y), by
                // (-z, x, y).
                double[] m = along(slide, Math.abs(degrees) / SLIDE_SPAN);
                return new double[]{p[0] - m[2], p[1] + m[0], p[2] + m[1]};
            }
            return turn(p, pivot, axis, degrees);
        }

        /** How far a sliding opening has moved at this travel; zero for a swinging one. */
        public double[] offset(double degrees) {
            return slides() ? along(slide, Math.abs(degrees) / SLIDE_SPAN) : new double[3];
        }

        /** The offset reached after covering {@code share} of the legs' total length. */
        private static double[] along(double[][] legs, double share) {
            double total = 0;
            // The first pass sums the leg lengths; share is clamped to the range 0 to 1.
            for (double[] l : legs) total += Math.sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]);
            double left = Math.max(0, Math.min(1, share)) * total;
            double[] at = new double[3];
            for (double[] l : legs) {
                double len = Math.sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]);
                // A leg is consumed fully until the remaining length runs out. For legs (0, 0, -1)
                // and (1, 0, 0) at share 0.75, 1.5 is left, so the result is (0, 0, -1) plus half
                // of the second leg, which is (0.5, 0, -1).
                double t = len < 1e-9 ? 1 : Math.min(1, left / len);
                for (int k = 0; k < 3; k++) at[k] += l[k] * t;
                if ((left -= len) <= 0) break;
            }
            return at;
        }

        private static Box moved(Box b, double[] m) {
            // Maps the model-frame offset onto the box the same way swing() does: -z onto f, x
            // onto r and y onto y.
            return new Box(b.f0() - m[2], b.f1() - m[2], b.r0() + m[0], b.r1() + m[0], b.y0() + m[1], b.y1() + m[1]);
        }

        private static double[] unit(double[] a) {
            double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
            return new double[]{a[0] / l, a[1] / l, a[2] / l};
        }

        /** The point turned {@code degrees} about the unit {@code axis} through {@code pivot}, both in the model frame. */
        private static double[] turn(double[] p, double[] pivot, double[] axis, double degrees) {
            // Converts (f, r, y) to the model frame as (r, y, -f) relative to the pivot, rotates
            // it, and maps it back.
            Vector3d v = new Vector3d(p[1] - pivot[0], p[2] - pivot[1], -p[0] - pivot[2])
                    .rotateAxis(Math.toRadians(degrees), axis[0], axis[1], axis[2]);
            return new double[]{-(v.z + pivot[2]), v.x + pivot[0], v.y + pivot[1]};
        }

        /** The bounds of the box's eight corners turned through {@code degrees}. */
        private static Box swung(Box b, double[] pivot, double[] axis, double degrees) {
            double[] lo = {1e9, 1e9, 1e9}, hi = {-1e9, -1e9, -1e9};
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick the low or high f, r and y, so the eight values of i
                // cover every corner.
                double[] c = turn(new double[]{(i & 1) == 0 ? b.f0() : b.f1(),
                        (i & 2) == 0 ? b.r0() : b.r1(),
                        (i & 4) == 0 ? b.y0() : b.y1()}, pivot, axis, degrees);
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], c[k]);
                    hi[k] = Math.max(hi[k], c[k]);
                }
            }
            // The result bounds the turned corners along the axes, so it can be larger than the
            // turned box itself.
            return new Box(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
        }
    }

    /** A moving part driven by {@link Rule}s; {@code axis} is normalised. */
    public record Actuator(String bone, double[] axis, boolean slide, float rate, List<Rule> rules) {
        public Actuator {
            // A compact constructor, so the normalised axis and the copied rule list are what the
            // record stores.
            double l = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
            axis = new double[]{axis[0] / l, axis[1] / l, axis[2] / l};
            rules = List.copyOf(rules);
        }
    }

    public record Rule(List<String> when, float speedOn, float speedOff, float to, float rate) {
        /** The conditions {@code when} may name. */
        public static final List<String> CONDITIONS = List.of("brake", "lights", "reverse", "engine");

        public Rule {
            // Copied, so the caller's list cannot change the rule afterwards.
            when = List.copyOf(when);
        }
    }

    /**
     * phaseB selects which half of the pattern's period lights this beacon in BeaconPattern.lit.
     */
    public record Beacon(double[] at, boolean phaseB, float[] colour) {
    }

    /** The flash pattern a layout's beacons run. */
    public enum BeaconPattern {
        QUAD(4, 70, 55),
        DOUBLE(2, 110, 90),
        WIGWAG(1, 400, 50);

        /** Flashes per phase, and each flash's on and off time. */
        public final int flashes, onMs, offMs;

        BeaconPattern(int flashes, int onMs, int offMs) {
            this.flashes = flashes;
            this.onMs = onMs;
            this.offMs = offMs;
        }

        /** One phase's length in ms. */
        public int halfMs() {
            // QUAD gives 4 × 125 = 500 ms, DOUBLE gives 2 × 200 = 400 ms and WIGWAG gives 450 ms;
            // the full period is twice this.
            return flashes * (onMs + offMs);
        }

        /** Whether a beacon of the given phase is lit at {@code ms}; phase B runs half a period behind phase A. */
        public boolean lit(boolean phaseB, double ms) {
            // floored modulo, so time behind phase zero reads from the end of the loop instead of dark forever
            double half = halfMs();
            double t = ms % (2 * half);
            if (t < 0) t += 2 * half;
            // Phase B is lit in the second half of the period. With QUAD at ms 1100, t is 100 for
            // phase A, inside the half but 100 is at least 70, so it is dark. Phase B gets -400,
            // so it is dark too.
            if (phaseB) t -= half;
            if (!(t >= 0 && t < half)) return false;
            // Within a lit half, each flash is on for its first onMs. QUAD at ms 1050 gives 50,
            // below 70, so it is lit.
            return t % (onMs + offMs) < onMs;
        }
    }

    /** The zone a ray struck, how far along it, and a seat, opening or storage index ({@code -1} when none). */
    public record Pick(Zone zone, double distance, int seat) {
        /** Whether the hit is on a swung-open front door leaf. */
        public boolean leaf() {
            // Door zones carry either -1 or LEAF in the seat slot, so only leaf hits match.
            return (zone == Zone.DOOR_L || zone == Zone.DOOR_R) && seat == LEAF;
        }
    }

    /** The parts {@link #detach} may name. */
    public static final List<String> DETACHABLE = List.of("wheels", "hood", "tailgate", "doors");

    /**
     * Built by lamps(Builder) only after the body's extent is known, because unset lamps are
     * placed from front, rear, halfWidth and top.
     */
    public final VehicleLayout.Lamps lamps;
    /**
     * Every entry must be in DETACHABLE. Because it is built with Set.of, a repeated name in the
     * builder's array also throws.
     */
    @Nullable
    public final Set<String> detach;
    @Nullable
    public final List<String> mirrors;
    /**
     * pickParts reads hood whenever hoodless is false, so a hooded layout must set it. hoodUp is
     * read when the hood is reported open and by behindLid for storage whose lid is "hood".
     */
    private final Box hood, hoodUp;

    /**
     * Its presence switches pickParts between door pick boxes and picking cab seats directly.
     */
    @Nullable
    private final Box door;
    /**
     * pickParts reads this box whenever door is set and a door is reported open.
     */
    @Nullable
    private final Box doorSwung;
    /**
     * pickParts tests this box on every pick, so every layout needs one.
     */
    public final Box filler;
    @Nullable
    private final Box tailgate, tailgateFlat, bed;
    public final double[] fillNeck;
    @Nullable
    public final double[] chargePort;
    @Nullable
    public final double[] chargeFacing;
    @Nullable
    public final double[] chargeUp;
    /**
     * Normalised to unit length by the constructor; a zero, non-finite or wrong-count input
     * throws.
     */
    @Nullable
    public final double[] fillerAxis;
    /** The charge port form, one of {@link #CHARGE_PORTS}; "nacs" when unset. */
    public final String chargePortType;

    /** The charge port forms a layout may name. */
    public static final List<String> CHARGE_PORTS = List.of("nacs", "ccs1", "type2");
    @Nullable
    public final Box charger;
    @Nullable
    public final double[] chargerAxis;
    /** The body's extent: the frontmost and rearmost {@code f}, the widest {@code |r|} and the highest {@code y}. */
    public final double front;
    public final double rear;
    public final double halfWidth;
    public final double top;
    /**
     * Either the builder's points or those made by derive(); the builder's exhaust, when given,
     * replaces the exhaust fields in both cases.
     */
    public final Points points;
    /**
     * Copied from the builder, or else from CabStowage.KEY_PIVOT; keyOut() and keyUp() give the
     * key's direction from this point.
     */
    public final double[] ignition;
    public final double ignitionYaw;
    public final double ignitionPitch;
    /**
     * The builder gives defaults for all four wiper values.
     */
    public final float wiperY;
    public final float wiperZ;
    public final float wiperSweepL;
    public final float wiperSweepR;
    public final boolean stowage;
    public final boolean hoodless;
    /**
     * Clamped to the range 0.5 to 1, so 0.3 becomes 0.5 and 2 becomes 1.
     */
    public final double standScale;
    /**
     * When false, pickParts tests only the left door; the builder default is true.
     */
    public final boolean rightDoor;
    /**
     * holdsItem tests against the bounding box of all these boxes together, not against each box.
     */
    public final List<Box> walls;
    /**
     * Index i stands for bit i of pick()'s openBits and is the Pick.seat value of OPENING and
     * DOORWAY hits.
     */
    public final List<Opening> openings;
    public final List<Actuator> actuators;
    public final List<Beacon> beacons;
    public final BeaconPattern beaconPattern;
    /**
     * Index i stands for bit i of pick()'s storeBits and is the Pick.seat value of STORAGE hits.
     */
    public final List<Storage> storage;
    public final boolean engineVisible;
    public final boolean hoodLocked;
    public final Map<String, float[][]> wiperPoses;

    /** The unit direction the key points out of the ignition. */
    public double[] keyOut() {
        // Yaw turns about the vertical and pitch tilts up. Yaw 0 and pitch 0 give (0, 0, 1), and
        // yaw 90 gives (1, 0, 0).
        double a = Math.toRadians(ignitionYaw), p = Math.toRadians(ignitionPitch);
        return new double[]{Math.sin(a) * Math.cos(p), Math.sin(p), Math.cos(a) * Math.cos(p)};
    }

    /** A unit direction square to {@link #keyOut}, turned {@code deg} degrees about it. */
    public double[] keyUp(double deg) {
        double[] o = keyOut();
        // Uses the up vector as the reference unless the key is steep (|y| > 0.5), where up would
        // lie close to the key and the normalisation below would divide by almost zero.
        double[] r = Math.abs(o[1]) > 0.5 ? new double[]{-1, 0, 0} : new double[]{0, 1, 0};
        double d = r[0] * o[0] + r[1] * o[1] + r[2] * o[2];
        // Removes the part of the reference that lies along the key, then scales it to unit
        // length, so r is square to the key.
        for (int i = 0; i < 3; i++) r[i] -= d * o[i];
        double n = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        for (int i = 0; i < 3; i++) r[i] /= n;
        // c is the key crossed with r, so r and c span the plane square to the key. For key (0, 0,
        // 1), deg 0 gives (0, 1, 0) and deg 90 gives (-1, 0, 0).
        double[] c = {o[1] * r[2] - o[2] * r[1], o[2] * r[0] - o[0] * r[2], o[0] * r[1] - o[1] * r[0]};
        double t = Math.toRadians(deg), cos = Math.cos(t), sin = Math.sin(t);
        return new double[]{r[0] * cos + c[0] * sin, r[1] * cos + c[1] * sin, r[2] * cos + c[2] * sin};
    }

    /** The index of the opening with this bone, or -1. */
    public int opening(String bone) {
        // A linear scan that returns the first match, so a repeated bone always resolves to its
        // first opening.
        for (int i = 0; i < openings.size(); i++)
            if (openings.get(i).bone().equals(bone)) return i;
        return -1;
    }

    public record Points(double[] hood, double[] hoodOpen, double[] doorHandle, double[] doorLeaf, double[] filler,
                         @Nullable double[] tailgate, @Nullable double[] tailgateDown, @Nullable double[] bed, double[] horn,
                         double[] roof, double[] dash, double[] lever, double[] wiper, double[][] exhaust,
                         double[] exhaustOut, double[] frontPart, double[] rearPart) {
        /**
         * Returns a new Points with only the exhaust tips and outlet direction replaced; the other
         * arrays are shared, not copied.
         */
        public Points withExhaust(double[][] tips, double[] out) {
            return new Points(hood, hoodOpen, doorHandle, doorLeaf, filler, tailgate, tailgateDown, bed, horn, roof,
                    dash, lever, wiper, tips, out, frontPart, rearPart);
        }

        @Nullable
        public double[] tailgate() {
            return tailgate;
        }

        @Nullable
        public double[] tailgateDown() {
            return tailgateDown;
        }

        @Nullable
        public double[] bed() {
            return bed;
        }
    }

    public record Lamps(double[] low, double[] high, double[] reverse, double[] tail) {
    }

    /** The builder's lamps, each unset one placed from the body's extent. */
    private Lamps lamps(Builder b) {
        // The default low beam sits 0.08 in from the front, at 78% of the half width, at 45% of
        // the top height clamped between 0.45 and 0.85. For top 1.5 and halfWidth 0.9 that is
        // (front - 0.08, 0.702, 0.675).
        double[] low = b.lampLow != null ? b.lampLow
                : new double[]{front - 0.08, halfWidth * 0.78, Math.max(0.45, Math.min(0.85, top * 0.45))};
        // Defaults for the other lamps are derived from the low beam, even when the low beam was
        // given. High keeps its f and y at 77% of its r, reverse sits at 86% of its height and
        // tail at 106%.
        double[] high = b.lampHigh != null ? b.lampHigh : new double[]{low[0], low[1] * 0.77, low[2]};
        double[] reverse = b.lampReverse != null ? b.lampReverse : new double[]{rear + 0.06, halfWidth * 0.8, low[2] * 0.86};
        double[] tail = b.lampTail != null ? b.lampTail : new double[]{rear + 0.08, halfWidth * 0.8, low[2] * 1.06};
        return new Lamps(low, high, reverse, tail);
    }

    /** The vector normalised, or null for null; fails on a wrong count or a zero vector. */
    @Nullable
    private static double[] unit(@Nullable double[] a, String what) {
        if (a == null) return null;
        // A wrong count sets n to 0, and the negated test also rejects NaN, so both cases throw
        // with the same message.
        double n = a.length == 3 ? Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) : 0;
        if (!(n > 1e-6)) throw new IllegalArgumentException(what + ": three numbers, not all zero");
        return new double[]{a[0] / n, a[1] / n, a[2] / n};
    }

    /** A left-side point, mirrored to the right when {@code right}. */
    public static double[] side(double[] left, boolean right) {
        // When right is false, returns the same array rather than a copy.
        return right ? new double[]{left[0], -left[1], left[2]} : left;
    }

    /** Interaction points placed from the boxes and the body's extent, for layouts that give none. */
    private Points derive() {
        // Runs inside the constructor and relies on the extent fields, the part boxes, outer,
        // shiftKnob and the wheel values all being assigned first.
        double mid = (front + rear) / 2;
        // Places the hood point 0.12 back from the hood box's front and 0.05 above it; with no
        // hood box it falls back to front - 0.2 at height 0.9.
        double[] hoodShut = hood != null ? new double[]{hood.f1() - 0.12, 0, hood.y1() + 0.05} : new double[]{front - 0.2, 0, 0.9};
        double[] hoodOpen = hoodUp != null ? new double[]{(hoodUp.f0() + hoodUp.f1()) / 2, 0, hoodUp.y1() - 0.1} : hoodShut;
        // model frame (x right, y up, z back) to (f, r, y)
        double[] handle = outer != null ? new double[]{-outer[2], -outer[0], outer[1]} : new double[]{0, -halfWidth, 0.9};
        double[] leaf = doorSwung != null ? new double[]{(doorSwung.f0() + doorSwung.f1()) / 2,
                (doorSwung.r0() + doorSwung.r1()) / 2, (doorSwung.y0() + doorSwung.y1()) / 2} : handle;
        double[] fill = filler != null ? new double[]{(filler.f0() + filler.f1()) / 2,
                (filler.r0() + filler.r1()) / 2, (filler.y0() + filler.y1()) / 2} : new double[]{rear + 0.8, -halfWidth, 0.8};
        double[] gate = tailgate != null ? new double[]{(tailgate.f0() + tailgate.f1()) / 2, 0, tailgate.y1()} : null;
        double[] gateDown = tailgateFlat != null ? new double[]{(tailgateFlat.f0() + tailgateFlat.f1()) / 2, 0, tailgateFlat.y1()} : null;
        double[] bedAt = bed != null ? new double[]{(bed.f0() + bed.f1()) / 2, 0, bed.y0() + 0.15} : null;
        double[] dash = {-wheelZ + 0.3, wheelX, wheelY};
        // The lever point maps the knob's model z and x to (f, r) as (-z, x), a different sign on
        // r from the handle's conversion above.
        double[] lever = shiftKnob != null ? new double[]{-shiftKnob[2], shiftKnob[0], shiftKnob[1]} : dash;
        double[] wiper = hood != null ? new double[]{hood.f0(), 0, hood.y1() + 0.15} : new double[]{front - 1.2, 0, top - 0.2};
        // Puts the front and rear part points half of the end length in from each end, where the
        // end length is a third of the body length capped at 1.4. A body from -2.37 to 2.4 gives
        // min(1.4, 1.59) = 1.4, so the front point sits at f 1.7.
        double ends = Math.min(1.4, (front - rear) / 3);
        return new Points(hoodShut, hoodOpen, handle, leaf, fill, gate, gateDown, bedAt,
                new double[]{front - 0.2, 0, 0.6},
                new double[]{mid, 0, top},
                dash, lever, wiper, new double[][]{{rear + 0.15, halfWidth * 0.5, 0.35}}, new double[]{-1, 0, 0},
                new double[]{front - ends / 2, 2 * halfWidth, Math.min(1.3, top)},
                new double[]{rear + ends / 2, 2 * halfWidth, Math.min(1.3, top)});
    }

    private VehicleLayout(VehicleLayout.Builder b) {
        // List.copyOf keeps later changes to the builder's lists out of this layout.
        body = List.copyOf(b.body);
        tailgateShut = b.tailgateShut;
        tailgateDown = b.tailgateDown;
        rainShell = List.copyOf(b.rainShell);
        cabCushion = b.cabCushion;
        cabFloor = b.cabFloor;
        bedCushion = b.bedCushion;
        bedFloor = b.bedFloor;
        seats = b.seats;
        wheelX = b.wheelX;
        wheelY = b.wheelY;
        wheelZ = b.wheelZ;
        columnY = b.columnY;
        columnZ = b.columnZ;
        rim = b.rim;
        barGrip = b.barGrip;
        steeringRatio = b.steeringRatio;
        hingeX = b.hingeX;
        hingeZ = b.hingeZ;
        hingeY = b.hingeY;
        // The negated form also rejects NaN, which would pass a plain range test.
        if (!(b.doorAngle >= 10 && b.doorAngle <= 170))
            throw new IllegalArgumentException("layout.doorAngle: 10 to 170 degrees");
        doorAngle = (float) b.doorAngle;
        if (b.doorAxis != null) {
            // Normalises the door axis to unit length; a zero or NaN length throws.
            double l = Math.sqrt(b.doorAxis[0] * b.doorAxis[0] + b.doorAxis[1] * b.doorAxis[1] + b.doorAxis[2] * b.doorAxis[2]);
            if (b.doorAxis.length != 3 || !(l > 1e-6)) throw new IllegalArgumentException(
                    "layout.doorAxis: three numbers, not all zero");
            doorAxis = new double[]{b.doorAxis[0] / l, b.doorAxis[1] / l, b.doorAxis[2] / l};
        } else doorAxis = null;
        pull = b.pull;
        outer = b.outer;
        entry = b.entry;
        hub = new double[]{wheelX, wheelY, wheelZ};
        axis = new double[]{wheelX, wheelY + 0.1 * columnY, wheelZ + 0.1 * columnZ};
        shiftPivot = b.shiftPivot;
        shiftKnob = b.shiftKnob;
        transferPivot = b.transferPivot;
        transferKnob = b.transferKnob;
        exitF = b.exitF;
        exitR = b.exitR;
        // The driver is index 0. With no seats, default pedals are placed around the origin at
        // size 1 with no recline.
        Seat d = seats != null && seats.length > 0 ? seats[DRIVER] : null;
        double dx = d != null ? d.r() : 0, dz = d != null ? -d.f() : 0;
        // unset pedals sit ahead of the driver's seat, scaled with its rider and reaching further as the seat reclines
        double size = d != null ? d.scale() / 0.82F : 1, lie = d != null
                ? Math.min(1.2, Math.sin(Math.toRadians(d.recline())) / Math.sin(Math.toRadians(50))) : 0, reach = (0.74 + 0.25 * lie) * size,
                // a reclined seat raises the pedals' floor toward its cushion
                low = d != null ? Mth.lerp(Math.min(1, lie), cabFloor, Math.max(cabFloor, d.cushion())) : cabFloor;
        // Given pedal points are cloned; the defaults spread across the model x axis around the
        // driver, with the brake and clutch raised and set 0.04 back from the accelerator.
        pedalAccel = point(b.pedalAccel, "pedalAccel", dx + 0.16 * size, low + 0.10 * size, dz - reach);
        pedalBrake = point(b.pedalBrake, "pedalBrake", dx + 0.03 * size, low + 0.15 * size, dz - reach + 0.04 * size);
        pedalClutch = point(b.pedalClutch, "pedalClutch", dx - 0.15 * size, low + 0.15 * size, dz - reach + 0.04 * size);
        footRest = point(b.footRest, "footRest", dx - 0.24 * size, low + 0.06 * size, dz - reach + 0.02 * size);
        // The range also rejects NaN; the builder default is 0.05.
        if (!(b.pedalTravel >= 0 && b.pedalTravel <= 0.15))
            throw new IllegalArgumentException("layout.pedalTravel: 0 to 0.15");
        pedalTravel = b.pedalTravel;
        engineRear = b.engineRear;
        tankFront = b.tankFront;
        tank = b.tank;
        crush = b.crush;
        if (!(b.crushStrength >= 0.25 && b.crushStrength <= 4))
            throw new IllegalArgumentException("layout.crushStrength: 0.25 to 4");
        crushStrength = b.crushStrength;
        // The pair must be [rear, front] with the front strictly greater. It is cloned so the
        // builder's array cannot change it later.
        if (b.crushCabin != null && !(b.crushCabin.length == 2 && b.crushCabin[1] > b.crushCabin[0]))
            throw new IllegalArgumentException("layout.crushCabin: [rear, front], forward, the front past the rear");
        crushCabin = b.crushCabin != null ? b.crushCabin.clone() : null;
        if (b.detach != null) for (String kind : b.detach)
            if (!DETACHABLE.contains(kind))
                throw new IllegalArgumentException("layout.detach: of " + DETACHABLE + ", not " + kind);
        detach = b.detach != null ? Set.of(b.detach) : null;
        mirrors = b.mirrors != null ? List.of(b.mirrors) : null;
        hood = b.hood;
        hoodUp = b.hoodUp;
        door = b.door;
        doorSwung = b.doorSwung;
        filler = b.filler;
        tailgate = b.tailgate;
        tailgateFlat = b.tailgateFlat;
        bed = b.bed;
        fillNeck = b.fillNeck;
        chargePort = b.chargePort;
        chargePortType = b.chargePortType != null ? b.chargePortType : "nacs";
        // an unset facing points out of the side the port is on
        chargeFacing = b.chargePort == null ? null : b.chargeFacing != null ? b.chargeFacing
                : new double[]{0, b.chargePort[1] < 0 ? -1 : 1, 0};
        chargeUp = b.chargePort == null ? null : b.chargeUp;
        if (b.fillerAxis != null) {
            double l = b.fillerAxis.length == 3
                    ? Math.sqrt(b.fillerAxis[0] * b.fillerAxis[0] + b.fillerAxis[1] * b.fillerAxis[1] + b.fillerAxis[2] * b.fillerAxis[2]) : 0;
            if (!(l > 1e-6)) throw new IllegalArgumentException(
                    "layout.fillerAxis: three numbers, not all zero");
            fillerAxis = new double[]{b.fillerAxis[0] / l, b.fillerAxis[1] / l, b.fillerAxis[2] / l};
        } else fillerAxis = null;
        charger = b.charger;
        chargerAxis = unit(b.chargerAxis, "layout.chargerAxis");
        // Finds the body's extent: the largest f1 gives the front, the smallest f0 the rear, the
        // widest |r| the half width and the highest y1 the top. The shown layout gives 2.4, -2.37,
        // 0.88 and 1.845.
        double f = Double.NEGATIVE_INFINITY, r = Double.POSITIVE_INFINITY, w = 0, t = 0;
        for (Box x : body) {
            f = Math.max(f, x.f1());
            r = Math.min(r, x.f0());
            w = Math.max(w, Math.max(Math.abs(x.r0()), Math.abs(x.r1())));
            t = Math.max(t, x.y1());
        }
        front = f;
        rear = r;
        halfWidth = w;
        top = t;
        // Given points take precedence over derived ones; in either case the exhaust override
        // replaces their exhaust, with the outlet defaulting to (-1, 0, 0).
        var p0 = b.points != null ? b.points : derive();
        points = b.exhaust != null
                ? p0.withExhaust(b.exhaust, b.exhaustOut != null ? b.exhaustOut : new double[]{-1, 0, 0}) : p0;
        lamps = lamps(b);
        var k0 = CabStowage.KEY_PIVOT;
        ignition = b.ignition != null ? b.ignition.clone() : new double[]{k0[0], k0[1], k0[2]};
        ignitionYaw = b.ignitionYaw;
        ignitionPitch = b.ignitionPitch;
        wiperY = b.wiperY;
        wiperZ = b.wiperZ;
        wiperSweepL = b.wiperSweepL;
        wiperSweepR = b.wiperSweepR;
        stowage = b.stowage;
        hoodless = b.hoodless;
        standScale = Math.max(0.5, Math.min(1, b.standScale));
        rightDoor = b.rightDoor;
        walls = List.copyOf(b.walls);
        engineVisible = b.engineVisible;
        hoodLocked = b.hoodLocked;
        wiperPoses = Map.copyOf(b.wiperPoses);
        // openings must be assigned before the storage checks, because a lid is looked up through
        // opening().
        openings = List.copyOf(b.openings);
        actuators = List.copyOf(b.actuators);
        if (b.beacons.size() > MAX_BEACONS)
            throw new IllegalArgumentException("layout.beacons: at most " + MAX_BEACONS);
        beacons = List.copyOf(b.beacons);
        beaconPattern = b.beaconPattern;
        if (b.storage.size() > MAX_STORAGE)
            throw new IllegalArgumentException("layout.storage: at most " + MAX_STORAGE);
        for (var s : b.storage) {
            if (!Storage.KINDS.contains(s.kind()))
                throw new IllegalArgumentException("layout.storage: kind one of " + Storage.KINDS
                        + ", not " + s.kind());
            if (s.rows() < 1 || s.rows() > Storage.MAX_ROWS)
                throw new IllegalArgumentException("layout.storage: rows 1 to " + Storage.MAX_ROWS + ", not " + s.rows());
            if (!(s.carton() >= 0.1f && s.carton() <= Storage.MOST_CARTON))
                throw new IllegalArgumentException("layout.storage: carton 0.1 to " + Storage.MOST_CARTON
                        + ", not " + s.carton());
            String lid = s.lid();
            // A lid passes if it is "hood", "tailgate" on a layout that has a tailgate, or an
            // opening's bone. A "tailgate" lid on a layout without one passes only if an opening
            // uses that bone.
            if (lid != null && !lid.equals("hood") && (!lid.equals("tailgate") || tailgate == null) && opening(lid) < 0)
                throw new IllegalArgumentException("layout.storage: lid \"" + lid
                        + "\" is not hood, tailgate (with one) or one of layout.openings");
        }
        storage = List.copyOf(b.storage);
    }

    /** The given point, or the default when none was given; fails on a wrong count. */
    private static double[] point(@Nullable double[] given, String name, double x, double y, double z) {
        // A given point is cloned; a count other than three throws with the model-frame hint.
        if (given == null) return new double[]{x, y, z};
        if (given.length != 3) throw new IllegalArgumentException(
                "layout." + name + ": [x, y, z] (model frame: x right, y up, z back)");
        return given.clone();
    }

    public Box hoodBox() {
        return hood;
    }

    /** The shut tailgate's box: {@link #tailgateShut} when set, else the tailgate's pick box. */
    @Nullable
    public Box tailgateBox() {
        // Null when neither box is set.
        return tailgateShut != null ? tailgateShut : tailgate;
    }

    public boolean hasDoors() {
        return door != null;
    }

    @Nullable
    public Box doorBox() {
        return door;
    }

    public boolean hasBed() {
        return bed != null;
    }

    /** Whether items can be carried: a bed, any walls, or a "bed" compartment. */
    public boolean holdsItems() {
        // Returns true if there is a bed box, any wall box, or a storage entry of kind "bed".
        if (bed != null || !walls.isEmpty()) return true;
        for (var s : storage)
            if (s.kind().equals("bed")) return true;
        return false;
    }

    /** Whether the point lies on the bed, a "bed" compartment or inside the walls, within {@code margin}. */
    public boolean holdsItem(double f, double r, double y, double margin) {
        if (bed != null && inBed(bed, f, r, y, margin)) return true;
        for (var s : storage) if (s.kind().equals("bed") && inBed(s.box(), f, r, y, margin)) return true;
        if (walls.isEmpty()) return false;
        // Bounds all wall boxes into one box. The lower limit is 0.1 below cabFloor, widened by
        // the margin, and the upper limit is 0.1 below the highest wall top with no margin added.
        double f0 = Double.MAX_VALUE, f1 = -Double.MAX_VALUE, r0 = Double.MAX_VALUE, r1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (Box b : walls) {
            f0 = Math.min(f0, b.f0());
            f1 = Math.max(f1, b.f1());
            r0 = Math.min(r0, b.r0());
            r1 = Math.max(r1, b.r1());
            y1 = Math.max(y1, b.y1());
        }
        return f > f0 - margin && f < f1 + margin
                && r > r0 - margin && r < r1 + margin
                && y > cabFloor - 0.1 - margin && y < y1 - 0.1;
    }

    private static boolean inBed(Box b, double f, double r, double y, double margin) {
        // reaches 1.5 above the box so items stacked over the bed still count
        return f > b.f0() - margin && f < b.f1() + margin
                && r > b.r0() - margin && r < b.r1() + margin
                && y > b.y0() - 0.1 - margin && y < b.y1() + 1.5;
    }

    public boolean hasTransfer() {
        return transferPivot != null;
    }

    public boolean rightHandDrive() {
        // Returns false for an empty seat array.
        return seats.length > 0 && seats[DRIVER].right();
    }

    /** Where a hand holds the wheel turned {@code angle} radians, on the rim or on {@link #barGrip}. */
    public double[] grip(boolean right, double angle, double lift) {
        // On the rim path, the hand is a point on a circle of radius rim, in the plane square to
        // the column, and lift moves it back along the column. At angle 0 the right hand sits at
        // wheelX + rim. With the shown layout's negative columnY, a positive lift raises it.
        double c = Math.cos(angle), s = Math.sin(angle), v = right ? rim : -rim;
        if (barGrip != null) {
            // turn the grip point about the steering column axis
            double n = Math.sqrt(columnY * columnY + columnZ * columnZ), ky = columnY / n, kz = columnZ / n;
            double px = right ? barGrip[0] - wheelX : wheelX - barGrip[0], py = barGrip[1] - wheelY, pz = barGrip[2] - wheelZ;
            double along = (ky * py + kz * pz) * (1 - c);
            return new double[]{wheelX + px * c + (ky * pz - kz * py) * s,
                    wheelY + py * c + kz * px * s + ky * along, wheelZ + pz * c - ky * px * s + kz * along};
        }
        return new double[]{wheelX + v * c,
                wheelY + columnZ * v * s - columnY * lift, wheelZ - columnY * v * s - columnZ * lift};
    }

    /** The gear lever's turn at {@code fore}/{@code across} degrees. */
    public static Quaternionf leverTurn(double fore, double across) {
        // Builds the rotation as X times Z, so a transformed vector is turned across first, then
        // fore.
        return new Quaternionf().rotationX((float) Math.toRadians(-fore)).rotateZ((float) Math.toRadians(-across));
    }

    /** The transfer lever's turn: fore and aft only. */
    public static Quaternionf transferTurn(double fore) {
        return new Quaternionf().rotationX((float) Math.toRadians(-fore));
    }

    /** The transfer lever's knob position at {@code fore} degrees. */
    public double[] transferKnob(double fore) {
        Vector3f v = transferTurn(fore).transform(new Vector3f(
                (float) (transferKnob[0] - transferPivot[0]), (float) (transferKnob[1] - transferPivot[1]),
                (float) (transferKnob[2] - transferPivot[2])));
        // The result is in float precision and is raised by KNOB_PALM; hasTransfer() must be true,
        // or the null pivot is read.
        return new double[]{transferPivot[0] + v.x, transferPivot[1] + v.y + KNOB_PALM, transferPivot[2] + v.z};
    }

    /** The gear lever's knob position at {@code fore}/{@code across} degrees. */
    public double[] knob(double fore, double across) {
        Vector3f v = leverTurn(fore, across).transform(new Vector3f(
                (float) (shiftKnob[0] - shiftPivot[0]), (float) (shiftKnob[1] - shiftPivot[1]),
                (float) (shiftKnob[2] - shiftPivot[2])));
        return new double[]{shiftPivot[0] + v.x, shiftPivot[1] + v.y + KNOB_PALM, shiftPivot[2] + v.z};
    }

    /** Where the right hand rests at blend {@code hand} between the rim (0) and the gear knob (1). */
    public double[] rightHand(double[] rim, double fore, double across, double hand) {
        // Turns the knob with knob() and then blends toward it.
        return rightHand(rim, knob(fore, across), hand);
    }

    /** {@link #rightHand} to a known knob point, eased and arcing up by {@link #HAND_ARC} midway. */
    public static double[] rightHand(double[] rim, double[] k, double hand) {
        // At zero or less the caller's rim array itself is returned, not a copy.
        if (hand <= 0) return rim;
        // Uses smoothstep easing, t²(3 − 2t), with the arc as a sine that is zero at both ends. At
        // hand 0.5, u is 0.5 and the path rises the full HAND_ARC; values above 1 are clamped to
        // 1.
        double t = Math.min(1, hand), u = t * t * (3 - 2 * t), arc = HAND_ARC * Math.sin(Math.PI * t);
        return new double[]{rim[0] + (k[0] - rim[0]) * u,
                rim[1] + (k[1] - rim[1]) * u + arc, rim[2] + (k[2] - rim[2]) * u};
    }

    /** A model-frame point turned with the door on {@code side} opened {@code angle} degrees. */
    public double[] door(int side, double[] p, double angle) {
        // side is +1 or -1. p is given for the +x side; for -1 it is mirrored across x = 0 and the
        // angle is negated, so both doors open outward. At angle 0, side +1 returns p's x
        // unchanged and side -1 returns -p[0].
        double px = hingeX * side, x = p[0] * side - px, z = p[2] - hingeZ,
                a = Math.toRadians(side < 0 ? -angle : angle), c = Math.cos(a), s = Math.sin(a);
        if (doorAxis == null)
            return new double[]{px + x * c + z * s, p[1], hingeZ - x * s + z * c};
        // Rodrigues rotation about the mirrored hinge axis
        double kx = side < 0 ? doorAxis[0] : -doorAxis[0], ky = doorAxis[1], kz = doorAxis[2],
                y = p[1] - hingeY, dot = kx * x + ky * y + kz * z;
        double cx = ky * z - kz * y, cy = kz * x - kx * z, cz = kx * y - ky * x;
        return new double[]{px + x * c + cx * s + kx * dot * (1 - c),
                hingeY + y * c + cy * s + ky * dot * (1 - c), hingeZ + z * c + cz * s + kz * dot * (1 - c)};
    }

    /** The hinge axis of one side's door; straight up when the layout has none. */
    public float[] doorAxis(boolean right) {
        // Mirrors the x part for the right door. A layout without a door axis gets a new up vector
        // on every call.
        if (doorAxis == null) return new float[]{0, 1, 0};
        return new float[]{(float) (right ? -doorAxis[0] : doorAxis[0]), (float) doorAxis[1], (float) doorAxis[2]};
    }

    /** Where a ray meets a cab seat's box, or a negative number for none. */
    public double cabSeatHit(int seat, double[] o, double[] d, double max) {
        Seat s = seats[seat];
        // The box is built around |r| and then mirrored for the negative side. For a seat at f
        // -0.06, r -0.37, it spans f -0.38 to 0.20, r -0.59 to -0.15, and runs from 0.015 above
        // cabFloor to 0.585 above cabCushion.
        double r0 = Math.abs(s.r()) - 0.22, r1 = Math.abs(s.r()) + 0.22;
        Box b = s.r() < 0
                ? new Box(s.f() - 0.32, s.f() + 0.26, -r1, -r0, cabFloor + 0.015, cabCushion + 0.585)
                : new Box(s.f() - 0.32, s.f() + 0.26, r0, r1, cabFloor + 0.015, cabCushion + 0.585);
        return b.hit(o, d, max);
    }

    /**
     * Null when the seat has no boarding or its boarding gives no aisle.
     */
    @Nullable
    public double[] aisle(int seat) {
        Boarding b = seats[seat].boarding();
        return b != null ? b.aisle() : null;
    }

    private static Box aisleSeatBox(Seat s) {
        // Centred on r itself, so no mirroring is needed; the box spans ±0.28 in f, ±0.24 in r,
        // and from 0.2 below to 0.55 above the cushion.
        double y0 = s.cushion() - 0.2, y1 = s.cushion() + 0.55, f0 = s.f() - 0.28, f1 = s.f() + 0.28;
        return new Box(f0, f1, s.r() - 0.24, s.r() + 0.24, y0, y1);
    }

    private static Box seatBox(Seat s) {
        // Reaches 0.10 inward and 0.14 outward of |r|. A seat at r -0.63 with cushion 0.89 spans r
        // -0.77 to -0.53 and y 0.74 to 0.97.
        double r0 = Math.abs(s.r()) - 0.10, r1 = Math.abs(s.r()) + 0.14;
        double y0 = s.cushion() - 0.15, y1 = s.cushion() + 0.08;
        return s.r() < 0
                ? new Box(s.f() - 0.24, s.f() + 0.24, -r1, -r0, y0, y1)
                : new Box(s.f() - 0.24, s.f() + 0.24, r0, r1, y0, y1);
    }

    /** The nearest zone a ray strikes, or null. */
    @Nullable
    public Pick pick(double[] o, double[] d, double max, boolean hoodOpen, boolean doorL, boolean doorR, boolean tailgateDown) {
        // Passing zero bits treats every opening as shut and leaves no storage pickable.
        return pick(o, d, max, hoodOpen, doorL, doorR, tailgateDown, 0);
    }

    @Nullable
    public Pick pick(double[] o, double[] d, double max, boolean hoodOpen, boolean doorL, boolean doorR, boolean tailgateDown, int openBits) {
        return pick(o, d, max, hoodOpen, doorL, doorR, tailgateDown, openBits, 0);
    }

    /** {@code openBits} marks open {@link #openings}, {@code storeBits} the open {@link #storage} compartments. */
    @Nullable
    public Pick pick(double[] o, double[] d, double max, boolean hoodOpen, boolean doorL, boolean doorR, boolean tailgateDown, int openBits, int storeBits) {
        // Checks the parts first, then each open compartment. A compartment takes the pick only
        // when nothing was hit, when the best hit is the bed (whatever its distance), or when
        // behindLid says the hit is the compartment's own lid. Once a compartment holds the pick,
        // later compartments do not replace it.
        Pick best = pickParts(o, d, max, hoodOpen, doorL, doorR, tailgateDown, openBits);
        for (int i = 0; i < storage.size(); i++) {
            if ((storeBits >> i & 1) == 0) continue;
            var s = storage.get(i);
            double t = s.box().hit(o, d, max);
            if (t < 0 || best != null && best.zone() != Zone.BED && !behindLid(s, best, t, o, d, max)) continue;
            best = new Pick(Zone.STORAGE, t, i);
        }
        return best;
    }

    /** Whether the part hit is the compartment's own lid, which then yields to the compartment behind it. */
    private boolean behindLid(Storage s, Pick hit, double t, double[] o, double[] d, double max) {
        // A null lid never yields.
        String lid = s.lid();
        if (lid == null) return false;
        if (lid.equals("hood")) {
            if (hit.zone() != Zone.HOOD) return false;
            // An open hood yields only if the ray misses the raised hood box or meets it beyond
            // the compartment; a layout with a "hood" lid needs hoodUp set.
            double up = hoodUp.hit(o, d, max);
            return up < 0 || up > t;
        }
        if (lid.equals("tailgate"))
            return hit.zone() == Zone.TAILGATE && hit.distance() > t;
        // k is never -1 here, because the constructor rejects lids that name no opening.
        int k = opening(lid);
        if (hit.seat() != k) return false;
        // o[2] and d[2] are the height, so this is the height where the ray meets the doorway.
        // With a compartment top at 0.9, a hit at 1.0 yields to the compartment and a hit at 1.2
        // does not.
        if (hit.zone() == Zone.DOORWAY) return o[2] + d[2] * hit.distance() <= s.box().y1() + DOORWAY_STORAGE;
        return hit.zone() == Zone.OPENING && hit.distance() > t;
    }

    @Nullable
    private Pick pickParts(double[] o, double[] d, double max, boolean hoodOpen, boolean doorL, boolean doorR, boolean tailgateDown, int openBits) {
        // Every candidate goes through nearer(), so the closest hit wins and an equal distance
        // keeps the part tested first.
        Pick best = null;
        for (int i = 0; i < openings.size(); i++) {
            var x = openings.get(i);
            boolean open = (openBits >> i & 1) != 0;
            // An open opening is tested with its open box. If a seat boards through it, its shut
            // box is also tested as a DOORWAY.
            best = nearer(best, Zone.OPENING, (open ? x.open() : x.shut()).hit(o, d, max), i);
            if (open && entered(x.bone()))
                best = nearer(best, Zone.DOORWAY, x.shut().hit(o, d, max), i);
        }
        if (!hoodless) {
            best = nearer(best, Zone.HOOD, hood.hit(o, d, max), -1);
            if (hoodOpen) best = nearer(best, Zone.HOOD, hoodUp.hit(o, d, max), -1);
        }
        if (door != null) {
            best = nearer(best, Zone.DOOR_L, door.hit(o, d, max), -1);
            if (rightDoor) best = nearer(best, Zone.DOOR_R, door.mirror().hit(o, d, max), -1);
            // A hit on an open door's swung box carries LEAF in the seat slot, which Pick.leaf()
            // tests for; a shut door's hit carries -1.
            if (doorL) best = nearer(best, Zone.DOOR_L, doorSwung.hit(o, d, max), LEAF);
            if (doorR && rightDoor) best = nearer(best, Zone.DOOR_R, doorSwung.mirror().hit(o, d, max), LEAF);
        } else {
            // without doors, cab seats are picked directly
            for (int i = 0; i < seats.length; i++)
                if (seats[i].cab()) best = nearer(best, Zone.SEAT, cabSeatHit(i, o, d, max), i);
        }
        best = nearer(best, Zone.FILLER, filler.hit(o, d, max), -1);
        if (charger != null) best = nearer(best, Zone.CHARGER, charger.hit(o, d, max), -1);
        if (tailgate != null)
            best = nearer(best, Zone.TAILGATE, (tailgateDown ? tailgateFlat : tailgate).hit(o, d, max), -1);
        // Seats outside the cab are always pickable. Cab seats with an aisle are also tested
        // against their aisle box, even when the layout has doors.
        for (int i = 0; i < seats.length; i++) if (!seats[i].cab())
            best = nearer(best, Zone.SEAT, seatBox(seats[i]).hit(o, d, max), i);
        for (int i = 0; i < seats.length; i++)
            if (seats[i].cab() && aisle(i) != null)
                best = nearer(best, Zone.SEAT, aisleSeatBox(seats[i]).hit(o, d, max), i);
        // the bed only claims the click when nothing else was hit
        if (best == null && bed != null) {
            double t = bed.hit(o, d, max);
            if (t >= 0) best = new Pick(Zone.BED, t, -1);
        }
        return best;
    }

    /** Whether any seat boards through the opening with this bone. */
    public boolean entered(String bone) {
        // Seats with no door never match, because equals returns false for null.
        for (Seat s : seats) if (bone.equals(s.door())) return true;
        return false;
    }

    private static Pick nearer(@Nullable Pick best, Zone zone, double t, int seat) {
        // A negative distance means a miss. The strict less-than keeps the earlier pick on a tie.
        return t >= 0 && (best == null || t < best.distance()) ? new Pick(zone, t, seat) : best;
    }

    /** A layout point {@code (f, r, y)} in the world, for a vehicle at {@code origin} facing {@code yaw}. */
    public static Vec3 world(Vec3 origin, float yaw, double f, double r, double y) {
        // yaw is in degrees. At yaw 0, f runs along +z and positive r along -x; at yaw 90, f runs
        // along -x and positive r along -z.
        double a = Math.toRadians(yaw), s = Math.sin(a), c = Math.cos(a);
        return new Vec3(origin.x - s * f - c * r, origin.y + y, origin.z + c * f - s * r);
    }

    /** A world point as layout {@code (f, r, y)}. */
    public static double[] local(Vec3 origin, float yaw, Vec3 p) {
        double a = Math.toRadians(yaw), s = Math.sin(a), c = Math.cos(a);
        double dx = p.x - origin.x, dz = p.z - origin.z;
        // Applies the inverse of world(): the same rotation transposed, after removing the origin,
        // so local(world(...)) returns the original f, r, y.
        return new double[]{-s * dx + c * dz, -c * dx - s * dz, p.y - origin.y};
    }

    /** A world direction as layout {@code (f, r, y)}. */
    public static double[] localDir(float yaw, Vec3 v) {
        double a = Math.toRadians(yaw), s = Math.sin(a), c = Math.cos(a);
        // The same rotation as local(), with no origin to remove.
        return new double[]{-s * v.x + c * v.z, -c * v.x - s * v.z, v.y};
    }

    /**
     * Built when the class loads, so a failed constructor check here fails the whole class's
     * initialisation.
     */
    public static final VehicleLayout T15 = t15();

    private static VehicleLayout t15() {
        Builder b = new Builder();
        // hw is the body half width. The wall and wheel-housing boxes are defined on one side and
        // added again mirrored.
        double hw = 0.845;
        Box wall = new Box(-2.255, -0.36, 0.757, hw, 0.76, 1.11);
        Box housing = new Box(-1.74, -0.76, 0.56, 0.757, 0.76, 0.89);
        b.body = List.of(new Box(2.275, 2.4, -0.86, 0.86, 0, 0.62),
                new Box(1.65, 2.275, -hw, hw, 0, 1.03), new Box(0.95, 1.65, -hw, hw, 0, 1.07),
                new Box(-0.3, 0.95, -hw, hw, 0, 1.07), new Box(0.55, 0.8, -0.8, 0.8, 1.07, 1.5),
                new Box(-0.3, 0.55, -0.8, 0.8, 1.07, 1.845), new Box(-2.255, -0.36, -hw, hw, 0, 0.76),
                new Box(-0.4, -0.3, -hw, hw, 0.76, 1.11), wall, wall.mirror(), housing, housing.mirror(),
                new Box(-2.37, -2.255, -0.88, 0.88, 0, 0.58));
        b.tailgateShut = new Box(-2.255, -2.205, -0.757, 0.757, 0.76, 1.11);
        b.tailgateDown = new Box(-2.75, -2.255, -0.757, 0.757, 0.57, 0.64);
        double glass = -0.732876712328767, hoodTop = -0.0615384615384616;
        b.rainShell = List.of(new RainPart(new Box(2.275, 2.4, -0.86, 0.86, 0, 0.62), 0, 0, 1),
                new RainPart(new Box(0.955, 2.275, -hw, hw, 0, 1.09), -hoodTop, 1, 1.077 - hoodTop * 1.08 + 0.005),
                new RainPart(new Box(-0.3, 0.955, -hw, hw, 0, 1.07), 0, 0, 1),
                new RainPart(new Box(-0.3, 0.955, -0.8, 0.8, 1.07, 1.845), 1, -glass, 0.955 - glass * 1.07 + 0.008),
                new RainPart(new Box(-2.255, -0.36, -hw, hw, 0, 0.76), 0, 0, 1),
                new RainPart(new Box(-0.4, -0.3, -hw, hw, 0.76, 1.11), 0, 0, 1),
                new RainPart(wall, 0, 0, 1), new RainPart(wall.mirror(), 0, 0, 1),
                new RainPart(housing, 0, 0, 1), new RainPart(housing.mirror(), 0, 0, 1),
                new RainPart(new Box(-2.37, -2.255, -0.88, 0.88, 0, 0.58), 0, 0, 1));
        b.cabCushion = 0.815;
        b.cabFloor = 0.535;
        b.bedCushion = 0.89;
        b.bedFloor = 0.772;
        // Two cab seats mirrored across r = 0 at the cab cushion, and four seats at the bed
        // cushion with yaw 90 on the negative side and -90 on the positive side.
        b.seats = new Seat[]{new Seat(-0.06, -0.37, b.cabCushion, 0f, 120f, true, false),
                new Seat(-0.06, 0.37, b.cabCushion, 0f, 120f, true, true),
                new Seat(-1.0, -0.63, b.bedCushion, 90f, 105f, false, false),
                new Seat(-1.5, -0.63, b.bedCushion, 90f, 105f, false, false),
                new Seat(-1.0, 0.63, b.bedCushion, -90f, 105f, false, true),
                new Seat(-1.5, 0.63, b.bedCushion, -90f, 105f, false, true)};
        b.wheelX = -0.37;
        b.wheelY = 1.125;
        b.wheelZ = -0.4;
        b.columnY = -0.45399;
        b.columnZ = -0.89101;
        b.rim = 0.19;
        // The ratio divides 540 degrees by the maximum steer of VehicleSpec.T15, converted to
        // degrees.
        b.steeringRatio = 540.0 / Math.toDegrees(VehicleSpec.T15.maxSteer);
        b.hingeX = 0.825;
        b.hingeZ = -0.916;
        b.pull = new double[]{0.76, 0.95, -0.12};
        b.outer = new double[]{0.85, 0.98, 0.057};
        b.entry = new double[]{1.45, 0, -0.3};
        b.shiftPivot = new double[]{-0.02, 0.725, -0.43};
        b.shiftKnob = new double[]{-0.055, 1.02, -0.33};
        b.transferPivot = new double[]{0.07, 0.725, -0.38};
        b.transferKnob = new double[]{0.07, 0.895, -0.33};
        b.exitF = 0.3;
        b.exitR = 1.45;
        b.hood = new Box(0.95, 2.42, -0.88, 0.88, 0.45, 1.12);
        b.hoodUp = new Box(1.05, 1.7, -0.8, 0.8, 1.12, 1.8);
        b.door = new Box(-0.19, 0.95, -0.9, -0.74, 0.46, 1.8);
        b.doorSwung = new Box(0.42, 0.96, -1.95, -0.8, 0.46, 1.8);
        b.filler = new Box(-0.72, -0.52, -0.9, -0.8, 0.85, 1.03);
        b.tailgate = new Box(-2.42, -2.18, -0.76, 0.76, 0.58, 1.13);
        b.tailgateFlat = new Box(-2.78, -2.18, -0.76, 0.76, 0.52, 0.7);
        b.bed = new Box(-2.22, -0.4, -0.76, 0.76, 0.74, 1.16);
        // One "bed" compartment over the whole bed box, with a narrower floor box and no lid, so
        // in pick() it takes over from the bed zone but from no other part.
        b.storage = List.of(new Storage("bed", b.bed, 6, null, new Box(-2.18, -0.45, -0.47, 0.47, 0.772, 1.16)));
        b.fillNeck = new double[]{-0.62, -0.83, 0.94};
        b.pedalAccel = new double[]{-0.25, 0.62, -0.7};
        b.pedalBrake = new double[]{-0.41, 0.665, -0.7};
        b.pedalClutch = new double[]{-0.53, 0.665, -0.7};
        b.footRest = new double[]{-0.62, 0.6, -0.7};
        b.pedalTravel = 0.04;
        b.stowage = true;
        b.lampLow = new double[]{2.32, 0.746, 0.81};
        b.lampHigh = new double[]{2.32, 0.571, 0.81};
        b.lampReverse = new double[]{-2.36, 0.77, 0.696};
        b.lampTail = new double[]{-2.34, 0.77, 0.86};
        // Explicit points and lamps mean derive() is not used and no lamp is placed from the
        // extent for this layout.
        b.points = new Points(new double[]{2.24, 0, 1.05}, new double[]{2.24, 0, 1.45},
                new double[]{-0.1, -0.9, 0.98}, new double[]{0.52, -1.72, 0.98}, new double[]{-0.62, -0.9, 0.94},
                new double[]{-2.27, 0, 1.05}, new double[]{-2.7, 0, 0.62}, new double[]{-1.3, 0, 0.9},
                new double[]{2.2, 0, 0.6}, new double[]{-0.06, 0, 1.9}, new double[]{0.6, -0.3, 0.9},
                new double[]{0.25, -0.05, 0.75}, new double[]{0.95, 0, 1.25}, new double[][]{{-1.86, 0.7, 0.42}},
                new double[]{-0.6, 0.8, 0}, new double[]{1.6, 1.8, 1.3}, new double[]{-1.45, 1.8, 1.2});
        return new VehicleLayout(b);
    }

    /**
     * A mutable set of public fields that the constructor reads once. Defaults include a 68-degree
     * door, a right door, crush on at strength 1.0, the QUAD beacon pattern and a pedal travel of
     * 0.05.
     */
    public static final class Builder {
        public List<Box> body = List.of();
        public Box tailgateShut, tailgateDown;
        public Box hood, hoodUp, door, doorSwung, filler, tailgate, tailgateFlat, bed;
        public Box tank;
        @Nullable
        public Box charger;
        @Nullable
        public double[] chargerAxis;
        public List<RainPart> rainShell = List.of();
        public double cabCushion, cabFloor, bedCushion, bedFloor;
        public Seat[] seats;
        public double wheelX, wheelY, wheelZ, columnY, columnZ, rim, steeringRatio, hingeX, hingeZ, exitF, exitR, hingeY;
        @Nullable
        public double[] barGrip;
        @Nullable
        public double[] doorAxis;
        public double doorAngle = 68;
        public double[] pull, outer, entry, shiftPivot, shiftKnob, transferPivot, transferKnob, fillNeck,
                chargePort, chargeFacing, chargeUp, fillerAxis;
        public String chargePortType;
        @Nullable
        public Points points;
        @Nullable
        public double[][] exhaust;
        @Nullable
        public double[] exhaustOut;
        @Nullable
        public double[] lampLow, lampHigh, lampReverse, lampTail;
        @Nullable
        public double[] pedalAccel, pedalBrake, pedalClutch, footRest;
        @Nullable
        public double[] ignition;
        public double ignitionYaw, ignitionPitch;
        public float wiperY = -0.5912f, wiperZ = 0.8066f, wiperSweepL = 105f, wiperSweepR = 92f;
        public boolean engineVisible;
        public boolean hoodLocked;
        public Map<String, float[][]> wiperPoses = Map.of();
        public boolean stowage;
        public boolean hoodless;
        public double standScale = 1;
        public boolean rightDoor = true;
        public List<Box> walls = List.of();
        public List<Opening> openings = List.of();
        public List<Actuator> actuators = List.of();
        public List<Beacon> beacons = List.of();
        public BeaconPattern beaconPattern = BeaconPattern.QUAD;
        public List<Storage> storage = List.of();
        public double pedalTravel = 0.05;
        public boolean engineRear;
        public boolean tankFront;
        public boolean crush = true;
        public double crushStrength = 1.0;
        @Nullable
        public double[] crushCabin;
        @Nullable
        public String[] detach;
        @Nullable
        public String[] mirrors;

        public VehicleLayout build() {
            // Each call builds a new layout, running every check again; lists are copied, so the
            // builder can be reused after changes.
            return new VehicleLayout(this);
        }
    }
}
