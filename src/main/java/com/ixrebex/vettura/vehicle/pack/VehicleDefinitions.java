/*
 * Turns one JSON object per vehicle into a registered VehicleType. load checks the top-level keys,
 * builds the physics through builderOf and the layout through layout, reads engine sounds, other
 * sounds, paints and the remaining options, then registers the result. Every reader checks as it
 * goes and throws DefinitionException with a dotted path to the field at fault. Any key without
 * its own reader goes through set, which writes the builder's public field of the same name by
 * reflection. Three maps hold shared state: LOADED keeps each file as read, TUNED the physics
 * changed in the running game, and SAVED the fields a player saved to disk that differ from the
 * pack. physicsNow, physicsSaved and physicsOfPack hand out copies of these views, and
 * useSavedTuning only touches ids that load has stored.
 */
package com.ixrebex.vettura.vehicle.pack;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleScreens;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.ixrebex.vettura.vehicle.physics.HybridSpec;
import com.ixrebex.vettura.vehicle.physics.TyreSize;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Vehicles as data: one JSON object per vehicle, read into a registered {@link VehicleType}.
 * <p>
 * Anything read is checked as it is read, and every error names the field at fault.
 */
public final class VehicleDefinitions {

    /**
     * Holds only static readers and state, so it is never instanced.
     */
    private VehicleDefinitions() {}

    /** A file that is not as the format reads it. */
    public static final class DefinitionException extends RuntimeException {
        /**
         * Unchecked, so it passes out of stream lambdas and nested readers without declarations.
         * The message starts with the dotted path of the field, for example layout.seats[0].scale,
         * then says what the field should hold.
         */
        DefinitionException(String message) {
            super(message);
        }
    }

    // ---- the files as read -------------------------------------------------------------------

    /** Every vehicle file as it was read, by id. */
    private static final Map<ResourceLocation, JsonObject> LOADED = new ConcurrentHashMap<>();

    /** Physics tuned in the running game, by id. */
    private static final Map<ResourceLocation, JsonObject> TUNED = new ConcurrentHashMap<>();

    /** A copy of the file as read, or null. */
    @Nullable
    public static JsonObject loaded(ResourceLocation id) {
        // Hands back a deep copy, so a caller can edit the result without changing what later
        // calls such as physicsOfPack read. The result is null where load never stored the id.
        JsonObject j = LOADED.get(id);
        return j == null ? null : j.deepCopy();
    }

    /** The tuned physics where there are some, the file's otherwise. A copy either way. */
    public static JsonObject physicsNow(ResourceLocation id) {
        // The TUNED entry wins whenever useSavedTuning or tuned has put one there. Otherwise this
        // is the file's physics object, or an empty object where the id was never loaded or its
        // file had no physics.
        JsonObject t = TUNED.get(id);
        if (t != null) return t.deepCopy();
        JsonObject j = LOADED.get(id);
        return j != null && j.has("physics") ? j.getAsJsonObject("physics").deepCopy() : new JsonObject();
    }

    /** Keeps a copy of the tuned physics of a vehicle. */
    public static void tuned(ResourceLocation id, JsonObject physics) {
        // Only stores a copy. It does not rebuild the type's spec, and the next load of the same
        // id removes the entry again.
        TUNED.put(id, physics.deepCopy());
    }

    // ---- tuning that keeps --------------------------------------------------------------------

    /** What a player saved: only the fields that differ from the pack's. */
    private static final Map<ResourceLocation, JsonObject> SAVED = new ConcurrentHashMap<>();

    /** Where the saved tuning of a vehicle is kept, under the game directory. */
    public static Path tuningFile(ResourceLocation id) {
        return FMLPaths.GAMEDIR.get().resolve("vettura").resolve("tuning")
                .resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /** The pack's physics with the saved tuning laid over it. */
    public static JsonObject physicsSaved(ResourceLocation id) {
        // Starts from a copy of the pack's physics and replaces whole keys from SAVED. With pack
        // {mass: 1500, topSpeed: 90} and saved {topSpeed: 100}, the result is {mass: 1500,
        // topSpeed: 100}. A nested value such as axles is replaced entirely, not merged.
        JsonObject j = LOADED.get(id);
        JsonObject p = j != null && j.has("physics") ? j.getAsJsonObject("physics").deepCopy()
                                                     : new JsonObject();
        JsonObject s = SAVED.get(id);
        if (s != null) for (Map.Entry<String, JsonElement> e : s.entrySet())
            p.add(e.getKey(), e.getValue().deepCopy());
        return p;
    }

    /** The pack's physics alone, no saved tuning laid over. */
    public static JsonObject physicsOfPack(ResourceLocation id) {
        // load runs partTimeLever on the object before storing it, so the defaults that fills in
        // count as the pack's here.
        JsonObject j = LOADED.get(id);
        return j != null && j.has("physics") ? j.getAsJsonObject("physics").deepCopy() : new JsonObject();
    }

    /**
     * Saves the fields that differ from the pack's physics. With none, the file is deleted and false
     * returned; true where a file was written.
     */
    public static boolean saveTuning(ResourceLocation id, JsonObject physics) throws IOException {
        // Keeps only keys whose value does not equal the pack's. With pack {mass: 1500, topSpeed:
        // 90} and physics {mass: 1500, topSpeed: 100}, the diff is {topSpeed: 100}. A key the pack
        // has but physics lacks leaves no trace, so the pack's value comes back when the diff is
        // laid over.
        JsonObject pack = physicsOfPack(id);
        JsonObject diff = new JsonObject();
        for (Map.Entry<String, JsonElement> e : physics.entrySet()) {
            if (!e.getValue().equals(pack.get(e.getKey()))) diff.add(e.getKey(), e.getValue().deepCopy());
        }
        Path f = tuningFile(id);
        // When nothing differs, any earlier file and the in-memory copy are dropped together, and
        // a later readTuning finds no file.
        if (diff.size() == 0) {
            Files.deleteIfExists(f);
            SAVED.remove(id);
            return false;
        }
        // The file holds the vehicle id beside the diff; readTuning reads only the physics member
        // back.
        JsonObject out = new JsonObject();
        out.addProperty("vehicle", id.toString());
        out.add("physics", diff);
        Files.createDirectories(f.getParent());
        // Written pretty printed, with HTML escaping off so characters such as < or = stay as
        // written, and ends with a newline.
        Files.writeString(f, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(out) + "\n",
                StandardCharsets.UTF_8);
        // SAVED changes only after the write succeeded. An IOException from either call above
        // leaves the previous saved tuning in place in memory.
        SAVED.put(id, diff);
        return true;
    }

    /** Deletes the saved tuning of a vehicle. */
    public static void clearTuning(ResourceLocation id) throws IOException {
        // The file goes first: if deletion throws, SAVED keeps its entry and stays in step with
        // the disk.
        Files.deleteIfExists(tuningFile(id));
        SAVED.remove(id);
    }

    /** Reads the saved tuning of a vehicle; one that does not build is logged and left out. */
    private static void readTuning(ResourceLocation id, boolean electric) {
        // load passes whether the vehicle is electric, because spec refuses electric keys on an
        // engine vehicle and refuses hybrid on an electric one. Without a regular file there,
        // nothing is read and SAVED is left as it was.
        Path f = tuningFile(id);
        if (!Files.isRegularFile(f)) return;
        try {
            JsonObject j = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject diff = j.getAsJsonObject("physics");
            if (diff == null) throw new DefinitionException("no \"physics\"");
            // SAVED is filled before the check because physicsSaved reads it. The built spec is
            // thrown away; only whether it builds matters.
            SAVED.put(id, diff.deepCopy());
            spec(physicsSaved(id), electric); // checks that the tuned physics still build
            Vettura.LOGGER.info("Vehicle {}: the player's tuning {} ({} field(s))", id, f, diff.size());
        } catch (Exception e) {
            // Any failure removes the entry, so later calls see only the pack's physics, and the
            // game carries on with a logged error. Failures include unreadable JSON, a missing
            // physics member, or saved fields that no longer build after the pack changed.
            SAVED.remove(id);
            Vettura.LOGGER.error("Vehicle {}: the tuning {} is left out: {}", id, f, e.getMessage());
        }
    }

    /**
     * In single player, lays the saved tuning on every vehicle not tuned yet; otherwise puts every tuned
     * vehicle back to the pack's physics.
     */
    public static void useSavedTuning(boolean singlePlayer) {
        // Walks every loaded vehicle and skips ids with no registered type. The electric test
        // matches the one load uses.
        for (Map.Entry<ResourceLocation, JsonObject> e : LOADED.entrySet()) {
            ResourceLocation id = e.getKey();
            VehicleType type = VehicleType.byId(id);
            if (type == null) continue;
            boolean electric = e.getValue().has("fuel")
                    && e.getValue().get("fuel").getAsString().equalsIgnoreCase("electric");
            try {
                if (singlePlayer) {
                    // A vehicle already tuned in this session keeps its tuning. Only an untuned
                    // one with a saved diff is rebuilt from physicsSaved, and the result is
                    // recorded in TUNED so that physicsNow reports it.
                    if (!TUNED.containsKey(id) && SAVED.containsKey(id)) {
                        JsonObject p = physicsSaved(id);
                        type.spec = spec(p, electric);
                        TUNED.put(id, p);
                    }
                } else {
                    // Outside single player, each vehicle with in-game tuning goes back to a spec
                    // built from the pack's physics. Its TUNED entry is removed even when that
                    // rebuild throws.
                    if (TUNED.remove(id) != null) type.spec = spec(physicsOfPack(id), electric);
                }
            } catch (RuntimeException x) {
                // A spec that fails to build is logged for that vehicle alone. The loop goes on,
                // and that type keeps the spec it had.
                Vettura.LOGGER.error("Vehicle {}: tuning not applied: {}", id, x.getMessage());
            }
        }
    }

    /** Reads one vehicle and registers its type. */
    public static VehicleType load(ResourceLocation id, JsonObject json) {
        // partTimeLever edits the caller's object before it is copied into LOADED. Its defaults
        // therefore become part of the stored pack physics that saveTuning compares against.
        partTimeLever(json);
        LOADED.put(id, json.deepCopy());
        TUNED.remove(id);                   // a reload drops the tuning made in the game
        // The isJsonPrimitive guard keeps a fuel that is not a plain value from failing inside
        // this call.
        readTuning(id, json.has("fuel") && json.get("fuel").isJsonPrimitive()
                && json.get("fuel").getAsString().equalsIgnoreCase("electric"));
        // A file without format counts as format 1. Any other number is refused before the rest is
        // read, so format 2 gives the update message.
        int format = json.has("format") ? json.get("format").getAsInt() : 1;
        if (format != 1)
            throw new DefinitionException("format " + format + " is newer than this Vettura reads (1): update Vettura");
        // Any top-level key outside this list stops the load, so a misspelt key names itself
        // instead of being silently ignored.
        known(json, "", "format", "physics", "layout", "engine", "sounds", "fuel", "keyless", "key", "lamps",
                "horn", "wipers", "paints", "iconPaint", "brand", "hudPanes", "hudArea", "gauges", "screens", "fonts",
                "model", "guard");

        VehicleType.Builder b = VehicleType.builder(id);
        boolean electric = json.has("fuel") && json.get("fuel").getAsString().equalsIgnoreCase("electric");
        // physics and layout are required: object throws "physics: missing" or "layout: missing"
        // when either is absent. electric is passed on so builderOf knows which fields to allow.
        b.spec(spec(object(json, "physics"), electric));
        b.layout(layout(object(json, "layout")));

        // An engine object sets the sounds. An electric vehicle without one gets the EV sounds,
        // and a fuel-burning vehicle without one keeps whatever the builder starts with.
        if (json.has("engine")) {
            JsonObject e = json.getAsJsonObject("engine");
            b.sounds(engine(e));
            if (e.has("backfire")) backfire(b, e.get("backfire"));
        } else if (electric) b.sounds(VehicleType.EngineSounds.EV);
        // Cleared before sounds runs, so only a shift or suspension entry under sounds can set
        // them again.
        b.shiftSound(null).bottomOut(null); // no shift or bottom-out sound unless the pack names one
        if (json.has("sounds")) sounds(b, json.getAsJsonObject("sounds"));
        // electric is handled above, so only the burning fuels reach Fuel.valueOf. "Diesel" is
        // upper-cased to DIESEL, and a name the enum lacks becomes a DefinitionException.
        if (json.has("fuel") && !electric) {
            String f = json.get("fuel").getAsString().toUpperCase(Locale.ROOT);
            try {
                b.fuel(Fuel.valueOf(f));
            } catch (IllegalArgumentException e) {
                throw new DefinitionException("fuel: \"" + json.get("fuel").getAsString()
                        + "\" is not diesel, petrol or electric");
            }
        }
        // Only true makes the vehicle keyless; false or a missing key leave the builder as it is.
        if (json.has("keyless") && json.get("keyless").getAsBoolean()) b.keyless();
        if (json.has("guard")) {
            JsonObject g = object(json.get("guard"), "guard");
            known(g, "guard.", "front", "rear");
            b.guard(guard(g, "front"), guard(g, "rear"));
        }
        // key works the other way round: only an explicit false calls noKey.
        if (json.has("key") && !json.get("key").getAsBoolean()) b.noKey();
        // Lamps, horn and wipers each default to present, and only false removes one.
        b.equipment(!json.has("lamps") || json.get("lamps").getAsBoolean(),
                !json.has("horn") || json.get("horn").getAsBoolean(),
                !json.has("wipers") || json.get("wipers").getAsBoolean());
        if (json.has("paints")) b.paints(paints(json.getAsJsonArray("paints")));
        if (json.has("iconPaint")) {
            String icon = json.get("iconPaint").getAsString();
            // iconPaint must equal the id of one of the paint objects. paints has already been
            // read above, so an icon pointing at a paint that does not exist is caught here.
            if (!json.has("paints") || json.getAsJsonArray("paints").asList().stream().noneMatch(p ->
                    p.isJsonObject() && p.getAsJsonObject().has("id")
                            && p.getAsJsonObject().get("id").getAsString().equals(icon)))
                throw new DefinitionException("iconPaint: \"" + icon + "\" is not one of paints[].id");
            b.iconPaint(icon);
        }
        if (json.has("model")) {
            // One of the pack's other vehicles, by its file name; not this one.
            String model = json.get("model").getAsString().trim();
            // After trimming, the name may hold only lower-case letters, digits, underscore, dot
            // and hyphen. It must also differ from this file's own path, so a vehicle cannot name
            // itself.
            if (!model.matches("[a-z0-9_.-]+") || model.equals(id.getPath()))
                throw new DefinitionException("model: another vehicle of this pack, by its file name (coaster), not this one");
            b.model(model);
        }
        if (json.has("brand")) {
            String brand = json.get("brand").getAsString().trim();
            // After trimming, the brand must be 1 to 48 characters.
            if (brand.isEmpty() || brand.length() > 48)
                throw new DefinitionException("brand: a maker's id or name, at most 48 long (toyota, Mercedes-Benz)");
            b.brand(brand);
        }
        if (json.has("hudPanes")) {
            JsonArray a = json.getAsJsonArray("hudPanes");
            // Each of the four panes must be exactly four numbers. A pane with three fails with
            // its own index, for example hudPanes[2]: 4 numbers.
            if (a.size() != 4) throw new DefinitionException("hudPanes: four rectangles (windshield, rear, left, right)");
            float[][] panes = new float[4][];
            for (int i = 0; i < 4; i++) panes[i] = floats(a.get(i), "hudPanes[" + i + "]", 4);
            b.hudPanes(panes);
        }
        if (json.has("hudArea")) {
            float[] area = floats(json.get("hudArea"), "hudArea", 4);
            // x1 must exceed x0 and z1 must exceed z0. [0, 0, 1, 1] passes, while [1, 0, 0, 1] and
            // the zero-width [0, 0, 0, 1] fail.
            if (area[2] <= area[0] || area[3] <= area[1])
                throw new DefinitionException("hudArea: [x0, z0, x1, z1] with x0 < x1 and z0 < z1");
            b.hudArea(area);
        }
        try {
            // VehicleScreens reports its errors as runtime exceptions. The catch rewraps them with
            // this prefix, so the load fails like it does for every other field.
            if (json.has("gauges")) b.gauges(VehicleScreens.gauges(json.getAsJsonObject("gauges")));
            // screens and fonts go to the builder together. A file with only one of them gets an
            // empty list or map for the other.
            if (json.has("screens") || json.has("fonts"))
                b.screens(json.has("screens") ? VehicleScreens.screens(json.getAsJsonArray("screens")) : List.of(),
                        json.has("fonts") ? VehicleScreens.fonts(json.getAsJsonObject("fonts")) : Map.of());
        } catch (RuntimeException e) {
            throw new DefinitionException("gauges / screens / fonts: " + e.getMessage());
        }
        // Registration is the last step, so a file that fails any check above registers nothing.
        return b.register();
    }

    // ---- physics -----------------------------------------------------------------------------

    /** Keys a file gives in degrees; the builder takes radians. */
    private static final List<String> DEGREES = List.of("maxSteer", "steerRate", "steerReturn",
            "slipPeak", "maxLean", "standLean", "leanRate", "barRate");

    /** Keys a file gives in km/h; the builder takes metres a second. */
    private static final List<String> KMH = List.of("topSpeed", "fourWheelSpeed", "lowRangeSpeed");

    /** Keys a file gives in g; the builder takes metres a second squared. */
    private static final List<String> G = List.of("steerGrip");

    /** The factor a physics key's file value is multiplied by for the builder: 1 for the rest. */
    public static double unit(String key) {
        // maxSteer 35 gives 35 × π / 180 ≈ 0.611 rad. topSpeed 90 gives 90 / 3.6 = 25 m/s.
        // steerGrip 0.8 gives 0.8 × 9.81 ≈ 7.85 m/s². Every other key gives 1, so its value passes
        // unchanged.
        return DEGREES.contains(key) ? Math.PI / 180 : KMH.contains(key) ? 1 / 3.6 : G.contains(key) ? 9.81 : 1;
    }

    /** Builds a spec from a physics object. */
    public static VehicleSpec specOf(JsonObject json, boolean electric) {
        // Public entry to the private spec, with the same checks and the same result.
        return spec(json, electric);
    }

    private static VehicleSpec spec(JsonObject json, boolean electric) {
        // All of builderOf's checks run before build, and build then runs whatever checks the
        // builder has of its own.
        return builderOf(json, electric).build();
    }

    /** A builder with the physics object laid over the defaults, not yet built. */
    public static VehicleSpec.Builder builderOf(JsonObject json, boolean electric) {
        // Every physics key lays over the values fromT15 gives, and keys the file omits keep them.
        VehicleSpec.Builder b = VehicleSpec.fromT15();
        // Four-wheel drive and low range only where the file sets them.
        b.fourWheelSpeed = 0;
        b.lowRange = 1;
        // An electric vehicle first gets electricDefaults, so its file's motor values override
        // those. An engine vehicle has any electric key refused before anything else is set.
        if (electric) {
            b.electricDefaults();
        } else {
            // The electric fields are refused on a vehicle with an engine.
            for (String k : List.of("battery", "motorPower", "motorTorque", "motorRpm", "regen", "regenPower",
                    "chargeAc", "chargeDc", "auxPower"))
                if (json.has(k)) throw new DefinitionException("physics." + k
                        + ": only for an electric vehicle (\"fuel\": \"electric\")");
        }
        // Keys are applied in the file's order. hull, axles and hybrid have their own readers.
        // Every other key is scaled where its unit calls for it, then set onto the builder field
        // of the same name.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String k = e.getKey();
            if (k.equals("hull")) {
                b.hull = hull(e.getValue());
                continue;
            }
            if (k.equals("axles")) {
                // json.has looks at the whole physics object, so the single-axle keys are refused
                // beside axles whichever order they appear in.
                for (String old : List.of("frontZ", "rearZ", "frontWheels", "rearWheels"))
                    if (json.has(old)) throw new DefinitionException("physics." + old
                            + ": not with axles (each axle's z and wheels instead)");
                b.axles = axles(e.getValue());
                continue;
            }
            if (k.equals("hybrid")) {
                // A hybrid needs an engine, so it is refused beside electric fuel.
                if (electric) throw new DefinitionException("physics.hybrid: not with \"fuel\": \"electric\" (a hybrid has an engine: diesel or petrol)");
                b.hybrid = hybrid(e.getValue());
                continue;
            }
            // Degrees, km/h and g are converted to the builder's units.
            double scale = DEGREES.contains(k) ? Math.PI / 180
                    : KMH.contains(k) ? 1 / 3.6 : G.contains(k) ? 9.81 : 1;
            // This is the same factor unit gives. A scaled key must be a number: steerRate 90
            // becomes about 1.571 and is wrapped back into a JSON number for set. Unscaled keys go
            // to set exactly as written.
            if (scale != 1) {
                JsonElement v = e.getValue();
                set(b, k, new JsonPrimitive(number(v, "physics." + k) * scale), "physics.");
            } else set(b, k, e.getValue(), "physics.");
        }
        // tyre and radius both give a radius, so only one of them may appear.
        if (json.has("tyre") && json.has("radius"))
            throw new DefinitionException("physics.tyre: not with radius (the size gives it)");
        // Runs after the loop so b.axles is already set. It leaves the radius alone where the file
        // gave radius or tyre itself.
        drivenRadius(b, json);
        if (electric) {
            // Checked after the loop, so the values tested come from the file or from
            // electricDefaults. battery must lie strictly between 0 and 2000 and motorRpm must
            // exceed 1000. regen lies from 0 to 1 inclusive.
            need(b.battery > 0 && b.battery < 2000, "physics.battery: kWh, more than 0");
            need(b.motorPower > 0 && b.motorTorque > 0 && b.motorRpm > 1000,
                    "physics.motorPower, motorTorque, motorRpm: kW, Nm, rpm");
            need(b.regen >= 0 && b.regen <= 1, "physics.regen: 0..1");
        }
        return b;
    }

    /**
     * With a transfer lever in the layout, fourWheelSpeed defaults to 20 and lowRange to 2.28 where the
     * physics does not set them.
     */
    private static void partTimeLever(JsonObject json) {
        // The defaults apply only when the layout is an object with transferPivot and physics is
        // an object. A file missing either is left untouched for the normal checks to report.
        if (!(json.get("layout") instanceof JsonObject layout) || !layout.has("transferPivot")) return;
        if (!(json.get("physics") instanceof JsonObject physics)) return;
        // A value the file set is kept, so fourWheelSpeed 30 stays 30. The values added here pass
        // through builderOf's km/h conversion like any file value, so 20 becomes about 5.56 m/s.
        if (!physics.has("fourWheelSpeed")) physics.addProperty("fourWheelSpeed", 20);
        if (!physics.has("lowRange")) physics.addProperty("lowRange", 2.28);
    }

    /**
     * With axles and neither radius nor tyre given, the radius is the mean of the driven axles' radii
     * (from the tyre size where one is given), counting those between 0.05 and 2.
     */
    private static void drivenRadius(VehicleSpec.Builder b, JsonObject json) {
        // Nothing is done without axles, or where the file set radius or tyre itself.
        if (b.axles == null || json.has("radius") || json.has("tyre")) return;
        double sum = 0;
        int n = 0;
        for (int k = 0; k < b.axles.length; k++) {
            VehicleSpec.Builder.AxleBuilder a = b.axles[k];
            // An unset steer means only the first axle steers, and an unset driven means driven
            // wherever the axle does not steer. On a plain two-axle file only the rear axle
            // counts; a front axle counts only with driven true.
            boolean steer = a.steer != null ? a.steer : k == 0;
            if (!(a.driven != null ? a.driven : !steer)) continue;
            double r = a.radius;
            // A tyre size outranks the axle's radius, and TyreSize.parse gives the radius.
            if (a.tyre != null) {
                try {
                    r = TyreSize.parse(a.tyre).radius();
                } catch (IllegalArgumentException e) {
                    continue; // an unreadable tyre size leaves the axle out
                }
            }
            // Radii outside 0.05 to 2 are skipped, not refused. Driven axles with radii 0.45 and
            // 0.55 give 0.5. If none qualify, the radius stays at what the builder already held.
            if (r > 0.05 && r < 2) {
                sum += r;
                n++;
            }
        }
        if (n > 0) b.radius = sum / n;
    }

    /** Every key physics.hybrid may have. */
    private static final String[] HYBRID_FIELDS = {"engine", "battery", "batteryPower",
            "plugIn", "chargeAc", "chargeDc", "motors", "generator", "lockUp", "evSpeed", "regen",
            "regenPower", "soc", "electricReverse", "modes", "mode"};

    /** Reads physics.hybrid. */
    private static HybridSpec.Builder hybrid(JsonElement v) {
        // Reads physics.hybrid key by key into a HybridSpec.Builder. Keys without a case of their
        // own go through set onto the builder's public field of the same name.
        String where = "physics.hybrid";
        JsonObject o = object(v, where);
        known(o, where + ".", HYBRID_FIELDS);
        HybridSpec.Builder h = new HybridSpec.Builder();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey();
            JsonElement x = e.getValue();
            switch (k) {
                case "lockUp" -> {
                    JsonObject l = object(x, where + ".lockUp");
                    known(l, where + ".lockUp.", "ratio", "above");
                    // lockUp needs both ratio and above. above is given in km/h and divided by
                    // 3.6, so 60 becomes about 16.7 m/s.
                    h.lockUpRatio = number(need(l, "ratio", where + ".lockUp"), where + ".lockUp.ratio");
                    h.lockUpAbove = number(need(l, "above", where + ".lockUp"), where + ".lockUp.above") / 3.6;
                }
                // soc is exactly three numbers.
                case "soc" -> h.soc = doubles(x, where + ".soc", 3);
                case "plugIn", "electricReverse" -> {
                    // Only a JSON true or false passes; the string "true" or the number 1 is
                    // refused.
                    if (!(x.isJsonPrimitive() && x.getAsJsonPrimitive().isBoolean()))
                        throw new DefinitionException(where + "." + k + ": true or false");
                    if (k.equals("plugIn")) h.plugIn = x.getAsBoolean();
                    else h.electricReverse = x.getAsBoolean();
                }
                // evSpeed is in km/h and converted the same way, so 36 gives 10 m/s.
                case "evSpeed" -> h.evSpeed = number(x, where + ".evSpeed") / 3.6;
                case "motors" -> {
                    JsonArray list = array(x, where + ".motors");
                    h.motors = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        String at = where + ".motors[" + i + "]";
                        JsonObject m = object(list.get(i), at);
                        known(m, at + ".", "at", "power", "torque", "rpm", "ratio");
                        // Each motor must give at, power and torque; rpm and ratio are optional.
                        // All present keys are then set by name on the motor builder.
                        need(m, "at", at);
                        need(m, "power", at);
                        need(m, "torque", at);
                        HybridSpec.MotorBuilder mb = new HybridSpec.MotorBuilder();
                        for (Map.Entry<String, JsonElement> f : m.entrySet())
                            set(mb, f.getKey(), f.getValue(), at + ".");
                        h.motors.add(mb);
                    }
                }
                case "modes" -> {
                    JsonArray list = array(x, where + ".modes");
                    h.modes = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        String at = where + ".modes[" + i + "]";
                        JsonObject m = object(list.get(i), at);
                        // Each mode must give both name and plan, read as text, and no other keys.
                        known(m, at + ".", "name", "plan");
                        HybridSpec.ModeBuilder mb = new HybridSpec.ModeBuilder();
                        mb.name = need(m, "name", at).getAsString();
                        mb.plan = need(m, "plan", at).getAsString();
                        h.modes.add(mb);
                    }
                }
                default -> {
                    set(h, k, x, where + ".");
                    // Marks the charge rates the pack set itself.
                    if (k.equals("chargeAc")) h.chargeAcSet = true;
                    if (k.equals("chargeDc")) h.chargeDcSet = true;
                }
            }
        }
        return h;
    }

    /** Every key an axle may have. */
    private static final String[] AXLE_FIELDS = {"z", "halfTrack", "wheels", "spring",
            "damp", "antiRoll", "brake", "downforce", "steer", "driven", "locked", "dual", "bone",
            "radius", "tyre", "tread"};

    /** The widest wiper sweep either way, in degrees. */
    private static final int MAX_WIPER_SWEEP = 170;

    /** Reads physics.axles into axle builders. */
    private static VehicleSpec.Builder.AxleBuilder[] axles(JsonElement v) {
        // One axle builder per list entry, in file order; an empty list gives an empty array.
        JsonArray list = array(v, "physics.axles");
        VehicleSpec.Builder.AxleBuilder[] out = new VehicleSpec.Builder.AxleBuilder[list.size()];
        for (int i = 0; i < out.length; i++) {
            String where = "physics.axles[" + i + "]";
            JsonObject o = object(list.get(i), where);
            known(o, where + ".", AXLE_FIELDS);
            // z is the only key an axle must give; the rest keep the AxleBuilder's starting
            // values.
            need(o, "z", where);
            VehicleSpec.Builder.AxleBuilder a = new VehicleSpec.Builder.AxleBuilder();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                String k = e.getKey();
                // steer, driven and locked must be strict booleans. They land in fields that can
                // stay null, which is how drivenRadius tells an unset value from false. All other
                // keys go through set.
                if (k.equals("steer") || k.equals("driven") || k.equals("locked")) {
                    JsonElement b = e.getValue();
                    if (!(b.isJsonPrimitive() && b.getAsJsonPrimitive().isBoolean()))
                        throw new DefinitionException(where + "." + k + ": true or false");
                    if (k.equals("steer")) a.steer = b.getAsBoolean();
                    else if (k.equals("driven")) a.driven = b.getAsBoolean();
                    else a.locked = b.getAsBoolean();
                } else set(a, k, e.getValue(), where + ".");
            }
            out[i] = a;
        }
        return out;
    }

    /** The hull: {"box": [9 numbers]}, or a list of x y z points. */
    private static double[] hull(JsonElement v) {
        // An object with box takes exactly nine numbers, passed in order to VehicleSpec.boxHull.
        // Anything else must be a flat list of numbers.
        if (v.isJsonObject() && v.getAsJsonObject().has("box")) {
            double[] a = doubles(v.getAsJsonObject().get("box"), "physics.hull.box", 9);
            return VehicleSpec.boxHull(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
        }
        double[] points = doubles(v, "physics.hull", -1);
        // The list is read as x y z triples: 12 numbers give 4 points, while 10 numbers or an
        // empty list are refused.
        if (points.length == 0 || points.length % 3 != 0)
            throw new DefinitionException("physics.hull: x y z triples, or {\"box\": [9 numbers]}");
        return points;
    }

    // ---- the layout --------------------------------------------------------------------------

    private static VehicleLayout layout(JsonObject json) {
        // Reads the layout object onto a VehicleLayout.Builder, then checks the whole builder
        // before building it. The checks cover required parts, the door and charge groups, and the
        // references between seats, openings, actuators and storage.
        VehicleLayout.Builder b = new VehicleLayout.Builder();
        // Cushions first: the seats without their own fall back to them.
        if (json.has("cabCushion")) b.cabCushion = number(json.get("cabCushion"), "layout.cabCushion");
        if (json.has("bedCushion")) b.bedCushion = number(json.get("bedCushion"), "layout.bedCushion");
        // Entry order matters only to readers that look at the builder: seats reads the cushions,
        // which is why those are set before this loop. Keys without a case go to set.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String k = e.getKey();
            switch (k) {
                case "body" -> b.body = boxes(e.getValue(), "layout.body");
                case "walls" -> b.walls = boxes(e.getValue(), "layout.walls");
                case "rainShell" -> b.rainShell = rain(e.getValue());
                case "seats" -> b.seats = seats(e.getValue(), b);
                case "wiperPoses" -> b.wiperPoses = wiperPoses(e.getValue());
                case "wiperSweep" -> {
                    // Two angles, each from −170 to 170 degrees: [-90, 120] passes and [0, 175]
                    // fails.
                    double[] a = doubles(e.getValue(), "layout.wiperSweep", 2);
                    for (double deg : a)
                        if (!(Math.abs(deg) <= MAX_WIPER_SWEEP))
                            throw new DefinitionException("layout.wiperSweep: [left, right] in degrees, each from -"
                                    + MAX_WIPER_SWEEP + " to " + MAX_WIPER_SWEEP);
                    b.wiperSweepL = (float) a[0];
                    b.wiperSweepR = (float) a[1];
                }
                case "openings" -> b.openings = openings(e.getValue());
                case "storage" -> b.storage = storage(e.getValue());
                case "actuators" -> b.actuators = actuators(e.getValue());
                case "beacons" -> b.beacons = beacons(e.getValue());
                case "beaconPattern" -> b.beaconPattern = beaconPattern(e.getValue());
                case "points" -> throw new DefinitionException("layout.points: not read from a pack (the boxes give them)");
                default -> set(b, k, e.getValue(), "layout.");
            }
        }
        // Body and seats are checked for presence before seats[0] is read. An empty seat list
        // therefore gives a message rather than an index error.
        need(b.body != null && !b.body.isEmpty(), "layout.body: at least one box");
        need(b.seats != null && b.seats.length >= 1, "layout.seats: at least the driver's");
        need(b.seats[0].cab(), "layout.seats[0]: the driver's, a cab seat");
        // A seat's door must be one of the openings.
        for (int i = 0; i < b.seats.length; i++) {
            // A door that matches no opening bone is refused, with the seat's index in the
            // message.
            String door = b.seats[i].door();
            if (door != null && b.openings.stream().noneMatch(o -> o.bone().equals(door)))
                throw new DefinitionException("layout.seats[" + i + "].door: " + door
                        + " is not one of layout.openings");
        }
        // Checked after the door match, so a driver's door that names a real opening is still
        // refused here.
        need(b.seats[0].door() == null, "layout.seats[0]: the driver's seat is got into by the front door (no door of its own)");
        // The door numbers come all together or not at all.
        need(b.hood != null && b.hoodUp != null, "layout.hood and layout.hoodUp: the hood's boxes shut and open");
        // doors is true if any door number is present. In that case door and doorSwung, and also
        // pull, outer and entry, must all be there. With none of them, the vehicle has no door
        // numbers at all.
        boolean doors = b.door != null || b.doorSwung != null || b.pull != null || b.outer != null || b.entry != null;
        need(!doors || b.door != null && b.doorSwung != null,
                "layout.door and layout.doorSwung: the left door's boxes shut and open (or no door numbers at all)");
        need(!doors || b.pull != null && b.outer != null && b.entry != null,
                "layout.pull, outer, entry: the door handles and where one stands (or no door numbers at all)");
        // Without doors, the way out is beside the driver's seat, past the widest box.
        if (!doors && b.exitR == 0) {
            // w is the largest absolute right extent over the body boxes. Boxes reaching from -1.1
            // to 1.1 give w 1.1, so exitR is 1.7 and exitF is the driver's forward. A layout that
            // sets exitR itself keeps it.
            double w = b.body.stream().mapToDouble(x -> Math.max(Math.abs(x.r0()), Math.abs(x.r1()))).max().orElse(1.0);
            b.exitF = b.seats[0].f();
            b.exitR = w + 0.6;
        }
        // The filler door's box and neck are required for every vehicle, electric or not.
        need(b.filler != null && b.fillNeck != null, "layout.filler and layout.fillNeck: the filler door's box and the neck");
        need(b.chargePort == null || b.chargePort.length == 3, "layout.chargePort: [forward, right, up], the charge port's mouth");
        // A direction needs three numbers whose absolute values sum to more than 0.01: [0, 0, 1]
        // passes, while [0, 0, 0] and [0.001, 0, 0] fail. chargeFacing, chargeUp and
        // chargePortType each need chargePort, and chargerAxis needs charger.
        need(b.chargeFacing == null || b.chargeFacing.length == 3 && Arrays.stream(b.chargeFacing).map(Math::abs).sum() > 0.01,
                "layout.chargeFacing: [forward, right, up], the way the charge port faces out");
        need(b.chargeFacing == null || b.chargePort != null, "layout.chargeFacing: only with layout.chargePort");
        need(b.chargeUp == null || b.chargeUp.length == 3 && Arrays.stream(b.chargeUp).map(Math::abs).sum() > 0.01,
                "layout.chargeUp: [forward, right, up], which way is up on the charge port");
        need(b.chargeUp == null || b.chargePort != null, "layout.chargeUp: only with layout.chargePort");
        need(b.fillerAxis == null || b.fillerAxis.length == 3 && Arrays.stream(b.fillerAxis).map(Math::abs).sum() > 0.01,
                "layout.fillerAxis: [x, y, z] in the model frame, the filler door's hinge axis");
        need(b.chargePortType == null || VehicleLayout.CHARGE_PORTS.contains(b.chargePortType),
                "layout.chargePortType: one of " + VehicleLayout.CHARGE_PORTS);
        need(b.chargePortType == null || b.chargePort != null, "layout.chargePortType: only with layout.chargePort");
        need(b.chargerAxis == null || b.chargerAxis.length == 3 && Arrays.stream(b.chargerAxis).map(Math::abs).sum() > 0.01,
                "layout.chargerAxis: [x, y, z] in the model frame, the charge door's hinge axis");
        need(b.chargerAxis == null || b.charger != null, "layout.chargerAxis: only with layout.charger");
        // The gear lever's pivot and knob, and a steering-wheel rim above 0, are required.
        need(b.shiftPivot != null && b.shiftKnob != null, "layout.shiftPivot and layout.shiftKnob: the gear lever");
        need(b.rim > 0, "layout.rim: the steering wheel's radius");
        // barGrip is the right grip, so its x must be above 0.
        need(b.barGrip == null || b.barGrip.length == 3 && b.barGrip[0] > 0,
                "layout.barGrip: [x, y, z] in the model frame, the right grip's middle (x > 0)");
        need(b.ignition == null || b.ignition.length == 3,
                "layout.ignition: [x, y, z], the ignition cylinder's face (model frame)");
        // Every exhaust point needs three numbers; an empty list passes.
        need(b.exhaust == null || Arrays.stream(b.exhaust).allMatch(p -> p.length == 3),
                "layout.exhaust: [[forward, right, up], ...]");
        need(b.exhaustOut == null || b.exhaustOut.length == 3,
                "layout.exhaustOut: [forward, right, up], the way the gas leaves");
        // A bone is moved by an actuator or by an opening, never by both.
        for (VehicleLayout.Actuator x : b.actuators)
            if (b.openings.stream().anyMatch(o -> o.bone().equals(x.bone())))
                throw new DefinitionException("layout.actuators " + x.bone()
                        + ": also one of layout.openings (a bone is moved by one or the other)");
        // Without a rain shell, the body's boxes serve, uncut.
        if (b.rainShell == null || b.rainShell.isEmpty())
            b.rainShell = b.body.stream().map(x -> new VehicleLayout.RainPart(x, 0, 0, 1)).toList();
        // A storage lid is the hood, the tailgate or one of the openings.
        for (int i = 0; i < b.storage.size(); i++) {
            // A null lid or hood passes as it is, and tailgate needs layout.tailgate. Any other
            // name must be an opening bone, checked the same way as seat doors.
            String lid = b.storage.get(i).lid();
            if (lid == null || lid.equals("hood")) continue;
            if (lid.equals("tailgate")) {
                need(b.tailgate != null, "layout.storage[" + i + "].lid: tailgate, but there is no layout.tailgate");
                continue;
            }
            if (b.openings.stream().noneMatch(o -> o.bone().equals(lid)))
                throw new DefinitionException("layout.storage[" + i + "].lid: " + lid
                        + " is not hood, tailgate or one of layout.openings");
        }
        // build runs only after every cross-check above has passed.
        return b.build();
    }

    /** Reads layout.storage, at most 4, each with its box, rows, lid, floor and carton size. */
    private static java.util.List<VehicleLayout.Storage> storage(JsonElement v) {
        // At most four storage entries. kind defaults to trunk and must be one of Storage.KINDS.
        JsonArray a = array(v, "layout.storage");
        if (a.size() > 4) throw new DefinitionException("layout.storage: at most 4");
        java.util.List<VehicleLayout.Storage> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String where = "layout.storage[" + i + "]";
            JsonObject o = object(a.get(i), where);
            known(o, where + ".", "kind", "box", "rows", "lid", "floor", "carton");
            String kind = o.has("kind") ? o.get("kind").getAsString() : "trunk";
            if (!VehicleLayout.Storage.KINDS.contains(kind))
                throw new DefinitionException(where + ".kind: one of " + VehicleLayout.Storage.KINDS);
            VehicleLayout.Box box = box(need(o, "box", where), where + ".box");
            // rows defaults to 3 and must be a whole number from 1 to 24: 2.0 passes as 2, while
            // 2.5 and 0 fail.
            double r = o.has("rows") ? number(o.get("rows"), where + ".rows") : 3;
            int most = 24;
            if (r != Math.rint(r) || r < 1 || r > most)
                throw new DefinitionException(where + ".rows: a whole number of rows of nine, 1 to " + most);
            int rows = (int) r;
            // An explicit null lid counts the same as no lid.
            String lid = o.has("lid") && !o.get("lid").isJsonNull() ? o.get("lid").getAsString() : null;
            // The floor box defaults to the storage box.
            VehicleLayout.Box floor = o.has("floor") ? box(o.get("floor"), where + ".floor") : box;
            // carton defaults to 0.5625 and must lie from 0.1 to 2.0; it is passed on as a float.
            double carton = o.has("carton") ? number(o.get("carton"), where + ".carton") : 0.5625;
            if (!(carton >= 0.1) || !(carton <= 2.0))
                throw new DefinitionException(where + ".carton: a box's long side at most, 0.1 to 2.0 blocks");
            out.add(new VehicleLayout.Storage(kind, box, rows, lid, floor, (float) carton));
        }
        return out;
    }

    /**
     * Each element is read by box with its index in the path, for example layout.body[3]. An empty
     * list gives an empty result, which layout then refuses for body.
     */
    private static java.util.List<VehicleLayout.Box> boxes(JsonElement v, String where) {
        java.util.List<VehicleLayout.Box> out = new java.util.ArrayList<>();
        JsonArray a = array(v, where);
        for (int i = 0; i < a.size(); i++) out.add(box(a.get(i), where + "[" + i + "]"));
        return out;
    }

    /**
     * Six numbers as three low-to-high pairs, where equal ends are allowed. [0, 2, -1, 1, 0, 1.5]
     * passes; [2, 0, -1, 1, 0, 1.5] fails on the forward pair. Readable from the whole package, so
     * other readers there share the check.
     */
    static VehicleLayout.Box box(JsonElement v, String where) {
        double[] a = doubles(v, where, 6);
        if (a[0] > a[1] || a[2] > a[3] || a[4] > a[5])
            throw new DefinitionException(where + ": [forward0, forward1, right0, right1, up0, up1], each pair low to high");
        return new VehicleLayout.Box(a[0], a[1], a[2], a[3], a[4], a[5]);
    }

    /** A rain-shell entry is a box and, optionally, the plane it is cut to; a box alone is whole. */
    private static java.util.List<VehicleLayout.RainPart> rain(JsonElement v) {
        // Each entry is 6 numbers, read as a whole box with the cut 0, 0, 1. Or it is 9 numbers,
        // read as a box followed by its cut nf, ny, d.
        java.util.List<VehicleLayout.RainPart> out = new java.util.ArrayList<>();
        JsonArray a = array(v, "layout.rainShell");
        for (int i = 0; i < a.size(); i++) {
            double[] p = doubles(a.get(i), "layout.rainShell[" + i + "]", -1);
            if (p.length != 6 && p.length != 9)
                throw new DefinitionException("layout.rainShell[" + i + "]: a box (6 numbers), or a box and its cut nf, ny, d (9)");
            VehicleLayout.Box box = new VehicleLayout.Box(p[0], p[1], p[2], p[3], p[4], p[5]);
            out.add(p.length == 9
                    ? new VehicleLayout.RainPart(box, p[6], p[7], p[8])
                    : new VehicleLayout.RainPart(box, 0, 0, 1));
        }
        return out;
    }

    /** Pose tables of the wiper bones: rows of eight numbers, the first a share rising from 0 to 1. */
    private static Map<String, float[][]> wiperPoses(JsonElement v) {
        // Only the four wiper bone names are allowed as keys. Each table has at least two rows of
        // eight numbers, with the first number rising strictly from exactly 0 to exactly 1. Shares
        // 0, 0.5, 1 pass; 0, 0.5, 0.5 fail as not rising; 0.1, 1 fail as not starting at 0.
        JsonObject o = object(v, "layout.wiperPoses");
        Map<String, float[][]> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String bone = e.getKey();
            String where = "layout.wiperPoses." + bone;
            if (!List.of("wiper_l", "wiper_r", "wiper_l_blade", "wiper_r_blade").contains(bone))
                throw new DefinitionException(where + ": wiper_l, wiper_r, wiper_l_blade or wiper_r_blade");
            JsonArray rows = array(e.getValue(), where);
            if (rows.size() < 2) throw new DefinitionException(where + ": at least two rows (share 0 and 1)");
            float[][] t = new float[rows.size()][];
            for (int i = 0; i < rows.size(); i++) {
                double[] r = doubles(rows.get(i), where + "[" + i + "]", 8);
                t[i] = new float[8];
                for (int k = 0; k < 8; k++) t[i][k] = (float) r[k];
                if (i > 0 && t[i][0] <= t[i - 1][0])
                    throw new DefinitionException(where + ": the shares must rise");
            }
            if (t[0][0] != 0 || t[t.length - 1][0] != 1)
                throw new DefinitionException(where + ": the shares from 0 to 1");
            out.put(bone, t);
        }
        return out;
    }

    /**
     * Reads layout.openings, at most 8: each turns on a pivot and axis or slides along legs, with its shut
     * box, handle, and the openings it needs.
     */
    private static java.util.List<VehicleLayout.Opening> openings(JsonElement v) {
        // At most eight openings, each with a unique bone outside the self-opening list. bones
        // grows in step with out, one entry per opening, so bones.indexOf gives an opening's index
        // in out for the cycle check below.
        JsonArray a = array(v, "layout.openings");
        if (a.size() > 8) throw new DefinitionException("layout.openings: at most 8");
        List<VehicleLayout.Opening> out = new ArrayList<>();
        List<String> bones = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String where = "layout.openings[" + i + "]";
            JsonObject o = object(a.get(i), where);
            known(o, where + ".", "bone", "kind", "pivot", "axis", "angle", "slide", "shut", "handle", "needs", "sounds");
            String bone = need(o, "bone", where).getAsString();
            if (bones.contains(bone))
                throw new DefinitionException(where + ".bone: " + bone + " twice");
            // Bones that open by themselves cannot be openings.
            if (List.of("hood", "tailgate", "door_l", "door_r", "fuel_door", "charge_door").contains(bone))
                throw new DefinitionException(where + ".bone: " + bone + " opens by itself (layout.hood, door, filler, charger)");
            bones.add(bone);
            String kind = o.has("kind") ? o.get("kind").getAsString() : "door";
            if (!VehicleLayout.Opening.KINDS.contains(kind))
                throw new DefinitionException(where + ".kind: one of " + VehicleLayout.Opening.KINDS);
            if (o.has("slide")) {            // a sliding opening, which does not turn
                for (String turning : new String[] {"pivot", "axis", "angle"})
                    if (o.has(turning))
                        throw new DefinitionException(where + "." + turning + ": not with slide (a sliding opening does not turn)");
                // A sliding opening takes 1 to 4 legs of x, y, z. Each leg is at most 5 m long,
                // and together the legs must move at least 1 cm: legs [0, 0, -0.3] and [0.8, 0, 0]
                // total 1.1 m.
                JsonArray legs = array(o.get("slide"), where + ".slide");
                if (legs.isEmpty() || legs.size() > 4)
                    throw new DefinitionException(where + ".slide: 1 to 4 legs, each [x, y, z]");
                double[][] slide = new double[legs.size()][];
                double length = 0;
                for (int k = 0; k < legs.size(); k++) {
                    slide[k] = doubles(legs.get(k), where + ".slide[" + k + "]", 3);
                    double l = Math.sqrt(slide[k][0] * slide[k][0] + slide[k][1] * slide[k][1] + slide[k][2] * slide[k][2]);
                    if (l > 5)
                        throw new DefinitionException(where + ".slide[" + k + "]: at most 5 m");
                    length += l;
                }
                if (length < 0.01)
                    throw new DefinitionException(where + ".slide: moves less than 1 cm");
                // Sliding and turning openings both need a shut box; handle and needs are
                // optional.
                VehicleLayout.Box shut = box(need(o, "shut", where), where + ".shut");
                double[] handle = o.has("handle") ? doubles(o.get("handle"), where + ".handle", 3) : null;
                List<String> needs = new ArrayList<>();
                if (o.has("needs"))
                    for (JsonElement n : array(o.get("needs"), where + ".needs"))
                        needs.add(n.getAsString());
                out.add(new VehicleLayout.Opening(bone, kind, slide, shut, handle, needs).withSounds(openingSounds(o, where)));
                continue;
            }
            // A turning opening needs pivot, axis and angle. The axis must not be near zero, and
            // the angle lies from 1 to 180 degrees either way, so -90 passes and 0.5 fails.
            double[] pivot = doubles(need(o, "pivot", where), where + ".pivot", 3);
            double[] axis = doubles(need(o, "axis", where), where + ".axis", 3);
            if (axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2] < 1e-6)
                throw new DefinitionException(where + ".axis: not [0, 0, 0]");
            double angle = number(need(o, "angle", where), where + ".angle");
            if (Math.abs(angle) < 1 || Math.abs(angle) > 180)
                throw new DefinitionException(where + ".angle: 1 to 180 degrees, either sign");
            VehicleLayout.Box shut = box(need(o, "shut", where), where + ".shut");
            double[] handle = o.has("handle") ? doubles(o.get("handle"), where + ".handle", 3) : null;
            List<String> needs = new ArrayList<>();
            if (o.has("needs"))
                for (JsonElement n : array(o.get("needs"), where + ".needs"))
                    needs.add(n.getAsString());
            out.add(new VehicleLayout.Opening(bone, kind, pivot, axis, (float) angle, shut, handle, needs).withSounds(openingSounds(o, where)));
        }
        // Each need names another opening of the same vehicle.
        for (VehicleLayout.Opening x : out)
            for (String n : x.needs())
                if (!bones.contains(n) || n.equals(x.bone()))
                    throw new DefinitionException("layout.openings " + x.bone() + ".needs: " + n + " is not another opening");
        // The needs may not lead back round to the opening itself.
        for (VehicleLayout.Opening x : out) {
            // Walks each opening's needs depth first with a stack, and seen expands each bone only
            // once so shared needs do not loop. If door_a needs door_b and door_b needs door_a,
            // starting from door_a pops door_b, which pushes door_a; popping that matches and
            // throws.
            ArrayDeque<String> todo = new ArrayDeque<>(x.needs());
            Set<String> seen = new HashSet<>();
            while (!todo.isEmpty()) {
                String n = todo.pop();
                if (n.equals(x.bone()))
                    throw new DefinitionException("layout.openings " + x.bone() + ".needs: comes back round to itself");
                if (seen.add(n)) out.get(bones.indexOf(n)).needs().forEach(todo::push);
            }
        }
        return out;
    }

    /** An opening's sounds: [opening, shutting], or one for both. */
    private static List<Supplier<SoundEvent>> openingSounds(JsonObject o, String where) {
        // No sounds gives an empty list. One id serves for both opening and shutting, and two ids
        // are used in that order.
        if (!o.has("sounds")) return List.of();
        JsonArray s = array(o.get("sounds"), where + ".sounds");
        if (s.isEmpty() || s.size() > 2)
            throw new DefinitionException(where + ".sounds: [opening, shutting] or [both], sound ids");
        var open = sound(s.get(0).getAsString());
        return List.of(open, s.size() == 2 ? sound(s.get(1).getAsString()) : open);
    }

    /** Reads layout.beacons, at most 4. */
    private static java.util.List<VehicleLayout.Beacon> beacons(JsonElement v) {
        // At most four beacons. Phase a or b becomes false or true, and each colour channel lies
        // from 0 to 1.
        JsonArray a = array(v, "layout.beacons");
        if (a.size() > 4) throw new DefinitionException("layout.beacons: at most 4");
        java.util.List<VehicleLayout.Beacon> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String where = "layout.beacons[" + i + "]";
            JsonObject o = object(a.get(i), where);
            known(o, where + ".", "at", "phase", "colour");
            double[] at = doubles(need(o, "at", where), where + ".at", 3);
            JsonElement ph = need(o, "phase", where);
            // A phase that is not a plain value reads as empty, so it fails the a-or-b test.
            String phase = ph.isJsonPrimitive() ? ph.getAsString() : "";
            if (!phase.equals("a") && !phase.equals("b"))
                throw new DefinitionException(where + ".phase: \"a\" or \"b\"");
            float[] colour = floats(need(o, "colour", where), where + ".colour", 3);
            for (int k = 0; k < 3; k++)
                if (colour[k] < 0 || colour[k] > 1)
                    throw new DefinitionException(where + ".colour[" + k + "]: 0 to 1");
            out.add(new VehicleLayout.Beacon(at, phase.equals("b"), colour));
        }
        return out;
    }

    private static VehicleLayout.BeaconPattern beaconPattern(JsonElement v) {
        // The text must equal a pattern name in lower case, so upper-case text finds nothing. A
        // value that is not plain reads as empty and fails.
        String s = v.isJsonPrimitive() ? v.getAsString() : "";
        for (VehicleLayout.BeaconPattern p : VehicleLayout.BeaconPattern.values())
            if (p.name().toLowerCase(Locale.ROOT).equals(s)) return p;
        throw new DefinitionException("layout.beaconPattern: \"quad\", \"double\" or \"wigwag\"");
    }

    /** Reads layout.actuators, at most 8: each a bone, an axis, a rate and 1 to 8 rules. */
    private static List<VehicleLayout.Actuator> actuators(JsonElement v) {
        // Up to eight actuators, each with a unique bone. The bone may not be one Vettura moves
        // itself, nor start with wheel or wiper, and the axis must not be zero.
        JsonArray a = array(v, "layout.actuators");
        if (a.size() > 8) throw new DefinitionException("layout.actuators: at most 8");
        java.util.List<VehicleLayout.Actuator> out = new java.util.ArrayList<>();
        java.util.List<String> bones = new java.util.ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String where = "layout.actuators[" + i + "]";
            JsonObject o = object(a.get(i), where);
            known(o, where + ".", "bone", "axis", "slide", "rate", "rules");
            String bone = need(o, "bone", where).getAsString();
            if (bones.contains(bone))
                throw new DefinitionException(where + ".bone: " + bone + " twice");
            // Bones Vettura moves itself cannot be actuators.
            if (java.util.List.of("body", "hood", "tailgate", "door_l", "door_r", "fuel_door", "charge_door", "steering",
                    "fork", "swingarm", "shift", "transfer", "key").contains(bone)
                    || bone.startsWith("wheel") || bone.startsWith("wiper"))
                throw new DefinitionException(where + ".bone: " + bone + " is moved by Vettura itself");
            bones.add(bone);
            double[] axis = doubles(need(o, "axis", where), where + ".axis", 3);
            if (axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2] < 1e-6)
                throw new DefinitionException(where + ".axis: not [0, 0, 0]");
            // slide switches the unit and the limits: travel in metres up to 4 with rates up to
            // 20, or swing in degrees up to 180 with rates up to 2000. A rule's target key is
            // distance or angle to match, so a sliding rule that gives angle is refused by known.
            boolean slide = o.has("slide") && o.get("slide").getAsBoolean();
            String unit = slide ? "distance" : "angle";     // metres of travel, degrees of swing
            double most = slide ? 4 : 180;
            double rate = number(need(o, "rate", where), where + ".rate");
            if (!(rate > 0) || !(rate <= (slide ? 20 : 2000)))
                throw new DefinitionException(where + ".rate: " + (slide ? "metres" : "degrees") + " a second, more than 0");
            JsonArray rs = array(need(o, "rules", where), where + ".rules");
            if (rs.isEmpty() || rs.size() > 8)
                throw new DefinitionException(where + ".rules: 1 to 8");
            java.util.List<VehicleLayout.Rule> rules = new java.util.ArrayList<>();
            for (int j = 0; j < rs.size(); j++) {
                String w = where + ".rules[" + j + "]";
                JsonObject r = object(rs.get(j), w);
                known(r, w + ".", "when", "speedOn", "speedOff", unit, "rate");
                java.util.List<String> when = new java.util.ArrayList<>();
                if (r.has("when"))
                    for (JsonElement n : array(r.get("when"), w + ".when")) {
                        String c = n.getAsString();
                        if (!VehicleLayout.Rule.CONDITIONS.contains(c))
                            throw new DefinitionException(w + ".when: each one of " + VehicleLayout.Rule.CONDITIONS);
                        when.add(c);
                    }
                // speedOff defaults to speedOn. With speedOn 40 and speedOff 30 the rule carries
                // 40 and 30, while speedOff 50 above speedOn 40 is refused.
                double on = r.has("speedOn") ? number(r.get("speedOn"), w + ".speedOn") : 0;
                double off = r.has("speedOff") ? number(r.get("speedOff"), w + ".speedOff") : on; // no band without speedOff
                if (on < 0 || off < 0 || off > on)
                    throw new DefinitionException(w + ".speedOff: 0 to speedOn (km/h)");
                double to = number(need(r, unit, w), w + "." + unit);
                if (Math.abs(to) > most)
                    throw new DefinitionException(w + "." + unit + ": at most " + (slide ? "4 m" : "180 degrees") + ", either sign");
                double rr = r.has("rate") ? number(r.get("rate"), w + ".rate") : 0;   // 0: the actuator's own rate
                // A rule's rate must lie from 0 up to the same ceiling as the actuator's rate.
                if (rr < 0 || rr > (slide ? 20 : 2000))
                    throw new DefinitionException(w + ".rate: 0 (the actuator's) or more");
                // The numbers are narrowed to float for the Rule.
                rules.add(new VehicleLayout.Rule(when, (float) on, (float) off, (float) to, (float) rr));
            }
            out.add(new VehicleLayout.Actuator(bone, axis, slide, (float) rate, rules));
        }
        return out;
    }

    /**
     * Reads each seat and takes its cushion default from the builder's cabCushion or bedCushion,
     * which is why layout sets those first.
     */
    private static VehicleLayout.Seat[] seats(JsonElement v, VehicleLayout.Builder b) {
        JsonArray a = array(v, "layout.seats");
        VehicleLayout.Seat[] out = new VehicleLayout.Seat[a.size()];
        for (int i = 0; i < a.size(); i++) {
            String where = "layout.seats[" + i + "]";
            JsonObject s = object(a.get(i), where);
            known(s, where + ".", "forward", "right", "cushion", "yaw", "look", "cab", "door", "scale",
                    "eyeLift", "eyeForward", "getInWay", "entry", "handleOut", "handleIn", "getInTime", "getOutTime",
                    "recline", "aisle", "kneesOut");
            double f = number(need(s, "forward", where), where + ".forward");
            double r = number(need(s, "right", where), where + ".right");
            // A seat is a cab seat unless cab is false.
            boolean cab = !s.has("cab") || s.get("cab").getAsBoolean();
            double cushion = s.has("cushion") ? number(s.get("cushion"), where + ".cushion")
                    : cab ? b.cabCushion : b.bedCushion;
            float yaw = s.has("yaw") ? (float) number(s.get("yaw"), where + ".yaw") : 0f;
            float look = s.has("look") ? (float) number(s.get("look"), where + ".look") : 120f;
            // Which of the layout's openings swings for this seat, if any.
            String door = s.has("door") ? s.get("door").getAsString() : null;
            // scale defaults to 0.82 and must lie from 0.5 to 1. eyeLift and eyeForward default to
            // 0 and must lie from -0.2 to 0.3.
            float scale = s.has("scale") ? (float) number(s.get("scale"), where + ".scale") : 0.82f;
            if (scale < 0.5f || scale > 1) throw new DefinitionException(where + ".scale: 0.5 to 1 (the rider's size; 0.82 the default)");
            float eyeLift = s.has("eyeLift") ? (float) number(s.get("eyeLift"), where + ".eyeLift") : 0f;
            if (eyeLift < -0.2f || eyeLift > 0.3f)
                throw new DefinitionException(where + ".eyeLift: -0.2 to 0.3 m (the view over the rider's eyes; 0 the default)");
            float eyeForward = s.has("eyeForward") ? (float) number(s.get("eyeForward"), where + ".eyeForward") : 0f;
            if (eyeForward < -0.2f || eyeForward > 0.3f)
                throw new DefinitionException(where + ".eyeForward: -0.2 to 0.3 m (the view ahead of the rider's eyes; 0 the default)");
            String way = s.has("getInWay") ? s.get("getInWay").getAsString() : null;
            // getInWay must be a name that GetInMove.Way.of recognises.
            if (way != null && GetInMove.Way.of(way) == null)
                throw new DefinitionException(where + ".getInWay: door, climb, straddle, cockpit or instant");
            float recline = s.has("recline") ? (float) number(s.get("recline"), where + ".recline") : 0f;
            if (recline < 0 || recline > 70)
                throw new DefinitionException(where + ".recline: 0 to 70 degrees (how far the rider lies back; 0 upright)");
            float kneesOut = s.has("kneesOut") ? (float) number(s.get("kneesOut"), where + ".kneesOut") : 0f;
            if (kneesOut < 0 || kneesOut > 85)
                throw new DefinitionException(where + ".kneesOut: 0 to 85 degrees (the knees bent out to the sides; 0 straight up)");
            double[] entry = s.has("entry") ? doubles(s.get("entry"), where + ".entry", 2) : null;
            double[] handleOut = s.has("handleOut") ? doubles(s.get("handleOut"), where + ".handleOut", 3) : null;
            double[] handleIn = s.has("handleIn") ? doubles(s.get("handleIn"), where + ".handleIn", 3) : null;
            double[] aisle = s.has("aisle") ? doubles(s.get("aisle"), where + ".aisle", 3) : null;
            // aisle belongs only to a cab seat that has no door.
            if (aisle != null && !cab)
                throw new DefinitionException(where + ".aisle: a cab seat's (one walks up to it inside the body)");
            if (aisle != null && door != null)
                throw new DefinitionException(where + ".aisle: a seat walked up to has no door");
            float getIn = s.has("getInTime") ? (float) number(s.get("getInTime"), where + ".getInTime") : 0f;
            float getOut = s.has("getOutTime") ? (float) number(s.get("getOutTime"), where + ".getOutTime") : 0f;
            if (getIn < 0 || getIn > 6 || getOut < 0 || getOut > 6)
                throw new DefinitionException(where + ".getInTime, getOutTime: 0 to 6 s (0 the default pace)");
            // A seat that sets none of the boarding fields gets no Boarding.
            VehicleLayout.Boarding boarding = way == null && entry == null && handleOut == null && handleIn == null
                    && getIn == 0 && getOut == 0 && aisle == null ? null
                    : new VehicleLayout.Boarding(way, entry, handleOut, handleIn, getIn, getOut, aisle);
            // With no boarding field set, boarding is null; a seat that gives only getInTime 0
            // still gets none. getInTime 2 alone gives a Boarding with every other part null. The
            // seventh argument is whether right is above 0.
            out[i] = new VehicleLayout.Seat(f, r, cushion, yaw, look, cab, r > 0, door, scale, eyeLift, eyeForward, boarding, recline, kneesOut);
        }
        return out;
    }

    // ---- the engine sounds --------------------------------------------------------------------

    private static VehicleType.EngineSounds engine(JsonObject json) {
        // Three forms: motor gives the electric set, ladder gives stepped takes, and otherwise it
        // is the idle, mid, load and coast set. Each form accepts only its own keys, so mixing
        // motor with idle is refused.
        String w = "engine.";
        if (json.has("motor")) {
            known(json, w, "motor", "key", "at");
            // The motor form places the sound at 0, 0, 0.5 unless at is given; the other forms
            // default to 1.7, 0, 0.8.
            double[] at = json.has("at") ? doubles(json.get("at"), "engine.at", 3) : new double[]{0, 0, 0.5};
            return VehicleType.EngineSounds.electric(sound(json, "motor", VetturaSounds.EV_MOTOR),
                    sound(json, "key", null), at);
        }
        // Without a motor, the truck's sounds are the defaults.
        double[] at = json.has("at") ? doubles(json.get("at"), "engine.at", 3) : new double[]{1.7, 0, 0.8};
        Supplier<SoundEvent> crank = sound(json, "crank", VetturaSounds.TRUCK_CRANK);
        // start written as null means no start sound, while leaving it out gives the truck's
        // default. crank, stop and key have no such null form.
        Supplier<SoundEvent> start = json.has("start") && json.get("start").isJsonNull() ? null
                : sound(json, "start", VetturaSounds.TRUCK_CATCH);
        Supplier<SoundEvent> stop = sound(json, "stop", VetturaSounds.TRUCK_STOP);
        Supplier<SoundEvent> key = sound(json, "key", VetturaSounds.TRUCK_KEY);
        if (json.has("ladder")) {
            known(json, w, "ladder", "crank", "start", "stop", "key", "at", "backfire");
            JsonObject l = json.getAsJsonObject("ladder");
            known(l, "engine.ladder.", "on", "off");
            return VehicleType.EngineSounds.ladder(steps(l, "on"), steps(l, "off"),
                    crank, start, stop, key, at);
        }
        known(json, w, "idle", "mid", "load", "coast", "rpms", "crank", "start", "stop", "key",
                "glowClick", "at", "backfire");
        // rpms is four numbers, defaulting to 770, 1830, 1830, 1300. glowClick has no default and
        // stays off unless it names a sound.
        double[] rpms = json.has("rpms") ? doubles(json.get("rpms"), "engine.rpms", 4)
                : new double[]{770, 1830, 1830, 1300};
        Supplier<SoundEvent> glow = json.has("glowClick") && !json.get("glowClick").isJsonNull()
                ? sound(json.get("glowClick").getAsString()) : null;
        return new VehicleType.EngineSounds(sound(json, "idle", VetturaSounds.TRUCK_IDLE),
                sound(json, "mid", VetturaSounds.TRUCK_MID), sound(json, "load", VetturaSounds.TRUCK_LOAD),
                sound(json, "coast", VetturaSounds.TRUCK_COAST), crank, start, stop, key, glow, rpms,
                List.of(), List.of(), at);
    }

    /** engine.backfire: true for flames without a sound, or an object with the sounds and the volume. */
    private static void backfire(VehicleType.Builder b, JsonElement j) {
        // true calls backfire with no sound, and false does nothing. An object needs sound, may
        // add big, and takes a volume above 0 up to 4, defaulting to 1.
        if (j.isJsonPrimitive() && j.getAsJsonPrimitive().isBoolean()) {
            if (j.getAsBoolean()) b.backfire();
            return;
        }
        if (!j.isJsonObject())
            throw new DefinitionException("engine.backfire: true, false or {\"sound\", \"big\", \"volume\"}");
        JsonObject o = j.getAsJsonObject();
        known(o, "engine.backfire.", "sound", "big", "volume");
        if (!o.has("sound"))
            throw new DefinitionException("engine.backfire.sound: missing (or write \"backfire\": true for silent flames)");
        float volume = o.has("volume") ? o.get("volume").getAsFloat() : 1;
        if (!(volume > 0) || !(volume <= 4))
            throw new DefinitionException("engine.backfire.volume: between 0 and 4");
        b.backfire(sound(o.get("sound").getAsString()),
                o.has("big") ? sound(o.get("big").getAsString()) : null, volume);
    }

    /** A ladder branch, {@link VehicleType.EngineSounds.Step}s in rising rpm. */
    private static List<VehicleType.EngineSounds.Step> steps(JsonObject l, String which) {
        // Each take is [rpm, sound id], and the rpms must rise strictly from above 0 because last
        // starts at 0. [[800, …], [1500, …]] passes; [[800, …], [800, …]] fails, and a single take
        // fails on the count.
        String where = "engine.ladder." + which;
        JsonArray a = array(need(l, which, "engine.ladder"), where);
        List<VehicleType.EngineSounds.Step> out = new ArrayList<>();
        double last = 0;
        for (int i = 0; i < a.size(); i++) {
            JsonArray s = array(a.get(i), where + "[" + i + "]");
            double rpm = number(s.get(0), where + "[" + i + "][0]");
            if (rpm <= last) throw new DefinitionException(where + ": the takes in rising rpm");
            last = rpm;
            out.add(new VehicleType.EngineSounds.Step(sound(s.get(1).getAsString()), rpm));
        }
        if (out.size() < 2) throw new DefinitionException(where + ": at least two takes");
        return out;
    }

    private static void sounds(VehicleType.Builder b, JsonObject json) {
        // Only the six listed keys are allowed. handbrake null clears both sounds, while a list
        // gives two sound ids used in that order.
        known(json, "sounds.", "handbrake", "shift", "suspension", "horn", "doors", "siren");
        if (json.has("handbrake")) {
            if (json.get("handbrake").isJsonNull()) b.handbrake(null, null);
            else {
                JsonArray a = array(json.get("handbrake"), "sounds.handbrake");
                b.handbrake(sound(a.get(0).getAsString()), sound(a.get(1).getAsString()));
            }
        }
        // For shift and suspension, null leaves no sound and a string names one.
        if (json.has("shift"))
            b.shiftSound(json.get("shift").isJsonNull() ? null : sound(json.get("shift").getAsString()));
        if (json.has("suspension"))
            b.bottomOut(json.get("suspension").isJsonNull() ? null : sound(json.get("suspension").getAsString()));
        // horn is either a sound id or an object with sound and an optional once, which defaults
        // to false.
        if (json.has("horn")) {
            if (json.get("horn").isJsonObject()) {
                JsonObject h = json.getAsJsonObject("horn");
                known(h, "sounds.horn.", "sound", "once");
                if (!h.has("sound")) throw new IllegalArgumentException("sounds.horn: needs \"sound\"");
                b.horn(sound(h.get("sound").getAsString()));
                b.hornOnce(h.has("once") && h.get("once").getAsBoolean());
            } else b.horn(sound(json.get("horn").getAsString()));
        }
        if (json.has("doors")) {
            JsonArray a = array(json.get("doors"), "sounds.doors");
            b.doorSounds(sound(a.get(0).getAsString()), sound(a.get(1).getAsString()));
        }
        if (json.has("siren")) {
            JsonObject o = object(json.get("siren"), "sounds.siren");
            known(o, "sounds.siren.", "tones", "horn");
            // A siren needs one to eight named tones, and its own horn sound is optional.
            JsonArray a = array(need(o, "tones", "sounds.siren"), "sounds.siren.tones");
            if (a.isEmpty() || a.size() > 8)
                throw new DefinitionException("sounds.siren.tones: one to eight");
            List<VehicleType.SirenTone> tones = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                String at = "sounds.siren.tones[" + i + "]";
                JsonObject t = object(a.get(i), at);
                known(t, at + ".", "name", "sound");
                tones.add(new VehicleType.SirenTone(need(t, "name", at).getAsString(),
                        sound(need(t, "sound", at).getAsString())));
            }
            b.siren(tones, o.has("horn") ? sound(o.get("horn").getAsString()) : null);
        }
    }

    /** The sound named under the key, or the fallback where the key is missing. */
    private static Supplier<SoundEvent> sound(JsonObject json, String key, Supplier<SoundEvent> fallback) {
        // The fallback can be null, as for the electric key sound, so a caller may get null back.
        return json.has(key) ? sound(json.get(key).getAsString()) : fallback;
    }

    /** A sound by id: the registered one where there is one, else one made for the id. */
    static Supplier<SoundEvent> sound(String id) {
        // The id must parse as a resource location, so text with a space in it is refused.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) throw new DefinitionException("sound \"" + id + "\": not a namespace:path id");
        // The made event is created once, here. The registry lookup waits until each get, so a
        // sound registered after this file was read is still found, and an id the registry lacks
        // falls back to the made event.
        SoundEvent made = SoundEvent.createVariableRangeEvent(rl);
        return () -> {
            SoundEvent registered = BuiltInRegistries.SOUND_EVENT.get(rl);
            return registered != null ? registered : made;
        };
    }

    // ---- the paint shop ------------------------------------------------------------------------

    private static List<VehicleSpawnerItem.Paint> paints(JsonArray a) {
        // Each paint needs id and main, second defaults to main, and hide is a list of bone-name
        // strings. An empty paints list is refused after the loop.
        List<VehicleSpawnerItem.Paint> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            String where = "paints[" + i + "]";
            JsonObject p = object(a.get(i), where);
            known(p, where + ".", "id", "main", "second", "hide");
            int main = colour(need(p, "main", where), where + ".main");
            List<String> hide = new ArrayList<>();
            if (p.has("hide")) {
                JsonArray h = array(p.get("hide"), where + ".hide");
                for (int k = 0; k < h.size(); k++) {
                    JsonElement e = h.get(k);   // bone names: strings
                    if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
                        throw new DefinitionException(where + ".hide: bone names");
                    hide.add(e.getAsString());
                }
            }
            // Without a second colour, the main one serves for both.
            out.add(new VehicleSpawnerItem.Paint(need(p, "id", where).getAsString(), main,
                    p.has("second") ? colour(p.get("second"), where + ".second") : main, hide));
        }
        if (out.isEmpty()) throw new DefinitionException("paints: at least one");
        return out;
    }

    /** Reads a "#rrggbb" colour. */
    private static int colour(JsonElement v, String where) {
        String s = v.getAsString();
        // Exactly # and six hex digits: "#ff8000" gives 0xff8000, which is 16744448, while
        // "ff8000" and "#f80" are refused.
        if (!s.matches("#[0-9a-fA-F]{6}")) throw new DefinitionException(where + ": \"#rrggbb\"");
        return Integer.parseInt(s.substring(1), 16);
    }

    // ---- plumbing ----------------------------------------------------------------------------

    /** Sets the builder's public field of that name from the value, read by the field's type. */
    private static void set(Object builder, String name, JsonElement v, String prefix) {
        // Resolves the key against the builder's public fields, inherited ones included, then
        // converts the value by the field's type.
        Field f;
        try {
            f = builder.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            throw new DefinitionException(prefix + name + ": no such field (see the wiki's tables for the names)");
        }
        // Static fields are not a pack's to set.
        if (Modifier.isStatic(f.getModifiers()))
            throw new DefinitionException(prefix + name + ": no such field");
        String where = prefix + name;
        Class<?> t = f.getType();
        try {
            // double and float fields take number's checked value, and int fields round, so 2.6
            // sets 3. boolean and String fields use Gson's own getters, whose failures become the
            // wrong-kind message below.
            if (t == double.class) f.setDouble(builder, number(v, where));
            else if (t == float.class) f.setFloat(builder, (float) number(v, where));
            else if (t == int.class) f.setInt(builder, (int) Math.round(number(v, where)));
            else if (t == boolean.class) f.setBoolean(builder, v.getAsBoolean());
            else if (t == String.class) f.set(builder, v.getAsString());
            else if (t == String[].class) {
                // String[] reads each element as text, double[] takes a list of any length, and
                // double[][] takes rows of any length, each with its index in the path. A Box
                // field goes through box.
                JsonArray a = array(v, where);
                String[] out = new String[a.size()];
                for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsString();
                f.set(builder, out);
            } else if (t == double[].class) f.set(builder, doubles(v, where, -1));
            else if (t == double[][].class) {
                JsonArray a = array(v, where);
                double[][] out = new double[a.size()][];
                for (int i = 0; i < a.size(); i++) out[i] = doubles(a.get(i), where + "[" + i + "]", -1);
                f.set(builder, out);
            } else if (t == VehicleLayout.Box.class) f.set(builder, box(v, where));
            else throw new DefinitionException(where + ": not settable from a pack");
        } catch (IllegalAccessException | IllegalStateException | UnsupportedOperationException e) {
            // Reflection access failures and Gson's conversion failures all report as the wrong
            // kind of value, with the path.
            throw new DefinitionException(where + ": the wrong kind of value");
        }
    }

    /** Refuses a key that is not one of the known ones. */
    private static void known(JsonObject json, String prefix, String... keys) {
        // known(o, "guard.", "front", "rear") on an object with the keys front and side throws
        // guard.side, with the allowed list in the message.
        for (String k : json.keySet())
            if (!List.of(keys).contains(k))
                throw new DefinitionException(prefix + k + ": not a known field (" + String.join(", ", keys) + ")");
    }

    private static JsonObject object(JsonObject json, String key) {
        // The key must be present and hold an object; the path in the message is just the key.
        return object(need(json, key, ""), key);
    }

    /** One end of the guard, or null where it is missing: absorb in m/s, 0 to 15, and share, 0 to 1. */
    private static VehicleType.Guard guard(JsonObject g, String end) {
        // A missing end gives null. absorb defaults to 0 and share to 1.
        if (!g.has(end)) return null;
        String where = "guard." + end;
        JsonObject o = object(g.get(end), where);
        known(o, where + ".", "absorb", "share");
        double absorb = o.has("absorb") ? o.get("absorb").getAsDouble() : 0;
        double share = o.has("share") ? o.get("share").getAsDouble() : 1;
        if (absorb < 0 || absorb > 15) throw new DefinitionException(where + ".absorb: 0 to 15 (m/s)");
        if (share < 0 || share > 1) throw new DefinitionException(where + ".share: 0 to 1");
        return new VehicleType.Guard(absorb, share);
    }

    /**
     * Refuses anything but a JSON object, a JSON null included.
     */
    private static JsonObject object(JsonElement v, String where) {
        if (!v.isJsonObject()) throw new DefinitionException(where + ": an object { ... }");
        return v.getAsJsonObject();
    }

    private static JsonArray array(JsonElement v, String where) {
        if (!v.isJsonArray()) throw new DefinitionException(where + ": a list [ ... ]");
        return v.getAsJsonArray();
    }

    private static JsonElement need(JsonObject json, String key, String where) {
        // With an empty where the message reads "key: missing", otherwise "where.key: missing".
        if (!json.has(key)) throw new DefinitionException((where.isEmpty() ? "" : where + ".") + key + ": missing");
        return json.get(key);
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new DefinitionException(message);
    }

    /**
     * Only a JSON number passes, so the string "5" is refused. A literal too large for a double,
     * such as 1e400, reads as infinite and is refused as well.
     */
    private static double number(JsonElement v, String where) {
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber())
            throw new DefinitionException(where + ": a number");
        double d = v.getAsDouble();
        if (!Double.isFinite(d)) throw new DefinitionException(where + ": a finite number");
        return d;
    }

    /** A list of numbers; n below 0 takes any length. */
    private static double[] doubles(JsonElement v, String where, int n) {
        // An n of 3 demands exactly three elements, while -1 takes any length, none included. Each
        // element goes through number with its index in the path.
        JsonArray a = array(v, where);
        if (n >= 0 && a.size() != n)
            throw new DefinitionException(where + ": " + n + " numbers");
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = number(a.get(i), where + "[" + i + "]");
        return out;
    }

    /**
     * Reads the list as doubles with the same checks, then narrows each value to float.
     */
    private static float[] floats(JsonElement v, String where, int n) {
        double[] d = doubles(v, where, n);
        float[] out = new float[d.length];
        for (int i = 0; i < out.length; i++) out[i] = (float) d[i];
        return out;
    }
}
