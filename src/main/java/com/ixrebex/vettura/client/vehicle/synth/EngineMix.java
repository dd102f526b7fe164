/*
 * Synthesizes an engine sound at RATE from recorded takes, one 16-bit sample at a time. The game
 * thread writes targets through set, drive, setRpm and setGain into volatile fields. render,
 * running on one other thread, eases its own copies toward those targets every sample and reads
 * the on-throttle and off-throttle Source lists at the smoothed rpm. It then blends them by the
 * on-throttle share, filters the cabin sound and limits the sum. A Source is either a ladder of
 * looped Takes crossfaded by rpm, whose per-take phases live in one array moved by step and read,
 * or a Grains source that hops between slices of one recording.
 */
package com.ixrebex.vettura.client.vehicle.synth;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.jetbrains.annotations.Nullable;

/**
 * Mixes the engine sound from looped recordings taken at known engine speeds.
 *
 * Each take is resampled to follow the current rpm, neighbouring takes are crossfaded along the
 * speed axis, and the on-throttle and off-throttle sources are blended by the pedal. Inside the
 * cabin the mix is low-passed and lowered, and the result is soft-limited.
 */
public final class EngineMix {

    /** the rate the rendering happens at */
    public static final int RATE = 48000;

    /** the length of the crossfade that joins a take's end to its start, in seconds */
    private static final double SEAM = 0.02;

    /** the rpm smoothing time constant, in seconds */
    private static final double RPM_TIME = 0.035;
    /** the smoothing time constant of the pedal and of the on/off-throttle share */
    private static final double SHARE_TIME = 0.06;
    /** the master level time constant */
    private static final double GAIN_TIME = 0.05;

    /** the time constant of the fade between the outside and the cabin sound */
    private static final double CAB_TIME = 0.15;
    /** the corner frequency of the cabin's low-pass, in hertz */
    private static final double CAB_CORNER = 1700.0;
    /** the dry signal mixed back in inside the cabin, as a ratio of the full level */
    private static final double CAB_DRY = 0.14;

    /** the overall level inside the cabin */
    private static final double CAB_LEVEL = 0.9;

    /** the level of the off-throttle sources relative to the on-throttle ones */
    private static final double OFF_LEVEL = 0.85;

    /** the least on-throttle share while the engine runs free */
    public static final double FREE_ON = 0.80;

    /** samples rendered per block */
    private static final int BLOCK = 32;

    /**
     * The takes are expected in rising rpm, as interval walks them upward. on needs at least one
     * take, because its first take supplies the idle speed. An empty off list reuses the on takes,
     * so off-throttle then differs only by OFF_LEVEL.
     */
    public EngineMix(Take[] on, Take[] off) {
        this(new Source[]{ladder(on)}, new Source[]{ladder(off.length > 0 ? off : on)}, on[0].rpm());
    }

    public EngineMix(Source[] on, Source[] off, double idle) {
        if (on.length == 0 || off.length == 0) throw new IllegalArgumentException("no sources");
        this.on = on;
        this.off = off;
        this.idle = idle;
    }

    private final Source[] on;
    private final Source[] off;
    /** the idle speed */
    private final double idle;

    // written from the game thread, read on the render thread
    private volatile double rpmTarget;
    private volatile double pedalTarget;
    private volatile double gainTarget;
    private volatile boolean cabTarget;
    private volatile boolean freeTarget;

    // the smoothed values the render actually plays
    private double rpm;
    /**
     * Starts fully on-throttle and is not snapped on the first render, so it eases from here
     * toward the first wanted share.
     */
    private double share = 1;
    private double pedal;
    /**
     * Starts at zero and is never snapped, so every new mix fades in over about GAIN_TIME.
     */
    private double gain;
    private double cab;

    /** the smoothed free-running gate */
    private double free;

    /** state of the cabin filter: two cascaded single-pole low-passes */
    private double lp1, lp2;
    private boolean started;

    /**
     * Clamps pedal and gain to 0..1 but leaves the free-running gate as it was; the rpm is stored
     * as given.
     */
    public void set(double rpm, double pedal, double gain, boolean cab) {
        rpmTarget = rpm;
        pedalTarget = Math.max(0, Math.min(1, pedal));
        gainTarget = Math.max(0, Math.min(1, gain));
        cabTarget = cab;
    }

    /** sets everything but the rpm: the pedal, the master level and the cab and free-running
     * gates */
    public void drive(double pedal, double gain, boolean cab, boolean free) {
        pedalTarget = Math.max(0, Math.min(1, pedal));
        gainTarget = Math.max(0, Math.min(1, gain));
        cabTarget = cab;
        freeTarget = free;
    }

    /** sets only the target rpm */
    public void setRpm(double rpm) {
        rpmTarget = rpm;
    }

    /** sets only the master level, clamped to 0..1 */
    public void setGain(double gain) {
        gainTarget = Math.max(0, Math.min(1, gain));
    }

    /** the current smoothed master level */
    public double gain() {
        return gain;
    }

    /** the per-sample coefficient of a one-pole smoothing with the given time constant */
    private static double ease(double seconds) {
        // With RPM_TIME, RATE * seconds is 1680, so the coefficient is 1 - e^(-1/1680), about
        // 0.000595: each sample closes that fraction of the gap, and about 63% of it after 0.035
        // s.
        return 1 - Math.exp(-1 / (RATE * seconds));
    }

    // per-sample smoothing coefficients
    private static final double K_RPM = ease(RPM_TIME);
    private static final double K_SHARE = ease(SHARE_TIME);
    private static final double K_GAIN = ease(GAIN_TIME);
    private static final double K_CAB = ease(CAB_TIME);
    /**
     * For CAB_CORNER, 2π·1700/48000 is about 0.2225, giving about 0.20; the two stages in series
     * roll off more steeply than one.
     */
    private static final double K_LP = 1 - Math.exp(-2 * Math.PI * CAB_CORNER / RATE);

    /** renders the next samples */
    public void render(short[] out, int samples) {
        // Snapping keeps the first buffer from gliding up from zero rpm or fading the cabin filter
        // in; gain and share still ease from their starting values.
        if (!started) {
            rpm = rpmTarget;
            pedal = pedalTarget;
            cab = cabTarget ? 1 : 0;
            started = true;
        }
        // Samples are taken in chunks of BLOCK, but each one is smoothed and mixed on its own, so
        // the output does not depend on where chunks split.
        for (int at = 0; at < samples; at += BLOCK) {
            int to = Math.min(samples, at + BLOCK);
            for (int k = at; k < to; k++) {
                // smoothing toward the targets
                rpm += (rpmTarget - rpm) * K_RPM;
                pedal += (pedalTarget - pedal) * K_SHARE;
                free += ((freeTarget ? 1 : 0) - free) * K_SHARE;

                // the on-throttle share: from the pedal, near idle, or from the free-running
                // gate, whichever is largest
                double want = Math.max(Math.max(Math.min(1, pedal * 2.5),
                        Math.max(0, Math.min(1, 1 - (rpm - idle) / 600))),
                        free * FREE_ON);

                // The wanted share is the largest of three values: pedal times 2.5, so 0.4 pedal
                // already gives full on-throttle; a ramp from 1 at idle down to 0 at 600 rpm above
                // idle; and free times FREE_ON. Example: pedal 0.1 at idle + 300 rpm with the gate
                // off gives max(0.25, 0.5, 0) = 0.5.
                share += (want - share) * K_SHARE;
                gain += (gainTarget - gain) * K_GAIN;
                cab += ((cabTarget ? 1 : 0) - cab) * K_CAB;

                // the off-throttle sources are only read while they are heard; otherwise they
                // only advance, so their phases stay in step
                double a = 0, b = 0;
                for (Source src : on) a += src.next(rpm);
                // Above 0.999 share the off sources would add almost nothing, so they are advanced
                // with skip; a ladder then moves the same two phases read would, and Grains drops
                // its current grain.
                if (share < 0.999) for (Source src : off) b += src.next(rpm);
                else for (Source src : off) src.skip(rpm);

                // The pedal term runs from 0.75 of the level with the pedal up to the full level
                // with it down.
                double x = (a * share + b * (1 - share) * OFF_LEVEL) * (0.75 + 0.25 * pedal) * gain;

                // inside the cabin: low-passed, with some dry signal, at a lower level
                lp1 += (x - lp1) * K_LP;
                lp2 += (lp1 - lp2) * K_LP;
                // At cab = 1 this is 0.9·lp2 + 0.126·x, the filtered sound plus CAB_DRY of the dry
                // one, all at CAB_LEVEL; at cab = 0 it is x unchanged. The filter runs in both
                // cases, so its state is ready when cab rises.
                double y = x * (1 - cab) + (lp2 + x * CAB_DRY) * CAB_LEVEL * cab;

                // soft limit above 0.8 instead of clipping
                double m = Math.abs(y);
                // The knee is FREE_ON, 0.8. The excess is squashed with tanh, which stays below 1,
                // so |y| stays under 1.0. Example: m = 1.0 gives 0.8 + 0.2·tanh(1), about 0.952,
                // so y·32767 always fits a short.
                if (m > FREE_ON) {
                    y = Math.signum(y) * (FREE_ON + (1 - FREE_ON) * Math.tanh((m - FREE_ON) / (1 - FREE_ON)));
                }
                out[k] = (short) Math.round(y * 32767.0);
            }
        }
    }

    /** a source that plays grains of one recording, each recorded at a known rpm, picking one near
     * the current rpm whenever the last one ends */
    public static final class Grains extends Source {
        /** how many grains to either side of the nearest one may be picked */
        private static final int SPREAD = 2;
        /** the crossfade between two grains, in seconds */
        private static final double FADE = 0.004;
        /** the rpm span above the lowest grain over which the idle take fades out */
        private static final double IDLE_SPAN = 300.0;

        private final float[] pcm;
        private final int rate;
        /**
         * Grain i spans start[i] up to start[i + 1], so there is one grain fewer than starts; rpm
         * is indexed like start.
         */
        private final int[] start;
        /** the rpm each grain was recorded at */
        private final double[] rpm;
        /** the grains sorted by rpm, and their rpms */
        private final int[] bySpeed;
        private final double[] speeds;
        @Nullable private final Take idle;
        /** the idle take's phase, in the form step and read take */
        private final double[] idlePhase = new double[1];

        public Grains(float[] pcm, int rate, int[] start, double[] rpm,
                      @Nullable Take idle) {
            // At least three starts means at least two grains, so the no-repeat step below always
            // has a neighbour to move to.
            if (start.length < 3 || start.length != rpm.length) throw new IllegalArgumentException("grains");
            this.pcm = pcm;
            this.rate = rate;
            this.start = start;
            this.rpm = rpm;
            this.idle = idle;
            // the last start only marks the end of the last grain
            Integer[] order = new Integer[start.length - 1];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // Only grain indices are sorted by rpm; bySpeed maps a sorted position back to a
            // grain, and pcm and start stay in recording order.
            Arrays.sort(order, Comparator.comparingDouble(index -> rpm[index]));
            bySpeed = new int[order.length];
            speeds = new double[order.length];
            for (int i = 0; i < order.length; i++) {
                bySpeed[i] = order[i];
                speeds[i] = rpm[order[i]];
            }
        }

        private final Random random = new Random(7);
        private int grain = -1;
        private int end;
        /**
         * before and beforeRate carry the grain just left through the crossfade; lastRate is the
         * step used for the last sample.
         */
        private double pos, before, beforeRate, lastRate;
        private int fadeLeft;

        private double at(double p) {
            int k = (int) p;
            if (k < 0) return pcm[0];
            if (k >= pcm.length - 1) return pcm[pcm.length - 1];
            return pcm[k] + (pcm[k + 1] - pcm[k]) * (p - k);
        }

        @Override double next(double rpm) {
            if (grain < 0 || pos >= end) {
                // The old grain plays on past its end for 192 samples, 4 ms at RATE, at the step
                // it last had.
                if (grain >= 0) {
                    // crossfade out of the grain being left
                    before = pos;
                    beforeRate = lastRate;
                    fadeLeft = 192;
                }
                // a random grain near the rpm, never the same one twice in a row
                int k = Arrays.binarySearch(speeds, rpm);
                // A missed binarySearch returns -(insertion point) - 1, which this turns into the
                // first grain at or above the rpm. Example: speeds 1000, 1500, 2000, 2500 at 1700
                // rpm give -3, so k = 2; the random offset of -2..+2 then lands on 0..4, and
                // clamping limits that to 0..3.
                if (k < 0) k = -k - 1;
                k = Math.max(0, Math.min(speeds.length - 1, k + random.nextInt(5) - SPREAD));
                // If that is the grain just played, the one above is taken, or the one below at
                // the top end.
                if (bySpeed[k] == grain && k + 1 < speeds.length) k++;
                else if (bySpeed[k] == grain && k > 0) k--;
                grain = bySpeed[k];
                pos = start[grain];
                end = start[grain + 1];
            }
            // resampled toward the rpm, within limits
            lastRate = Math.max(0.7, Math.min(1.4, rpm / this.rpm[grain])) * this.rate / RATE;
            // The step is the rpm over the grain's rpm, held within 0.7..1.4, times the file's
            // rate over RATE. Example: a 2000 rpm grain at 3000 rpm gives 1.5, held at 1.4; a
            // 44100 Hz file then steps about 1.29 samples per output sample.
            double s = at(pos);
            pos += lastRate;
            if (fadeLeft > 0) {
                // The old grain's weight falls linearly from 1 toward 0 while the new one's rises.
                double w = fadeLeft / 192.0;
                s = s * (1 - w) + at(before) * w;
                before += beforeRate;
                fadeLeft--;
            }
            if (idle == null) return s;
            // the idle take fades out over IDLE_SPAN above the lowest grain
            double w = Math.max(0, Math.min(1, (rpm - speeds[0]) / IDLE_SPAN));
            // w is 0 at or below the lowest grain's rpm and reaches 1 at IDLE_SPAN above it. At
            // speeds[0] + 150 it is 0.5, and both parts get sin(π/4), about 0.707.
            if (w >= 1) {
                step(idle, idlePhase, 0, rpm); // the idle take keeps running while unheard
                return s;
            }
            // equal-power crossfade
            return s * Math.sin(w * Math.PI / 2)
                    + read(idle, idlePhase, 0, rpm) * Math.cos(w * Math.PI / 2);
        }

        /**
         * With grain negative, the next call starts a fresh grain without a crossfade.
         */
        @Override void skip(double rpm) {
            // forget the grain, keep the idle take in step
            grain = -1;
            fadeLeft = 0;
            if (idle != null) step(idle, idlePhase, 0, rpm);
        }
    }

    /** a sound source that follows the rpm */
    public abstract static class Source {
        /**
         * Returns one sample at the given rpm and moves the source on by one output sample.
         */
        abstract double next(double rpm);

        /** advances the source without reading it */
        abstract void skip(double rpm);
    }

    /** a ladder of pieces, faded between along the speed axis */
    public static Source ladder(Take[] takes) {
        // Holds one phase per take, in that take's own samples. next and skip share it, so reading
        // and skipping move the same positions; each ladder has its own array.
        double[] at = new double[takes.length];
        return new Source() {
            @Override double next(double rpm) {
                return pair(takes, at, interval(takes, rpm), rpm);
            }

            @Override
            void skip(double rpm) {
                advance(takes, at, interval(takes, rpm), rpm);
            }
        };
    }

    /** a recording of the engine at a known rpm */
    public record Take(float[] pcm, int rate, double rpm) {
        /** trims the end of the recording and crossfades it into the start, so the take loops
         * without a click */
        public static Take looped(float[] pcm, int rate, double rpm) {
            // The seam is SEAM seconds, 960 samples at 48 kHz, but never more than a quarter of
            // the recording; under two samples the take is kept whole.
            int x = Math.min((int) (rate * SEAM), pcm.length / 4);
            if (x < 2) return new Take(pcm, rate, rpm);
            int len = pcm.length - x;
            float[] out = Arrays.copyOf(pcm, len);
            // The last x samples are cut off and faded into the first x, with t running from 0.5/x
            // to (x - 0.5)/x. Wrapping from out[len - 1] to out[0] then continues almost exactly
            // into pcm[len], the sample that followed originally.
            for (int k = 0; k < x; k++) {
                float t = (k + .5f) / x;
                out[k] = pcm[len + k] * (1 - t) + pcm[k] * t;
            }
            return new Take(out, rate, rpm);
        }
    }

    /** the index of the lower of the two takes the rpm lies between */
    private static int interval(Take[] takes, double rpm) {
        // Returns 0..length-2, or 0 for a single take. Example: takes at 800, 2000 and 4000 rpm
        // give 0 below 2000 and 1 from 2000 up, also above 4000.
        int i = 0;
        while (i < takes.length - 2 && rpm >= takes[i + 1].rpm()) i++;
        return i;
    }

    /** an equal-power crossfade of the two takes around the rpm */
    private static double pair(Take[] takes, double[] all, int i, double rpm) {
        // a single take just loops
        if (takes.length == 1) return read(takes[0], all, 0, rpm);
        // Because t is clamped, only the lower take sounds below it and only the upper take above
        // it. Takes outside the pair are not read, so their phases hold still.
        double t = Math.max(0, Math.min(1, (rpm - takes[i].rpm()) / (takes[i + 1].rpm() - takes[i].rpm())));
        return read(takes[i], all, i, rpm) * Math.cos(t * Math.PI / 2)
                + read(takes[i + 1], all, i + 1, rpm) * Math.sin(t * Math.PI / 2);
    }

    /** advances the two takes around the rpm without reading them */
    private static double advance(Take[] takes, double[] all, int i, double rpm) {
        // Moves the same two phases pair would read, so a skipped ladder resumes in step; it
        // always returns 0.
        step(takes[i], all, i, rpm);
        if (takes.length > 1) step(takes[i + 1], all, i + 1, rpm);
        return 0;
    }

    /** advances a take's phase by its playback rate at this rpm, wrapping at its end */
    private static void step(Take t, double[] all, int i, double rpm) {
        // The step is the rpm over the take's rpm held within 0.5..2.0, times the take's rate over
        // RATE; the floor wraps even a step longer than the take.
        double p = all[i] + Math.max(0.5, Math.min(2.0, rpm / t.rpm())) * t.rate() / RATE;
        int len = t.pcm().length;
        if (p >= len) p -= len * Math.floor(p / len);
        all[i] = p;
    }

    private static double read(Take t, double[] all, int i, double rpm) {
        float[] pcm = t.pcm();
        int len = pcm.length;
        double p = all[i];
        int k = (int) p;
        if (k >= len) k = 0; // rounding put the phase at the very end
        double f = p - (int) p;
        // The neighbour of the last sample is the first one, matching the wrap in step, so
        // interpolation crosses the loop point smoothly.
        double s = pcm[k] + (pcm[k + 1 < len ? k + 1 : 0] - pcm[k]) * f;
        step(t, all, i, rpm);
        return s;
    }

}
