/*
 * Simulates loose cargo boxes riding in a vehicle's storage volumes. lay() turns each storage's
 * item slots into cartons, each with a home spot on a floor grid and a link to the carton beneath
 * it in its column. step() is then called once per tick with the hull's pose. It compares that
 * pose with the one kept in lastPos and lastTurn to get the hull's velocity at each carton,
 * applies gravity in the world frame, and resolves floor, stack, roof and wall contacts in
 * hull-local coordinates. A floor that keeps rising builds up a charge that becomes a launch, and
 * takeKick() reads and clears the largest launch. reset(), or a large jump between steps, makes
 * the next step send every box home instead of moving it.
 */
package com.ixrebex.vettura.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Cartons drawn in the truck's storage volumes, one per non-empty item slot, stacked in
 * columns on each floor. Each step carries them with the hull, lets them fall, rest, slide
 * and bounce off the walls and the roof, and launches them when a rising floor stops.
 * On the server a carton that leaves its volume is returned from {@link #step}; on the
 * client it is sent home after a short wait.
 */
public final class StoredCartons {

    // Carton proportions at scale 1; lay() scales them to fit each floor.
    public static final float LONG = 0.45f;
    public static final float SHORT = 0.35f;
    public static final float HIGH = 0.30f;

    public static final float MAX = 1.25f;

    /** Fraction of a grid cell's length or width a carton may take. */
    public static final float FILL = 0.86f;

    /** Fraction of a layer's share of the floor height a carton may take. */
    public static final float FILL_UP = 0.95f;

    /** Open-side flags, as returned by the {@code open} operator passed to {@link #step}.
     *  LEFT and RIGHT are -X and +X, FRONT and BACK are -Z and +Z. */
    public static final int TOP = 1, BACK = 2, FRONT = 4, LEFT = 8, RIGHT = 16;

    /**
     * Gravity, subtracted from the world vertical velocity as G * DT on every step.
     */
    private static final double G = 9.81;
    /**
     * Fixed step length in seconds. The hull's velocity is its position change divided by DT, so
     * step() must be called once per DT to get true speeds.
     */
    private static final double DT = 0.05;
    /**
     * On a floor hit, the box rebounds at BOUNCE times its fall part, and only when that part
     * exceeds BOUNCE_FROM. Smaller hits stop dead. BOUNCE also scales the rebound off a closed
     * roof.
     */
    private static final double BOUNCE = 0.3;
    private static final double BOUNCE_FROM = 0.25;
    /**
     * Fraction of the horizontal speed reflected when a box is clamped against a wall.
     */
    private static final double WALL_BOUNCE = 0.2;
    /**
     * Friction coefficient: a sliding box loses GRIP times the vertical speed the contact added on
     * that step.
     */
    private static final double GRIP = 0.6;
    /**
     * Speed-squared drag, applied as the factor 1 - WIND * speed * DT, and only above the walls of
     * an open-topped volume.
     */
    private static final double WIND = 0.008;
    private static final double EASE = 0.04;
    /**
     * Per-step rise of the floor's upward speed above which the push is banked as charge. A launch
     * is min(MOST_THROW, charge * THROW): a charge of 2.0 gives 2.4, and a charge of 5.0 would
     * give 6.0 but is capped at 4.5.
     */
    private static final double KICK_FROM = 0.1;
    private static final double THROW = 1.2;
    private static final double MOST_THROW = 4.5;
    /**
     * Client steps a box may spend outside its volume before it is sent home, one second at DT.
     */
    private static final int OUT_WAIT = 20;
    private static final double JUMP = 6.0;
    /**
     * Largest tumble rates, in degrees per second, per unit of take-off speed. They are scaled by
     * up to 3.
     */
    private static final float SPIN = 60.0f;
    private static final float TILT_RATE = 30.0f;
    /**
     * Clamps, in degrees, on the tumble yaw (added to yaw0), pitch and roll.
     */
    private static final float MOST_TURN = 25.0f;
    private static final float MOST_TILT = 20.0f;

    /** One box, tumbling and settling inside the hold. */
    public static final class Carton {
        /**
         * Index into layout.storage, and slot index within that storage's item list. Together they
         * let find() match a carton across lay() rebuilds.
         */
        public final int storage, row;
        /** Footprint along and across the floor, per carton. */
        public final float along, across;
        public final float high;
        /** The fixed facing given at layout, in degrees. */
        public final float yaw0;
        /**
         * Resting position in hull-local coordinates. Local x runs along the layout's r axis, y is
         * up, and z is the negated f coordinate.
         */
        final double homeX, homeY, homeZ;
        /** How far from home each axis may drift while the box stays in its cell. */
        final double slackX, slackZ;
        /** Index of the carton directly underneath this one at layout (same storage, one
         *  layer down), or -1 for one resting on the floor. Settling keeps each column
         *  stacked by resting on top of its base. */
        final int below;
        /** Hull-local position, and its value on the previous step. */
        public double x, y, z, xo, yo, zo;
        /**
         * Tumble angles in degrees, each with its value on the previous step for render
         * interpolation. spin, pitchRate and rollRate are the matching rates in degrees per
         * second.
         */
        public float yaw, yawO, pitch, pitchO, roll, rollO;
        float spin, pitchRate, rollRate;
        /** World-frame velocity of the carton. */
        final Vector3d velocity = new Vector3d();
        /** Hull-local vertical speed relative to the body at the last step. */
        double up;
        /** Vertical speed of the floor along the hull's up axis at the last step. */
        double floorUp;
        /** Upward push stored while the floor rises under the box, released as a launch
         *  when the rise stops. */
        double charge;
        boolean onFloor = true;
        /** First step after a (re)seed: velocity and floorUp are taken from the body's
         *  own motion. */
        boolean fresh = true;
        /** Height of the carton's underside above what supports it. */
        double lift;
        /** Steps spent outside the volume on the client before the box is sent home. */
        int outFor;

        /**
         * Starts the carton at home, so a new box is at rest in its cell.
         */
        Carton(int storage, int row, float along, float across, float high, float yaw0,
               double x, double y, double z, double slackX, double slackZ, int below) {
            this.storage = storage;
            this.row = row;
            this.along = along;
            this.across = across;
            this.high = high;
            this.yaw0 = yaw0;
            this.homeX = x;
            this.homeY = y;
            this.homeZ = z;
            this.slackX = slackX;
            this.slackZ = slackZ;
            this.below = below;
            home();
        }

        /**
         * velocity and floorUp are not cleared here. Setting fresh makes the next step overwrite
         * them with the hull's own motion at that point.
         */
        private void home() {
            this.xo = this.x = homeX;
            this.yo = this.y = homeY;
            this.zo = this.z = homeZ;
            this.rollO = roll = 0.0f;
            this.pitchO = pitch = 0.0f;
            this.yawO = yaw = 0.0f;
            this.rollRate = pitchRate = spin = 0.0f;
            this.up = 0.0;
            this.onFloor = true;
            this.fresh = true;
            this.charge = 0.0;
            this.lift = 0.0;
            this.outFor = 0;
        }

        /** Yaw including the fixed facing, for the renderer. */
        public float yaw(float partialTick) {
            // Interpolates the tumble yaw and adds the fixed facing. With yaw0 6, yawO 0, yaw 10
            // and partialTick 0.5 it returns 11.
            return yaw0 + yawO + (yaw - yawO) * partialTick;
        }

        /** Height of the carton's underside above what supports it. */
        public double lift() {
            return lift;
        }

        /** The carton's world-frame velocity per second. */
        public Vector3d velocity() {
            return velocity;
        }
    }

    /**
     * Replaced only as a whole by lay(). Each Carton.below is an index into this list, so entries
     * must keep their order.
     */
    private List<Carton> boxes = List.of();

    /** The hull's world position and rotation at the last step. */
    private final Vector3d lastPos = new Vector3d();
    private final Quaterniond lastTurn = new Quaterniond();
    /**
     * False until the first step seeds lastPos and lastTurn. reset() clears it.
     */
    private boolean have;
    /**
     * Drives only the tumble rates, unlike the layout jitter, which is hashed.
     */
    private final java.util.Random random = new java.util.Random();

    /** Largest launch charge released since last taken. */
    private double kick;

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Carton> boxes() {
        return boxes;
    }

    /** The largest launch released since this was last asked, then zeroed. */
    public double takeKick() {
        // The value is the largest charge released, not a sum. Each call clears it, so a second
        // call with no new launch in between returns 0.
        double k = kick;
        kick = 0.0;
        return k;
    }

    /** Largest lift of any carton above its support. */
    public double highest() {
        // Starts at 0, so an empty list gives 0.
        double most = 0;
        for (Carton b : boxes) most = Math.max(most, b.lift);
        return most;
    }

    /**
     * Sends every carton home and restarts motion tracking on the next step.
     */
    public void reset() {
        for (Carton b : boxes) b.home();
        have = false;
    }

    /**
     * rows.get(i) holds the item slots of layout.storage.get(i). Entries past the shorter of the
     * two lists are ignored.
     */
    public void lay(VehicleLayout layout, java.util.List<java.util.List<net.minecraft.world.item.ItemStack>> rows) {
        // Rebuilt from scratch, but a box that existed before (same storage and row) keeps
        // its motion and pose.
        List<Carton> out = new ArrayList<>();
        List<VehicleLayout.Storage> kinds = layout.storage;
        for (int i = 0; i < Math.min(kinds.size(), rows.size()); i++) {
            List<ItemStack> one = rows.get(i);
            int count = one.size();
            // A storage whose slots are all empty, or which has no slots at all, gets no cartons,
            // so any old cartons for it disappear.
            if (one.stream().allMatch(ItemStack::isEmpty)) continue;
            VehicleLayout.Box b = kinds.get(i).floor();
            float len = (float) (b.f1() - b.f0());
            float width = (float) (b.r1() - b.r0());
            float hi = (float) (b.y1() - b.y0());
            // Try both footprint orientations and every grid, and keep the largest scale
            // that fits the floor's length, width and height, capped by this storage's
            // carton size.
            float sizeUp = kinds.get(i).carton() / LONG;
            float best = -1.0f;
            int along = 1, across = 1;
            boolean turned = false;
            for (int v = 0; v < 2; v++) {
                float aLen = v == 0 ? LONG : SHORT, aIn = v == 0 ? SHORT : LONG;
                for (int nd = 1; nd <= count; nd++)
                    for (int nl = 1; nl <= count; nl++) {
                        // Layers needed: count divided by the number of cells, rounded up. For
                        // example count 5 with nd 2 and nl 2 gives 4 cells and (5 + 3) / 4 = 2
                        // layers.
                        int flo = (count + nl * nd - 1) / (nl * nd);
                        // The tightest of four limits wins. For instance, a floor 1.0 long split
                        // into nd 2 cells with aLen 0.45 gives 1.0 / 2 * 0.86 / 0.45 ≈ 0.956.
                        float sc = Math.min(Math.min(sizeUp, len / nd * FILL / aLen),
                                Math.min(width / nl * FILL / aIn, hi / flo * FILL_UP / HIGH));
                        // The small margin keeps the earlier choice on a near-tie, which is the
                        // upright orientation and the smaller grid.
                        if (sc > best + 1e-4f) {
                            best = sc;
                            along = nd;
                            across = nl;
                            turned = v == 1;
                        }
                    }
            }
            // In the turned orientation, LONG runs across the floor instead of along it.
            float boxLen = (turned ? SHORT : LONG) * best;
            float boxWidth = (turned ? LONG : SHORT) * best;
            float boxHi = HIGH * best;
            float cellLen = len / along;
            float cellWidth = width / across;
            int[] slot = new int[along * across];
            // The carton most recently laid in each column - its base for the next one up -
            // so stack order is input order, most recently added on top.
            int[] topIn = new int[along * across];
            java.util.Arrays.fill(topIn, -1);
            // count includes empty slots, so slot k always maps to cell k % cells. Only drawn
            // cartons raise a column, though.
            for (int k = 0; k < count; k++) {
                if (one.get(k).isEmpty()) continue; // an open slot has nothing to draw
                int cell = k % (along * across);
                // Each layer sits boxHi + 0.003 above the last. With boxHi 0.3, the first carton
                // is at y0 + 0.003 and the second at y0 + 0.306.
                float y = (float) b.y0() + 0.003f + slot[cell] * (boxHi + 0.003f);
                if (y + boxHi > b.y1() + 0.02f) continue; // beyond the usable height
                slot[cell]++;
                // Jitter off a per-slot hash, never the RNG: the grid is rebuilt on every
                // edit, same cargo must read the same.
                int h = (i * 131 + k) * -1640531535;
                // Facing jitter from -6 to 6 degrees. Jitter along and across is at most 0.35 of
                // the cell's spare room on each side.
                float yaw = ((h >>> 8) % 13 - 6) * 1.0f;
                float jf = ((h >>> 16) % 11 - 5) / 5.0f * (cellLen - boxLen) * 0.35f;
                float jw = ((h >>> 20) % 11 - 5) / 5.0f * (cellWidth - boxWidth) * 0.35f;
                // Cell centre, counted from the f1 end along and from the r0 side across,
                // plus jitter.
                double fz = b.f1() - (cell / across + 0.5) * cellLen + jf;
                double px = b.r0() + (cell % across + 0.5) * cellWidth + jw;
                // How far the box may drift from home along each axis within its cell.
                double slackZ = Math.max(0, (cellLen - boxLen) / 2 - Math.abs(jf));
                double slackX = Math.max(0, (cellWidth - boxWidth) / 2 - Math.abs(jw));
                Carton box = new Carton(i, k, boxLen, boxWidth, boxHi, yaw, px, y, -fz,
                        slackX, slackZ, topIn[cell]);
                // A box already laid out keeps its pose and motion; only its home and
                // footprint follow the new layout.
                Carton was = find(i, k);
                if (was != null) {
                    box.x = was.x;
                    box.y = was.y;
                    box.z = was.z;
                    box.xo = was.xo;
                    box.yo = was.yo;
                    box.zo = was.zo;
                    box.yaw = was.yaw;
                    box.yawO = was.yawO;
                    box.pitch = was.pitch;
                    box.pitchO = was.pitchO;
                    box.roll = was.roll;
                    box.rollO = was.rollO;
                    box.spin = was.spin;
                    box.pitchRate = was.pitchRate;
                    box.rollRate = was.rollRate;
                    box.velocity.set(was.velocity);
                    box.up = was.up;
                    box.floorUp = was.floorUp;
                    box.onFloor = was.onFloor;
                    box.fresh = was.fresh;
                    box.lift = was.lift;
                }
                // Its position in out becomes its index in boxes, which is what the next carton up
                // stores as below.
                topIn[cell] = out.size();
                out.add(box);
            }
        }
        boxes = out;
    }

    private Carton find(int storage, int row) {
        // Linear scan that returns the first match.
        for (Carton b : boxes) if (b.storage == storage && b.row == row) return b;
        return null;
    }

    /**
     * Advances every carton one step from the hull's new pose.
     *
     * @param open   the open sides of each storage, as {@link #TOP}/{@link #BACK}/{@link #FRONT}/
     *               {@link #LEFT}/{@link #RIGHT} flags
     * @param server whether this runs on the server
     * @return on the server, the cartons that left their volume this step
     */
    public List<Carton> step(Vector3d pos, Quaterniond turn, VehicleLayout layout,
                             java.util.function.IntUnaryOperator open, boolean server) {
        // The first step, a jump or a non-finite position is not motion: send every box
        // home and start tracking from here.
        List<Carton> out = List.of();
        // A move of more than 6 between steps counts as a jump. The sum is non-finite whenever any
        // coordinate is NaN or infinite.
        if (!have || pos.distance(lastPos) > JUMP || !Double.isFinite(pos.x + pos.y + pos.z)) {
            for (Carton b : boxes) b.home();
            lastPos.set(pos);
            lastTurn.set(turn);
            have = true;
            return out;
        }
        // Inverse rotation, mapping world vectors into the hull frame.
        Quaterniond back = turn.invert(new Quaterniond());
        List<VehicleLayout.Storage> kinds = layout.storage;
        // Scratch vectors reused for every carton to avoid allocating inside the loop.
        Vector3d was = new Vector3d(), now = new Vector3d(), body = new Vector3d();
        Vector3d p = new Vector3d(), u = new Vector3d(), up = new Vector3d();
        for (Carton b : boxes) {
            // Previous pose is saved before any early continue, so a skipped box interpolates as
            // still.
            b.xo = b.x;
            b.yo = b.y;
            b.zo = b.z;
            b.yawO = b.yaw;
            b.pitchO = b.pitch;
            b.rollO = b.roll;
            // A storage index the layout no longer has leaves the box untouched.
            if (b.storage >= kinds.size()) continue;
            VehicleLayout.Storage store = kinds.get(b.storage);
            VehicleLayout.Box vol = store.box();
            VehicleLayout.Box floor = store.floor();
            int sides = open.applyAsInt(b.storage);
            double wallTop = vol.y1();
            // The hull's velocity at this carton's point: where that point was last step
            // versus where it is now.
            lastTurn.transform(was.set(b.x, b.y, b.z)).add(lastPos);
            turn.transform(now.set(b.x, b.y, b.z)).add(pos);
            // Divided by DT, so in units per second.
            body.set(now).sub(was).div(DT);
            // Vertical speed of the floor along the hull's up axis.
            double floorUp = body.dot(turn.transform(up.set(0, 1, 0)));
            // Seeding from the hull's own motion keeps the first step from reading a speed
            // mismatch as a hit.
            if (b.fresh) {
                b.velocity.set(body);
                b.floorUp = floorUp;
                b.fresh = false;
            }
            b.velocity.y -= G * DT;
            // Above the walls of an open-topped volume, air drag slows the box.
            if ((sides & TOP) != 0 && b.y > wallTop) {
                double speed = b.velocity.length();
                b.velocity.mul(Math.max(0, 1 - WIND * speed * DT));
            }
            // New hull-local position, and velocity relative to the hull.
            back.transform(p.set(b.velocity).mul(DT).add(was).sub(pos));
            back.transform(u.set(b.velocity).sub(body));

            // Remember whether it was resting, so the tumble can be seeded when it lifts.
            boolean wasOnFloor = b.onFloor;
            b.onFloor = false;

            // Rest on the floor for the bottom carton, or on top of the carton beneath it
            // in the same storage.
            Carton cont = b.below >= 0 && b.below < boxes.size() ? boxes.get(b.below) : null;
            // The 0.003 gap matches the one lay() leaves under each carton.
            double support = floor.y0() + 0.003;
            double rideV = 0; // vertical speed of whatever we rest on
            if (cont != null && cont.storage == b.storage) {
                support = cont.y + cont.high + 0.003;
                rideV = cont.up;
            }
            // Contact applies only over the volume's footprint. Past its edges a box falls freely.
            boolean over = p.x >= vol.r0() && p.x <= vol.r1() && -p.z >= vol.f0() && -p.z <= vol.f1();
            if (over && p.y < support) {
                p.y = support;
                double into = u.y - rideV;
                double before = u.y;
                // Split the hit into what the rising floor pushed and what the box fell.
                double drop = -into - G * DT;
                // The share of the impact explained by the floor's upward speed gaining since the
                // last step, capped by drop. The rest, hedge, is a real fall.
                double ascent = Math.min(Math.max(0, drop), Math.max(0, floorUp - b.floorUp));
                double hedge = Math.max(0, drop - ascent);
                // For example, a hedge of 1.0 rebounds at 0.3 above rideV, while 0.2 is below
                // BOUNCE_FROM and the box just rides its support.
                if (into < 0) u.y = rideV + (hedge > BOUNCE_FROM ? hedge * BOUNCE : 0);
                // Charge builds over every step the floor rises by more than KICK_FROM. The first
                // step it does not, the whole charge is thrown at once.
                if (ascent > KICK_FROM) {
                    b.charge += ascent; // stored until the floor stops rising
                } else if (b.charge > 0) {
                    kick = Math.max(kick, b.charge);
                    u.y = Math.max(u.y, rideV + Math.min(MOST_THROW, b.charge * THROW));
                    b.charge = 0;
                }
                b.onFloor = true;
                // Friction from the push holds the box in place or slows its slide.
                double pushed = Math.max(0, u.y - before);
                double along = Math.hypot(u.x, u.z);
                double held = GRIP * pushed;
                // Static friction: a slide no faster than held is stopped, and x and z are
                // restored from the previous position.
                if (along <= held) {
                    u.z = u.x = 0;
                    p.x = b.x;
                    p.z = b.z;
                } else {
                    u.x *= (along - held) / along;
                    u.z *= (along - held) / along;
                }
            } else {
                // Losing contact discards the charge, so a launch needs unbroken support.
                b.charge = 0;
            }
            // A closed top is a ceiling the box bounces off.
            if ((sides & TOP) == 0) {
                // The taller of the floor top and the volume top is the ceiling.
                double roof = Math.max(floor.y1(), vol.y1());
                if (p.y + b.high > roof) {
                    p.y = roof - b.high;
                    if (u.y > 0) u.y = -u.y * BOUNCE;
                }
            }

            // Closed walls and the home cell hold the box while it is below the wall top
            // (or always, under a closed top).
            if (b.outFor == 0 && (p.y < wallTop || (sides & TOP) == 0)) {
                // Limits are inset by half the footprint, with along on z and across on x. An open
                // side uses ±1e9, which means no limit.
                double xLo = (sides & LEFT) != 0 ? -1e9 : vol.r0() + b.across / 2;
                double xHi = (sides & RIGHT) != 0 ? 1e9 : vol.r1() - b.across / 2;
                double zLo = (sides & FRONT) != 0 ? -1e9 : -vol.f1() + b.along / 2;
                double zHi = (sides & BACK) != 0 ? 1e9 : -vol.f0() - b.along / 2;
                // The home cell's bounds, open towards open sides.
                double pxLo = (sides & LEFT) != 0 ? -1e9 : b.homeX - b.slackX;
                double pxHi = (sides & RIGHT) != 0 ? 1e9 : b.homeX + b.slackX;
                double pzLo = (sides & FRONT) != 0 ? -1e9 : b.homeZ - b.slackZ;
                double pzHi = (sides & BACK) != 0 ? 1e9 : b.homeZ + b.slackZ;
                // Tested on the previous position, with a 1e-3 tolerance.
                boolean inPlaceX = b.x >= pxLo - 1e-3 && b.x <= pxHi + 1e-3;
                boolean inPlaceZ = b.z >= pzLo - 1e-3 && b.z <= pzHi + 1e-3;
                // Inside its cell, an axis is clamped to the cell; outside it, a resting
                // box is eased back towards it a little each step.
                if (inPlaceX) {
                    xLo = Math.max(xLo, pxLo);
                    xHi = Math.min(xHi, pxHi);
                } else if (b.onFloor) {
                    // Moves at most 0.04 per step toward the nearest point of the cell.
                    p.x += Math.max(-EASE, Math.min(EASE, Math.max(pxLo, Math.min(pxHi, p.x)) - p.x));
                }
                if (inPlaceZ) {
                    zLo = Math.max(zLo, pzLo);
                    zHi = Math.min(zHi, pzHi);
                } else if (b.onFloor) {
                    p.z += Math.max(-EASE, Math.min(EASE, Math.max(pzLo, Math.min(pzHi, p.z)) - p.z));
                }
                // Clamping to a limit reflects only motion into it, which keeps a box from
                // sticking to the wall.
                if (p.x < xLo) {
                    p.x = xLo;
                    if (u.x < 0) u.x = -u.x * WALL_BOUNCE;
                } else if (p.x > xHi) {
                    p.x = xHi;
                    if (u.x > 0) u.x = -u.x * WALL_BOUNCE;
                }
                if (p.z < zLo) {
                    p.z = zLo;
                    if (u.z < 0) u.z = -u.z * WALL_BOUNCE;
                } else if (p.z > zHi) {
                    p.z = zHi;
                    if (u.z > 0) u.z = -u.z * WALL_BOUNCE;
                }
            }

            // Judged on the centre against the full volume, not the inset limits.
            boolean outside = p.x < vol.r0() || p.x > vol.r1() || -p.z < vol.f0() || -p.z > vol.f1();
            if (outside) {
                if (server) {
                    // The box has left its volume: report it with its world velocity and
                    // stop moving it here.
                    b.x = p.x;
                    b.y = p.y;
                    b.z = p.z;
                    // Reported in world frame for the caller, which takes over the box from here.
                    b.velocity.set(turn.transform(new Vector3d(u))).add(body);
                    // out starts as the immutable List.of() and is only allocated when a box
                    // leaves.
                    if (out.isEmpty()) out = new ArrayList<>();
                    out.add(b);
                    continue;
                }
                // On the client, a box outside for too long is sent home.
                if (++b.outFor > OUT_WAIT) {
                    b.home();
                    continue;
                }
            } else b.outFor = 0;

            b.x = p.x;
            b.y = p.y;
            b.z = p.z;
            b.up = u.y;
            b.floorUp = floorUp;
            // Distance above the support used this step, never negative. highest() reads it.
            b.lift = Math.max(0, p.y - support);
            // Back to world velocity.
            b.velocity.set(turn.transform(u)).add(body);

            // Only on the step a resting box leaves with a relative upward speed over 0.4. k caps
            // at 3, so spin reaches at most ±180 degrees per second.
            if (wasOnFloor && !b.onFloor && b.up > 0.4) {
                // Leaving the floor upwards: start a random tumble scaled by the speed.
                float k = (float) Math.min(b.up, 3.0);
                b.spin = (random.nextFloat() - 0.5f) * 2.0f * SPIN * k;
                b.pitchRate = (random.nextFloat() - 0.5f) * 2.0f * TILT_RATE * k;
                b.rollRate = (random.nextFloat() - 0.5f) * 2.0f * TILT_RATE * k;
            }
            if (b.onFloor) {
                b.roll = b.pitch = b.rollRate = b.pitchRate = b.spin = 0; // a box that lands sits flat
            } else {
                // The rates are integrated over DT and the angles clamped, so a long flight
                // saturates instead of spinning freely.
                b.yaw = Math.max(-MOST_TURN, Math.min(MOST_TURN, b.yaw + b.spin * (float) DT));
                b.pitch = Math.max(-MOST_TILT, Math.min(MOST_TILT, b.pitch + b.pitchRate * (float) DT));
                b.roll = Math.max(-MOST_TILT, Math.min(MOST_TILT, b.roll + b.rollRate * (float) DT));
            }
        }
        // Recorded after every box, so the next step measures hull motion from this pose.
        lastPos.set(pos);
        lastTurn.set(turn);
        return out;
    }

}
