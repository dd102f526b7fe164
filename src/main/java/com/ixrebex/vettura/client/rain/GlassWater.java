/*
 * Simulates the water on one pane, advanced by one update call per client tick. Rain lands as
 * beads at a rate scaled by pane area and exposure. Beads move under gravity and wind, and they
 * merge by volume when a uniform-grid hash finds contact. Running beads shed small beads and leave
 * trails in a ring buffer, and beads evaporate while it is dry. Each wiper collects swept beads as
 * volume in per-bin loads, sheds some while moving, drops the rest on reversal or park, and turns
 * the wet film grid into fading streaks. Every bead change must keep the hash chains in step with
 * the positions.
 */
package com.ixrebex.vettura.client.rain;

import java.util.Arrays;
import java.util.Random;

/**
 * The water on one pane: a population of beads, plus thin trails left behind
 * running beads and a wet film over the whole surface.
 *
 * <p>Beads land with the rain, merge by volume on contact and shrink while it
 * is dry. A bead that gets big enough slides under gravity; above a certain
 * wind the air pushes beads along the pane and eases gravity off. Running
 * beads now and then shed a small bead behind them.
 *
 * <p>Wipers gather the beads they sweep into per-bin loads along the blade,
 * shed some of that water as they travel, drop the rest when they turn or
 * park, and wipe the film they pass into fading streaks.
 */
final class GlassWater {

	/**
	 * Bead capacity for a pane of reference area; the constructor scales it by area with a floor
	 * of 600, so a pane of half the reference area gets 900.
	 */
	static final int MAX = 1800;
	/**
	 * Width of the film grid; the wet and streak grids have FW * FH cells, or none at all when the
	 * pane has no wipers.
	 */
	static final int FW = 192;
	static final int FH = 112;
	/**
	 * Number of bins along a blade; a bead's bin comes from where it sits between the inner and
	 * outer ends of the blade.
	 */
	static final int BINS = 18;
	static final int TRAILS = 256;
	static final int RESTING_SHAPES = 24;
	static final int RUNNING_SHAPES = 8;

	/**
	 * Beads larger than this slide. The constructor scales it by sqrt(REF_GRAVITY / gravity), so
	 * at a quarter of reference gravity it becomes 0.0048, which is above R_MAX, and gravity alone
	 * then moves no bead.
	 */
	static final double R_SLIDE = 0.0024;
	/**
	 * Cap on the radius after a merge; any volume beyond it is dropped.
	 */
	static final double R_MAX = 0.0045;

	/**
	 * Landings per second on a pane of reference area at rain 1 and exposure 1.
	 */
	private static final double LAND_RATE = 70;
	private static final double BEADS_FULL = 0.45;
	private static final double BLOWN = 0.2;
	/**
	 * Air speed that must be passed before wind acts; it also raises the film drying rate above
	 * this speed.
	 */
	private static final double WIND_START = 7;
	/** How strongly the wind pushes beads along the pane. */
	private static final double AIR_RATE = 0.020;
	/** Wind at which the air fully cancels gravity on windy panes. */
	private static final double AIR_OVER_GRAVITY = 8;
	/**
	 * Cap on bob cycles per wave length. RHYTHM_SLOW and RHYTHM_FAST are the surge amplitudes at
	 * low and high speed, and RHYTHM_EVEN is the speed at which the amplitude reaches RHYTHM_FAST.
	 */
	private static final double RHYTHM_MAX = 1.5;
	private static final double RHYTHM_SLOW = 0.85;
	private static final double RHYTHM_FAST = 0.25;
	private static final double RHYTHM_EVEN = 0.30;
	/**
	 * Only beads above rFree = max(R_PINNED_MIN, R_PINNED - wind * R_PINNED_PER_WIND) feel the
	 * wind; at wind 10 that is 0.0021.
	 */
	private static final double R_PINNED = 0.003;
	private static final double R_PINNED_PER_WIND = 0.00009;
	private static final double R_PINNED_MIN = 0.0009;

	final TruckGlass.Pane pane;
	private final Random rnd;

	final int max;
	/**
	 * Per-bead arrays indexed 0..count-1: position, radius and smoothed velocity. Entries at count
	 * and above are stale.
	 */
	final float[] u, s, r, vu, vs;
	/**
	 * run counts the path length since the last shed check; tu and ts hold where the current trail
	 * segment starts.
	 */
	private final float[] run, tu, ts;
	/**
	 * Shape indices drawn at birth: rest is in 0..23 and running is in 24..31.
	 */
	final byte[] rest, running;
	final float[] tilt;              // random per-bead tilt
	/** Running blend: eases up while a bead moves and down while it rests. */
	final float[] runK;
	/** Direction of travel (unit) of the last move. */
	final float[] wu, ws;
	/** Per-bead gait: speed multiplier, starting phase, accumulated bob phase. */
	private final float[] pace, phase, beat;
	/**
	 * Hash chain link: -1 ends a chain and -2 marks a bead that is in no chain.
	 */
	private final int[] next;

	/**
	 * remove fills a hole with the last bead, so a bead's index can change during any pass.
	 */
	int count;

	/** Wet film and wiper streaks per cell, the film level outside, and water carried per wiper blade bin. */
	final float[] wet, streak;
	/**
	 * Follows the same easing as the film cells, even when the grid is empty.
	 */
	float outside;
	/**
	 * Volume (sum of r cubed) carried in each bin of each blade.
	 */
	final float[][] load;
	/**
	 * Last blade angle in radians. NaN before the first wipe, so the first call reads as a stop.
	 */
	final double[] turn;
	/**
	 * Direction of the last sweep: 1, -1, or 0 when stopped.
	 */
	final int[] travel;

	/**
	 * Trails: 7 floats each - (u0, s0, u1, s1, w, age, life), left behind
	 * running beads. Oldest overwritten when full.
	 */
	final float[] trail = new float[TRAILS * TRAIL_FLOATS];
	/**
	 * Stride of one trail; update adds dt to slot 5 (age) of every trail each tick.
	 */
	static final int TRAIL_FLOATS = 7;
	private int trailNext;

	/** Set when the film changed since the renderer drained it. */
	boolean filmDirty = true;

	/** Whether anything on this pane needs a tick at all. */
	boolean any;

	/**
	 * Trail life is TRAIL_REACH / speed, clamped: speed 0.05 gives 2 s, and speed 0.02 would give
	 * 5 s, clamped to 3.
	 */
	private static final double TRAIL_REACH = 0.10;
	private static final double TRAIL_LIFE_MAX = 3.0;
	private static final double TRAIL_LIFE_MIN = 0.25;

	// spatial hash for bead contact
	private static final double CELL = 0.008;
	/**
	 * Origin of the contact grid, set 0.05 beyond the pane bounds; gu and gs count the columns and
	 * rows, and head holds the first bead per cell.
	 */
	private final double gu0, gs0;
	private final int gu, gs;
	private final int[] head;

	/**
	 * The film runs on its own step. filmDt starts full, so the first update runs the film at
	 * once.
	 */
	private static final double FILM_STEP = 0.03333333333333333;

	/**
	 * Fractional landings carried to the next tick, so low rates still land beads in the end.
	 */
	private double landCarry;
	private double air;
	private double filmDt = FILM_STEP;
	private final double rSlide;
	/**
	 * Scales slide speed linearly with pane gravity.
	 */
	private final double downK;

	GlassWater(TruckGlass.Pane pane, long seed) {
		this.pane = pane;
		this.rnd = new Random(seed);
		this.max = Math.max(600, (int) Math.round(MAX * pane.area / TruckGlass.REF_AREA));
		u = new float[max]; s = new float[max]; r = new float[max];
		vu = new float[max]; vs = new float[max]; run = new float[max];
		tu = new float[max]; ts = new float[max];
		rest = new byte[max]; running = new byte[max];
		tilt = new float[max]; runK = new float[max];
		wu = new float[max]; ws = new float[max];
		pace = new float[max]; phase = new float[max]; beat = new float[max];
		next = new int[max];

		int blades = pane.wipers.length;
		wet = new float[blades > 0 ? FW * FH : 0];
		streak = new float[wet.length];
		load = new float[blades][BINS];
		travel = new int[blades];
		turn = new double[blades];
		// The NaN sentinel makes the first angle seen count as no motion, so nothing is swept on
		// the first call.
		java.util.Arrays.fill(turn, Double.NaN);

		rSlide = R_SLIDE * Math.sqrt(TruckGlass.REF_GRAVITY / pane.gravity);
		downK = pane.gravity / TruckGlass.REF_GRAVITY;

		gu0 = pane.uMin - 0.05;
		gs0 = pane.s0 - 0.05;
		gu = (int) Math.ceil((pane.uMax + 0.05 - gu0) / CELL);
		gs = (int) Math.ceil((pane.s1 + 0.05 - gs0) / CELL);
		head = new int[gu * gs];
	}

	// ==================== simulation ====================

	/** Rain exposure relative to a standing reference pane, floored at 0.2. */
	private double exposure(double forward) {
		// With forward 0 and facingUp equal to the reference, exposure is 1. A pane facing away is
		// floored at 0.2.
		double standing = 6 * TruckGlass.REF_FACING_UP;
		double facing = 6 * pane.facingUp() + pane.facingForward() * forward;
		return Math.max(facing, 0.2 * standing) / standing;
	}

	/** Advance one client tick. {@code blades} parallels the wipers array. */
	void update(double dt, double rain, double forward, double... blades) {
		// A non-positive dt skips the whole tick; the 0.1 clamp bounds the easing factors and step
		// lengths after a stall.
		if (dt <= 0) return;
		dt = Math.min(dt, 0.1);
		// Resets every chain from the current positions so contact checks this tick start
		// consistent.
		rebuildHash();

		// air eases toward forward speed: at dt 0.05 it closes 15% of the gap.
		air += (forward - air) * Math.min(1.0, dt * 3.0);
		double wind = Math.max(0.0, air - WIND_START);
		double ex = exposure(forward);

		if (rain > 0) {
			// Example: rate 35 per second at dt 0.05 adds 1.75, lands 1 bead and keeps 0.75.
			double rate = LAND_RATE * pane.area / TruckGlass.REF_AREA * rain * ex;
			landCarry += rate * dt;
			int n = (int) landCarry;
			landCarry -= n;
			for (int i = 0; i < n; i++) land();
		}

		move(dt, wind);
		if (rain <= 0) evaporate(dt);
		// blades needs at least one angle in degrees per wiper, in wiper order.
		for (int w = 0; w < pane.wipers.length; w++) {
			wipe(w, blades[w], dt);
		}
		filmDt += dt;
		if (filmDt >= FILM_STEP) {
			film(filmDt, rain, forward, ex);
			filmDt = 0;
		}

		for (int i = 0; i < TRAILS; i++) trail[i * TRAIL_FLOATS + 5] += (float) dt;
		// A pane needs ticks while beads, film, streaks or blade loads remain.
		any = count > 0 || filmAny || loaded();
	}

	private boolean filmAny;

	private boolean loaded() {
		for (float[] l : load) for (float v : l) if (v > 0) return true;
		return false;
	}

	private void evaporate(double dt) {
		// Shrinks by 0.000004 per second, so a 0.0006 bead lasts about 125 s before the 0.0001
		// cut. Here i-- revisits the bead swapped into slot i.
		float shrink = (float) (dt * 0.000004);
		for (int i = 0; i < count; i++) {
			r[i] -= shrink;
			if (r[i] < 0.0001f) { remove(i); i--; }
		}
	}

	private double radius() {
		double p = rnd.nextDouble();
		// About 80% of drops fall in 0.0006–0.0015, 17% in 0.0015–0.0026 and 3% in 0.0026–0.0036.
		return p < 0.80 ? 0.0006 + rnd.nextDouble() * 0.0009
				: p < 0.97 ? 0.0015 + rnd.nextDouble() * 0.0011
				: 0.0026 + rnd.nextDouble() * 0.0010;
	}

	private void land() {
		// Up to four random points are tried inside the pane outline; if all four fail, that drop
		// is lost.
		for (int k = 0; k < 4; k++) {
			double uu = pane.uMin + rnd.nextDouble() * (pane.uMax - pane.uMin);
			double ss = pane.s0 + rnd.nextDouble() * (pane.s1 - pane.s0);
			if (pane.inside(uu, ss) < 0.001) continue;
			add(uu, ss, radius());
			return;
		}
	}

	/** Add a drop, merging by volume if it lands on a bead. */
	private void add(double uu, double ss, double rr) {
		if (pane.inside(uu, ss) < 0) return;
		int hit = touching(uu, ss, rr, -1);
		if (hit >= 0) { merge(hit, uu, ss, rr); return; }

		int i;
		// When full, a random slot is reused only if its bead is small; otherwise the new drop is
		// dropped.
		if (count < max) { i = count++; }
		else {
			// full: replace a random small bead, keep the big ones
			i = rnd.nextInt(max);
			if (r[i] > 0.0012) return;
			unhash(i);
		}
		u[i] = (float) uu; s[i] = (float) ss; r[i] = (float) rr;
		vu[i] = vs[i] = run[i] = runK[i] = 0;
		tu[i] = u[i]; ts[i] = s[i];
		rest[i] = (byte) rnd.nextInt(RESTING_SHAPES);
		running[i] = (byte) (RESTING_SHAPES + rnd.nextInt(RUNNING_SHAPES));
		tilt[i] = (float) ((rnd.nextDouble() * 2 - 1) * 0.35);
		wu[i] = 0; ws[i] = -1;
		// Gait speed lies in 0.6–1.5 and the phase in 0..2π, so beads do not bob in unison.
		pace[i] = 0.6f + rnd.nextFloat() * 0.9f;
		phase[i] = rnd.nextFloat() * 6.2832f;
		beat[i] = 0;
		hash(i);
	}

	private void merge(int i, double uu, double ss, double rr) {
		// Merging keeps volume and moves the centre to the volume-weighted mean: two 0.001 beads
		// become one of about 0.00126.
		double a = (double) r[i] * r[i] * r[i], b = rr * rr * rr;
		double v = a + b;
		unhash(i);
		u[i] = (float) ((u[i] * a + uu * b) / v);
		s[i] = (float) ((s[i] * a + ss * b) / v);
		r[i] = (float) Math.min(R_MAX, Math.cbrt(v));
		hash(i);
	}

	private void remove(int i) {
		unhash(i);
		int last = --count;
		if (i != last) {
			// The last bead is unhashed before its data moves, because unhash finds the cell from
			// the current position. Slot i then keeps the same hashed state.
			boolean hashed = next[last] != -2;
			unhash(last);
			u[i] = u[last]; s[i] = s[last]; r[i] = r[last];
			vu[i] = vu[last]; vs[i] = vs[last]; run[i] = run[last];
			tu[i] = tu[last]; ts[i] = ts[last];
			rest[i] = rest[last]; running[i] = running[last]; tilt[i] = tilt[last];
			runK[i] = runK[last];
			wu[i] = wu[last]; ws[i] = ws[last];
			pace[i] = pace[last]; phase[i] = phase[last]; beat[i] = beat[last];
			if (hashed) hash(i); else next[i] = -2;
		}
	}

	private void move(double dt, double wind) {
		// Velocity eases toward the target at 6 per second.
		double k = Math.min(1.0, dt * 6.0);
		// On panes with windK above 0, wind 4 halves gravity and wind 8 cancels it.
		double gravity = pane.windK > 0 ? Math.max(0.0, 1.0 - wind / AIR_OVER_GRAVITY) : 1.0;
		double carry = AIR_RATE * wind * pane.windK;
		double rFree = Math.max(R_PINNED_MIN, R_PINNED - wind * R_PINNED_PER_WIND);

		for (int i = 0; i < count; i++) {
			double rr = r[i];
			// A bead 0.001 above rSlide gets 0.05 + 0.04 = 0.09, times downK and the gravity
			// factor; the cap of 0.22 is reached 0.00425 above rSlide.
			double down = rr > rSlide
					? Math.min(0.22, 0.05 + 40 * (rr - rSlide)) * downK * gravity : 0;
			double push = wind > 0 && rr > rFree
					? carry * pace[i] * Math.min(1.4, 0.6 + (rr - rFree) / 0.002) : 0;
			double wantU = push * (pane.windU + pane.spread * u[i]);
			double wantS = push * pane.windS - down;
			vu[i] += (wantU - vu[i]) * k;
			vs[i] += (wantS - vs[i]) * k;

			// Nearly still beads stop, and their running blend fades at 2 per second.
			if (Math.abs(vu[i]) + Math.abs(vs[i]) < 0.002) {
				vu[i] = vs[i] = 0;
				runK[i] = (float) Math.max(0.0, runK[i] - dt * 2.0);
				continue;
			}
			// surface heave: each bead bobs at its own speed and phase
			double speed = Math.sqrt((double) vu[i] * vu[i] + (double) vs[i] * vs[i]);
			double ph = phase[i];
			// Each bead's wave length lies in 0.02–0.06, set by its phase, so beat advances with
			// distance rather than time.
			double wave = 0.020 + 0.040 * (ph / 6.2832);
			beat[i] += 6.2832 * Math.min(speed / wave, RHYTHM_MAX) * dt;
			double grow = Math.min(1.0, speed / RHYTHM_EVEN);
			double swing = RHYTHM_SLOW + (RHYTHM_FAST - RHYTHM_SLOW) * grow;
			// surge pulses speed along travel, off wobbles it sideways, and the swing narrows as
			// speed nears RHYTHM_EVEN.
			double surge = 1.0 + swing * Math.cos(beat[i] + ph);
			double off = 0.30 * Math.sin(0.7 * beat[i] + ph) * Math.sin(0.23 * beat[i] + 2 * ph);
			double eu = (vu[i] + off * vs[i]) * surge;
			double es = (vs[i] - off * vu[i]) * surge;
			double du = eu * dt, ds = es * dt;
			double step = Math.sqrt(du * du + ds * ds);
			// Heading comes from the smoothed velocity, not the wobbled step.
			wu[i] = (float) (vu[i] / speed);
			ws[i] = (float) (vs[i] / speed);
			runK[i] = (float) Math.min(1.0, runK[i] + dt * 4.0 * Math.min(1.0, speed / 0.03));

			// Unhash before the move, since unhash finds the cell from the old position.
			unhash(i);
			u[i] += du; s[i] += ds;

			int hit;
			// Absorbs every touching bead. remove moves the last bead into hit, so if this bead
			// was last it now lives at hit.
			while ((hit = touching(u[i], s[i], r[i], i)) >= 0) {
				double a = (double) r[i] * r[i] * r[i], b = (double) r[hit] * r[hit] * r[hit];
				r[i] = (float) Math.min(R_MAX, Math.cbrt(a + b));
				int last = count - 1;
				remove(hit);
				if (i == last) i = hit;
			}

			run[i] += step;
			// After 0.005 of travel there is a 45% chance to shed a 0.00035–0.0007 bead behind,
			// taking its volume from this bead.
			if (run[i] > 0.005) {
				run[i] = 0;
				double br = 0.00035 + rnd.nextDouble() * 0.00035;
				double a = (double) r[i] * r[i] * r[i] - br * br * br;
				if (a > 0 && rnd.nextFloat() < 0.45f) {
					r[i] = (float) Math.cbrt(a);
					double back = r[i] + br + 0.0005;
					double len = Math.max(1e-6, step);
					// The bead stays chained while add looks for contacts, and it is unhashed
					// again because the loop rehashes it at the end.
					hash(i);
					add(u[i] - du / len * back, s[i] - ds / len * back, br);
					unhash(i);
				}
			}

			// Only beads above min(rSlide * 0.9, 0.0014), judged by their radius before merges,
			// leave a trail, and only once 0.003 from the segment start.
			if (rr > Math.min(rSlide * 0.9, 0.0014) && sq(u[i] - tu[i], s[i] - ts[i]) > 0.000009) {
				// trail life shrinks with speed, within bounds
				trail(tu[i], ts[i], u[i], s[i], r[i] * 0.5,
						Math.max(TRAIL_LIFE_MIN,
								Math.min(TRAIL_LIFE_MAX, TRAIL_REACH / Math.max(speed, 0.001))));
				tu[i] = u[i]; ts[i] = s[i];
			} else if (rr <= Math.min(rSlide * 0.9, 0.0014)) {
				tu[i] = u[i]; ts[i] = s[i];
			}

			// A bead is dropped once it is fully outside the outline by its radius; i-- revisits
			// the bead swapped in.
			if (pane.inside(u[i], s[i]) < -r[i]) { hash(i); remove(i); i--; }
			else hash(i);
		}
	}

	private void trail(double u0, double s0, double u1, double s1, double w, double life) {
		// Writes over the oldest slot and resets its age to 0.
		int t = trailNext * TRAIL_FLOATS;
		trail[t] = (float) u0; trail[t + 1] = (float) s0;
		trail[t + 2] = (float) u1; trail[t + 3] = (float) s1;
		trail[t + 4] = (float) w; trail[t + 5] = 0; trail[t + 6] = (float) life;
		trailNext = (trailNext + 1) % TRAILS;
	}

	private final double[] at = new double[2];
	private final double[] lc = new double[2];

	private void wipe(int w, double deg, double dt) {
		WindshieldGlass.Wiper wp = pane.wipers[w];
		double a1 = Math.toRadians(deg);
		double a0 = Double.isNaN(turn[w]) ? a1 : turn[w];
		turn[w] = a1;
		// Motion under 1e-6 rad counts as stopped.
		int dir = a1 > a0 + 1e-6 ? 1 : a1 < a0 - 1e-6 ? -1 : 0;

		boolean reversed = dir != 0 && travel[w] != 0 && dir != travel[w];
		// On reversal the load drops at the old angle, ahead of the old direction.
		if (reversed) leave(w, a0, travel[w]);
		if (dir == 0) {
			// stopped: drop the load if parked at zero
			if (travel[w] != 0 && a1 < 0.0001) leave(w, a1, travel[w]);
			travel[w] = 0;
			return;
		}
		travel[w] = dir;

		// The swept sector is widened by 0.006 rad on each side.
		double lo = Math.min(a0, a1), hi = Math.max(a0, a1);
		double m = 0.006;
		double rs = wp.rs();
		double in = wp.arm() - wp.len() / 2, out = wp.arm() + wp.len() / 2;
		double lx = Math.cos(lo - m), ly = Math.sin(lo - m);
		double hx = Math.cos(hi + m), hy = Math.sin(hi + m);
		double mx = Math.cos((lo + hi) / 2), my = Math.sin((lo + hi) / 2);

		for (int i = 0; i < count; i++) {
			wp.local(u[i] - wp.pu(), s[i] - wp.ps(), lc);
			double du = lc[0], ds = lc[1];
			// q is the squared distance along the blade, found by removing the blade's offset rs
			// from the pivot distance. (cx, cy) points along the arm angle that would reach the
			// bead, and the three sign tests keep it within the widened sector on the sweep's
			// side.
			double q = du * du + ds * ds - rs * rs;
			double ri = r[i];
			if (q <= (in - ri) * (in - ri) || q >= (out + ri) * (out + ri)) continue;
			double along = Math.sqrt(q), rho = Math.sqrt(q + rs * rs);
			double cx = (du * along + ds * rs) / rho;
			double cy = (ds * along - du * rs) / rho;
			if (lx * cy - ly * cx < 0) continue;
			if (cx * hy - cy * hx < 0) continue;
			if (cx * mx + cy * my <= 0) continue;
			// A bead at the blade's middle falls at 0.5 * 18, which is bin 9.
			int bin = Math.max(0, Math.min(BINS - 1,
					(int) (((along - wp.arm()) / wp.len() + 0.5) * BINS)));
			load[w][bin] += ri * ri * ri;
			remove(i);
			i--;
		}

		float[] turns = pane.filmTurn[w];
		int[] cells = pane.filmCell[w];
		float flo = (float) (lo - 0.01), fhi = (float) (hi + 0.01);
		// Binary search for the first cell at or above lo - 0.01; it relies on filmTurn being
		// sorted ascending.
		int from = 0, to = turns.length;
		while (from < to) {
			int mid = (from + to) >>> 1;
			if (turns[mid] < flo) from = mid + 1; else to = mid;
		}
		for (int k = from; k < turns.length && turns[k] <= fhi; k++) {
			int c = cells[k];
			// Wiped cells streak at 0.4 + 1.2 * wet or more, so wet 0.3 leaves 0.76.
			streak[c] = Math.max(streak[c], 0.4f + 1.2f * wet[c]);
			wet[c] = 0;
			filmDirty = true;
		}

		for (int b = 0; b < BINS; b++) {
			float v = load[w][b];
			if (v <= 0) continue;
			// Each loaded bin sheds with a chance of dt * 3 per tick (0.15 at dt 0.05), at the bin
			// centre at angle a0, behind the blade.
			if (rnd.nextFloat() >= dt * 3.0) continue;
			// The shed radius is 0.0005–0.0009 and never above half the cube root of the load.
			double br = Math.min(0.0005 + rnd.nextDouble() * 0.0004, Math.cbrt(v) * 0.5);
			wp.blade((b + 0.5) / BINS - 0.5, a0, at);
			load[w][b] = (float) Math.max(0, v - br * br * br);
			add(at[0], at[1], br);
		}
	}

	private void leave(int w, double a, int dir) {
		WindshieldGlass.Wiper wp = pane.wipers[w];
		for (int b = 0; b < BINS; b++) {
			double v = load[w][b];
			load[w][b] = 0;
			// Splits each bin into beads of 0.0011–0.0023, or the remainder, at random spots in
			// the bin. Angular offset is distance over pivot distance, floored at 0.05. Beads
			// closer to the edge than their radius are discarded.
			while (v > 1e-11) {
				double rr = 0.0011 + rnd.nextDouble() * 0.0012;
				rr = Math.min(rr, Math.cbrt(v));
				v -= rr * rr * rr;
				double t = (b + rnd.nextDouble()) / BINS - 0.5;
				double ahead = dir * (0.004 + rr + rnd.nextDouble() * 0.003);
				wp.blade(t, a, at);
				double rho = Math.hypot(at[0] - wp.pu(), at[1] - wp.ps());
				wp.blade(t, a + ahead / Math.max(0.05, rho), at);
				if (pane.inside(at[0], at[1]) > rr) add(at[0], at[1], rr);
			}
		}
	}

	private void film(double dt, double rain, double forward, double ex) {
		// Rain 1, forward 0 and ex 1 give a target of 0.45.
		double target = rain > 0
				? 0.45 * Math.min(1, 0.35 + 0.65 * rain) * Math.max(0.3, 1 - 0.025 * Math.max(0, forward))
						* Math.min(1, 0.5 + 0.5 * ex)
				: 0;
		double build = rain > 0
				? dt * 0.06 * (0.4 + rain) * (1 + 0.15 * Math.max(0, forward))
						* Math.max(0.3, Math.min(1, ex))
				: 0;
		double dry = dt * (0.012 + 0.020 * Math.max(0, forward - WIND_START));
		// Streaks decay with a 0.9 s time constant and snap to 0 below 0.01.
		double fade = Math.exp(-dt / 0.9);

		// Build is scaled by (1.15 - level), so wetting slows as it nears the target.
		outside = outside < target
				? (float) Math.min(target, outside + build * (1.15 - outside))
				: (float) Math.max(target, outside - dry);
		boolean any = outside > 0.004f;

		for (int c = 0; c < wet.length; c++) {
			float w0 = wet[c], st0 = streak[c];
			float w = w0 < target
					? (float) Math.min(target, w0 + build * (1.15 - w0))
					: (float) Math.max(target, w0 - dry);
			float st = st0 * (float) fade;
			if (st < 0.01f) st = 0;
			wet[c] = w; streak[c] = st;
			// The film is marked dirty only when the 8-bit wet level or a streak changes.
			if ((int) (Math.min(1f, w) * 255) != (int) (Math.min(1f, w0) * 255) || st != st0) {
				filmDirty = true;
			}
			any |= w > 0.004f || st > 0;
		}
		filmAny = any;
	}

	// ==================== spatial hash ====================

	private int cell(double uu, double ss) {
		int cu = (int) Math.floor((uu - gu0) / CELL), cs = (int) Math.floor((ss - gs0) / CELL);
		if (cu < 0 || cs < 0 || cu >= gu || cs >= gs) return -1;
		return cs * gu + cu;
	}

	private static double sq(double a, double b) { return a * a + b * b; }

	private void rebuildHash() {
		Arrays.fill(head, -1);
		for (int i = 0; i < count; i++) hash(i);
	}

	private void hash(int i) {
		int c = cell(u[i], s[i]);
		// Beads off the grid are marked -2 and are invisible to contact checks.
		if (c < 0) { next[i] = -2; return; }
		next[i] = head[c];
		head[c] = i;
	}

	private void unhash(int i) {
		if (next[i] == -2) return;
		int c = cell(u[i], s[i]);
		if (c < 0) return;
		int p = -1, j = head[c];
		while (j >= 0) {
			if (j == i) {
				if (p < 0) head[c] = next[j]; else next[p] = next[j];
				break;
			}
			p = j;
			j = next[j];
		}
		next[i] = -2;
	}

	/**
	 * Scans the 3x3 cells around the point and returns the first overlapping bead, or -1; skip
	 * excludes the querying bead.
	 */
	private int touching(double uu, double ss, double rr, int skip) {
		int cu = (int) Math.floor((uu - gu0) / CELL), cs = (int) Math.floor((ss - gs0) / CELL);
		for (int y = cs - 1; y <= cs + 1; y++) {
			if (y < 0 || y >= gs) continue;
			for (int x = cu - 1; x <= cu + 1; x++) {
				if (x < 0 || x >= gu) continue;
				for (int j = head[y * gu + x]; j >= 0; j = next[j]) {
					if (j == skip) continue;
					double d = rr + r[j];
					double du = u[j] - uu, ds = s[j] - ss;
					if (du * du + ds * ds < d * d) return j;
				}
			}
		}
		return -1;
	}
}
