/*
 * Turns JSON into records for a vehicle's dash: gauge dials, bitmap fonts, and screens of drawable
 * elements. gauges() lays each given dial over its T15 default, fonts() builds a name-to-Font map,
 * and screens() reads each screen. Each screen element goes through element(), which has base()
 * read the bare element and then wraps it in a Layer when a condition or an animation applies. Bad
 * input fails at once with an IllegalArgumentException whose message shows the shape it expects.
 * Dial.angle and Anim.at are the runtime parts that turn a live value or elapsed seconds into an
 * angle or a ramp value.
 */
package com.ixrebex.vettura.vehicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Readers for a vehicle's dash: the gauges its hands turn over, the fonts
 * it draws with, and the screens it shows.
 */
public final class VehicleScreens {
    /**
     * Holds only static readers and nested records, so it is never instantiated.
     */
    private VehicleScreens() {}

    // ── Dial ────────────────────────────────────────────────────────────────

    /**
     * One gauge: the range its hand crosses, and the turn to cross it.
     * {@code marks}, when set, are {@code [value, degrees]} pairs with rising
     * values; between them the angle is interpolated linearly.
     */
    public record Dial(float min, float max, float sweep, float[] axis,
            @Nullable float[] marks) {
        /** The default turning axis. */
        public static final float[] FACING = {0f, 0f, -1f};

        /**
         * No marks, so angle() maps min..max linearly onto the sweep about the default FACING
         * axis.
         */
        public Dial(float min, float max, float sweep) {
            this(min, max, sweep, FACING, null);
        }

        /**
         * Same linear mapping as the three-argument form, but about a given axis.
         */
        public Dial(float min, float max, float sweep, float[] axis) {
            this(min, max, sweep, axis, null);
        }

        /** Radians at {@code value}. */
        public float angle(float value) {
            // Without marks the value becomes a fraction of the range, clamped to 0..1.02, so the
            // hand can pass full scale by 2% of the sweep but never goes below its start. Example
            // with min 0, max 5000, sweep 270: 2500 gives 0.5, so 135°; 6000 gives 1.2, which is
            // clamped to 1.02, so 275.4°.
            if (marks == null) {
                return Math.max(0f, Math.min(1.02f, (value - min) / (max - min))) * (float) Math.toRadians(sweep);
            }
            // Index of the last mark's value; dial() always builds marks with four or more floats,
            // so last is 2 or more.
            int last = marks.length - 2;
            // At or below the first mark the hand rests at the first mark's angle, with no
            // undershoot.
            if (value <= marks[0]) {
                return (float) Math.toRadians(marks[1]);
            }
            // Walks pairs to the first mark whose value is not below the input, but stops at the
            // final segment so that larger values extrapolate along it.
            int i = 2;
            while (i < last && value > marks[i]) {
                i += 2;
            }
            float v0 = marks[i - 2], a0 = marks[i - 1], v1 = marks[i], a1 = marks[i + 1];
            // Example with marks [0,0, 100,90, 200,270] and value 150: the loop stops at i=4, so
            // 90 + 0.5·180 = 180°. The result is then capped at the last angle plus 2% of (last
            // angle − first angle), here 270 + 5.4 = 275.4°.
            float a = a0 + (value - v0) / (v1 - v0) * (a1 - a0);
            // A little past the last mark, and no further.
            return (float) Math.toRadians(Math.min(a, marks[last + 1] + 0.02f * (marks[last + 1] - marks[1])));
        }

        /** The marks, or {@code null}. */
        public @Nullable float[] marks() {
            return marks;
        }
    }

    /** The instruments. {@link #T15} is the default. */
    public record Gauges(Dial tach, Dial speedo, Dial fuel, Dial temp) {
        /**
         * Defaults used by gauges() for any dial the JSON leaves out; all four turn about FACING
         * with no marks, and fuel reads as a 0..1 fraction.
         */
        public static final Gauges T15 = new Gauges(
            new Dial(0f, 5000f, 270f),   // rpm
            new Dial(0f, 180f, 270f),
            new Dial(0f, 1f, 120f),      // empty to full
            new Dial(40f, 120f, 120f));
    }

    // ── Font ────────────────────────────────────────────────────────────────

    /** A typeface: one image, and a glyph per character on it. */
    public record Font(ResourceLocation image, int width, int height,
            float lineHeight, Map<Character, float[]> glyphs) {}

    // ── Screen ──────────────────────────────────────────────────────────────

    /** A thing on the screen. */
    public sealed interface Element
            permits Needle, Text, Cells, Picture, Camera, Path, Layer {}

    /**
     * An image, or a flat colour, moved along keyed positions: {@code value},
     * fitted over {@code from} to {@code to}, picks a point along {@code keys}
     * ({@code [t, x, y, angle, scale]} each). {@code yValue}, when set, also
     * slides it vertically between {@code y0} and {@code y1}, fitted over
     * {@code yFrom} to {@code yTo}.
     */
    public record Path(String value, float from, float to, @Nullable ResourceLocation image, float w, float h, int color, float[] keys,
            @Nullable String yValue, float yFrom, float yTo, float y0, float y1) implements Element {
        /** null: no image. */
        public @Nullable ResourceLocation image() { return image; }

        /** null: no vertical motion. */
        public @Nullable String yValue() { return yValue; }
    }

    /**
     * How an element arrives. {@code since} names the instant the seconds run
     * from: wake (the default), start, stop or sleep. {@code alpha} and
     * {@code reveal} are {@code [seconds, value]} ramps from that instant.
     */
    public record Anim(String since, @Nullable float[] alpha, @Nullable float[] reveal) {
        /** Linear interpolation through [seconds, value] keys; {@code none} when there are none. */
        public static float at(@Nullable float[] keys, float s, float none) {
            // Returns the default when there are no keys; keys() always gives at least one
            // [seconds, value] pair otherwise.
            if (keys == null) return none;
            // Before the first stop the first value is held.
            if (s <= keys[0]) return keys[1];
            for (int i = 2; i < keys.length; i += 2) {
                if (s <= keys[i]) {
                    // Interpolates between the stop just before s and the first stop at or after
                    // it. keys() allows equal seconds, so the divisor is kept at least 1e-6.
                    // Example with [0,0, 0.5,1] and s = 0.25: 0 + 1·0.25/0.5 = 0.5.
                    return keys[i - 1] + (keys[i + 1] - keys[i - 1])
                        * (s - keys[i - 2]) / Math.max(1e-6f, keys[i] - keys[i - 2]);
                }
            }
            // Past the last stop the last value is held.
            return keys[keys.length - 1];
        }

        /** null: no alpha ramp. */
        public @Nullable float[] alpha() {
            return alpha;
        }

        /** null: no reveal ramp. */
        public @Nullable float[] reveal() {
            return reveal;
        }
    }

    /** An element shown only while {@code when} holds, and/or animated by {@code anim}. */
    public record Layer(Element inner, @Nullable String when, @Nullable Anim anim) implements Element {
        /** null: shown whatever else. */
        public @Nullable String when() {
            return when;
        }

        /** null: not animated. */
        public @Nullable Anim anim() {
            return anim;
        }
    }

    /** A hand that turns about a pivot. */
    public record Needle(String value, float px, float py, float from, float to,
            float a0, float a1, float r0, float r1, float w0, float w1, int color) implements Element {}

    /** A reading drawn as text, with {@code decimals} places. */
    public record Text(String value, float x, float y, float size, int align,
            int color, @Nullable String font, int decimals) implements Element {
        /** null: the default font. */
        public @Nullable String font() {
            return font;
        }
    }

    /**
     * An indicator lamp, or a row of {@code count} of them at pitch
     * {@code dx}/{@code dy}. {@code on} is one colour, or one for each cell;
     * {@code from}/{@code to}, when both set, fit the value first.
     */
    public record Cells(String value, int count, float x, float y, float dx, float dy, float w, float h,
            int[] on, int off, float from, float to) implements Element {
        /** The colour for lamp {@code i}. */
        public int on(int i) {
            // A single colour is shared by every lamp; otherwise base() has ensured one colour per
            // lamp, so i must lie in 0..count-1.
            return on[on.length == 1 ? 0 : i];
        }
    }

    /** An image on the screen. */
    public record Picture(ResourceLocation image, float x, float y, float w, float h,
            @Nullable String when) implements Element {
        /** null: no condition of its own. */
        public @Nullable String when() {
            return when;
        }
    }

    /** A live camera view. */
    public record Camera(float x, float y, float w, float h, float[] position, float[] direction,
            float fov, float near, boolean flip) implements Element {}

    // ── Screen ──────────────────────────────────────────────────────────────

    /** Where the face is, and what is drawn on it. */
    public record Screen(float[] tl, float[] tr, float[] bl, float width, float height,
            @Nullable ResourceLocation background, List<Element> elements,
            boolean onWheel, boolean analog, boolean wakeDriver, float linger) {
        /** null: no background. */
        public @Nullable ResourceLocation background() {
            return background;
        }
    }

    // ── Readers ─────────────────────────────────────────────────────────────

    public static Gauges gauges(JsonObject json) {
        // Each dial falls back to its T15 counterpart when its key is absent.
        Gauges t = Gauges.T15;
        return new Gauges(
            dial(json, "tach", t.tach()),
            dial(json, "speedo", t.speedo()),
            dial(json, "fuel", t.fuel()),
            dial(json, "temp", t.temp()));
    }

    private static Dial dial(JsonObject json, String key, Dial d) {
        // An absent key keeps the default dial whole, axis included.
        if (!json.has(key)) return d;
        JsonObject o = json.getAsJsonObject(key);
        // The default's axis unless one is given, normalised.
        float[] axis = d.axis();
        // A given axis must have exactly three components and is scaled to unit length; for
        // example [0,0,2] becomes [0,0,1].
        if (o.has("axis")) {
            JsonArray a = o.getAsJsonArray("axis");
            if (a.size() != 3) throw new IllegalArgumentException(key + ".axis: [x, y, z]");
            float x = a.get(0).getAsFloat(), y = a.get(1).getAsFloat(), z = a.get(2).getAsFloat();
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // The negated test rejects NaN lengths as well as near-zero ones.
            if (!(len > 1e-6f)) throw new IllegalArgumentException(key + ".axis: not a direction");
            axis = new float[] {x / len, y / len, z / len};
        }
        // [value, degrees] marks, values rising.
        if (o.has("marks")) {
            JsonArray a = o.getAsJsonArray("marks");
            // Two or more marks are needed so that angle() always has a segment to interpolate on.
            if (a.size() < 2) throw new IllegalArgumentException(key + ".marks: two or more [value, degrees]");
            // The marks are flattened as [v0, a0, v1, a1, ...], the layout angle() indexes by
            // twos.
            float[] m = new float[a.size() * 2];
            for (int i = 0; i < a.size(); i++) {
                JsonArray p = a.get(i).getAsJsonArray();
                if (p.size() != 2) throw new IllegalArgumentException(key + ".marks[" + i + "]: [value, degrees]");
                m[2 * i] = p.get(0).getAsFloat();
                m[2 * i + 1] = p.get(1).getAsFloat();
                // Values must rise strictly, which keeps v1 − v0 nonzero in angle(); the negated
                // test also rejects NaN.
                if (i > 0 && !(m[2 * i] > m[2 * i - 2])) {
                    throw new IllegalArgumentException(key + ".marks: values must rise");
                }
            }
            // With marks, min and max are the first and last values and sweep is the last mark's
            // degrees; any min, max or sweep keys in the same object are ignored.
            return new Dial(m[0], m[m.length - 2], m[m.length - 1], axis, m);
        }
        // Without marks, each of min, max and sweep overrides its default on its own; for example
        // {"max": 8000} keeps min 0 and a 270° sweep.
        return new Dial(f(o, "min", d.min()), f(o, "max", d.max()), f(o, "sweep", d.sweep()), axis);
    }

    /** {@code {name: {image, size, lineHeight, glyphs}}}. */
    public static Map<String, Font> fonts(JsonObject json) {
        Map<String, Font> out = new HashMap<>();
        // Each entry key is a font name, the name a Text element's font refers to.
        for (var e : json.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            // size is a required [width, height] of integers.
            JsonArray size = o.getAsJsonArray("size");
            Map<Character, float[]> glyphs = new HashMap<>();
            for (var g : o.getAsJsonObject("glyphs").entrySet()) {
                JsonArray a = g.getValue().getAsJsonArray();
                // Every glyph holds exactly seven floats: missing trailing entries stay 0 and any
                // beyond seven are ignored.
                float[] v = new float[7];
                for (int i = 0; i < Math.min(7, a.size()); i++) v[i] = a.get(i).getAsFloat();
                // Only the key's first character is used, so a later key with the same first
                // character replaces an earlier glyph.
                glyphs.put(g.getKey().charAt(0), v);
            }
            // The image is a required namespace:path id; lineHeight defaults to 32.
            out.put(e.getKey(), new Font(id(o.get("image")), size.get(0).getAsInt(),
                size.get(1).getAsInt(), f(o, "lineHeight", 32f), glyphs));
        }
        return out;
    }

    /** An array of screens. */
    public static List<Screen> screens(JsonArray json) {
        List<Screen> out = new ArrayList<>();
        for (JsonElement s : json) {
            JsonObject o = s.getAsJsonObject();
            // corners and size are required on every screen.
            JsonObject c = o.getAsJsonObject("corners");
            JsonArray size = o.getAsJsonArray("size");
            List<Element> elements = new ArrayList<>();
            if (o.has("elements")) {
                // Elements are read and kept in the order the JSON lists them.
                for (JsonElement e : o.getAsJsonArray("elements")) elements.add(element(e.getAsJsonObject()));
            }
            boolean onWheel = false;
            if (o.has("follow")) {
                // Any follow value other than "steering" is rejected; when it is present, onWheel
                // becomes true.
                if (!o.get("follow").getAsString().equals("steering")) {
                    throw new IllegalArgumentException("screen \"follow\": only \"steering\" (the steering wheel)");
                }
                onWheel = true;
            }
            boolean wakeDriver = false;
            if (o.has("wake")) {
                // wake accepts only "driver"; it sets wakeDriver, which is otherwise false.
                if (!o.get("wake").getAsString().equals("driver")) {
                    throw new IllegalArgumentException("screen \"wake\": only \"driver\" (lit while the driver's seat is taken)");
                }
                wakeDriver = true;
            }
            float linger = f(o, "linger", 0f);
            // linger defaults to 0 seconds and must lie in 0..10 inclusive.
            if (linger < 0f || linger > 10f) {
                throw new IllegalArgumentException("screen \"linger\": 0 to 10 seconds");
            }
            // The face is placed by three corner points: top-left, top-right and bottom-left. The
            // element list is stored as an unmodifiable copy, and analog is true only when present
            // and true.
            out.add(new Screen(
                v3(c.get("tl")), v3(c.get("tr")), v3(c.get("bl")),
                size.get(0).getAsFloat(), size.get(1).getAsFloat(),
                o.has("background") ? id(o.get("background")) : null,
                List.copyOf(elements), onWheel, o.has("analog") && o.get("analog").getAsBoolean(),
                wakeDriver, linger));
        }
        return out;
    }

    /** An element, wrapped in a Layer when it has a condition or an animation. */
    private static Element element(JsonObject e) {
        // The bare element is read first, so a bad type or field fails before when or anim are
        // checked.
        Element base = base(e);
        String when = e.has("when") ? e.get("when").getAsString() : null;
        // A picture carries a plain (not negated) condition itself.
        boolean ownWhen = base instanceof Picture && when != null && !when.startsWith("!");
        Anim anim = null;
        if (e.has("anim")) {
            JsonObject a = e.getAsJsonObject("anim");
            // since defaults to "wake" and must match one of the four words as a whole.
            String since = a.has("since") ? a.get("since").getAsString() : "wake";
            if (!since.matches("wake|start|stop|sleep")) {
                throw new IllegalArgumentException("screen anim \"since\": wake, start, stop or sleep");
            }
            // alpha and reveal are each optional. An anim object with neither still makes an Anim,
            // and so still yields a Layer.
            anim = new Anim(since, keys(a, "alpha"), keys(a, "reveal"));
        }
        // The bare element is returned when there is nothing to wrap.
        if (anim == null && (when == null || ownWhen)) return base;
        // A Picture that owns its condition leaves the Layer's when null, so the test is not
        // applied twice.
        return new Layer(base, ownWhen ? null : when, anim);
    }

    /** [seconds, value, ...] stops, in order; {@code null} when absent. */
    private static @Nullable float[] keys(JsonObject o, String k) {
        // An absent ramp is null, which Anim.at treats as "use the default".
        if (!o.has(k)) return null;
        JsonArray a = o.getAsJsonArray(k);
        // At least one stop is needed, because Anim.at reads keys[0] and keys[1] unguarded.
        if (a.size() < 1) {
            throw new IllegalArgumentException("screen anim \"" + k + "\": one or more [seconds, value]");
        }
        float[] out = new float[a.size() * 2];
        for (int i = 0; i < a.size(); i++) {
            JsonArray p = a.get(i).getAsJsonArray();
            out[2 * i] = p.get(0).getAsFloat();
            out[2 * i + 1] = p.get(1).getAsFloat();
            // Seconds may repeat but must not fall, which is why Anim.at guards its divisor.
            if (i > 0 && out[2 * i] < out[2 * i - 2]) {
                throw new IllegalArgumentException("screen anim \"" + k + "\": seconds must rise");
            }
        }
        return out;
    }

    private static Element base(JsonObject e) {
        // type is required. at defaults to the origin, and colour defaults to white as 24-bit RGB
        // without alpha.
        String type = e.get("type").getAsString();
        String value = e.has("value") ? e.get("value").getAsString() : "";
        float[] at = e.has("at") ? v2(e.get("at")) : new float[2];
        int color = e.has("color") ? colour(e.get("color")) : 0xFFFFFF;
        return switch (type) {
            case "needle" -> {
                float[] p = v2(e.get("pivot"));
                // angles and radius are required pairs: start and end angle, inner and outer
                // radius.
                float[] ang = v2(e.get("angles"));
                float[] r = v2(e.get("radius"));
                // width defaults to [6, 4] for its two ends.
                float[] w = e.has("width") ? v2(e.get("width")) : new float[] {6f, 4f};
                // from and to default to 0..1; the needle stores them as given.
                yield new Needle(value, p[0], p[1], f(e, "from", 0f), f(e, "to", 1f),
                    ang[0], ang[1], r[0], r[1], w[0], w[1], color);
            }
            case "text" -> {
                String align = e.has("align") ? e.get("align").getAsString() : "left";
                int decimals = e.has("decimals") ? e.get("decimals").getAsInt() : 0;
                // decimals defaults to 0 and is limited to 0..3.
                if (decimals < 0 || decimals > 3) {
                    throw new IllegalArgumentException("screen text \"decimals\": 0 to 3");
                }
                // size defaults to 32. Align "center" maps to 1 and "right" to 2; any other word
                // quietly becomes 0 (left). A null font means the default font.
                yield new Text(value, at[0], at[1], f(e, "size", 32f),
                    align.equals("center") ? 1 : align.equals("right") ? 2 : 0, color,
                    e.has("font") ? e.get("font").getAsString() : null, decimals);
            }
            case "cells" -> {
                float[] step = v2(e.get("step"));
                float[] cell = v2(e.get("cell"));
                // count, step and cell are all required.
                int count = e.get("count").getAsInt();
                // "on": one colour, or one for each cell
                int[] on = {0xFFFFFF};
                // An array of colours must hold exactly count entries; a single string gives one
                // colour for every lamp.
                if (e.has("on") && e.get("on").isJsonArray()) {
                    JsonArray a = e.getAsJsonArray("on");
                    if (a.size() != count) {
                        throw new IllegalArgumentException("screen cells \"on\": one colour, or a list of "
                            + count + " (one a cell)");
                    }
                    on = new int[count];
                    for (int i = 0; i < count; i++) on[i] = colour(a.get(i));
                } else if (e.has("on")) {
                    on[0] = colour(e.get("on"));
                }
                // "from" and "to": both or neither, and not the same.
                if (e.has("from") != e.has("to") || (e.has("to") && f(e, "to", 0f) == f(e, "from", 0f))) {
                    // from without to, or from and to equal (for example 5 and 5), is rejected.
                    throw new IllegalArgumentException("screen cells \"from\" and \"to\": both, and not the same");
                }
                // When absent, from and to are NaN, which marks a cell row whose value is not
                // fitted. off defaults to 0x303030.
                yield new Cells(value, count, at[0], at[1], step[0], step[1], cell[0], cell[1], on,
                    e.has("off") ? colour(e.get("off")) : 0x303030,
                    f(e, "from", Float.NaN), f(e, "to", Float.NaN));
            }
            case "image" -> {
                // size is a required [w, h].
                float[] size = v2(e.get("size"));
                // A negated condition is left to the wrapping Layer.
                String when = e.has("when") ? e.get("when").getAsString() : null;
                // Only a plain condition is kept here; a negated or absent one becomes null,
                // matching the ownWhen test in element().
                yield new Picture(id(e.get("image")), at[0], at[1], size[0], size[1],
                    when == null || when.startsWith("!") ? null : when);
            }
            case "camera" -> {
                float[] size = v2(e.get("size"));
                // direction defaults to +Z and is scaled to unit length before it is stored.
                float[] d = e.has("direction") ? v3(e.get("direction")) : new float[] {0f, 0f, 1f};
                float dl = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                // A zero or NaN length is rejected, since it cannot be scaled to a unit vector.
                if (!(dl > 1e-6f)) {
                    throw new IllegalArgumentException("screen camera \"direction\": not a direction");
                }
                // fov defaults to 70 degrees and near to 0.1 blocks, and both are range-checked
                // below.
                float fov = f(e, "fov", 70f);
                float near = f(e, "near", 0.1f);
                if (fov < 10f || fov > 170f) {
                    throw new IllegalArgumentException("screen camera \"fov\": 10 to 170 degrees");
                }
                if (near < 0.02f || near > 4f) {
                    throw new IllegalArgumentException("screen camera \"near\": 0.02 to 4 blocks");
                }
                // The negated test rejects NaN sizes as well as zero or negative ones.
                if (!(size[0] > 0f && size[1] > 0f)) {
                    throw new IllegalArgumentException("screen camera \"size\": [w, h], both above 0");
                }
                // position is required. flip is true unless "flip": false is given.
                yield new Camera(at[0], at[1], size[0], size[1], v3(e.get("position")),
                    new float[] {d[0] / dl, d[1] / dl, d[2] / dl}, fov, near,
                    !e.has("flip") || e.get("flip").getAsBoolean());
            }
            case "path" -> {
                float[] size = v2(e.get("size"));
                // [t, x, y, angle, scale?], rising in t.
                JsonArray k = e.getAsJsonArray("keys");
                // Gson returns null for an absent member here, so a missing keys array and one
                // with fewer than two keys fail alike.
                if (k == null || k.size() < 2) {
                    throw new IllegalArgumentException("screen path \"keys\": two or more [t, x, y, angle, scale]");
                }
                // Keys are flattened at a stride of five: t, x, y, angle, scale. A key with four
                // numbers gets scale 1, so [0.5, 10, 20, 45] becomes [0.5, 10, 20, 45, 1].
                float[] keys = new float[k.size() * 5];
                for (int i = 0; i < k.size(); i++) {
                    JsonArray p = k.get(i).getAsJsonArray();
                    if (p.size() < 4) {
                        throw new IllegalArgumentException("screen path \"keys\"[" + i + "]: [t, x, y, angle, scale?]");
                    }
                    for (int j = 0; j < 4; j++) keys[5 * i + j] = p.get(j).getAsFloat();
                    keys[5 * i + 4] = p.size() > 4 ? p.get(4).getAsFloat() : 1f;
                    // t must rise strictly, so no two keys share a time.
                    if (i > 0 && keys[5 * i] <= keys[5 * i - 5]) {
                        throw new IllegalArgumentException("screen path \"keys\": t must rise");
                    }
                }
                // from defaults to 0 and to to 1; equal values are rejected so that the fitting
                // range is never empty.
                if (f(e, "to", 1f) == f(e, "from", 0f)) {
                    throw new IllegalArgumentException("screen path \"from\" and \"to\": not the same");
                }
                // Optional vertical motion.
                String yValue = null; float yFrom = 0f, yTo = 1f; float y0 = 0f, y1 = 0f;
                // offsetY needs a value and a px pair [y0, y1]; from and to default to 0..1 and
                // must differ.
                if (e.has("offsetY")) {
                    JsonObject y = e.getAsJsonObject("offsetY");
                    yValue = y.get("value").getAsString();
                    yFrom = f(y, "from", 0f);
                    yTo = f(y, "to", 1f);
                    float[] px = v2(y.get("px"));
                    y0 = px[0]; y1 = px[1];
                    if (yFrom == yTo) {
                        throw new IllegalArgumentException("screen path \"offsetY\" \"from\" and \"to\": not the same");
                    }
                }
                // With no image, the path draws a flat colour of size w by h.
                yield new Path(value, f(e, "from", 0f), f(e, "to", 1f),
                    e.has("image") ? id(e.get("image")) : null, size[0], size[1], color, keys,
                    yValue, yFrom, yTo, y0, y1);
            }
            // Any other type is rejected, and the message lists the six accepted ones.
            default -> throw new IllegalArgumentException("screen element type \"" + type
                + "\": needle, text, cells, image, camera or path");
        };
    }

    // ── json ────────────────────────────────────────────────────────────────

    private static float f(JsonObject o, String k, float d) {
        // An absent key gives the default; a present key that is not a number makes Gson throw.
        return o.has(k) ? o.get(k).getAsFloat() : d;
    }

    /**
     * Reads the first two entries and ignores any more; a shorter array makes Gson throw.
     */
    private static float[] v2(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat()};
    }

    /**
     * Same as v2 for three entries, as used for corners, camera position and direction.
     */
    private static float[] v3(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static ResourceLocation id(JsonElement e) {
        // tryParse returns null for a malformed id, which is turned into an
        // IllegalArgumentException naming the string.
        ResourceLocation rl = ResourceLocation.tryParse(e.getAsString());
        if (rl == null) throw new IllegalArgumentException("\"" + e.getAsString() + "\": not a namespace:path id");
        return rl;
    }

    private static int colour(JsonElement e) {
        String s = e.getAsString();
        // Only '#' followed by exactly six hex digits is accepted, with no alpha. For example
        // "#FF8000" gives 0xFF8000, which is 16744448.
        if (!s.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("colour \"" + s + "\": #rrggbb");
        }
        return Integer.parseInt(s.substring(1), 16);
    }
}
