/*
 * Client-side options for the dashboard, interface font, driving aids, rain, rendering, mirrors,
 * chase camera, silly mode and radio. The static block builds one ModConfigSpec with the builder,
 * and each push/pop pair makes a section of the TOML file. Each define call returns the handle
 * that is stored in a field. Every getter first asks SPEC.isLoaded(): before the file is read it
 * returns a fallback equal to the defined default, so callers may ask at any time. The setters are
 * skipped until the file is loaded; once it is, they write the value and save it to the file at
 * once.
 */
package com.ixrebex.vettura;

import com.ixrebex.vettura.client.vehicle.DevLap;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings. */
public final class VetturaClientConfig {

    /**
     * RING and BAND are the two dashboard layouts that the vehicle_hud.style entry chooses
     * between.
     */
    public enum DashStyle { RING, BAND }

    public enum SpeedUnit { MPH, KMH }

    public enum DrivingStyle { ASSISTED, SIMULATION }

    /**
     * Each quality step sets the reach and redraw rate given in the mirrors comment; OFF draws
     * plain glass.
     */
    public enum MirrorQuality { OFF, LOW, MEDIUM, HIGH }

    /**
     * Assigned last in the static block, after every value has been defined on the builder; it is
     * the spec passed to registerConfig for the client file.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<DashStyle> DASH_STYLE;
    public static final ModConfigSpec.EnumValue<SpeedUnit> SPEED_UNIT;
    public static final ModConfigSpec.EnumValue<DrivingStyle> DRIVING_STYLE;
    public static final ModConfigSpec.BooleanValue AUTO_START;
    public static final ModConfigSpec.BooleanValue AUTO_SHIFT;
    public static final ModConfigSpec.BooleanValue COUNTER_STEER;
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
    public static final ModConfigSpec.DoubleValue CHASE_DISTANCE;
    public static final ModConfigSpec.DoubleValue CHASE_HEIGHT;
    public static final ModConfigSpec.DoubleValue CHASE_PITCH;
    public static final ModConfigSpec.DoubleValue CHASE_SIDE;
    public static final ModConfigSpec.DoubleValue CHASE_FOLLOW;
    public static final ModConfigSpec.BooleanValue KEY_CAMERA;
    public static final ModConfigSpec.BooleanValue THIRD_PERSON_IN;
    public static final ModConfigSpec.BooleanValue QUICK_GET_OUT;
    public static final ModConfigSpec.BooleanValue SILLY;
    /**
     * Stored as free text, not as an enum: an empty string means the radio is off and "*" means
     * the first station there is.
     */
    public static final ModConfigSpec.ConfigValue<String> RADIO_STATION;
    public static final ModConfigSpec.DoubleValue RADIO_VOLUME;
    public static final ModConfigSpec.DoubleValue RADIO_DUCK;

    static {
        // The builder is used only inside this block; every final field below must be assigned
        // here before build().
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push opens a section, so keys are stored as paths. The key "style" here is
        // vehicle_hud.style and does not clash with driving.style further down.
        b.push("vehicle_hud");
        DASH_STYLE = b.comment("The driving dashboard at the bottom right: RING (a round segmented tachometer, the speed inside) or BAND",
                        "(a big speed number under a rising tachometer band).")
                .defineEnum("style", DashStyle.RING);
        SPEED_UNIT = b.comment("The speed on the dashboard: MPH or KMH.")
                .defineEnum("speed_unit", SpeedUnit.MPH);
        KEY_HINTS = b.comment("Show the driving keys at the top right"
                        + " (Caps Lock by default toggles it while driving).")
                .define("key_hints", true);
        // Values outside 0 to 500 fall outside the range given to the spec; the default of 10 is
        // repeated as the fallback in cabPromptSpeed().
        CAB_PROMPT_SPEED = b.comment("Sitting in a vehicle in first person, the prompts for what is looked at in it (the glovebox, the visors, the key,",
                        "the wheel, the door) are shown up to this speed (km/h) and not above it. In third person they are never shown.",
                        "Clicking works either way.")
                .defineInRange("cab_prompts_max_speed", 10.0, 0.0, 500.0);
        b.pop();

        b.push("interface");
        VETTURA_FONT = b.comment("Set Vettura's screens and HUD in its own letters (Inter, Noto Sans, Barlow Condensed: smooth at every GUI",
                        "scale) instead of Minecraft's pixel font.")
                .define("vettura_font", true);
        b.pop();

        b.push("driving");
        // Renaming any key given to a define call changes what is stored in the TOML, so a saved
        // value under the old key would no longer be read.
        DRIVING_STYLE = b.comment("ASSISTED: the steering keeps the tyres inside their grip and out of a slide, and the brakes have ABS.",
                        "SIMULATION: the tyres can be taken past their grip and the wheels lock under the brakes.")
                .defineEnum("style", DrivingStyle.ASSISTED);
        AUTO_START = b.comment("Holding the forward key with the engine off takes hold of the wheel, puts the key in and starts it, as the ignition key",
                        "does (the ignition key still works).")
                .define("auto_start", true);
        AUTO_SHIFT = b.comment("Every vehicle picks its own gears, manual gearboxes too (the gear keys hold one a while); standing, the forward key",
                        "selects first and the back key, held on after stopping, reverse, where the two keys swap. Off: the gear keys",
                        "only (an automatic still shifts itself).")
                .define("auto_shift", true);
        COUNTER_STEER = b.comment("In a slide the front wheels turn into it by themselves: the steering keys then set how far out the tail is held,",
                        "and letting go of them straightens the car. Off: the wheels go only where the keys turn them.")
                .define("auto_counter_steer", true);
        QUICK_GET_OUT = b.comment("Sneaking in a cab seat with its door shut opens the door and gets out in one press. Off: the door is opened",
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
        // The base distances are scaled by this value. For example, 1.0 keeps 24 and 64 blocks,
        // 2.0 gives 48 and 128, and 0 never switches to a lighter mesh.
        LOD_DISTANCE = b.comment("Vehicles' levels of detail: the distances where a vehicle changes to its lighter meshes (24 and 64",
                        "blocks) times this. Larger: the full model further out (slower); 0: always the full model.")
                .defineInRange("vehicle_lod_distance", 1.0, 0.0, 8.0);
        MIRROR_QUALITY = b.comment("The rear-view mirrors of the vehicle you ride show the world behind it. OFF: plain glass.",
                        "LOW: 40 blocks, half resolution, each mirror redrawn every other frame. MEDIUM: 64 blocks.",
                        "HIGH: 96 blocks. The sky, the clouds and the rain are in them too (with a shader pack the sky is a plain gradient,",
                        "without clouds or rain).")
                .defineEnum("mirrors", MirrorQuality.MEDIUM);
        // Multiplies the resolution the quality gives. For example, LOW's half resolution times
        // 0.5 gives a quarter.
        MIRROR_RESOLUTION = b.comment("The mirrors' resolution, times what the quality above gives (1: about the screen's own pixels",
                        "where a mirror is).")
                .defineInRange("mirror_resolution", 1.0, 0.25, 2.0);
        // The range 0 to 4 keeps 0 free as "use the quality's own rate"; any other value overrides
        // it.
        MIRROR_UPDATE_EVERY = b.comment("Each mirror is redrawn every this many frames (the mirrors take turns); 0: as the quality above gives.")
                .defineInRange("mirror_update_every", 0, 0, 4);
        b.pop();

        b.push("camera");
        SPEED_CAMERA = b.comment("At speed in a vehicle the view widens and the edges of the picture streak outward from the way it goes",
                        "(the vehicle itself and its cab stay sharp).")
                .define("speed_camera", true);
        KEY_CAMERA = b.comment("Putting the key in or pulling it out turns the view to the keyhole while the hand does it. Off: the hand",
                        "does it and the view stays where it is.")
                .define("key_camera", true);
        THIRD_PERSON_IN = b.comment("Getting into a vehicle switches to the third-person chase view; getting out, back to the view you had.")
                .define("third_person_on_get_in", false);
        // The range 3 to 14 bounds the value stored by the spec; the chase camera settings below
        // have no getter in this class and are read through their fields.
        CHASE_DISTANCE = b.comment("The third-person view: how far behind the vehicle (blocks; longer vehicles a little further by themselves).",
                        "The wheel changes it too.")
                .defineInRange("chase_distance", 5.5, 3.0, 14.0);
        CHASE_HEIGHT = b.comment("How high over the vehicle's floor the point it looks at is (blocks).")
                .defineInRange("chase_height", 1.7, 0.5, 4.0);
        CHASE_PITCH = b.comment("How far it looks down (degrees).")
                .defineInRange("chase_pitch", 10.0, -5.0, 45.0);
        CHASE_SIDE = b.comment("How far it stands to the side (blocks, + right).")
                .defineInRange("chase_side", 0.0, -2.5, 2.5);
        CHASE_FOLLOW = b.comment("How long it takes to come round behind the vehicle in a turn (seconds).")
                .defineInRange("chase_follow", 0.3, 0.05, 1.2);
        b.pop();

        b.push("fun");
        SILLY = b.comment("Silly mode: every vehicle is drawn snapping between tall and long on the beat and turning on the spot, whoever rides it too.",
                        "In single player nothing damages a vehicle while it is on. Off unless turned on (the settings screen).")
                .define("silly", false);
        b.pop();

        b.push("radio");
        // The default "*" is repeated in radioStation() as the fallback before the file loads.
        RADIO_STATION = b.comment("The radio station last chosen in a vehicle (hold Q): its id, empty for off, * for the first there is.",
                        "A vehicle whose radio was never set is tuned to it when you drive it with the power on.")
                .define("station", "*");
        RADIO_VOLUME = b.comment("How loud the radio is, 0 to 1 (the scroll, with the radio's wheel open).")
                .defineInRange("volume", 0.8, 0.0, 1.0);
        // This entry's stored key is engineDuck, and changing it would lose values already saved
        // under that key.
        RADIO_DUCK = b.comment("How much quieter the engine of the vehicle you ride is while its radio plays: 0 not at all, 1 silent.")
                .defineInRange("engineDuck", 0.35, 0.0, 1.0);
        b.pop();

        // Building freezes the layout of sections and keys that the client file is read against.
        SPEC = b.build();
    }

    /**
     * Settings that default to true use "not loaded, or the value", so they read true before the
     * file loads, just as a fresh file would.
     */
    public static boolean vetturaFont() {
        return !SPEC.isLoaded() || VETTURA_FONT.get();
    }

    public static DashStyle dashStyle() {
        return SPEC.isLoaded() ? DASH_STYLE.get() : DashStyle.RING;
    }

    public static SpeedUnit speedUnit() {
        return SPEC.isLoaded() ? SPEED_UNIT.get() : SpeedUnit.MPH;
    }

    public static DrivingStyle drivingStyle() {
        return SPEC.isLoaded() ? DRIVING_STYLE.get() : DrivingStyle.ASSISTED;
    }

    public static boolean autoStart() {
        return !SPEC.isLoaded() || AUTO_START.get();
    }

    public static boolean autoShift() {
        // Also true whenever DevLap.ON is set, so the setting cannot turn automatic shifting off
        // while that flag is on.
        return !SPEC.isLoaded() || AUTO_SHIFT.get() || DevLap.ON;
    }

    public static boolean counterSteer() {
        return !SPEC.isLoaded() || COUNTER_STEER.get();
    }

    public static boolean keyHints() {
        return !SPEC.isLoaded() || KEY_HINTS.get();
    }

    /**
     * Each fallback literal here and below equals the default given to its define call. If a
     * default changes, its fallback has to change with it or the game behaves differently before
     * load.
     */
    public static double cabPromptSpeed() {
        return SPEC.isLoaded() ? CAB_PROMPT_SPEED.get() : 10.0;
    }

    public static boolean rain() {
        return !SPEC.isLoaded() || RAIN.get();
    }

    public static boolean noEntityShadows() {
        return !SPEC.isLoaded() || NO_ENTITY_SHADOWS.get();
    }

    public static MirrorQuality mirrorQuality() {
        return SPEC.isLoaded() ? MIRROR_QUALITY.get() : MirrorQuality.MEDIUM;
    }

    public static double mirrorResolution() {
        return SPEC.isLoaded() ? MIRROR_RESOLUTION.get() : 1.0;
    }

    public static int mirrorUpdateEvery() {
        return SPEC.isLoaded() ? MIRROR_UPDATE_EVERY.get() : 0;
    }

    public static String radioStation() {
        return SPEC.isLoaded() ? RADIO_STATION.get() : "*";
    }

    public static double radioVolume() {
        return SPEC.isLoaded() ? RADIO_VOLUME.get() : 0.8;
    }

    public static double radioDuck() {
        return SPEC.isLoaded() ? RADIO_DUCK.get() : 0.35;
    }

    /** Clamped to 0..1 and saved at once. */
    public static void setRadioVolume(double volume) {
        if (!SPEC.isLoaded()) return;
        RADIO_VOLUME.set(Math.max(0, Math.min(1, volume)));
        RADIO_VOLUME.save();
    }

    /**
     * The id is stored exactly as given, with no check that such a station exists; "" switches the
     * radio off and "*" picks the first one.
     */
    public static void setRadioStation(String id) {
        if (!SPEC.isLoaded()) return;
        RADIO_STATION.set(id);
        RADIO_STATION.save();
    }

    /**
     * Settings that default to false use "loaded and the value", so they read false until the file
     * is loaded.
     */
    public static boolean silly() {
        return SPEC.isLoaded() && SILLY.get();
    }

    public static boolean speedCamera() {
        return !SPEC.isLoaded() || SPEED_CAMERA.get();
    }

    public static boolean keyCamera() {
        return !SPEC.isLoaded() || KEY_CAMERA.get();
    }

    public static boolean thirdPersonIn() {
        return SPEC.isLoaded() && THIRD_PERSON_IN.get();
    }

    public static boolean quickGetOut() {
        return SPEC.isLoaded() && QUICK_GET_OUT.get();
    }

    /** Flips the key hints and saves at once. */
    public static void toggleKeyHints() {
        if (!SPEC.isLoaded()) return;
        KEY_HINTS.set(!KEY_HINTS.get());
        KEY_HINTS.save();
    }

    private VetturaClientConfig() {
    }
}
