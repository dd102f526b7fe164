/*
 * Describes one vehicle model as an immutable bundle of driving spec, layout, engine and cabin
 * sounds, paints, HUD geometry and dash screens, and keeps every registered model in a static map
 * keyed by id. A model is assembled with builder(id), whose fields start from the T15 defaults,
 * and exists only once register() has checked it and stored it. Lookups then go through of, byId
 * or all. EngineSounds groups the engine audio and has factories for the default truck, an
 * electric motor and an rpm ladder. Asset paths resolve against a borrowed model name when one is
 * set.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.fuel.Fuel;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Everything that is specific to one model of vehicle: how it drives, how its
 * engine sounds, and what paints it comes in. Types are kept in a registry by id.
 */
public final class VehicleType {

    /** Registered types by id, in registration order. */
    private static final Map<ResourceLocation, VehicleType> BY_ID = new LinkedHashMap<>();

    /**
     * Also the registry key: of() matches it against an entity type's registry key, so an entity
     * finds its type only when the two ids are equal.
     */
    public final ResourceLocation id;
    /**
     * The only non-final field, so the spec can be replaced on a registered type; volatile makes a
     * new spec visible to other threads that read it without locking.
     */
    public volatile VehicleSpec spec;
    public final VehicleLayout layout;
    public final EngineSounds sounds;

    /** HUD panes, one {@code {x0, y0, x1, y1}} rectangle each. */
    public final float[][] hudPanes;

    /**
     * Null unless the builder's hudArea was called; unlike hudPanes it has no default.
     */
    @Nullable public final float[] hudArea;

    public final Fuel fuel;

    /** Also set for every {@link #noKey} vehicle. */
    public final boolean keyless;

    public final boolean noKey;

    public final boolean hasLamps;

    public final boolean hasHorn;

    public final boolean hasWipers;

    /**
     * Set by either backfire builder method; the no-argument one sets only this flag and leaves
     * the sounds as they were, null by default.
     */
    public final boolean backfire;

    @Nullable public final Supplier<SoundEvent> backfireSound;

    /** Falls back to {@link #backfireSound} when no big backfire sound is set. */
    @Nullable public final Supplier<SoundEvent> backfireBig;

    public final float backfireVolume;

    /**
     * Unmodifiable copy of the builder's list, which is VehicleSpawnerItem.PAINTS unless paints()
     * was called; iconPaint() needs it to be non-empty.
     */
    public final List<VehicleSpawnerItem.Paint> paints;

    /** Id of the paint used for the icon. */
    @Nullable
    private final String iconPaint;

    /**
     * The path of another type whose model files and textures this type
     * borrows; {@code null} means the type owns its assets.
     */
    @Nullable public final String model;

    @Nullable public final String brand;

    // --- Driver's controls ---

    @Nullable public final Supplier<SoundEvent> handbrakeOn;
    @Nullable public final Supplier<SoundEvent> handbrakeOff;
    @Nullable public final Supplier<SoundEvent> shiftSound;
    @Nullable public final Supplier<SoundEvent> bottomOut;

    public final boolean hornOnce;

    /**
     * Both are null unless guard() was called, and each end may be null on its own.
     */
    @Nullable public final Guard guardFront;
    @Nullable public final Guard guardRear;

    // --- Declared siren ---

    public record Guard(double absorb, double share) {}

    /** The selectable tones, in selection order. */
    public final List<SirenTone> sirenTones;

    /**
     * May be null even when tones are fitted, since siren() accepts a null air horn.
     */
    @Nullable public final Supplier<SoundEvent> sirenHorn;

    public record SirenTone(String name, Supplier<SoundEvent> sound) {}

    // --- Audible cabin ---

    public final Supplier<SoundEvent> horn;
    public final Supplier<SoundEvent> doorOpen;
    public final Supplier<SoundEvent> doorClose;

    // --- Dash instruments and screens ---

    public final VehicleScreens.Gauges gauges;

    /**
     * Unmodifiable copies; they are empty unless screens() was called, which always sets this list
     * and the fonts map together.
     */
    public final List<VehicleScreens.Screen> screens;

    public final Map<String, VehicleScreens.Font> fonts;

    /** Whether any siren tone is fitted. */
    public boolean hasSiren() { return !sirenTones.isEmpty(); }

    /**
     * Engine sound slots, the rpm each slot is recorded at, and an optional
     * ladder of recordings by rpm.
     */
    public record EngineSounds(
            Supplier<SoundEvent> idle, Supplier<SoundEvent> mid,
            Supplier<SoundEvent> load, Supplier<SoundEvent> coast,
            Supplier<SoundEvent> crank,
            @Nullable Supplier<SoundEvent> start,
            @Nullable Supplier<SoundEvent> stop,
            @Nullable Supplier<SoundEvent> key,
            @Nullable Supplier<SoundEvent> glowClick,
            double[] rpms, List<Step> on, List<Step> off, double[] at,
            /** Set only for an electric motor; null for an engine. */
            @Nullable Supplier<SoundEvent> motor) {

        /** A recording and the rpm it belongs to. */
        public record Step(Supplier<SoundEvent> sound, double rpm) {}

        /** True for an electric motor. */
        public boolean isMotor() { return motor != null; }

        /**
         * Default rpms for the short constructor, one per main slot. The same array instance goes
         * into every EngineSounds built that way, so writing into it changes all of them.
         */
        private static final double[] T15_RPMS = { 770, 1830, 1830, 1300 };

        /**
         * Default at value for the short constructor, shared the same way as T15_RPMS.
         */
        private static final double[] FRONT = { 1.7, 0.0, 0.8 };

        /**
         * Passes a null key, so this bundle has no key sound, and it also has no start, stop or
         * glowClick sound.
         */
        public static final EngineSounds EV = electric(VetturaSounds.EV_MOTOR, null, new double[] { 0, 0, 0.5 });
        /**
         * Built with the nine-argument constructor, so it takes T15_RPMS and FRONT. Static fields
         * initialise in textual order, so those constants must stay declared above this line or
         * they would still be null here.
         */
        public static final EngineSounds T15 = new EngineSounds(VetturaSounds.TRUCK_IDLE, VetturaSounds.TRUCK_MID,
                VetturaSounds.TRUCK_LOAD, VetturaSounds.TRUCK_COAST, VetturaSounds.TRUCK_CRANK, VetturaSounds.TRUCK_CATCH,
                VetturaSounds.TRUCK_STOP, VetturaSounds.TRUCK_KEY, VetturaSounds.TRUCK_GLOW_CLICK);

        /**
         * Short form for a plain engine: no rpm ladder, the default rpms and at, and no motor, so
         * isMotor() is false.
         */
        public EngineSounds(Supplier<SoundEvent> idle, Supplier<SoundEvent> mid,
                Supplier<SoundEvent> load, Supplier<SoundEvent> coast,
                Supplier<SoundEvent> crank, Supplier<SoundEvent> start,
                Supplier<SoundEvent> stop, Supplier<SoundEvent> key,
                @Nullable Supplier<SoundEvent> glowClick) {
            this(idle, mid, load, coast, crank, start, stop, key, glowClick,
                    T15_RPMS, List.of(), List.of(), FRONT, null);
        }

        /**
         * Ladder form for a combustion engine; it delegates to the canonical constructor with
         * motor set to null.
         */
        public EngineSounds(Supplier<SoundEvent> idle, Supplier<SoundEvent> mid,
                Supplier<SoundEvent> load, Supplier<SoundEvent> coast,
                Supplier<SoundEvent> crank, @Nullable Supplier<SoundEvent> start,
                Supplier<SoundEvent> stop, Supplier<SoundEvent> key,
                @Nullable Supplier<SoundEvent> glowClick, double[] rpms, List<Step> on,
                List<Step> off, double[] at) {
            this(idle, mid, load, coast, crank, start, stop, key, glowClick,
                    rpms, on, off, at, null);
        }

        /** An electric motor: the same sound in every slot. */
        public static EngineSounds electric(Supplier<SoundEvent> motor, Supplier<SoundEvent> key, double[] at) {
            // Every main slot and the crank play the motor sound, each slot's rpm is 1, and start,
            // stop and glowClick are null. Passing motor as the last component is what makes
            // isMotor() true.
            return new EngineSounds(motor, motor, motor, motor, motor, null, null, key, null, new double[] { 1, 1, 1, 1 }, List.of(), List.of(),
                    at, motor);
        }

        /** An engine with a ladder of recordings: every slot is the ladder's lowest rung. */
        public static EngineSounds ladder(List<Step> on, List<Step> off, Supplier<SoundEvent> crank,
                @Nullable Supplier<SoundEvent> start, Supplier<SoundEvent> stop,
                Supplier<SoundEvent> key, double[] at) {
            // on must hold at least one step or get(0) throws. Its first entry fills all four main
            // slots and their rpms; for example, on = [(a, 900), (b, 2500)] gives sound a in every
            // slot and rpms {900, 900, 900, 900}. The order of the list is not checked.
            Supplier<SoundEvent> low = on.get(0).sound();
            double lowRpm = on.get(0).rpm();
            // List.copyOf detaches both ladders from the caller's lists and makes them
            // unmodifiable; glowClick and motor are always null on this path.
            return new EngineSounds(low, low, low, low, crank, start, stop, key, null,
                    new double[] { lowRpm, lowRpm, lowRpm, lowRpm }, List.copyOf(on), List.copyOf(off), at, null);
        }

        /**
         * True only for bundles from ladder() or the long constructors with a non-empty on list;
         * the short and electric forms always pass an empty one.
         */
        public boolean hasLadder() { return !on.isEmpty(); }
    }

    /**
     * Copies the builder field by field; register() is the only caller, and it has already checked
     * spec and layout.
     */
    private VehicleType(Builder b) {
        this.id = b.id;
        this.spec = b.spec;
        this.layout = b.layout;
        this.sounds = b.sounds;
        this.hudPanes = b.hudPanes;
        this.hudArea = b.hudArea;
        this.fuel = b.fuel;
        // ORing the flags makes every noKey type keyless, whether or not keyless() was called.
        this.keyless = b.keyless || b.noKey;
        this.noKey = b.noKey;
        this.hasLamps = b.hasLamps;
        this.hasHorn = b.hasHorn;
        this.hasWipers = b.hasWipers;
        this.backfire = b.backfire;
        this.backfireSound = b.backfireSound;
        // Without a big backfire sound, the normal one is used.
        this.backfireBig = b.backfireBig != null ? b.backfireBig : b.backfireSound;
        this.backfireVolume = b.backfireVolume;
        // List.copyOf gives an unmodifiable copy, so later changes to the builder's list do not
        // reach the type, and it throws on null elements; sirenTones, screens and fonts are copied
        // the same way.
        this.paints = List.copyOf(b.paints);
        this.iconPaint = b.iconPaint;
        this.model = b.model;
        this.brand = b.brand;
        this.handbrakeOn = b.handbrakeOn;
        this.handbrakeOff = b.handbrakeOff;
        this.shiftSound = b.shiftSound;
        this.bottomOut = b.bottomOut;
        this.horn = b.horn;
        this.hornOnce = b.hornOnce;
        this.guardFront = b.guardFront;
        this.guardRear = b.guardRear;
        this.sirenTones = List.copyOf(b.sirenTones);
        this.sirenHorn = b.sirenHorn;
        this.doorOpen = b.doorOpen;
        this.doorClose = b.doorClose;
        this.gauges = b.gauges;
        this.screens = List.copyOf(b.screens);
        this.fonts = Map.copyOf(b.fonts);
    }

    /** What {@link #iconPaint} names - or the first on the list when none matches. */
    public VehicleSpawnerItem.Paint iconPaint() {
        // A null iconPaint never equals a paint id, so it falls through to the first paint; an
        // empty paint list makes get(0) throw.
        for (VehicleSpawnerItem.Paint p : paints) if (p.id().equals(iconPaint)) return p;
        return paints.get(0);
    }

    /** The path of the type's id. */
    public String name() { return id.getPath(); }

    /**
     * The location of this type's own asset, or of its {@link #model}'s when
     * the type borrows another's.
     */
    public ResourceLocation asset(String prefix, String suffix) {
        // Cab and seat assets always belong to this type.
        boolean own = model == null || suffix.startsWith("_cab") || suffix.startsWith("_seat");
        // For a type with path "van" that borrows model "pickup_t15", asset("models/", "_body")
        // gives models/pickup_t15_body, while asset("models/", "_seat_left") gives
        // models/van_seat_left. The namespace is always the type's own.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                prefix + (own ? id.getPath() : model) + suffix);
    }

    /** The id whose model this type renders. */
    public ResourceLocation modelId() {
        // The borrowed name is resolved in this type's own namespace, so only models in the same
        // namespace can be borrowed.
        return model == null ? id
                : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), model);
    }

    /**
     * Nothing is stored until register() is called on the returned builder.
     */
    public static Builder builder(ResourceLocation id) { return new Builder(id); }

    /**
     * Mutable collector of settings; its field initialisers are the defaults for any option left
     * unset. The built-in T15 uses them with only spec, layout, icon paint and brand set.
     */
    public static final class Builder {
        private final ResourceLocation id;
        private VehicleSpec spec;
        private VehicleLayout layout;
        private EngineSounds sounds = EngineSounds.T15;
        private Fuel fuel = Fuel.DIESEL;
        private boolean keyless;
        private boolean backfire;
        private boolean noKey;
        private boolean hasLamps = true;
        private boolean hasHorn = true;
        private boolean hasWipers = true;
        @Nullable private Supplier<SoundEvent> backfireSound;
        @Nullable private Supplier<SoundEvent> backfireBig;
        private float backfireVolume = 1.0F;
        private List<VehicleSpawnerItem.Paint> paints = VehicleSpawnerItem.PAINTS;
        @Nullable private String iconPaint;
        @Nullable private String model;
        @Nullable private String brand;
        private Supplier<SoundEvent> handbrakeOn = VetturaSounds.TRUCK_HANDBRAKE_PULL;
        private Supplier<SoundEvent> handbrakeOff = VetturaSounds.TRUCK_HANDBRAKE_RELEASE;
        @Nullable private Supplier<SoundEvent> shiftSound = VetturaSounds.TRUCK_SHIFT;
        @Nullable private Supplier<SoundEvent> bottomOut = VetturaSounds.TRUCK_BOTTOM_OUT;
        private boolean hornOnce;
        @Nullable private Guard guardFront, guardRear;
        private Supplier<SoundEvent> horn = VetturaSounds.TRUCK_HORN;
        private Supplier<SoundEvent> doorOpen = VetturaSounds.TRUCK_DOOR_OPEN;
        private Supplier<SoundEvent> doorClose = VetturaSounds.TRUCK_DOOR_CLOSE;
        private List<SirenTone> sirenTones = List.of();
        @Nullable private Supplier<SoundEvent> sirenHorn;
        private VehicleScreens.Gauges gauges = VehicleScreens.Gauges.T15;
        private List<VehicleScreens.Screen> screens = List.of();
        private Map<String, VehicleScreens.Font> fonts = Map.of();
        /**
         * Four default {x0, y0, x1, y1} panes; the array is handed to the type as it is.
         */
        private float[][] hudPanes = { { -0.70F, -0.98F, 0.70F, -0.55F }, { -0.60F, 0.28F, 0.60F, 0.36F },
                { -0.84F, -0.55F, -0.76F, 0.30F }, { 0.76F, -0.55F, 0.84F, 0.30F } };
        @Nullable private float[] hudArea;

        private Builder(ResourceLocation id) { this.id = id; }

        public Builder spec(VehicleSpec spec) { this.spec = spec; return this; }
        public Builder layout(VehicleLayout layout) { this.layout = layout; return this; }
        public Builder sounds(EngineSounds sounds) { this.sounds = sounds; return this; }
        public Builder hudPanes(float[][] panes) { this.hudPanes = panes; return this; }
        public Builder hudArea(float[] area) { this.hudArea = area; return this; }
        public Builder fuel(Fuel fuel) { this.fuel = fuel; return this; }
        public Builder keyless() { this.keyless = true; return this; }
        public Builder noKey() { this.noKey = true; return this; }
        public Builder equipment(boolean lamps, boolean horn, boolean wipers) {
            hasLamps = lamps; hasHorn = horn; hasWipers = wipers; return this;
        }
        public Builder backfire() { this.backfire = true; return this; }

        /**
         * A null big sound makes the type fall back to sound for the big backfire.
         */
        public Builder backfire(@Nullable Supplier<SoundEvent> sound, @Nullable Supplier<SoundEvent> big, float volume) {
            this.backfire = true;
            this.backfireSound = sound;
            this.backfireBig = big;
            this.backfireVolume = volume;
            return this;
        }
        public Builder paints(List<VehicleSpawnerItem.Paint> paints) { this.paints = paints; return this; }
        public Builder iconPaint(@Nullable String id) { this.iconPaint = id; return this; }
        public Builder model(@Nullable String model) { this.model = model; return this; }
        public Builder brand(@Nullable String id) { this.brand = id; return this; }
        /**
         * Either argument may be null, which replaces the truck default with no sound at all.
         */
        public Builder handbrake(@Nullable Supplier<SoundEvent> on, @Nullable Supplier<SoundEvent> off) {
            this.handbrakeOn = on; this.handbrakeOff = off;
            return this;
        }
        public Builder shiftSound(@Nullable Supplier<SoundEvent> sound) { this.shiftSound = sound; return this; }
        public Builder bottomOut(@Nullable Supplier<SoundEvent> sound) { this.bottomOut = sound; return this; }
        public Builder horn(Supplier<SoundEvent> horn) { this.horn = horn; return this; }
        public Builder hornOnce(boolean once) { this.hornOnce = once; return this; }
        public Builder guard(@Nullable Guard front, @Nullable Guard rear) {
            this.guardFront = front; this.guardRear = rear;
            return this;
        }

        /** Siren tones in selection order; {@code airHorn} may be null. */
        public Builder siren(List<SirenTone> tones, @Nullable Supplier<SoundEvent> airHorn) {
            // The list is kept by reference until the constructor copies it; an empty list makes
            // hasSiren() false.
            this.sirenTones = tones;
            this.sirenHorn = airHorn;
            return this;
        }
        public Builder gauges(VehicleScreens.Gauges gauges) { this.gauges = gauges; return this; }
        public Builder screens(List<VehicleScreens.Screen> screens, Map<String, VehicleScreens.Font> fonts) {
            this.screens = screens;
            this.fonts = fonts;
            return this;
        }
        public Builder doorSounds(Supplier<SoundEvent> open, Supplier<SoundEvent> close) {
            this.doorOpen = open; this.doorClose = close;
            return this;
        }

        /**
         * Spec and layout are the only settings with no default. The built-in T15 below runs this
         * during class initialisation, which works only because BY_ID is declared above it.
         */
        public VehicleType register() {
            if (spec == null || layout == null)
                throw new IllegalStateException("vehicle type " + id + " needs a spec and a layout");
            // Each id can be registered only once; a second register() with the same id throws
            // instead of replacing the first type.
            if (BY_ID.containsKey(id))
                throw new IllegalStateException("vehicle type " + id + " registered twice");
            VehicleType type = new VehicleType(this);
            // LinkedHashMap keeps insertion order, which is the order all() returns types in.
            BY_ID.put(id, type);
            return type;
        }
    }

    // --- The built-in vehicles ---------------------------------------------

    /** The default wherever no type is known. */
    public static final VehicleType T15 = builder(Vettura.id("pickup_t15"))
            .spec(VehicleSpec.T15).layout(VehicleLayout.T15).iconPaint("deep_red").brand("halstead").register();

    /** The type a vehicle entity should use, falling back to the T15. */
    public static VehicleType of(EntityType<?> type) {
        // An entity type whose registry key has no registered vehicle type gets T15, so this never
        // returns null.
        return BY_ID.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(type), T15);
    }

    @Nullable
    public static VehicleType byId(ResourceLocation id) {
        // Unlike of(), this returns null for an unknown id instead of falling back.
        return BY_ID.get(id);
    }

    /**
     * Returns a live view of the map's values in registration order, so types registered later
     * also appear in it.
     */
    public static Iterable<VehicleType> all() {
        return BY_ID.values();
    }
}
