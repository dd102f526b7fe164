/*
 * Turns times supplied by the caller into a weight from 0 to 1: an eased rise over in seconds
 * after opening, then an eased fall over out seconds from whatever weight had been reached at
 * closing. NaN in openedAt or closedAt means that event has not happened yet.
 */
package com.ixrebex.vettura.client.camera;

/**
 * A fade's weight over time: it opens over {@code in} and closes over {@code out}, each
 * eased by {@link #smooth}.
 */
public final class CameraFade {

    private final double in;
    private final double out;
    /**
     * While unopened, the weight is 0 and finished() is true.
     */
    private double openedAt = Double.NaN;
    private double closedAt = Double.NaN;
    private double closedFrom;

    public CameraFade(double in, double out) {
        this.in = in;
        this.out = out;
    }

    /** Begin opening at weight 0. */
    public void open(double now) {
        open(now, 0.0);
    }

    /**
     * Begin opening, resuming from weight {@code weight}: the opening curve is placed so that
     * its weight at {@code now} equals it, so nothing snaps.
     */
    public void open(double now, double weight) {
        double w = Math.max(0.0, Math.min(1.0, weight));
        // inverse of smooth(): the span t with 3t² - 2t³ = w is 0.5 - sin(asin(1 - 2w) / 3)
        openedAt = now - in * (0.5 - Math.sin(Math.asin(1.0 - 2.0 * w) / 3.0));
        // Reopening cancels a close in progress.
        closedAt = Double.NaN;
    }

    /** Begin closing from the present weight. */
    public void close(double now) {
        if (!Double.isNaN(closedAt) || Double.isNaN(openedAt)) {
            return;
        }
        this.closedFrom = weight(now);
        this.closedAt = now;
    }

    public boolean closing() {
        return !Double.isNaN(closedAt);
    }

    public boolean finished(double now) {
        return Double.isNaN(openedAt) || closing() && weight(now) <= 0.0;
    }

    public double weight(double now) {
        if (Double.isNaN(openedAt)) {
            return 0.0;
        }
        if (!Double.isNaN(closedAt)) {
            // E.g. closedFrom 0.8, out 2, one second after closing: smooth(0.5) = 0.5, so the
            // weight is 0.4.
            return closedFrom * (1.0 - smooth(span(now - closedAt, out)));
        }
        return smooth(span(now - openedAt, in));
    }

    private static double span(double t, double length) {
        // A zero or negative length reaches the end at once.
        return length <= 0.0 ? 1.0 : t / length;
    }

    /**
     * Smoothstep over {@code t} clamped to [0, 1], with a zero first derivative at each end.
     */
    public static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
