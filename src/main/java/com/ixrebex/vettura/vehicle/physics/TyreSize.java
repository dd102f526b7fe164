/*
 * Parses a sidewall size string into metric width, aspect fraction and rim diameter. It tries the
 * metric pattern first and the flotation pattern second, then rejects values outside set ranges,
 * so every value built by `parse` lies within them. `radius` and `sidewall` are derived from the
 * three numbers.
 */
package com.ixrebex.vettura.vehicle.physics;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tyre size as the sidewall spells it out: {@code "245/35R19"}, {@code "LT265/70R17"},
 * {@code "315/80R22.5"}, {@code "120/70ZR17"}, or the flotation form {@code "31x10.50R15"}.
 *
 * <p>{@code width} is the section width in metres, {@code aspect} the sidewall height as a fraction
 * of the width, {@code rim} the rim diameter in metres and {@code text} the normalised size.
 */
public record TyreSize(double width, double aspect, double rim, String text) {

    private static final double INCH = 0.0254;

    /** Metric sizes, with an optional P, LT, ST or T prefix: {@code "245/35R19"}. */
    private static final Pattern METRIC =
            Pattern.compile("(?:P|LT|ST|T)?(\\d{2,3})/(\\d{2,3})\\s*(?:[A-Z]{0,2}R|-|B|D)\\s*(\\d{1,2}(?:\\.\\d)?)");

    /** US flotation, in inches throughout: {@code "31x10.50R15"}. */
    private static final Pattern FLOTATION =
            Pattern.compile("(?:LT)?(\\d{2}(?:\\.\\d{1,2})?)\\s*[Xx]\\s*(\\d{1,2}(?:\\.\\d{1,2})?)\\s*(?:[A-Z]{0,2}R|-|B)\\s*(\\d{1,2}(?:\\.\\d)?)");

    /** Tyre radius, metres: half the rim plus the sidewall. */
    public double radius() {
        // For 245/35R19: 0.4826 / 2 + 0.245 · 0.35 ≈ 0.2413 + 0.0858 = 0.3271 m.
        return rim / 2.0 + width * aspect;
    }

    /** Sidewall height, metres. */
    public double sidewall() {
        return width * aspect;
    }

    /**
     * @throws IllegalArgumentException when the string is not a tyre size, or its width, aspect or
     *         rim is out of range.
     */
    public static TyreSize parse(String s) {
        // Upper-casing lets lowercase input match, and the stored text keeps this normalised form.
        String t = s.trim().toUpperCase(Locale.ROOT);
        double w, a, r;

        Matcher m = METRIC.matcher(t);
        // `matches` requires the whole trimmed string to fit the pattern. Width is in millimetres,
        // aspect in percent and rim in inches.
        if (m.matches()) {
            w = Integer.parseInt(m.group(1)) / 1000.0;
            a = Integer.parseInt(m.group(2)) / 100.0;
            r = Double.parseDouble(m.group(3)) * INCH;
        } else if ((m = FLOTATION.matcher(t)).matches()) {
            // For 31x10.50R15: d = 0.7874, w = 0.2667 and r = 0.381, so a = (0.7874 − 0.381) / 2 /
            // 0.2667 ≈ 0.76.
            double d = Double.parseDouble(m.group(1)) * INCH;
            w = Double.parseDouble(m.group(2)) * INCH;
            r = Double.parseDouble(m.group(3)) * INCH;
            // diameter = rim + 2·sidewall, so the aspect falls out rather than being marked
            a = (d - r) / 2 / w;
        } else {
            throw new IllegalArgumentException("\"" + s + "\" is not a tyre size as on its sidewall "
                    + "(245/35R19, LT265/70R17, 315/80R22.5, 120/70ZR17, 31x10.50R15)");
        }

        if (w < 0.05 || w > 0.80)
            throw new IllegalArgumentException("\"" + s + "\": a width of 50 to 800 mm");
        if (a < 0.20 || a > 1.20)
            throw new IllegalArgumentException("\"" + s + "\": a sidewall 20 to 120 % of the width");
        // 0.2032 m is 8 inches and 0.762 m is 30 inches.
        if (r < 0.2032 || r > 0.762)
            throw new IllegalArgumentException("\"" + s + "\": a rim of 8 to 30 inches");

        return new TyreSize(w, a, r, t);
    }
}
