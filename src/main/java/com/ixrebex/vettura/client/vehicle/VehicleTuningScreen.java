/*
 * Builds an in-game panel of sliders and number boxes over one vehicle type's physics values and
 * applies every edit to the running game at once. The constructor finds the definition, its
 * writable pack file and an optional design copy, then takes the live physics block as the
 * editable JSON object `physics` and a baseline `saved`. Each edit goes through `set` into
 * `physics`, then `apply` rebuilds a spec with `VehicleDefinitions.specOf`, puts it on `type.spec`
 * and registers the block with `VehicleDefinitions.tuned`. `save` writes the block into the pack
 * and design files, or through `saveTuning` for a vehicle no pack file carries. The nested
 * subscribers register the key and open the screen for a player riding a pickup truck in
 * singleplayer.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.pack.VehicleDefinitions;
import com.ixrebex.vettura.vehicle.pack.VehiclePacks;
import com.ixrebex.vettura.vehicle.physics.HybridSpec;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Slider panel over a vettura vehicle's editable physics.
 *
 * <p>The live type is changed as you drag: every value passes through VehicleDefinitions.specOf. Save
 * writes the physics block back into the pack's file it came from, a design checkout's file too when
 * one is found beside the game, or a tuning file when the vehicle is one of your own.
 */
public class VehicleTuningScreen extends Screen {

    /** Opens the screen at the last tab. */
    public static final int LAST_TAB = Integer.MAX_VALUE;

    // F8 outside production, unbound in production
    public static final KeyMapping KEY = new KeyMapping("key.vettura.tuning",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            FMLEnvironment.production ? InputConstants.UNKNOWN.getValue() : 297,
            "key.categories.vettura");

    /** One tunable value. {@code index} picks one slot of an array value (a gear of the ladder). */
    private record Param(String key, String label, String unit, int index) {
        /**
         * Shorthand for a plain scalar value: index -1 marks "not an array slot", which `value`,
         * `set` and `name` all test with `index < 0`.
         */
        Param(String key, String label, String unit) {
            this(key, label, unit, -1);
        }
        /**
         * The returned path is also shown beside the label and used as the number box's narration
         * name. For example the third gear gives "gears[2]", the first motor gives
         * "hybrid.motors[0].power", and a hybrid scalar such as battery stays "hybrid.battery"
         * because its key already carries the prefix.
         */
        String name() {
            // the value's path in the physics block, motor power sits inside each motor's object
            if (key.equals(MOTOR_POWER)) return "hybrid.motors[" + index + "].power";
            return index < 0 ? key : key + "[" + index + "]";
        }
    }

    /**
     * A `bike` group is a tab that `shown` keeps only for single-track vehicles, so tab positions
     * differ between vehicle kinds.
     */
    private record Group(String name, boolean bike, List<Param> params) {
    }

    /**
     * Every label and status text comes from "screen.vettura.tuning." plus the given key, with
     * `args` filled into the translation's placeholders.
     */
    private static String t(String key, Object... args) {
        return I18n.get("screen.vettura.tuning." + key, args);
    }

    /** Every tab with its parameters, the gear and motor rows taken from the builder. */
    private static List<Group> groups(VehicleSpec.Builder builder) {
        // The order of the adds below is the tab order, and `group` indexes into the list after
        // `shown` has filtered it. Gear and motor rows are counted from the builder once, when the
        // screen is built, so adding a gear needs the screen to be opened again.
        List<Group> g = new java.util.ArrayList<>();
        g.add(new Group(t("group.steering"), false, List.of(
                new Param("maxSteer", t("param.maxSteer"), "°"),
                new Param("steerRate", t("param.steerRate"), "°/s"),
                new Param("steerReturn", t("param.steerReturn"), "°/s"),
                new Param("steerGrip", t("param.steerGrip"), "g"))));
        g.add(new Group(t("group.rider"), true, List.of(
                new Param("leanRate", t("param.leanRate"), "°/s"),
                new Param("leanGrip", t("param.leanGrip"), ""),
                new Param("balanceOmega", t("param.balanceOmega"), "rad/s"),
                new Param("balanceZeta", t("param.balanceZeta"), ""),
                new Param("barRate", t("param.barRate"), "°/s"),
                new Param("directSteer", t("param.directSteer"), ""),
                new Param("bodyLean", t("param.bodyLean"), ""),
                new Param("turnGain", t("param.turnGain"), ""),
                new Param("maxLean", t("param.maxLean"), "°"),
                new Param("camberThrust", t("param.camberThrust"), "/rad"),
                new Param("crown", t("param.crown"), "m"))));
        g.add(new Group(t("group.tyres"), false, List.of(
                new Param("tyreGrip", t("param.tyreGrip"), ""),
                new Param("slipPeak", t("param.slipPeak"), "°"),
                new Param("slideGrip", t("param.slideGrip"), ""),
                new Param("slipSpeed", t("param.slipSpeed"), "m/s"),
                new Param("rolling", t("param.rolling"), ""))));
        g.add(new Group(t("group.suspension"), false, List.of(
                new Param("springFront", t("param.springFront"), "N/m"),
                new Param("springRear", t("param.springRear"), "N/m"),
                new Param("dampFront", t("param.dampFront"), "Ns/m"),
                new Param("dampRear", t("param.dampRear"), "Ns/m"),
                new Param("bump", t("param.bump"), "m"),
                new Param("droop", t("param.droop"), "m"),
                new Param("antiRollFront", t("param.antiRollFront"), "N/m"),
                new Param("antiRollRear", t("param.antiRollRear"), "N/m"),
                new Param("stopRate", t("param.stopRate"), "N/m"),
                new Param("antiDive", t("param.antiDive"), ""),
                new Param("antiSquat", t("param.antiSquat"), ""))));
        g.add(new Group(t("group.body"), false, List.of(
                new Param("mass", t("param.mass"), "kg"),
                new Param("comY", t("param.comY"), "m"),
                new Param("comZ", t("param.comZ"), "m"),
                new Param("ix", t("param.ix"), "kg·m²"),
                new Param("iy", t("param.iy"), "kg·m²"),
                new Param("iz", t("param.iz"), "kg·m²"),
                new Param("drag", t("param.drag"), ""),
                new Param("downforce", t("param.downforce"), ""))));
        g.add(new Group(t("group.engine"), false, List.of(
                new Param("topSpeed", t("param.topSpeed"), "km/h"),
                new Param("idleRpm", t("param.idleRpm"), "rpm"),
                new Param("cutRpm", t("param.cutRpm"), "rpm"),
                new Param("engineInertia", t("param.engineInertia"), "kg·m²"),
                new Param("frictionA", t("param.frictionA"), "Nm"),
                new Param("frictionB", t("param.frictionB"), "Nm/rpm"),
                new Param("clutchTorque", t("param.clutchTorque"), "Nm"),
                new Param("efficiency", t("param.efficiency"), ""))));
        // The gearbox tab is built as a mutable list because its length depends on the gear count
        // between the fixed first and last rows.
        List<Param> box = new java.util.ArrayList<>();
        box.add(new Param("finalDrive", t("param.finalDrive"), ""));
        // A builder without a gear array gets no gear rows. Five gears give rows labelled 1 to 5
        // with indices 0 to 4 into "gears".
        int gears = builder.gears == null ? 0 : builder.gears.length;
        for (int i = 0; i < gears; i++) {
            box.add(new Param("gears", t("param.gear", i + 1), "", i));
        }
        box.add(new Param("shiftTime", t("param.shiftTime"), "s"));
        box.add(new Param("engageTime", t("param.engageTime"), "s"));
        g.add(new Group(t("group.gearbox"), false, box));
        g.add(new Group(t("group.brakes"), false, List.of(
                new Param("brakeForce", t("param.brakeForce"), "N"),
                new Param("brakeFront", t("param.brakeFront"), ""))));
        // the hybrid tab, only for vehicles that have a hybrid drive
        if (builder.hybrid != null) {
            List<Param> h = new java.util.ArrayList<>();
            h.add(new Param(HYB + "battery", t("param.battery"), "kWh"));
            h.add(new Param(HYB + "batteryPower", t("param.batteryPower"), "kW"));
            // One power row per motor, labelled with its number and the motor's `at` value. A null
            // motor list gives no rows.
            int motors = builder.hybrid.motors == null ? 0 : builder.hybrid.motors.size();
            for (int i = 0; i < motors; i++) {
                h.add(new Param(MOTOR_POWER,
                        t("param.motorPower", i + 1, builder.hybrid.motors.get(i).at), "kW", i));
            }
            h.add(new Param(HYB + "generator", t("param.generator"), "kW"));
            h.add(new Param(HYB + "evSpeed", t("param.evSpeed"), "km/h"));
            h.add(new Param(HYB + "regen", t("param.regen"), ""));
            h.add(new Param(HYB + "regenPower", t("param.regenPower"), "kW"));
            // The three charge rows share the key "hybrid.soc" and differ only in index: 0 is the
            // minimum, 1 the hold level, 2 the maximum. `hybridValue` and `setHybrid` rely on this
            // same order.
            h.add(new Param(HYB + "soc", t("param.socMin"), "", 0));
            h.add(new Param(HYB + "soc", t("param.socHold"), "", 1));
            h.add(new Param(HYB + "soc", t("param.socMax"), "", 2));
            h.add(new Param(HYB + "chargeAc", t("param.chargeAc"), "kW"));
            g.add(new Group(t("group.hybrid"), false, h));
        }
        return g;
    }

    private final VehicleType type;
    /**
     * Read from the definition's "fuel" member, compared without case against "electric", and
     * passed to every build so the spec is made the same way as the game makes it.
     */
    private final boolean electric;
    /** The pack's file this vehicle was read from, null when there is none to write. */
    private final Path file;
    /** The same vehicle's file in a design checkout beside the game, written on save too. */
    private final Path source;
    /** The editable copy, the physics block as it stands, the map it is saved from. */
    private com.google.gson.JsonObject physics;
    /** The physics block as last saved, what the reset and revert buttons return to. */
    private com.google.gson.JsonObject saved;
    /** The pack's own physics block without the tuning file, only set for your own vehicles. */
    private com.google.gson.JsonObject pack;
    /** True when no pack vehicle file exists for this vehicle, it is one of your own, saved to the tuning folder. */
    private final boolean own;
    /**
     * Built once in the constructor from the physics as it stood then, and never rebuilt while the
     * screen is open.
     */
    private final List<Group> groups;
    /**
     * Index into the filtered tab list from `shown`. It may hold `LAST_TAB` or an out-of-range
     * index until `init` clamps it, which is why `rowsShown` and `render` clamp it again.
     */
    private int group;
    /**
     * Message and colour drawn in the footer beside the vehicle id. `note` sets both together.
     */
    private String status = "";
    private int statusColour = 0xA0A0A0;
    /** The screen to return to on close, null when there is none (e.g. opened from gameplay). */
    @Nullable
    private final Screen parent;

    public VehicleTuningScreen(VehicleType type) {
        this(type, 0);
    }

    public VehicleTuningScreen(VehicleType type, int tab) {
        this(type, tab, null);
    }

    public VehicleTuningScreen(VehicleType type, int tab, @Nullable Screen parent) {
        super(Component.translatable("screen.vettura.tuning.title"));
        this.parent = parent;
        this.group = tab;
        this.type = type;
        // The loaded definition, which may be null. The pack file read below stands in for it in
        // that case.
        com.google.gson.JsonObject whole = VehicleDefinitions.loaded(type.id);
        com.google.gson.JsonObject onDisk = null;
        Path f = null;
        Path src = null;
        // the last directory pack that carries this vehicle gives the file to write
        for (VehiclePacks.VehiclePack p : VehiclePacks.all()) {
            // Packs that do not list this vehicle, or are not plain directories, are skipped since
            // there is no file there to rewrite. `src` is recomputed on each match, so it always
            // belongs to the same pack as `f`.
            if (!p.vehicles().contains(type.id) || !java.nio.file.Files.isDirectory(p.path())) continue;
            f = p.path().resolve("vehicles").resolve(type.id.getPath() + ".json");
            src = designSource(p.id(), type.id.getPath());
        }
        // A path that does not exist, or a file that fails to read or parse, leaves `file` null.
        // Such a vehicle then counts as `own` when a definition was loaded, and otherwise cannot
        // be saved.
        if (f != null && Files.isRegularFile(f)) {
            try {
                onDisk = com.google.gson.JsonParser.parseString(
                        Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                Vettura.LOGGER.error("Tuning: cannot read {}", f, e);
                f = null;
            }
        } else {
            f = null;
        }
        this.file = f;
        this.source = src;
        if (whole == null) whole = onDisk;
        this.electric = whole != null && whole.has("fuel")
                && whole.get("fuel").getAsString().equalsIgnoreCase("electric");
        this.physics = VehicleDefinitions.physicsNow(type.id);
        // nothing live yet: start from the definition's own physics block
        if (physics.size() == 0 && whole != null && whole.has("physics")) {
            // Copied so edits made here never change the loaded definition object in place.
            physics = whole.getAsJsonObject("physics").deepCopy();
        }
        // `own` means a definition exists but no readable pack file does. Its baseline and the
        // revert target then come from `VehicleDefinitions` rather than from a file.
        this.own = f == null && whole != null;
        if (own) {
            this.saved = VehicleDefinitions.physicsSaved(type.id);
            this.pack = VehicleDefinitions.physicsOfPack(type.id);
        } else {
            // The file as it stands on disk is preferred over the loaded definition as the
            // baseline. With neither holding a physics block, the current block becomes the
            // baseline, so nothing starts out as unsaved.
            com.google.gson.JsonObject back = onDisk != null ? onDisk : whole;
            this.saved = back != null && back.has("physics")
                    ? back.getAsJsonObject("physics").deepCopy() : physics.deepCopy();
            this.pack = null;
        }
        // Built from `builder()`, which reads `physics`, so the gear and motor counts reflect the
        // live block.
        this.groups = groups(builder());
        if (own) note(t("own_save"), 0xA0C0E0);
        else if (file == null) note(t("cannot_save"), 0xE0C060);
    }

    /**
     * The file this pack vehicle has in a design checkout next to the game directory
     * (design/vehicles/&lt;any&gt;/pack/&lt;pack&gt;/vehicles/&lt;name&gt;.json), null when there is none.
     */
    private static Path designSource(String pack, String name) {
        // The game directory's parent, made absolute and normalized first, so a relative game
        // directory still has a parent to look in. A root directory gives null and no design copy.
        Path design = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath()
                .normalize().getParent();
        if (design == null) return null;
        design = design.resolve("design").resolve("vehicles");
        if (!Files.isDirectory(design)) return null;
        // The stream from `Files.list` is closed by the try block. Each entry under
        // design/vehicles is tried as a checkout, and the first one holding a regular file for
        // this pack and name wins. Any I/O failure counts as "no design copy".
        try (java.util.stream.Stream<Path> s = Files.list(design)) {
            return s.map(d -> d.resolve("pack").resolve(pack).resolve("vehicles").resolve(name + ".json"))
                    .filter(Files::isRegularFile).findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private VehicleSpec.Builder builder() {
        try {
            // A block that cannot be built, for example one with a malformed value, falls back to
            // `VehicleSpec.fromT15()`. The tab list and fallback values can then still be made
            // instead of the screen failing to open.
            return VehicleDefinitions.builderOf(physics, electric);
        } catch (RuntimeException e) {
            return VehicleSpec.fromT15();
        }
    }

    private static Field field(String key) {
        try {
            // Only public fields of the builder are found. Hybrid keys contain a dot and never
            // match, which is why `value` and `set` route them away before calling here. A null
            // result also hides the row in `shows`.
            return VehicleSpec.Builder.class.getField(key);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Prefix of every hybrid key. `MOTOR_POWER` starts with it too, so motor rows take the hybrid
     * path in `value` and `set`.
     */
    private static final String HYB = "hybrid.";
    /** Key of one motor's power (kW), indexed by motor. */
    private static final String MOTOR_POWER = "hybrid.motors.power";

    /** The hybrid spec built from the current physics, the live type's when that fails. */
    @Nullable
    private HybridSpec hybridNow() {
        try {
            // Builds a whole spec just to read its hybrid part, so a block that fails to build
            // falls back to the live type's hybrid spec.
            return VehicleDefinitions.specOf(physics, electric).hybrid;
        } catch (RuntimeException e) {
            return type.spec.hybrid;
        }
    }

    /** One hybrid value, from the physics block when it has one, else from the built spec. */
    private double hybridValue(Param p) {
        // `k` is the key after "hybrid.", such as "battery" or "soc". For motor power it is
        // "motors.power", which matches no case of the switch below.
        String k = p.key().substring(HYB.length());
        // Null when the block has no hybrid object. A motor row then throws inside the try, which
        // is caught, and the built-spec fallback returns 0 through the default case.
        com.google.gson.JsonObject h = physics.has("hybrid")
                ? physics.getAsJsonObject("hybrid") : null;
        try {
            if (p.key().equals(MOTOR_POWER)) {
                return h.getAsJsonArray("motors").get(p.index()).getAsJsonObject()
                        .get("power").getAsDouble();
            }
            com.google.gson.JsonElement e = h == null ? null : h.get(k);
            if (e != null) {
                // A value written in the block is returned as written, in the row's unit. Only
                // values the block lacks come from the built spec below.
                return p.index() < 0 ? e.getAsDouble() : e.getAsJsonArray().get(p.index()).getAsDouble();
            }
        } catch (Exception ignored) {
        }
        HybridSpec s = hybridNow();
        if (s == null) return 0;
        return switch (k) {
            case "battery" -> s.battery;
            case "batteryPower" -> s.batteryPower;
            case "generator" -> s.generator;
            // The spec's value is multiplied by 3.6, which turns metres per second into the km/h
            // the row shows. A written "evSpeed" is already in km/h.
            case "evSpeed" -> s.evSpeed * 3.6;
            case "regen" -> s.regen;
            case "regenPower" -> s.regenPower;
            // Picks min, hold or max by index: index 1 on a spec with levels 0.2, 0.5 and 0.9
            // returns 0.5.
            case "soc" -> p.index() == 0 ? s.socMin : p.index() == 1 ? s.socHold : s.socMax;
            case "chargeAc" -> s.chargeAc;
            default -> 0;
        };
    }

    private void setHybrid(Param p, double v) {
        // A vehicle whose block has no hybrid object is left unchanged, so these rows cannot
        // create one.
        if (!physics.has("hybrid")) return;
        String k = p.key().substring(HYB.length());
        // Edits a copy and puts it back whole, so `physics` only changes once every step below has
        // succeeded.
        com.google.gson.JsonObject h = physics.getAsJsonObject("hybrid").deepCopy();
        if (p.key().equals(MOTOR_POWER)) {
            h.getAsJsonArray("motors").get(p.index()).getAsJsonObject().add("power", number(v, false));
        } else if (p.index() >= 0) {
            com.google.gson.JsonArray a = h.has(k) ? h.getAsJsonArray(k) : null;
            // With no "soc" array written yet, it is seeded from the built spec's three levels so
            // the other two keep their values. Setting hold to 0.6 on levels 0.2, 0.5 and 0.9
            // writes [0.2, 0.6, 0.9].
            if (a == null) {
                HybridSpec s = hybridNow();
                if (s == null) return;
                a = new com.google.gson.JsonArray();
                a.add(number(s.socMin, false));
                a.add(number(s.socHold, false));
                a.add(number(s.socMax, false));
            }
            a.set(p.index(), number(v, false));
            h.add(k, a);
        } else {
            h.add(k, number(v, false));
        }
        physics.add("hybrid", h);
        // Like every edit, this rebuilds the spec and puts it on the live type straight away.
        apply();
    }

    /** The current value in the slider's unit, from the physics block when it has one, else built. */
    private double value(Param p) {
        // Hybrid rows are handled entirely by `hybridValue`, since the builder has no fields for
        // them.
        if (p.key().startsWith(HYB)) return hybridValue(p);
        com.google.gson.JsonElement e = physics.get(p.key());
        try {
            if (e != null) {
                // A written value is returned as it stands in the file, without unit conversion.
                return p.index() < 0 ? e.getAsDouble() : e.getAsJsonArray().get(p.index()).getAsDouble();
            }
            Field f = field(p.key());
            // Reading a field this way builds a fresh builder from `physics` on every call, so the
            // fallback always matches the current block.
            Object v = f == null ? null : f.get(builder());
            // Built scalars are divided by the key's factor from `VehicleDefinitions.unit`,
            // turning the builder's stored number back into the file's unit. A factor of 2 turns a
            // stored 10 into 5. Array slots are returned without this division.
            double unit = VehicleDefinitions.unit(p.key());
            if (v instanceof Number n) return n.doubleValue() / unit;
            if (v instanceof double[] a && p.index() >= 0 && p.index() < a.length) return a[p.index()];
        } catch (Exception ignored) {
        }
        // Reached for missing fields, slots past the end of the array, and any value that fails to
        // read.
        return 0;
    }

    /** A number as the file writes it: whole, or rounded to four significant digits. */
    private static com.google.gson.JsonPrimitive number(double v, boolean whole) {
        // The decimal form is taken from the exact binary value and rounded half-up to four
        // significant digits. 0.123456 becomes "0.1235", 1234.567 becomes "1235", and 12000.0
        // becomes "12000" because `toPlainString` avoids exponent form. With `whole`, 850.4
        // becomes "850".
        String s = whole ? Long.toString(Math.round(v))
                : new java.math.BigDecimal(v).round(new java.math.MathContext(4))
                        .stripTrailingZeros().toPlainString();
        // A lazily parsed number keeps the text above as written, so Gson prints exactly those
        // digits when the file is saved. A value read back may differ from the slider's, for
        // example 1.23456 returns as 1.235.
        return new com.google.gson.JsonPrimitive(new com.google.gson.internal.LazilyParsedNumber(s));
    }

    /** Writes the value back into the editable copy and rebuilds the live type. */
    private void set(Param p, double v) {
        if (p.key().startsWith(HYB)) {
            setHybrid(p, v);
            return;
        }
        Field f = field(p.key());
        // Builder fields of type int are written as whole numbers, so the file never holds a
        // fraction for them.
        boolean whole = f != null && f.getType() == int.class;
        if (p.index() < 0) {
            physics.add(p.key(), number(v, whole));
        } else {
            com.google.gson.JsonArray a;
            if (physics.has(p.key())) {
                // An array already in the block is changed in place, since it is the block's own
                // element.
                a = physics.getAsJsonArray(p.key());
            } else {
                // first edit of an unwritten array: carry every built slot over before changing one
                a = new com.google.gson.JsonArray();
                VehicleSpec.Builder b = builder();
                try {
                    // Every slot is copied from the built array so a gear ladder keeps its other
                    // gears. A key without a field, or a field that is not a double array, throws
                    // here, and the edit is dropped without applying anything.
                    for (double d : (double[]) f.get(b)) a.add(number(d, false));
                } catch (Exception e) {
                    return;
                }
                physics.add(p.key(), a);
            }
            a.set(p.index(), number(v, false));
        }
        apply();
    }

    /** Builds the spec from the editable copy and puts it on the live type. */
    private void apply() {
        try {
            // Any value the spec builder rejects throws a RuntimeException, which the catch below
            // turns into a red status. `type.spec` and the tuned block then stay as they were,
            // while `physics` keeps the edited value.
            VehicleSpec spec = VehicleDefinitions.specOf(physics, electric);
            // the wheel layout cannot be changed from here
            if (spec.wheels != type.spec.wheels) {
                throw new IllegalArgumentException(t("wheels_fixed"));
            }
            // The spec is put on the type before the block is registered as tuned. Reopening the
            // screen reads the registered block back through `physicsNow`.
            type.spec = spec;
            VehicleDefinitions.tuned(type.id, physics);
            boolean saveable = file != null || own;
            // Three outcomes: applied but with nowhere to save it, applied and equal to the saved
            // block, or applied with unsaved changes. Equality is checked on the JSON trees, so
            // writing back the saved number returns to "same".
            note(t(!saveable ? "applied_unsaveable" : physics.equals(saved)
                    ? "applied_same" : "applied_unsaved"), saveable ? 0x80E080 : 0xE0C060);
        } catch (RuntimeException e) {
            note(t("not_applied", e.getMessage()), 0xFF7070);
        }
    }

    /**
     * Drives the set/reopen machinery with no player in it: bumps one value, opens the vehicle again and
     * logs whether the value came back and nothing else moved, then the same for the hybrid values.
     */
    public void devSelfTest() {
        // A deep copy, so the rows that did not move can be compared and the block restored at the
        // end.
        com.google.gson.JsonObject before = physics.deepCopy();
        Param steer = new Param("maxSteer", "", "");
        double old = value(steer);
        // The new value is the old one rounded plus one: 30.4 becomes 31, which keeps the
        // comparison after reopening exact.
        double changed = Math.round(old) + 1;
        // `pack` is only set for `own` vehicles, so the pack's value is only looked up for them.
        com.google.gson.JsonElement packSteer = own ? pack.get("maxSteer") : null;
        Vettura.LOGGER.info("tuning opened {}: maxSteer {} (the pack's {}), zipped {}, tuning file {}",
                type.id, old, packSteer, own,
                Files.isRegularFile(VehicleDefinitions.tuningFile(type.id)));
        set(steer, changed);
        List<String> moved = new java.util.ArrayList<>();
        // Every other top-level key must compare equal afterwards. Keys that only appear after the
        // edit are not examined.
        for (String k : before.keySet()) {
            if (!k.equals(steer.key()) && !before.get(k).equals(physics.get(k))) moved.add(k);
        }
        // A fresh screen reads the live block again through its constructor without `init`, which
        // shows whether `tuned` kept the edit.
        double reopened = new VehicleTuningScreen(type, group, parent).value(steer);
        // Passes only when the block had fields to begin with, nothing else changed, and the
        // reopened value is exactly the new one.
        boolean ok = before.size() > 0 && moved.isEmpty() && reopened == changed;
        Vettura.LOGGER.info("tuning self-test {} {}: {} fields from the pack (mass {}), maxSteer {} -> {}, "
                + "others changed {}, opened again {}",
                ok ? "ok" : "FAILED", type.id, before.size(), before.get("mass"), old, changed,
                moved, reopened);
        // the hybrid values ride the same path, the battery and one charge level, then opened again
        if (type.spec.hybrid != null) {
            Param battery = new Param(HYB + "battery", "", "");
            Param hold = new Param(HYB + "soc", "", "", 1);
            double b0 = value(battery);
            double h0 = value(hold);
            set(battery, b0 + 1);
            set(hold, h0 + 0.05);
            HybridSpec now = type.spec.hybrid;
            VehicleTuningScreen again = new VehicleTuningScreen(type, group, parent);
            // Checks within 1e-6 both the live spec and a fresh screen's reading for the battery
            // plus 1 and the hold level plus 0.05.
            boolean hok = now != null
                    && Math.abs(now.battery - (b0 + 1)) < 1e-6
                    && Math.abs(now.socHold - (h0 + 0.05)) < 1e-6
                    && Math.abs(again.value(battery) - (b0 + 1)) < 1e-6
                    && Math.abs(again.value(hold) - (h0 + 0.05)) < 1e-6;
            Vettura.LOGGER.info("tuning hybrid self-test {} {}: battery {} -> {} (spec {}), "
                    + "socHold {} -> {} (spec {}), opened again {} / {}",
                    hok ? "ok" : "FAILED", type.id, b0, b0 + 1, now == null ? null : now.battery,
                    h0, h0 + 0.05, now == null ? null : now.socHold,
                    again.value(battery), again.value(hold));
        }
        // Restores the block from before the test and applies it, so the live type and the tuned
        // registration return too. Nothing is written to a file unless the system property below
        // asks for it.
        physics = before;
        apply();
        // opt-in through a system property: leave a saved change behind, or save the pack's values back
        String mode = System.getProperty("vettura.tuning.selftest", "");
        if (own && packSteer != null && mode.equals("save")) {
            set(steer, packSteer.getAsDouble() + 2);
            save();
            Vettura.LOGGER.info("tuning self-test saved {}: maxSteer {}, file {}: {}",
                    type.id, value(steer), VehicleDefinitions.tuningFile(type.id), status);
        } else if (own && mode.equals("clear")) {
            physics = pack.deepCopy();
            apply();
            save();
            Vettura.LOGGER.info("tuning self-test cleared {}: maxSteer {}, file there {}: {}",
                    type.id, value(steer), Files.isRegularFile(VehicleDefinitions.tuningFile(type.id)),
                    status);
        }
    }

    /**
     * Only sets the footer text and colour. `render` draws them on the next frame.
     */
    private void note(String text, int colour) {
        this.status = text;
        this.statusColour = colour;
    }

    private void save() {
        if (own) {
            // a vehicle no pack file carries saves to the tuning folder
            try {
                // `kept` tells whether a tuning file was left behind, and decides which message
                // shows. The path in the message is the one relative to the game's tuning folder.
                boolean kept = VehicleDefinitions.saveTuning(type.id, physics);
                // The baseline only moves once the save succeeded, so a failed save still counts
                // as unsaved in `apply`.
                saved = physics.deepCopy();
                note(kept ? t("saved_own", "vettura/tuning/" + type.id.getNamespace() + "/"
                        + type.id.getPath() + ".json") : t("saved_own_none"), 0x80E080);
            } catch (Exception e) {
                Vettura.LOGGER.error("Tuning: cannot save {}", VehicleDefinitions.tuningFile(type.id), e);
                note(t("save_failed", e.getMessage()), 0xFF7070);
            }
            return;
        }
        // Nothing to write for a vehicle whose pack file could not be read. The save button is
        // also inactive then.
        if (file == null) return;
        try {
            // The pack file is written first. An exception in either write skips clearing the
            // tuning and leaves `saved` as it was.
            write(file);
            // the design checkout's copy gets the value too, when there is one
            if (source != null) write(source);
            // the value lives in the pack's file now, the tuning it overrode is dropped
            VehicleDefinitions.clearTuning(type.id);
            saved = physics.deepCopy();
            note(t(source != null ? "saved_design" : "saved", file.getFileName()), 0x80E080);
        } catch (Exception e) {
            Vettura.LOGGER.error("Tuning: cannot save {}", file, e);
            note(t("save_failed", e.getMessage()), 0xFF7070);
        }
    }

    /** Writes the current physics block into one file, a pack's or a design checkout's. */
    private void write(Path f) throws Exception {
        // The file is read fresh on every save, so other members edited on disk meanwhile are kept
        // and only "physics" is replaced.
        com.google.gson.JsonObject whole = com.google.gson.JsonParser.parseString(
                Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        // Rebuilt in the same key order so "physics" keeps its place in the file. A file without a
        // physics member gets it appended at the end.
        for (var e : whole.entrySet()) {
            out.add(e.getKey(), e.getKey().equals("physics") ? physics.deepCopy() : e.getValue());
        }
        if (!out.has("physics")) out.add("physics", physics.deepCopy());
        // Pretty printed without HTML escaping, so characters such as "<" and "&" stay literal.
        // Null members are kept, and the text ends with a newline.
        String text = new com.google.gson.GsonBuilder().setPrettyPrinting()
                .disableHtmlEscaping().serializeNulls().create().toJson(out) + "\n";
        Files.writeString(f, text, StandardCharsets.UTF_8);
    }

    @Override
    protected void init() {
        // Called again on every tab switch, reset and revert, so the old widgets are cleared first
        // to avoid stacking duplicates.
        clearWidgets();
        List<Group> shown = shown();
        // `LAST_TAB` resolves to the last visible tab, and any other out-of-range index falls back
        // to the first.
        if (group == LAST_TAB) group = shown.size() - 1;
        else if (group >= shown.size()) group = 0;
        // Tabs share the width minus 20 and are capped at 64 pixels: width 420 with 7 tabs gives
        // 57.
        int tabW = Math.min(64, (width - 20) / Math.max(1, shown.size()));
        for (int i = 0; i < shown.size(); i++) {
            int at = i;
            addRenderableWidget(new Flat(10 + i * tabW, 8, tabW - 2, 16,
                    Component.literal(shown.get(i).name()), i == group, b -> {
                group = at;
                init();
            }));
        }
        int labelW = labelWidth(shown.get(group));
        int boxW = 58;
        int unitW = 40;
        int sliderX = 18 + labelW;
        // The slider takes what is left after the label, number box, unit gap and reset button.
        // Width 640 with a 150-pixel label gives sliderX 168 and a slider 326 wide.
        int sliderW = width - sliderX - boxW - unitW - 48;
        int y = TOP;
        for (Param p : shown.get(group).params()) {
            if (!shows(p)) continue;
            double now = value(p);
            // the slider spans up to 2.5 times the saved value, widened when the current one lies outside
            double opened = savedValue(p);
            double lo, hi;
            // A saved 30 spans [0, 75], a saved -0.2 spans [-0.5, 0.5], and a saved 0 spans [0,
            // 1].
            if (opened > 0) { lo = 0; hi = opened * 2.5; }
            else if (opened < 0) { lo = opened * 2.5; hi = -opened * 2.5; }
            else { lo = 0; hi = 1; }
            // A current value outside the range widens it to 1.5 times that value: 90 against [0,
            // 75] makes the top 135, and -3 against [0, 1] makes the bottom -4.5.
            if (now > hi) hi = now * 1.5;
            if (now < lo) lo = now * 1.5;
            // Charge levels and the regen share are always on [0, 1], whatever the saved value is.
            if (p.key().equals(HYB + "soc") || p.key().equals(HYB + "regen")) { lo = 0; hi = 1; }
            final double from = lo, to = hi;
            EditBox box = new NumberBox(font, sliderX + sliderW + 6, y + 1, boxW, 14,
                    Component.literal(p.name()));
            box.setValue(format(now));
            Slider slider = new Slider(sliderX, y, sliderW, 16, from, to, now, v -> {
                set(p, v);
                box.setValue(format(v));
            });
            box.setResponder(text -> {
                // `setValue` from the slider also fires this responder. Only typing into a focused
                // box is acted on, so the slider's own update does not set the value a second
                // time.
                if (!box.isFocused()) return;
                try {
                    // Text that does not parse as a number is ignored until it does, so partial
                    // input such as "-" or "1e" leaves the value alone.
                    double v = Double.parseDouble(text.trim());
                    set(p, v);
                    slider.show(v);
                } catch (NumberFormatException ignored) {
                }
            });
            addRenderableWidget(slider);
            addRenderableWidget(box);
            addRenderableWidget(new Flat(sliderX + sliderW + boxW + unitW + 10, y + 1, 30, 14,
                    Component.translatable("screen.vettura.tuning.reset"), false, b -> {
                set(p, opened);
                init();
            }));
            y += ROW;
        }
        int by = height - 24;
        // Three buttons share the width minus 40, each capped at 120 pixels.
        int bw = Math.min(120, (width - 40) / 3);
        Button save = new Flat(10, by, bw, 16,
                Component.translatable(own ? "screen.vettura.tuning.save_own"
                        : "screen.vettura.tuning.save"), true, b -> save());
        // only when there is somewhere to write to
        save.active = file != null || own;
        addRenderableWidget(save);
        addRenderableWidget(new Flat(20 + bw, by, bw, 16,
                Component.translatable(own ? "screen.vettura.tuning.revert_pack"
                        : "screen.vettura.tuning.revert"), false, b -> {
            // your own vehicle goes back to the pack's block, a pack vehicle to the saved one
            physics = (own ? pack : saved).deepCopy();
            apply();
            init();
        }));
        addRenderableWidget(new Flat(30 + 2 * bw, by, bw, 16,
                Component.translatable("screen.vettura.tuning.close"), false, b -> onClose()));
    }

    /** How many parameter rows the active tab shows, for the panel height the values draw into. */
    private int rowsShown() {
        List<Group> shown = shown();
        int n = 0;
        // The index is clamped here because `render` can run before `init` has resolved
        // `LAST_TAB`.
        for (Param p : shown.get(Math.min(group, shown.size() - 1)).params()) {
            if (shows(p)) n++;
        }
        return n;
    }

    /** The pixel width of the widest label plus its key, so the slider starts after the text ends. */
    private int labelWidth(Group g) {
        int w = 60;
        for (Param p : g.params()) {
            // Label, a 4-pixel gap, the key path and 8 pixels of margin: an 80-pixel label with a
            // 50-pixel key gives 142. The result is at least 60 and at most half the screen width.
            w = Math.max(w, font.width(p.label()) + 4 + font.width(p.name()) + 8);
        }
        return Math.min(w, width / 2);
    }

    /** The value as it stands in the saved physics block. */
    private double savedValue(Param p) {
        // `value` reads `physics` directly and through `builder()`, so the saved block is swapped
        // in for the call. The finally block puts the editable copy back even when the read
        // throws.
        com.google.gson.JsonObject now = physics;
        physics = saved;
        try {
            return value(p);
        } finally {
            physics = now;
        }
    }

    /** Steering-wheel and anti-roll values, hidden for single-track vehicles. */
    private static final List<String> CAR_ONLY = List.of(
            "steerRate", "steerReturn", "steerGrip", "antiRollFront", "antiRollRear");

    private boolean shows(Param p) {
        if (p.key().startsWith(HYB)) {
            // nothing without a hybrid drive, the generator only when there is one, AC charging only
            // for a plug-in
            HybridSpec h = type.spec.hybrid;
            if (h == null) return false;
            if (p.key().equals(HYB + "generator")) return h.generator > 0;
            if (p.key().equals(HYB + "chargeAc")) return h.plugIn;
            return true;
        }
        // A row whose key names no public builder field is never shown.
        return field(p.key()) != null
                && !(type.spec.singleTrack && CAR_ONLY.contains(p.key()));
    }

    private List<Group> shown() {
        // Tabs not marked `bike` always stay. Bike tabs stay only for single-track vehicles.
        return groups.stream().filter(g -> !g.bike() || type.spec.singleTrack).toList();
    }

    private static String format(double v) {
        // Whole values below 1e7 print without a decimal point (30.0 shows as "30"). Others use
        // four significant digits like `number`, so 0.123456 shows as "0.1235".
        if (v == Math.rint(v) && Math.abs(v) < 1e7) return Long.toString((long) v);
        return new java.math.BigDecimal(v).round(new java.math.MathContext(4))
                .stripTrailingZeros().toPlainString();
    }

    /**
     * Left empty so the default background is not drawn. `render` paints its own translucent
     * gradient and panels instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Darker towards the bottom, at 30% opacity at the top and 55% at the bottom.
        g.fillGradient(0, 0, width, height, UiStyle.argb(0x0A0B0C, 0.30f),
                UiStyle.argb(0x0A0B0C, 0.55f));
        List<Group> shown = shown();
        Group on = shown.get(Math.min(group, shown.size() - 1));
        int labelW = labelWidth(on);
        int boxW = 58;
        int sliderX = 18 + labelW;
        // Must match the layout in `init`, where 40 is the unit column width, so the labels and
        // units line up with the widgets.
        int sliderW = width - sliderX - boxW - 40 - 48;
        // the panels sit behind the widgets and the text, measured off the rows the active tab shows
        UiDraw.panel(g, 6, 4, width - 12, 24, 1);
        int rows = rowsShown();
        // Eight pixels taller than the rows themselves, and left out entirely when the tab has no
        // visible rows.
        if (rows > 0) UiDraw.panel(g, 6, 27, width - 12, rows * ROW + 8, 1);
        UiDraw.panel(g, 6, height - 42, width - 12, 36, 1);
        int y = TOP;
        for (Param p : on.params()) {
            if (!shows(p)) continue;
            UiDraw.text(g, font, Component.literal(p.label()), 14, y + 4, 0xE8E4DC, 1f);
            UiDraw.text(g, font, Component.literal(p.name()), 14 + font.width(p.label()) + 4,
                    y + 4, 0xA8A49C, 0.75f);
            // Drawn in the gap between the number box, which ends 64 pixels past the slider, and
            // the reset button, which starts 108 pixels past it.
            UiDraw.text(g, font, Component.literal(p.unit()), sliderX + sliderW + boxW + 10,
                    y + 4, 0xA8A49C, 1f);
            y += ROW;
        }
        UiDraw.text(g, font, Component.literal(type.id.toString()), 14, height - 38, 0xA8A49C, 1f);
        UiDraw.text(g, font, Component.literal(status), 14 + font.width(type.id.toString()) + 10,
                height - 38, statusColour, 1f);
        // Called last so the widgets draw over the panels and labels.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * These must stay equal to the 18-pixel step and the starting y of 32 used in `init`, or the
     * labels drift away from their sliders.
     */
    private static final int ROW = 18;
    private static final int TOP = 32;

    /**
     * A button drawn in the game's own style: the press sink and hover of {@link UiDraw#button}, and an
     * optional accent outline that marks the active tab / the save button.
     */
    private final class Flat extends Button {
        /**
         * True for the active tab and the save button.
         */
        private final boolean accent;

        Flat(int x, int y, int w, int h, Component text, boolean accent, OnPress press) {
            super(x, y, w, h, text, press, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // An inactive button never shows hover or press. `sink` is how far `UiDraw.button`
            // pushed the face down, and the outline and text move with it.
            boolean hover = isHovered() && active;
            float sink = UiDraw.button(g, getX(), getY(), width, height, hover,
                    hover && isMouseDown(), active, 1f);
            if (accent && active) {
                UiShapes.box(g, getX(), getY() + sink, width, height, 3, 0,
                        0f, 0xE0A84A, 0.7f, 0f, 0f);
            }
            int rgb = !active ? 0x6C6A66 : (accent ? 0xE0A84A : 0xE8E4DC);
            UiDraw.centred(g, font, getMessage(), getX() + width / 2f,
                    getY() + sink + (height - font.lineHeight) / 2f + 1f, rgb, 1f);
        }
    }

    private boolean isMouseDown() {
        // Polls the left mouse button from GLFW directly to draw the pressed look while the button
        // is held.
        return minecraft != null && GLFW.glfwGetMouseButton(
                minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
    }

    /** The numeric field in its own frame, an accent ring when focused, brighter when hovered. */
    private static final class NumberBox extends EditBox {
        private final int frameX, frameY, frameW, frameH;

        NumberBox(Font font, int x, int y, int w, int h, Component name) {
            // The text field itself is inset 5 pixels on each side and centred vertically: with a
            // height of 14 it sits 3 pixels down, 9 high. The outer frame is kept separately for
            // drawing.
            super(font, x + 5, y + (h - 8) / 2, w - 10, 9, name);
            frameX = x;
            frameY = y;
            frameW = w;
            frameH = h;
            setBordered(false);
            setTextColor(0xE8E4DC);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean on = isFocused();
            // The ring is amber at 0.8 opacity when focused. Otherwise it is light at 0.55 when
            // hovered and 0.28 at rest.
            UiShapes.box(g, frameX, frameY, frameW, frameH, 3, 0, 0.55f,
                    on ? 0xE0A84A : 0xE8E4DC, on ? 0.8f : (isHovered() ? 0.55f : 0.28f), 0f, 0f);
            super.renderWidget(g, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean isMouseOver(double mx, double my) {
            // Hovering is tested over the whole frame, padding included, not only the inset text
            // area.
            return mx >= frameX && mx < frameX + frameW && my >= frameY && my < frameY + frameH;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so edits can be felt on the moving vehicle.
        return false;
    }

    @Override
    public void onClose() {
        // back to the screen it was opened from, if any
        if (minecraft != null && parent != null) minecraft.setScreen(parent);
        else super.onClose();
    }

    /** A slider over [lo, hi] that reports every change, except while {@link #show} moves it. */
    private static class Slider extends AbstractSliderButton {
        private final double lo;
        private final double hi;
        private final DoubleConsumer changed;
        private boolean quiet;

        Slider(int x, int y, int w, int h, double lo, double hi, double v, DoubleConsumer changed) {
            // The base slider keeps a fraction from 0 to 1: value 30 on [0, 75] starts at 0.4. A
            // range with `hi` not above `lo` starts at 0.
            super(x, y, w, h, Component.empty(), hi > lo ? (v - lo) / (hi - lo) : 0);
            this.lo = lo;
            this.hi = hi;
            this.changed = changed;
            updateMessage();
        }

        double now() {
            // Maps the fraction back to a value: 0.4 on [0, 75] gives 30.
            return lo + (hi - lo) * value;
        }

        void show(double v) {
            quiet = true;
            // Clamped, unlike the constructor's start: 100 on [0, 75] puts the knob at the end,
            // while the number box keeps 100.
            value = hi > lo ? Math.max(0, Math.min(1, (v - lo) / (hi - lo))) : 0;
            updateMessage();
            quiet = false;
        }

        @Override
        protected void updateMessage() {
            // no number on the track, the numeric box beside the slider already shows that
            setMessage(Component.empty());
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // a thin rail and an accent fill to the value, with a small lit knob
            float x = getX() + 2, w = width - 4;
            float k = (float) value;
            // The rail is 4 pixels high, vertically centred, with 2 pixels of inset on each side.
            float sy = getY() + (height - 6) / 2f;
            UiShapes.fill(g, x, sy + 1, w, 4, 2, 0xE8E4DC, 0.18f);               // full track
            // At least 4 pixels are filled even at zero, so the start of the rail stays lit.
            UiShapes.fill(g, x, sy + 1, Math.max(4, w * k), 4, 2,
                    0xE0A84A, 0.85f);                                             // filled portion
            // The knob is 4 pixels wide and centred on the value, so at either end it overhangs
            // the rail by 2 pixels.
            float knobX = x + w * k - 2;
            UiShapes.fill(g, knobX, sy - 2, 4, 10, 2,
                    (isHovered() || isFocused()) ? 0xE0A84A : 0xE8E4DC, 1f);     // knob
        }

        @Override
        protected void applyValue() {
            // The base slider calls this on drags and key presses. The callback gets the mapped
            // value, not the fraction.
            if (!quiet) changed.accept(now());
        }
    }

    /** Registers the tuning key. */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // Registered on the mod bus during client setup. In production the key starts unbound
            // until the player assigns one.
            event.register(KEY);
        }
    }

    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
    public static final class Opener {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Drains every press queued since the last tick. Presses while there is no player, or
            // while another screen is open, are dropped.
            while (KEY.consumeClick()) {
                if (mc.player == null || mc.screen != null) continue;
                if (mc.player.getVehicle() instanceof PickupTruckEntity truck) {
                    // Only a singleplayer game may be tuned. Elsewhere the player gets an
                    // action-bar message and the screen stays shut.
                    if (!mc.hasSingleplayerServer()) {
                        mc.player.displayClientMessage(Component.translatable(
                                "screen.vettura.tuning.single_only"), true);
                        continue;
                    }
                    // Opens at the first tab with no parent, so closing returns straight to the
                    // game.
                    mc.setScreen(new VehicleTuningScreen(truck.vehicleType()));
                } else {
                    mc.player.displayClientMessage(Component.translatable(
                            "screen.vettura.tuning.need_vehicle"), true);
                }
            }
        }

        /** On reaching a world: saved tuning is used only in singleplayer. */
        @SubscribeEvent
        public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            // Switches saved tuning on for a singleplayer world and off otherwise, each time the
            // client joins a world.
            VehicleDefinitions.useSavedTuning(Minecraft.getInstance().hasSingleplayerServer());
        }
    }
}
