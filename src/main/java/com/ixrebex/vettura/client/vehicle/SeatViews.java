/*
 * Stores the rider's per-seat eye offsets in a map from vehicle id and seat index to an up and
 * ahead pair of metres. The map is filled lazily from the JSON file on the first trim() or set()
 * and is written back by save(). Setting both offsets to zero removes the entry, and saving an
 * empty map deletes the file.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * The rider's own offsets to where each seat's eyes start, kept in
 * {@code vettura/seat_views.json} under the game directory.
 */
public final class SeatViews {
    private SeatViews() {}

    /** Metres up and metres ahead of the geometry's own position, keyed {@code id#seat}. */
    private static final Map<String, float[]> TRIMS = new HashMap<>();
    /**
     * Set once loading has been tried, whether or not it worked.
     */
    private static boolean read;

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("vettura").resolve("seat_views.json");
    }

    private static String key(ResourceLocation id, int seat) {
        return id + "#" + seat;
    }

    public static float[] trim(ResourceLocation id, Integer seat) {
        // The first call triggers load(); a seat with no entry gives null.
        if (!read) load();
        return TRIMS.get(key(id, seat));
    }

    public static void set(ResourceLocation id, int seat, float lift, float forward) {
        if (!read) load();
        // A pair of zeros is stored as no entry, so the file only holds real offsets.
        if (lift == 0 && forward == 0) TRIMS.remove(key(id, seat));
        else TRIMS.put(key(id, seat), new float[] { lift, forward });
    }

    private static void load() {
        // read is set before parsing, so a broken file is not read again and the map keeps
        // whatever could be parsed; a malformed seat entry is skipped.
        read = true;
        TRIMS.clear();
        var f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            var root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var v : root.entrySet()) {
                var id = ResourceLocation.tryParse(v.getKey());
                if (id == null || !v.getValue().isJsonObject()) continue;
                for (var s : v.getValue().getAsJsonObject().entrySet()) {
                    // Each seat key must be a number and each value an array of at least two
                    // numbers, lift first.
                    try {
                        var a = s.getValue().getAsJsonArray();
                        TRIMS.put(key(id, Integer.parseInt(s.getKey())),
                                new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat() });
                    } catch (RuntimeException e) {
                        Vettura.LOGGER.warn("Seat views: skipping {} seat {}: {}", id, s.getKey(), e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Vettura.LOGGER.warn("Seat views: cannot read {}: {}", f, e.toString());
        }
    }

    /** Writes whatever is set, or takes the file away when nothing is. */
    public static void save() throws Exception {
        if (!read) load();
        var f = file();
        // With nothing set, the file is deleted instead of written as an empty object.
        if (TRIMS.isEmpty()) { Files.deleteIfExists(f); return; }
        var root = new JsonObject();
        for (var e : TRIMS.entrySet()) {
            // Splits on the last '#' to get the id and the seat back out of the key.
            int at = e.getKey().lastIndexOf('#');
            var id = e.getKey().substring(0, at);
            var seat = e.getKey().substring(at + 1);
            var m = root.has(id) ? root.getAsJsonObject(id) : new JsonObject();
            var a = new JsonArray();
            a.add(round(e.getValue()[0]));
            a.add(round(e.getValue()[1]));
            m.add(seat, a);
            root.add(id, m);
        }
        Files.createDirectories(f.getParent());
        Files.writeString(f, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n",
                StandardCharsets.UTF_8);
    }

    /**
     * Rounds to the millimetre: 0.12345 becomes 0.123.
     */
    static double round(double v) { return Math.round(v * 1000.0) / 1000.0; }
}
