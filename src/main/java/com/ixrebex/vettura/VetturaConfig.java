/*
 * Server-side options for fuel use, damage, getting in, handling, ghosting and silly mode, kept in
 * their own TOML sections. NeoForge loads this spec with a world's server, so each getter returns
 * a fallback equal to the defined default until SPEC.isLoaded() is true. damage() also honours
 * silly mode, both from the file and from the runtime flag localSilly, by reporting OFF whenever
 * either is on.
 */
package com.ixrebex.vettura;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server settings. */
public final class VetturaConfig {

    public enum Damage { OFF, FUN, REAL }

    /**
     * REAL uses each car's own grip and brakes, and GTA the easier handling described in its
     * config comment.
     */
    public enum Handling { REAL, GTA }

    /**
     * OFF, CHOICE and ALL set whether no vehicle, only those whose drivers choose it, or every
     * vehicle passes through others.
     */
    public enum Ghosts { OFF, CHOICE, ALL }

    public static final ModConfigSpec SPEC;

    /** Fuel burnt, times the real engine's; 0: never runs dry. */
    public static final ModConfigSpec.DoubleValue FUEL_CONSUMPTION;
    public static final ModConfigSpec.EnumValue<Damage> DAMAGE;
    public static final ModConfigSpec.BooleanValue SILLY;
    /** Silly mode set at run time, apart from the config; damage is off while it is set. */
    public static volatile boolean localSilly;
    /**
     * Beats per minute for the silly animation, bounded to 20 to 400.
     */
    public static final ModConfigSpec.DoubleValue SILLY_BPM;
    /**
     * Signed, so the sign gives the turning direction and 0 stops the turning.
     */
    public static final ModConfigSpec.DoubleValue SILLY_SPIN;
    /** Getting in shown: the door opened, the body sitting down. */
    public static final ModConfigSpec.BooleanValue GET_IN_MOVE;
    public static final ModConfigSpec.EnumValue<Handling> HANDLING;
    public static final ModConfigSpec.EnumValue<Ghosts> GHOSTS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("fuel");
        // Bounded to 0 to 100; the accessor's fallback of 1.0 matches the default.
        FUEL_CONSUMPTION = b.comment("Fuel burnt, times the real engine's (1.0)."
                        + " 0 = vehicles never run dry.")
                .defineInRange("consumption", 1.0, 0.0, 100.0);
        b.pop();

        b.push("damage");
        DAMAGE = b.comment("Vehicle damage: OFF (nothing damages a vehicle), FUN (crashes show,"
                        + " the vehicle stays drivable) or REAL (crashes break it).")
                .defineEnum("mode", Damage.REAL);
        b.pop();

        b.push("seats");
        GET_IN_MOVE = b.comment("Getting in and out shown: the door opened, the body stepping in or out and sitting down."
                        + " false (the default): in or out at once.")
                .define("getInAnimation", false);
        b.pop();

        b.push("handling");
        HANDLING = b.comment("How cars handle: REAL (the real car's grip and brakes) or GTA (about twice the grip,"
                        + " brakes that always reach it, little body roll: a game's easy, smooth handling)."
                        + " Motorcycles are the same in both.")
                .defineEnum("mode", Handling.REAL);
        b.pop();

        b.push("ghosts");
        GHOSTS = b.comment("Vehicles going through each other: OFF (they always collide),"
                        + " CHOICE (a driver turns it on for their own vehicle in the action wheel) or ALL (every vehicle).")
                .defineEnum("mode", Ghosts.CHOICE);
        b.pop();

        b.push("silly");
        SILLY = b.comment("Silly mode: every vehicle is drawn snapping between tall and long on the beat and turning on the spot;"
                        + " nothing damages a vehicle while it is on. /vettura silly on|off.")
                .define("enabled", false);
        SILLY_BPM = b.comment("Silly mode: beats a minute.")
                .defineInRange("bpm", 160.0, 20.0, 400.0);
        SILLY_SPIN = b.comment("Silly mode: turns a second (0: no turning; below 0: the other way).")
                .defineInRange("spin", 0.5, -5.0, 5.0);
        b.pop();

        SPEC = b.build();
    }

    public static double fuelConsumption() {
        return SPEC.isLoaded() ? FUEL_CONSUMPTION.get() : 1.0;
    }

    public static Damage damage() {
        // Before load this returns REAL even when localSilly is set, because the flag is read only
        // on the line below.
        if (!SPEC.isLoaded()) return Damage.REAL; // config not loaded yet
        // The conditional operator binds more loosely than ||, so this reads as (SILLY or
        // localSilly) ? OFF : the configured mode. For example, DAMAGE=FUN with localSilly on
        // gives OFF.
        return SILLY.get() || localSilly ? Damage.OFF : DAMAGE.get();
    }

    public static boolean getInMove() {
        return SPEC.isLoaded() && GET_IN_MOVE.get();
    }

    public static Handling handling() {
        return SPEC.isLoaded() ? HANDLING.get() : Handling.REAL;
    }

    public static Ghosts ghosts() {
        return SPEC.isLoaded() ? GHOSTS.get() : Ghosts.CHOICE;
    }

    /**
     * Reports only the file's flag; localSilly is read only by damage().
     */
    public static boolean silly() {
        return SPEC.isLoaded() && SILLY.get();
    }

    public static double sillyBpm() {
        return SPEC.isLoaded() ? SILLY_BPM.get() : 160.0;
    }

    public static double sillySpin() {
        // The fallback 0.5 turns a second matches the defined default.
        return SPEC.isLoaded() ? SILLY_SPIN.get() : 0.5;
    }

    private VetturaConfig() {
    }
}
