/*
 * Declares the mod's sound events as deferred registrations in the "vettura" namespace, each
 * created through one helper so every entry is a variable-range event whose id is built from its
 * registration name. The fields are DeferredHolder references that other code resolves with get()
 * once registration has run; calling get() before that fails because the event is not bound yet.
 * The grouping into engine, motor, wheel, body, rain and damage sections is for reading only and
 * has no effect on registration.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.Vettura;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration holders for the mod's sound events.
 */
public final class VetturaSounds {

    /**
     * SOUNDS must stay above every field that calls simple(): static fields initialize in text
     * order and simple() reads SOUNDS, so a holder declared above it would hit a null register
     * during class loading; the compiler does not catch this because the read happens inside a
     * method.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "vettura");

    // Engine.
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_IDLE = simple("truck_idle");
    /**
     * Each registered key is the lower-case form of its field name; changing the string changes
     * the registered id while code that goes through the field keeps compiling.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_MID = simple("truck_mid");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_LOAD = simple("truck_load");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_COAST = simple("truck_coast");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_CRANK = simple("truck_crank");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_CATCH = simple("truck_catch");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_STOP = simple("truck_stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_GLOW_CLICK = simple("truck_glow_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_KEY = simple("truck_key");
    // Electric motor.
    public static final DeferredHolder<SoundEvent, SoundEvent> EV_MOTOR = simple("ev_motor");
    public static final DeferredHolder<SoundEvent, SoundEvent> EV_MOTOR_CABIN = simple("ev_motor_cabin");

    public static final DeferredHolder<SoundEvent, SoundEvent> EV_MOTOR_LOW = simple("ev_motor_low");

    // Wheels.
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TYRES_ASPHALT = simple("truck_tyres_asphalt");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TYRES_GRAVEL = simple("truck_tyres_gravel");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TYRES_DIRT = simple("truck_tyres_dirt");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TYRES_GRASS = simple("truck_tyres_grass");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_WIND = simple("truck_wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SKID = simple("truck_skid");

    // Suspension / body.
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_BOTTOM_OUT = simple("truck_bottom_out");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_CRASH_LIGHT = simple("truck_crash_light");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_CRASH_HEAVY = simple("truck_crash_heavy");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SCRAPE = simple("truck_scrape");

    // Body / secondary one-shots.
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_DOOR_OPEN = simple("truck_door_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIDE_DOOR_OPEN = simple("slide_door_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_DOOR_CLOSE = simple("truck_door_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TAILGATE = simple("truck_tailgate");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_FUEL_CAP_OPEN = simple("truck_fuel_cap_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_FUEL_CAP_CLOSE = simple("truck_fuel_cap_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SHIFT = simple("truck_shift");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TRANSFER = simple("truck_transfer");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_HANDBRAKE_PULL = simple("truck_handbrake_pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_HANDBRAKE_RELEASE = simple("truck_handbrake_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_HORN = simple("truck_horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SIGNAL_ON = simple("truck_signal_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SIGNAL_OFF = simple("truck_signal_off");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SIGNAL_TICK = simple("truck_signal_tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_SIGNAL_TOCK = simple("truck_signal_tock");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_WIPER = simple("truck_wiper");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_WIPER_RETURN = simple("truck_wiper_return");
    // Rain layers.
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_TYRES_WET = simple("truck_tyres_wet");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_CAB_RAIN = simple("truck_cab_rain");
    /**
     * LATCH is registered under the plain key "latch", without the truck_ prefix the neighbouring
     * entries use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LATCH = simple("latch");

    // Damage.
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_HIT_METAL = simple("vehicle_hit_metal");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_HIT_ARROW = simple("vehicle_hit_arrow");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_TYRE_BURST = simple("vehicle_tyre_burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEHICLE_WRECK = simple("vehicle_wreck");

    /**
     * BODY_FALL sits outside the commented groups but is registered the same way through simple().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BODY_FALL = simple("body_fall");

    /**
     * Keeps each sound's two names in step: the same string serves as the registry key and,
     * through Vettura.id, as the event's location. The supplier is stored, not run, so
     * createVariableRangeEvent is only invoked when the register fires.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> simple(String name) {
        // A variable-range event has no fixed hearing distance; the range follows the volume it is
        // played at, 16 blocks at volume 1 or below and 16 times the volume above that, so a sound
        // played at volume 2 carries 32 blocks.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Vettura.id(name)));
    }

    /**
     * Every member is static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private VetturaSounds() {
    }
}
