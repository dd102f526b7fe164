/*
 * Declares the client settings in one spec, grouped into sections. Accessors read them and fall
 * back to the declared defaults until the spec is loaded. Booleans that default to true read
 * !isLoaded() || value, those that default to false read isLoaded() && value, and the rest use a
 * ternary with the same literal as the define. The setters and toggleKeyHints do nothing before
 * loading; once it has loaded, each writes its value and saves the file at once. autoShift alone
 * also answers true while DevLap.ON is set, whatever the setting says.
 */
package com.ixrebex.vettura;

import com.ixrebex.vettura.client.vehicle.DevLap;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client settings: the driving dashboard, the interface font, driving aids, rain,
 * rendering, the camera, silly mode and the radio.
 */
public final class VetturaClientConfig {
    /**
     * Assigned last in the static block, once every value below has been defined on the builder.
     */
    public static final net.neoforged.neoforge.common.ModConfigSpec SPEC;

    /**
     * A value can only be read through the spec once it has loaded, so the rest of the mod goes
     * through the accessors below rather than calling get on these directly.
     */
    public static final ModConfigSpec.EnumValue<DashStyle> DASH_STYLE;
    public static final ModConfigSpec.EnumValue<SpeedUnit> SPEED_UNIT;
    public static final ModConfigSpec.EnumValue<DrivingStyle> DRIVING_STYLE;
    public static final ModConfigSpec.BooleanValue AUTO_START;
    public static final ModConfigSpec.BooleanValue AUTO_SHIFT;
    public static final ModConfigSpec.BooleanValue KEY_HINTS;
    public static final ModConfigSpec.BooleanValue VETTURA_FONT;
    public static final ModConfigSpec.DoubleValue CAB_PROMPT_SPEED;
    public static final ModConfigSpec.BooleanValue RAIN;
    public static final ModConfigSpec.BooleanValue NO_ENTITY_SHADOWS;
    public static final ModConfigSpec.DoubleValue LOD_DISTANCE;
    public static final ModConfigSpec.EnumValue<MirrorQuality> MIRROR_QUALITY;
    public static final ModConfigSpec.DoubleValue MIRROR_RESOLUTION;
    public static final ModConfigSpec.IntValue MIRROR_UPDATE_EVERY;
    public static final ModConfigSpec.BooleanValue SPEED_CAMERA;
    public static final ModConfigSpec.BooleanValue KEY_CAMERA;
    public static final ModConfigSpec.BooleanValue THIRD_PERSON_IN;
    public static final ModConfigSpec.BooleanValue QUICK_GET_OUT;
    public static final ModConfigSpec.BooleanValue SILLY;
    public static final ModConfigSpec.ConfigValue<String> RADIO_STATION;
    public static final ModConfigSpec.DoubleValue RADIO_VOLUME;
    public static final ModConfigSpec.DoubleValue RADIO_DUCK;

    public enum DashStyle { RING, BAND }
    public enum SpeedUnit { MPH, KMH }
    public enum DrivingStyle { ASSISTED, SIMULATION }

    /**
     * What the rear-view mirrors of the vehicle you ride show: off for plain glass,
     * or the world behind, further out and dearer higher up.
     */
    public enum MirrorQuality { OFF, LOW, MEDIUM, HIGH }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // push opens a section of the file, so this key is vehicle_hud.style. The driving section
        // also has a style key, and the two never clash because they sit in different sections.
        b.push("vehicle_hud");
        DASH_STYLE = b
                .comment("The driving dashboard at the bottom right: RING (a round segmented tachometer, the speed inside) or BAND",
                        "(a big speed number under a rising tachometer band).")
                .defineEnum("style", DashStyle.RING);
        SPEED_UNIT = b.comment("The speed on the dashboard: MPH or KMH.").defineEnum("speed_unit", SpeedUnit.MPH);
        KEY_HINTS = b.comment("Show the driving keys at the top right (Caps Lock by default toggles it while driving).")
                .define("key_hints", true);
        // The range, 0 to 500 km/h, limits what the file may hold. 10.0 is the default that
        // cabPromptSpeed also gives before loading.
        CAB_PROMPT_SPEED = b.comment(
                        "Sitting in a vehicle in first person, the prompts for what is looked at in it (the glovebox, the visors, the key,",
                        "the wheel, the door) are shown up to this speed (km/h) and not above it. In third person they are never shown.",
                        "Clicking works either way.")
                .defineInRange("cab_prompts_max_speed", 10.0, 0.0, 500.0);
        // Each pop closes the section the last push opened. Without it, the next section would be
        // nested inside this one.
        b.pop();

        b.push("interface");
        VETTURA_FONT = b.comment("Set Vettura's screens and HUD in its own letters (Inter, Noto Sans, Barlow Condensed: smooth at every GUI",
                "scale) instead of Minecraft's pixel font.").define("vettura_font", true);
        b.pop();

        b.push("driving");
        DRIVING_STYLE = b.comment(
                        "ASSISTED: the steering keeps the tyres inside their grip and out of a slide, and the brakes have ABS.",
                        "SIMULATION: the tyres can be taken past their grip and the wheels lock under the brakes.")
                .defineEnum("style", DrivingStyle.ASSISTED);
        AUTO_START = b.comment("Holding the forward key with the engine off takes hold of the wheel, puts the key in and starts it, as the ignition key",
                "does (the ignition key still works).").define("auto_start", true);
        AUTO_SHIFT = b.comment("Every vehicle picks its own gears, manual gearboxes too (the gear keys hold one a while); standing, the forward key",
                "selects first and the back key, held on after stopping, reverse, where the two keys swap. Off: the gear keys",
                "only (an automatic still shifts itself).").define("auto_shift", true);
        QUICK_GET_OUT = b.comment(
                        "Sneaking in a cab seat with its door shut opens the door and gets out in one press. Off: the door is opened",
                        "first (a click on it), and sneaking with it shut only says so.")
                .define("quick_get_out", false);
        b.pop();

        b.push("rain");
        RAIN = b.comment("Draw the rain as Vettura does (streaks that stop on roofs and on the vehicles, none inside a cab, splashes",
                "where they land) instead of vanilla's rain. Without a shader pack. The water on a vehicle's glass is drawn either way.")
                .define("replace_vanilla_rain", true);
        b.pop();

        b.push("render");
        NO_ENTITY_SHADOWS = b.comment("No round blob shadows under entities (players, mobs, items). The vehicles never draw one.")
                .define("no_entity_shadows", true);
        // By the comment's own figures, 2.0 moves the switches to 48 and 128 blocks. 0 keeps the
        // full model at every distance.
        LOD_DISTANCE = b.comment(
                        "Vehicles' levels of detail: the distances where a vehicle changes to its lighter meshes (24 and 64",
                        "blocks) times this. Larger: the full model further out (slower); 0: always the full model.")
                .defineInRange("vehicle_lod_distance", 1.0, 0.0, 8.0);
        MIRROR_QUALITY = b.comment(
                        "The rear-view mirrors of the vehicle you ride show the world behind it. OFF: plain glass.",
                        "LOW: 40 blocks, half resolution, each mirror redrawn every other frame. MEDIUM: 64 blocks.",
                        "HIGH: 96 blocks. The sky, the clouds and the rain are in them too (with a shader pack the sky is a plain gradient,",
                        "without clouds or rain).")
                .defineEnum("mirrors", MirrorQuality.MEDIUM);
        MIRROR_RESOLUTION = b.comment(
                        "The mirrors' resolution, times what the quality above gives (1: about the screen's own pixels",
                        "where a mirror is).")
                .defineInRange("mirror_resolution", 1.0, 0.25, 2.0);
        // 0 is the bottom of the range and means the quality's own rate, so any other value from 1
        // to 4 overrides it.
        MIRROR_UPDATE_EVERY = b.comment("Each mirror is redrawn every this many frames (the mirrors take turns); 0: as the quality above gives.")
                .defineInRange("mirror_update_every", 0, 0, 4);
        b.pop();

        b.push("camera");
        SPEED_CAMERA = b.comment("At speed in a vehicle the view widens and the edges of the picture streak outward from the way it goes",
                "(the vehicle itself and its cab stay sharp).").define("speed_camera", true);
        KEY_CAMERA = b.comment("Putting the key in or pulling it out turns the view to the keyhole while the hand does it. Off: the hand",
                "does it and the view stays where it is.").define("key_camera", true);
        THIRD_PERSON_IN = b.comment("Getting into a vehicle switches to the third-person chase view; getting out, back to the view you had.")
                .define("third_person_on_get_in", false);
        b.pop();

        b.push("fun");
        SILLY = b.comment("Silly mode: every vehicle is drawn snapping between tall and long on the beat and turning on the spot, whoever rides it too.",
                "In single player nothing damages a vehicle while it is on. Off unless turned on (the settings screen).")
                .define("silly", false);
        b.pop();

        b.push("radio");
        // "*" is the default, and radioStation gives the same before loading.
        RADIO_STATION = b.comment("The radio station last chosen in a vehicle (hold Q): its id, empty for off, * for the first there is.",
                "A vehicle whose radio was never set is tuned to it when you drive it with the power on.").define("station", "*");
        RADIO_VOLUME = b.comment("How loud the radio is, 0 to 1 (the scroll, with the radio's wheel open).")
                .defineInRange("volume", 0.8, 0.0, 1.0);
        RADIO_DUCK = b.comment("How much quieter the engine of the vehicle you ride is while its radio plays: 0 not at all, 1 silent.")
                .defineInRange("engineDuck", 0.35, 0.0, 1.0);
        b.pop();

        // The fields are final and all assigned above this line, so SPEC is complete once the
        // class is initialised.
        SPEC = b.build();
    }

    /** Read the live value, deferring to the pre-load default until the config loads. */
    public static boolean vetturaFont() {
        // Before loading this answers true, the define's default.
        return !SPEC.isLoaded() || VETTURA_FONT.get();
    }

    public static DashStyle dashStyle() {
        // This fallback repeats the define's default by hand, as every accessor here does, so a
        // changed default must be changed in both places.
        return SPEC.isLoaded() ? DASH_STYLE.get() : DashStyle.RING;
    }

    public static SpeedUnit speedUnit() {
        return SPEC.isLoaded() ? SPEED_UNIT.get() : SpeedUnit.MPH;
    }

    public static DrivingStyle drivingStyle() {
        return SPEC.isLoaded() ? DRIVING_STYLE.get() : DrivingStyle.ASSISTED;
    }

    /** Whether holding forward with the engine off takes hold and starts it. */
    public static boolean autoStart() {
        return !SPEC.isLoaded() || AUTO_START.get();
    }

    /** Whether forward/back pick a vehicle's gear (drive fwd, stop and hold back to reverse); always on in a dev lap. */
    public static boolean autoShift() {
        // DevLap.ON wins over the setting and over loading: with auto_shift false in the file and
        // a dev lap on, this still answers true.
        return !SPEC.isLoaded() || AUTO_SHIFT.get() || DevLap.ON;
    }

    /** Whether the driving keys are drawn at the screen. */
    public static boolean keyHints() {
        return !SPEC.isLoaded() || KEY_HINTS.get();
    }

    /** Up to what speed (km/h) the cab prompts are shown in first person. */
    public static double cabPromptSpeed() {
        // 10.0 is the same as cab_prompts_max_speed's default.
        return SPEC.isLoaded() ? CAB_PROMPT_SPEED.get() : 10.0;
    }

    /** Whether the rain is Vettura's on its own; off, it falls as vanilla draws it. */
    public static boolean rain() {
        return !SPEC.isLoaded() || RAIN.get();
    }

    /** Whether entities stand without the round blob shadow drawn under them. */
    public static boolean noEntityShadows() {
        return !SPEC.isLoaded() || NO_ENTITY_SHADOWS.get();
    }

    /** The rear-view mirrors of the vehicle you ride, and what is drawn in them. */
    public static MirrorQuality mirrorQuality() {
        return SPEC.isLoaded() ? MIRROR_QUALITY.get() : MirrorQuality.MEDIUM;
    }

    /** The mirrors' resolution, times what the quality gives. */
    public static double mirrorResolution() {
        // The int 1 widens to 1.0, the define's default.
        return SPEC.isLoaded() ? MIRROR_RESOLUTION.get() : 1;
    }

    /** Each mirror redrawn every this many frames (0: as the quality gives). */
    public static int mirrorUpdateEvery() {
        // 0 means the quality decides, as with the define's default.
        return SPEC.isLoaded() ? MIRROR_UPDATE_EVERY.get() : 0;
    }

    /** The last station chosen in a vehicle ("*", an id, or empty for off). */
    public static String radioStation() {
        // "*", the define's default, tunes to the first station there is.
        return SPEC.isLoaded() ? RADIO_STATION.get() : "*";
    }

    /**
     * 0.8 is the define's default.
     */
    public static double radioVolume() {
        return SPEC.isLoaded() ? RADIO_VOLUME.get() : 0.8;
    }

    /** How much quieter the engine of the vehicle you ride is while its radio plays. */
    public static double radioDuck() {
        // 0.35 is the same as engineDuck's default.
        return SPEC.isLoaded() ? RADIO_DUCK.get() : 0.35;
    }

    /**
     * Clamped to the define's range before storing: 1.3 is saved as 1.0 and -0.2 as 0.0. save
     * writes the file at once.
     */
    public static void setRadioVolume(double v) {
        // Before loading, the new volume is dropped, not kept for later.
        if (!SPEC.isLoaded()) return;
        RADIO_VOLUME.set(Math.max(0.0, Math.min(1.0, v)));
        RADIO_VOLUME.save();
    }

    public static void setRadioStation(String value) {
        // Before loading, the choice is dropped and nothing is saved.
        if (!SPEC.isLoaded()) return;
        // Stored as given: an id, empty for off, or "*".
        RADIO_STATION.set(value);
        RADIO_STATION.save();
    }

    /** Whether silly mode is turned on in the client settings. */
    public static boolean silly() {
        // False before loading, the define's default, so silly mode only ever turns on from a
        // loaded file.
        return SPEC.isLoaded() && SILLY.get();
    }

    /** Whether the view widens and the picture's edges streak at speed. */
    public static boolean speedCamera() {
        return !SPEC.isLoaded() || SPEED_CAMERA.get();
    }

    /** Putting the key in turns the view to the keyhole while the hand comes down to it. */
    public static boolean keyCamera() {
        return !SPEC.isLoaded() || KEY_CAMERA.get();
    }

    /** Getting into a vehicle goes to the third-person chase view; getting out, back. */
    public static boolean thirdPersonIn() {
        // False before loading, as the define's default is.
        return SPEC.isLoaded() && THIRD_PERSON_IN.get();
    }

    /** Sneaking in a shut-door seat opens the door and gets out in one press. */
    public static boolean quickGetOut() {
        // False before loading, as the define's default is.
        return SPEC.isLoaded() && QUICK_GET_OUT.get();
    }

    /** Flip the key hints display and save it. */
    public static void toggleKeyHints() {
        if (!SPEC.isLoaded()) return;
        // Reads the live value and stores its opposite; save then writes the file, so the flip
        // outlasts the session.
        KEY_HINTS.set(!KEY_HINTS.get());
        KEY_HINTS.save();
    }

    private VetturaClientConfig() {
    }
}
