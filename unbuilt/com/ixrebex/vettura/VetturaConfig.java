/*
 * Declares the server settings in one spec and reads them through accessors that give the declared
 * defaults until the spec loads. Silly mode can come from the config's enabled flag or from
 * localSilly, which is set from outside this class. Either one makes damage() answer OFF whatever
 * mode is chosen, while silly() reads the config flag only.
 */
package com.ixrebex.vettura;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server settings: fuel consumption, vehicle damage, getting in and out, handling
 * and silly mode.
 */
public final class VetturaConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue FUEL_CONSUMPTION;
    public static final ModConfigSpec.EnumValue<Damage> DAMAGE;
    public static final ModConfigSpec.BooleanValue SILLY;
    /** Silly mode turned on locally; like {@link #SILLY}, it turns vehicle damage off. */
    public static volatile boolean localSilly;
    public static final ModConfigSpec.DoubleValue SILLY_BPM;
    public static final ModConfigSpec.DoubleValue SILLY_SPIN;

    public static final ModConfigSpec.BooleanValue GET_IN_MOVE;

    /**
     * OFF, FUN and REAL are the damage modes that damage() answers with. OFF is also what any
     * silly mode forces.
     */
    public enum Damage { OFF, FUN, REAL }
    public static final ModConfigSpec.EnumValue<Handling> HANDLING;

    public enum Handling { REAL, GTA }

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("fuel");
        // For example, 0.5 burns half the real engine's fuel, and 0 burns none.
        FUEL_CONSUMPTION = b
                .comment("Fuel burnt, times the real engine's (1.0). 0 = vehicles never run dry.")
                .defineInRange("consumption", 1.0, 0.0, 100.0);
        b.pop();
        b.push("damage");
        DAMAGE = b
                .comment("Vehicle damage: OFF (nothing damages a vehicle), FUN (crashes show, the vehicle stays drivable) or REAL (crashes break it).")
                .defineEnum("mode", Damage.REAL);
        b.pop();
        b.push("seats");
        GET_IN_MOVE = b
                .comment("Getting in and out shown: the door opened, the body stepping in or out and sitting down. false (the default): in or out at once.")
                .define("getInAnimation", false);
        b.pop();
        b.push("handling");
        HANDLING = b
                .comment("How cars handle: REAL (the real car's grip and brakes) or GTA (about twice the grip, brakes that always reach it, little body roll: a game's easy, smooth handling). Motorcycles are the same in both.")
                .defineEnum("mode", Handling.REAL);
        b.pop();
        b.push("silly");
        SILLY = b
                .comment("Silly mode: every vehicle is drawn snapping between tall and long on the beat and turning on the spot; nothing damages a vehicle while it is on. /vettura silly on|off.")
                .define("enabled", false);
        SILLY_BPM = b.comment("Silly mode: beats a minute.").defineInRange("bpm", 160.0, 20.0, 400.0);
        SILLY_SPIN = b.comment("Silly mode: turns a second (0: no turning; below 0: the other way).")
                .defineInRange("spin", 0.5, -5.0, 5.0);
        b.pop();
        // Built after every define above, so each final field is assigned before SPEC exists.
        SPEC = b.build();
    }

    public static double fuelConsumption() {
        // 1.0 is the same as consumption's default.
        return SPEC.isLoaded() ? FUEL_CONSUMPTION.get() : 1.0;
    }

    public static Damage damage() {
        // Before loading this is REAL whatever localSilly holds. Once loaded, either silly source
        // overrides the mode: DAMAGE set to FUN with localSilly true gives OFF.
        return !SPEC.isLoaded() ? Damage.REAL : (SILLY.get() || localSilly ? Damage.OFF : DAMAGE.get());
    }

    public static boolean getInMove() {
        // False before loading, as getInAnimation's default is.
        return SPEC.isLoaded() && GET_IN_MOVE.get();
    }

    public static Handling handling() {
        // REAL is the same as the handling default.
        return SPEC.isLoaded() ? HANDLING.get() : Handling.REAL;
    }

    public static boolean silly() {
        // Only the config flag is read here; localSilly counts in damage() alone.
        return SPEC.isLoaded() && SILLY.get();
    }

    public static double sillyBpm() {
        // 160.0 is the same as bpm's default.
        return SPEC.isLoaded() ? SILLY_BPM.get() : 160.0;
    }

    public static double sillySpin() {
        // 0.5 is the same as spin's default; a value below 0 turns the other way.
        return SPEC.isLoaded() ? SILLY_SPIN.get() : 0.5;
    }

    private VetturaConfig() {
    }
}
