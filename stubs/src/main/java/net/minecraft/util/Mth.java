/* Stand-in for Minecraft 1.21.1's net.minecraft.util.Mth: real scalar math helpers (clamp, lerp, floor, wrapDegrees, sin/cos ...). */
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;

    private Mth() {
    }

    /**
     * Exact Math.sin here, and Math.cos below, while vanilla Mth.sin and Mth.cos look values up in
     * a precomputed table, so results can differ slightly from the game's.
     */
    public static float sin(final float v) { return (float) Math.sin(v); }
    public static float cos(final float v) { return (float) Math.cos(v); }
    public static float sqrt(final float v) { return (float) Math.sqrt(v); }

    public static int floor(final float v) { return (int) Math.floor(v); }
    public static int floor(final double v) { return (int) Math.floor(v); }
    public static long lfloor(final double v) { return (long) Math.floor(v); }
    public static int ceil(final float v) { return (int) Math.ceil(v); }
    public static int ceil(final double v) { return (int) Math.ceil(v); }

    public static int clamp(final int v, final int lo, final int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(final long v, final long lo, final long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(final float v, final float lo, final float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(final double v, final double lo, final double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float lerp(final float t, final float a, final float b) { return a + t * (b - a); }
    public static double lerp(final double t, final double a, final double b) { return a + t * (b - a); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(final float t, final float a, final float b) { return a + t * wrapDegrees(b - a); }

    public static int wrapDegrees(final int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(final float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(final double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
