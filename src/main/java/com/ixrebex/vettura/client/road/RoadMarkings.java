/*
 * Collects the road markings from the resource packs each time the block atlas is stitched, and
 * hands each one to the atlas as a sprite. register hooks a sprite source type onto the bus. When
 * the atlas runs that source, Source.run clears earlier results, lists every picture under
 * textures/markings, reads any json beside it and queues one deferred supplier per picture. Each
 * supplier calls load, which checks the picture, finds its paint columns, dash and brightness,
 * builds an outline with bars or triangles and grow, may bleed it with flood, and records a Def in
 * DEFS. Contents rebuilds the mip levels with cover, and def, all and rejected give null or empty
 * results until a stitch has filled them.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.Vettura;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Every road marking, read from its picture when the block atlas is stitched. Nothing else
 * lists them: a picture under <code>textures/markings/</code> is a marking.
 *
 * <ul>
 *   <li><code>line/*.png</code> Paint laid along a road.</li>
 *   <li><code>stamp/*.png</code> A picture stamped once.</li>
 * </ul>
 *
 * <p>A picture may have a <code>.json</code> beside it with <code>pixelsPerBlock</code>,
 * <code>offsetAlong</code>, <code>hidden</code> and, for a stamp, <code>polygons</code> (x, y
 * pairs in pixels) that outline it. The outline of a line is read out of its paint.
 */
public final class RoadMarkings {
    /** How many pixels of a picture span one block, unless its json says otherwise. */
    public static final int PIXELS_PER_BLOCK = 32;

    /** How far an outline is grown for its edge, in blocks. */
    public static final double EDGE = 0.045;

    /**
     * One picture and how to lay it.
     *
     * @param sprite      the atlas sprite, <code>markings/&lt;path&gt;</code>
     * @param line        {@code true} for paint laid along a road; {@code false} for a stamp
     * @param width       the picture's width in blocks
     * @param length      the picture's height in blocks
     * @param u0          where its paint starts, as a share of the picture's width
     * @param u1          where its paint ends
     * @param offsetAlong how far it is laid along, from its json
     * @param shapes      for a line, each painted bar as a rectangle; for a stamp, the triangles
     *                    of its polygons; points as shares of the picture. {@code null} when
     *                    there is no outline.
     * @param edge        each shape grown outward by {@link #EDGE}, or {@code null}
     * @param hidden      from its json
     * @param light       whether the paint is light on average
     * @param dashMid     for a line, the centre of its first run of painted rows as a share of
     *                    the picture's height; 0.5 when the paint runs the whole height
     * @param dashLen     the length of that run in blocks; the whole length when the paint runs
     *                    the whole height
     */
    public record Def(
            ResourceLocation sprite, boolean line, double width, double length,
            double u0, double u1, double offsetAlong, @Nullable List<double[]> shapes,
            @Nullable List<double[]> edge, boolean hidden, boolean light, double dashMid,
            double dashLen) {

        /** Solid rather than dashed. */
        public boolean solid() { return dashLen >= length - 1e-6; }
    }

    /** The contrast sprite, from <code>markings/contrast.png</code>. */
    private static final ResourceLocation CONTRAST =
            ResourceLocation.fromNamespaceAndPath("vettura", "markings/contrast");

    /** The contrast sprite, or null if it is missing from the atlas. */
    public static @Nullable TextureAtlasSprite contrast() {
        // getSprite gives back the atlas's missing-texture sprite for a name it lacks, so the
        // result is checked by its name rather than for null; sprite below does the same.
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(CONTRAST);
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }

    /**
     * Keyed by the id string, namespace and path; cleared by run and refilled by load on each
     * stitch. It is a concurrent map, so load can write it from the atlas's suppliers while def
     * and all read it.
     */
    private static final Map<String, Def> DEFS = new ConcurrentHashMap<>();
    /**
     * Entries read "id: why" and are appended by reject; rejected() hands out a copy, so callers
     * get a snapshot that later stitches do not change.
     */
    private static final List<String> REJECTED = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the listener in register and returned by Source.type(), so it stays null until
     * RegisterSpriteSourceTypesEvent has fired on the bus given to register.
     */
    private static SpriteSourceType type;

    private RoadMarkings() {}

    /** Registers the markings sprite source type on the given bus. */
    public static void register(IEventBus bus) {
        // The event's register call returns the new type, which is kept for Source.type(); since
        // the codec holds no fields, an atlas entry of this type needs only its type id.
        bus.addListener(RegisterSpriteSourceTypesEvent.class,
                e -> type = e.register(Vettura.id("markings"), Source.CODEC));
    }

    /** The definition of a marking, or null if no picture defines it. */
    public static @Nullable Def def(String id) { return DEFS.get(id); }

    /** Every marking brought in, keyed by its id (namespace and path under textures/markings). */
    public static Map<String, Def> all() { return Collections.unmodifiableMap(DEFS); }

    /** The pictures that were rejected in whole or in part, each with why. */
    public static List<String> rejected() { return List.copyOf(REJECTED); }

    /** The sprite a marking is painted with, or null if the atlas lacks it. */
    public static @Nullable TextureAtlasSprite sprite(Def d) {
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(d.sprite());
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }

    /** The sprite source that reads every marking picture. */
    private enum Source implements SpriteSource {
        /**
         * One instance serves every atlas entry: the source takes no settings, and MapCodec.unit
         * always decodes to it.
         */
        INSTANCE;
        static final MapCodec<Source> CODEC = MapCodec.unit(INSTANCE);

        @Override
        public void run(ResourceManager resources, Output out) {
            // Each stitch starts over, so a picture removed from the packs leaves no Def behind
            // and old rejections are dropped.
            DEFS.clear();
            REJECTED.clear();
            // Ids come back as the path under textures/markings without .png;
            // textures/markings/line/x.png gives line/x.
            FileToIdConverter files = new FileToIdConverter("textures/markings", ".png");
            files.listMatchingResources(resources).forEach((file, res) -> {
                ResourceLocation id = files.fileToId(file);
                String path = id.getPath();
                // Pictures ending in _n, _s or _e are skipped.
                if (path.endsWith("_n") || path.endsWith("_s") || path.endsWith("_e")) return;
                boolean line = path.startsWith("line/");
                // The contrast picture is added as a plain sprite, not as a marking.
                if (path.equals("contrast")) {
                    // It gets no Def, so def never returns it; contrast() finds it under
                    // markings/contrast.
                    out.add(id.withPrefix("markings/"), res);
                    return;
                }
                // Any other picture, including a top-level one other than contrast, is logged and
                // left out of the atlas altogether.
                if (!line && !path.startsWith("stamp/")) {
                    reject(id, "not under markings/line/ or markings/stamp/");
                    return;
                }
                // Defaults, kept when there is no json or a key is absent.
                int ppb = PIXELS_PER_BLOCK;
                double offsetAlong = 0;
                boolean hide = false;
                @Nullable List<double[]> polygons = null;
                ResourceLocation meta = ResourceLocation.fromNamespaceAndPath(
                        id.getNamespace(), "textures/markings/" + path + ".json");
                Optional<Resource> json = resources.getResource(meta);
                if (json.isPresent()) {
                    try (Reader r = new InputStreamReader(json.get().open(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        if (o.has("pixelsPerBlock")) {
                            // Clamped to 4..256, so 2 becomes 4 and 1000 becomes 256; a value that
                            // is not a number throws and rejects the json.
                            ppb = Math.max(4, Math.min(256, o.get("pixelsPerBlock").getAsInt()));
                        }
                        if (o.has("offsetAlong")) offsetAlong = o.get("offsetAlong").getAsDouble();
                        if (o.has("hidden")) hide = o.get("hidden").getAsBoolean();
                        // A malformed polygon rejects the json; what was read before it is kept.
                        if (o.has("polygons")) {
                            polygons = new ArrayList<>();
                            for (JsonElement p : o.getAsJsonArray("polygons")) {
                                JsonArray a = p.getAsJsonArray();
                                // An even count from 6 to 512 numbers, so three to 256 corners.
                                if (a.size() < 6 || a.size() % 2 != 0 || a.size() > 512)
                                    throw new IllegalArgumentException("a polygon is x, y pairs, three or more");
                                double[] xy = new double[a.size()];
                                for (int i = 0; i < xy.length; i++) xy[i] = a.get(i).getAsDouble();
                                polygons.add(xy);
                            }
                        }
                    } catch (Exception e) {
                        // The picture is still queued below with the values read so far; the
                        // rejection is only logged and listed.
                        reject(id, "its json: " + e.getMessage());
                    }
                }
                ResourceLocation sprite = id.withPrefix("markings/");
                // The lambda needs effectively final copies, since ppb, offsetAlong, hide and
                // polygons are reassigned above.
                int ppbF = ppb;
                double alongF = offsetAlong;
                boolean hiddenF = hide;
                @Nullable List<double[]> polygonsF = polygons;
                // The picture is read only when the atlas calls this supplier, so DEFS is filled
                // then, not by run itself.
                out.add(sprite, (SpriteSource.SpriteSupplier) rm ->
                        load(id, sprite, res, line, ppbF, alongF, hiddenF, polygonsF));
            });
        }

        @Override
        public SpriteSourceType type() { return type; }
    }

    private static void reject(ResourceLocation id, String why) {
        REJECTED.add(id + ": " + why);
        Vettura.LOGGER.error("Road marking {}: {}", id, why);
    }

    /**
     * Reads a marking picture, records its definition and returns its sprite contents, or null
     * if the picture is rejected.
     */
    private static @Nullable SpriteContents load(
            ResourceLocation id, ResourceLocation sprite, Resource res,
            boolean line, int ppb, double offsetAlong, boolean hidden,
            @Nullable List<double[]> polygons) {
        NativeImage img;
        // Any failure to open or decode becomes a rejection rather than an exception out of the
        // stitch.
        try (InputStream in = res.open()) {
            img = NativeImage.read(in);
        } catch (Exception e) {
            reject(id, "cannot read: " + e.getMessage());
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // For example, 48 x 32 passes and 40 x 32 is rejected; the image is closed because no
        // Contents will own it.
        if (w % 16 != 0 || h % 16 != 0) {
            reject(id, w + " x " + h + " pixels: its sides must be multiples of 16");
            img.close();
            return null;
        }

        // The first and last columns with any painted pixel.
        int c0 = w;
        int c1 = -1;
        // Each column stops at its first painted pixel, since only whether it holds any paint
        // matters here; alpha is the top byte.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if ((img.getPixelRGBA(x, y) >>> 24) != 0) {
                    c0 = Math.min(c0, x);
                    c1 = Math.max(c1, x);
                    break;
                }
            }
        }
        if (c1 < 0) {
            reject(id, "all transparent");
            img.close();
            return null;
        }
        // A 64 x 128 picture at the default 32 pixels per block is 2 blocks wide and 4 long.
        double width = (double) w / ppb;
        double length = (double) h / ppb;

        // Outlines are read before the picture is bled below.
        @Nullable List<double[]> shapes = null;
        try {
            // A line's outline comes from bars, which returns null without logging when it fails;
            // a stamp has one only if its json gave polygons, and only triangles throws.
            shapes = line ? bars(img, c0, c1)
                    : polygons != null ? triangles(polygons, w, h) : null;
        } catch (RuntimeException e) {
            // A bad outline only drops the outline; the picture is still used.
            reject(id, "its outline: " + e.getMessage() + " (cut out by its picture instead)");
        }

        // One pass over the paint for its brightness and the rows it is on.
        long sum = 0;
        long count = 0;
        boolean[] rows = new boolean[h];
        // Only columns c0..c1 are scanned, since no paint lies outside them. Each painted pixel
        // adds its three colour bytes and counts 3, so sum / count is the mean byte, 0..255,
        // whatever colour each byte holds.
        for (int y = 0; y < h; y++) {
            for (int x = c0; x <= c1; x++) {
                int c = img.getPixelRGBA(x, y);
                if ((c >>> 24) != 0) {
                    rows[y] = true;
                    sum += (c & 255) + ((c >>> 8) & 255) + ((c >>> 16) & 255);
                    count += 3;
                }
            }
        }
        // The first run of painted rows: the dash.
        int r0 = 0, r1;
        while (r0 < h && !rows[r0]) r0++;
        r1 = r0;
        while (r1 + 1 < h && rows[r1 + 1]) r1++;
        // Only a run from the top row to the bottom row is whole; a run that starts at row 0 but
        // stops short is still a dash.
        boolean whole = r0 == 0 && r1 == h - 1;
        // With h = 64 at 32 pixels per block and paint on rows 16..47: r0 = 16, r1 = 47, dashMid =
        // 64 / 2 / 64 = 0.5, dashLen = 32 / 32 = 1 block of a 2-block length, so solid() is false.
        // A stamp always takes 0.5 and its whole length.
        double dashMid = line && !whole ? (r0 + r1 + 1) / 2.0 / h : 0.5;
        double dashLen = line && !whole ? (double) (r1 - r0 + 1) / ppb : length;

        // Each outline grown by EDGE.
        @Nullable List<double[]> edge = null;

        // With an outline, flood may make every texel opaque, since the outline rather than the
        // picture cuts the marking out; a stamp with no outline keeps its picture untouched.
        if (shapes != null) {
            edge = new ArrayList<>(shapes.size());
            // grow takes the picture's size in blocks, so the edge is EDGE blocks thick along both
            // axes even when the picture is not square.
            for (double[] s : shapes) edge.add(grow(s, width, length, EDGE));
            // Bleed the paint's colours into the transparent pixels.
            flood(img);
        } else if (line) {
            // Without an outline, the outermost painted columns are stretched to the sides.
            for (int y = 0; y < h; y++) {
                // Each row copies its own outer painted pixels, so a row with no paint at those
                // columns spreads what they hold there, transparent included.
                int left = img.getPixelRGBA(c0, y);
                int right = img.getPixelRGBA(c1, y);
                for (int x = 0; x < c0; x++) img.setPixelRGBA(x, y, left);
                for (int x = c1 + 1; x < w; x++) img.setPixelRGBA(x, y, right);
            }
        }

        // u0 and u1 bracket the paint: a 32-pixel-wide picture painted on columns 12..19 gives 12
        // / 32 = 0.375 and 20 / 32 = 0.625. light compares the mean byte with 120 using
        // whole-number division.
        DEFS.put(id.toString(), new Def(
                sprite, line, width, length, (double) c0 / w, (double) (c1 + 1) / w,
                offsetAlong, shapes, edge, hidden, count > 0 && sum / count > 120, dashMid, dashLen));

        // The image passes to the contents as the sprite's single frame; the rejecting paths above
        // close it themselves.
        return new Contents(sprite, new FrameSize(w, h), img);
    }

    /**
     * Each painted bar of a line as a rectangle: a run of painted columns and each run of rows
     * painted within it. Null if a bar has a transparent hole, if there are more than 64 bars,
     * or if there are none.
     */
    private static @Nullable List<double[]> bars(NativeImage img, int c0, int c1) {
        int w = img.getWidth();
        int h = img.getHeight();
        List<double[]> out = new ArrayList<>();
        // Each pass takes one run of painted columns a..b; setting a to b at the end lets the loop
        // resume past that run.
        for (int a = c0; a <= c1; a++) {
            if (!column(img, a)) continue;
            int b = a;
            while (b + 1 <= c1 && column(img, b + 1)) b++;
            int r = 0;
            while (r < h) {
                // Within the run, each stretch of rows with paint somewhere between a and b is one
                // bar, and its whole rectangle must then be painted.
                if (!row(img, r, a, b)) { r++; continue; }
                int s = r;
                while (s + 1 < h && row(img, s + 1, a, b)) s++;
                for (int y = r; y <= s; y++) for (int x = a; x <= b; x++) {
                    if ((img.getPixelRGBA(x, y) >>> 24) == 0) return null;
                }
                double u0 = (double) a / w, u1 = (double) (b + 1) / w;
                double v0 = (double) r / h, v1 = (double) (s + 1) / h;
                // Corners go top-left, top-right, bottom-right, bottom-left, a positive signed
                // area, so grow's normals point outward. Columns 12..19 and rows 32..47 of a 32 x
                // 64 picture give u 0.375..0.625 and v 0.5..0.75.
                out.add(new double[]{u0, v0, u1, v0, u1, v1, u0, v1});
                // Checked after adding, so the 65th bar is the one that gives null.
                if (out.size() > 64) return null;
                r = s + 1;
            }
            a = b;
        }
        return out.isEmpty() ? null : out;
    }

    private static boolean column(NativeImage img, int x) {
        for (int y = 0; y < img.getHeight(); y++) {
            if ((img.getPixelRGBA(x, y) >>> 24) != 0) return true;
        }
        return false;
    }

    /**
     * Whether row y has any paint between columns a and b, both included.
     */
    private static boolean row(NativeImage img, int y, int a, int b) {
        for (int x = a; x <= b; x++) {
            if ((img.getPixelRGBA(x, y) >>> 24) != 0) return true;
        }
        return false;
    }

    /**
     * Each polygon, given in pixels, as triangles in shares of the picture, cut by ear clipping.
     * Throws if a polygon crosses itself, if there are too many triangles, or if no polygon has
     * an area.
     */
    private static List<double[]> triangles(List<double[]> polygons, int w, int h) {
        List<double[]> out = new ArrayList<>();
        for (double[] xy : polygons) {
            List<double[]> p = new ArrayList<>();
            // Pixels become shares: x = 16 in a 32-wide picture is 0.5.
            for (int i = 0; i < xy.length; i += 2) p.add(new double[]{xy[i] / w, xy[i + 1] / h});
            // The shoelace sum, twice the signed area: the unit square (0,0),(1,0),(1,1),(0,1)
            // gives 2.
            double area = 0;
            for (int i = 0; i < p.size(); i++) {
                double[] a = p.get(i), b = p.get((i + 1) % p.size());
                area += a[0] * b[1] - b[0] * a[1];
            }
            // A flat polygon is skipped rather than thrown on; only having no polygon with area
            // left throws below.
            if (Math.abs(area) < 1e-9) continue;
            // Reversing gives every polygon positive winding, so a convex corner has a positive
            // cross product and the triangles keep that winding for grow.
            if (area < 0) Collections.reverse(p);
            // Caps the clipping passes at corners squared plus 8.
            int guard = p.size() * p.size() + 8;
            while (p.size() > 3 && guard-- > 0) {
                boolean cut = false;
                for (int i = 0; i < p.size(); i++) {
                    double[] a = p.get((i + p.size() - 1) % p.size());
                    double[] b = p.get(i);
                    double[] c = p.get((i + 1) % p.size());
                    double cross = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
                    // A negative turn is a reflex corner, which cannot be an ear.
                    if (cross < -1e-12) continue;
                    // A corner with no turn is dropped.
                    if (cross <= 1e-12) { p.remove(i); cut = true; break; }
                    boolean clear = true;
                    for (double[] q : p) {
                        if (q == a || q == b || q == c) continue;
                        // Any other corner inside or on triangle abc blocks the ear; corners are
                        // compared by reference, so a repeated point elsewhere in the list is
                        // still tested.
                        if (side(a, b, q) >= -1e-12 && side(b, c, q) >= -1e-12 && side(c, a, q) >= -1e-12) {
                            clear = false;
                            break;
                        }
                    }
                    if (!clear) continue;
                    // For the unit square at i = 0, a = (0,1), b = (0,0) and c = (1,0) turn by 1,
                    // and (1,1) lies outside because side(c, a, q) is -1; the ear is cut and (0,0)
                    // removed, leaving a last triangle.
                    out.add(new double[]{a[0], a[1], b[0], b[1], c[0], c[1]});
                    p.remove(i);
                    cut = true;
                    break;
                }
                // A full pass with neither an ear nor a straight corner means the remaining
                // outline cannot be clipped.
                if (!cut) throw new IllegalArgumentException("a polygon crosses itself");
            }
            if (p.size() == 3) {
                out.add(new double[]{p.get(0)[0], p.get(0)[1], p.get(1)[0], p.get(1)[1], p.get(2)[0], p.get(2)[1]});
            }
            // Counts triangles across all the polygons so far, not per polygon.
            if (out.size() > 512) throw new IllegalArgumentException("too many corners");
        }
        if (out.isEmpty()) throw new IllegalArgumentException("no polygon with an area");
        return out;
    }

    /**
     * Twice the signed area of a, b, q: positive when q lies on the interior side of a to b for a
     * positively wound shape, zero on the line.
     */
    private static double side(double[] a, double[] b, double[] q) {
        return (b[0] - a[0]) * (q[1] - a[1]) - (b[1] - a[1]) * (q[0] - a[0]);
    }

    /**
     * A shape with each corner pushed out by {@code d} blocks: along both edge normals where
     * the corner turns sharply, otherwise along their mitre. Coordinates are shares of the
     * picture, in and out.
     */
    private static double[] grow(double[] s, double width, double length, double d) {
        // Work in blocks.
        int n = s.length / 2;
        double[][] p = new double[n][];
        for (int i = 0; i < n; i++) p[i] = new double[]{s[2 * i] * width, s[2 * i + 1] * length};
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double[] a = p[(i + n - 1) % n], b = p[i], c = p[(i + 1) % n];
            double e0x = b[0] - a[0], e0y = b[1] - a[1];
            double e1x = c[0] - b[0], e1y = c[1] - b[1];
            double l0 = Math.hypot(e0x, e0y), l1 = Math.hypot(e1x, e1y);
            // A zero-length edge, from a repeated point, has no normal, so that corner is left out
            // of the result.
            if (l0 < 1e-9 || l1 < 1e-9) continue;
            // (ey, -ex) / length is outward for positive winding: along (0,0) to (1,0) it is
            // (0,-1).
            double n0x = e0y / l0, n0y = -e0x / l0;
            double n1x = e1y / l1, n1y = -e1x / l1;
            double dot = n0x * n1x + n0y * n1y;
            // When the normals point far apart, 1 + dot nears 0 and the mitre would reach far out,
            // so the corner becomes two points, one per edge; an equilateral triangle has dot -0.5
            // at each corner and grows to six points.
            if (dot < -0.2) {
                out.add(new double[]{b[0] + n0x * d, b[1] + n0y * d});
                out.add(new double[]{b[0] + n1x * d, b[1] + n1y * d});
            } else {
                // The mitre moves both edges out by d: at a right angle dot is 0 and the point
                // moves d along each normal, 0.045 blocks on each axis; on a straight run it moves
                // d along the shared normal.
                out.add(new double[]{b[0] + (n0x + n1x) * d / (1 + dot),
                        b[1] + (n0y + n1y) * d / (1 + dot)});
            }
        }
        // Back to shares by the same sizes; the result can have more corners than s and can reach
        // beyond 0..1.
        double[] g = new double[out.size() * 2];
        for (int i = 0; i < out.size(); i++) {
            g[2 * i] = out.get(i)[0] / width;
            g[2 * i + 1] = out.get(i)[1] / length;
        }
        return g;
    }

    /**
     * Painted texels are made opaque and spread their colour into transparent neighbours,
     * nearest first, until every texel is painted.
     */
    private static void flood(NativeImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // A breadth-first fill from all painted texels at once, so each transparent texel takes
        // the colour of a nearest painted one in four-way steps, ties going to whichever was
        // queued first in row order.
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        boolean[] done = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((img.getPixelRGBA(x, y) >>> 24) != 0) {
                    // Alpha is forced to full, so half-transparent paint becomes opaque too.
                    img.setPixelRGBA(x, y, img.getPixelRGBA(x, y) | 0xFF000000);
                    done[y * w + x] = true;
                    queue.add(new int[]{x, y});
                }
            }
        }
        int[][] round = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            int c = img.getPixelRGBA(at[0], at[1]);
            for (int[] r : round) {
                int x = at[0] + r[0];
                int y = at[1] + r[1];
                // done keeps a texel from being taken twice; without it, later colours from
                // farther texels would overwrite nearer ones.
                if (x < 0 || y < 0 || x >= w || y >= h || done[y * w + x]) continue;
                done[y * w + x] = true;
                // The colour read when a texel is dequeued is already opaque, so every texel
                // reached ends opaque.
                img.setPixelRGBA(x, y, c);
                queue.add(new int[]{x, y});
            }
        }
    }

    /** Sprite contents whose mip levels are rebuilt by {@link #cover}. */
    private static final class Contents extends SpriteContents {
        /**
         * A single w x h frame with empty metadata, so the sprite is not animated.
         */
        Contents(ResourceLocation name, FrameSize size, NativeImage image) {
            super(name, size, image, ResourceMetadata.EMPTY);
        }
        @Override
        public void increaseMipLevel(int levels) {
            // The parent builds the mip images first; cover then overwrites every level below the
            // full-size one.
            super.increaseMipLevel(levels);
            cover(byMipLevel);
        }
    }

    /**
     * Rebuilds each mip level from the one above: its alpha is the highest of the four texels
     * under it, its colour the average of those that are painted, or of all four if none is.
     */
    static void cover(NativeImage[] mips) {
        // Level i is built from level i - 1, which has already been rebuilt, so the rule carries
        // down through every level.
        for (int i = 1; i < mips.length; i++) {
            NativeImage src = mips[i - 1];
            NativeImage dst = mips[i];
            for (int y = 0; y < dst.getHeight(); y++) {
                for (int x = 0; x < dst.getWidth(); x++) {
                    int a = 0;
                    int n = 0;
                    int all = 0;
                    int[] sum = new int[3];
                    int[] sumAll = new int[3];
                    for (int k = 0; k < 4; k++) {
                        // Sources are clamped to the last row or column, so a level of odd size
                        // reuses its edge texel.
                        int sx = Math.min(src.getWidth() - 1, 2 * x + (k & 1));
                        int sy = Math.min(src.getHeight() - 1, 2 * y + (k >> 1));
                        int c = src.getPixelRGBA(sx, sy);
                        int ca = c >>> 24;
                        // Taking the maximum keeps a block as opaque as its most opaque texel, so
                        // thin paint keeps its alpha at small levels.
                        a = Math.max(a, ca);
                        for (int j = 0; j < 3; j++) sumAll[j] += (c >>> (8 * j)) & 255;
                        all++;
                        if (ca == 0) continue;
                        for (int j = 0; j < 3; j++) sum[j] += (c >>> (8 * j)) & 255;
                        n++;
                    }
                    // Two texels with alpha 255 and a byte of 200 beside two transparent texels
                    // with 0 give alpha 255 and 200, not the 100 a plain average would. All four
                    // are used only when the whole block is transparent.
                    int[] use = n > 0 ? sum : sumAll;
                    int div = n > 0 ? n : all;
                    int out = a << 24;
                    // Each byte is averaged on its own with whole-number division and put back in
                    // the position it was read from, so no channel order is assumed.
                    for (int j = 0; j < 3; j++) out |= (use[j] / div) << (8 * j);
                    dst.setPixelRGBA(x, y, out);
                }
            }
        }
    }

}
