/*
 * Draws the pickup-truck entity and its variants from mesh geometry, picking parts by name suffix
 * for main paint, second paint and each lamp. Each frame, whole() or renderLoose() resolves the
 * per-type Look, copies layout values into static fields, builds a State of every animated value,
 * and then draws shell, wheels, cab, underside, charge port, key, cargo, stuck projectiles, bullet
 * holes, glass and lamp glow in a fixed order. The hinge methods, bent(), warm() and the wheel
 * helpers read those static fields, so the per-frame setup must run before any draw.
 * Level-of-detail sets fall back to whichever level is loaded and already baked in the GPU cache.
 * A client-tick subscriber preloads and bakes meshes ahead so frames seldom wait for them.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.render.MeshQuads;
import com.ixrebex.vettura.client.render.MovingGlass;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VehicleRenderTypes;
import com.ixrebex.vettura.client.render.VehicleTexture;
import com.ixrebex.vettura.vehicle.BulletHoles;
import com.ixrebex.vettura.vehicle.CabStowage;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.StoredCartons;
import com.ixrebex.vettura.vehicle.StuckProjectiles;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleScreens;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.WiperSystem;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vextris.client.GpuGeometry;
import com.ixrebex.vextris.client.MeshGpuCache;
import com.ixrebex.vextris.client.MeshRenderer;
import com.ixrebex.vextris.client.MeshRendering;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One renderer serves every vehicle type, and almost all of its working state is static and
 * overwritten at the start of each frame. Every draw helper therefore relies on the values that
 * the most recent whole() or renderLoose() call stored.
 */
public final class PickupTruckRenderer extends EntityRenderer<PickupTruckEntity> {

    /**
     * Compared against the dispatcher's squared distance, so the cab and seats draw while the
     * truck is closer than 20 blocks, that is a squared distance below 400.
     */
    private static final double INTERIOR_RANGE = 20.0;

    /**
     * The chassis, the engine and the spare wheel draw within 16 blocks, a squared distance below
     * 256.
     */
    private static final double UNDER_RANGE = 16.0;

    /**
     * In a mirror view, a truck that is not the ridden one loses its interior and underside at or
     * beyond 8 blocks, a squared distance of 64.
     */
    private static final double MIRROR_DETAIL_RANGE = 8.0;

    /** The geometry and textures one vehicle type is drawn from, resolved once per type. */
    private record Look(Piece ext, Piece front, Piece wheel, Piece cab, Piece seat, Piece engine,
                        Piece chassis, ResourceLocation outside, ResourceLocation[] wear,
                        ResourceLocation glass, float[][] hubs, @Nullable float[] spare,
                        Piece lod1, Piece lod2, Piece wheel1, Piece wheel2, Piece signal) {
        /**
         * Texture ids come from type.asset with a folder and a suffix. The wheel and seat atlases
         * fall back to the outside and cab atlases when their own files are missing from the
         * resource manager. Every atlas is passed to VehicleTexture.ensure here, so it is
         * registered before the first draw that uses it.
         */
        static Look of(VehicleType type) {
            ResourceLocation outside = type.asset("textures/entity/vehicle/", ".png");
            ResourceLocation interior = type.asset("textures/entity/vehicle/", "_cab.png");
            ResourceLocation under = type.asset("textures/entity/vehicle/", "_under.png");
            // Wear overlays 1..10; a missing level stays null
            ResourceLocation[] wear = new ResourceLocation[11];
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            for (int i = 1; i <= 10; i++) {
                ResourceLocation id = type.asset("textures/entity/vehicle/", "_wear_" + i + ".png");
                // Only ids the resource manager can actually find are kept, so a type may ship any
                // subset of the wear levels.
                wear[i] = resources.getResource(id).isPresent() ? id : null;
            }
            ResourceLocation wheelOwn = type.asset("textures/entity/vehicle/", "_wheel.png");
            ResourceLocation wheel = resources.getResource(wheelOwn).isPresent() ? wheelOwn : outside;
            ResourceLocation seatOwn = type.asset("textures/entity/vehicle/", "_seat.png");
            ResourceLocation seat = resources.getResource(seatOwn).isPresent() ? seatOwn : interior;
            // The wheel and seat entries may be the same id as outside or interior after the
            // fallback, so ensure can be called twice for one atlas.
            for (ResourceLocation atlas : new ResourceLocation[] {outside, interior, under, wheel, seat}) {
                VehicleTexture.ensure(atlas);
            }
            ScreenRenderer.ensureTextures(type);
            VehicleSpec spec = type.spec;
            // Each hub entry is {hubX, wheel radius, hubZ, 1 if the wheel is on the left side}.
            // drawWheels and hubPose place the axle at that radius above the model origin.
            float[][] hubs = new float[spec.wheels][];
            for (int i = 0; i < spec.wheels; i++) {
                hubs[i] = new float[] {
                    (float) spec.hubX[i], (float) spec.wheelRadius[i],
                    (float) spec.hubZ[i], spec.left[i] ? 1f : 0f
                };
            }
            // Only the main shell and the front piece are marked worn. All types share one glass
            // texture, and the spare-wheel offset is fixed in model units.
            return new Look(
                new Piece(type.asset("geo/", ".geo.json"), outside, true),
                new Piece(type.asset("geo/", "_front.geo.json"), outside, true),
                new Piece(type.asset("geo/", "_wheel.geo.json"), wheel, false),
                new Piece(type.asset("geo/", "_cab.geo.json"), interior, false),
                new Piece(type.asset("geo/", "_seat.geo.json"), seat, false),
                new Piece(type.asset("geo/", "_engine.geo.json"), under, false),
                new Piece(type.asset("geo/", "_chassis.geo.json"), under, false),
                outside, wear, SHARED_GLASS, hubs,
                // only the T15 carries a spare wheel
                type == VehicleType.T15 ? new float[]{0f, 0.5f, 1.86f} : null,
                new Piece(type.asset("geo/", "_lod1.geo.json"), outside, false),
                new Piece(type.asset("geo/", "_lod2.geo.json"), outside, false),
                new Piece(type.asset("geo/", "_wheel_lod1.geo.json"), wheel, false),
                new Piece(type.asset("geo/", "_wheel_lod2.geo.json"), wheel, false),
                new Piece(type.asset("geo/", "_signal.geo.json"), outside, false));
        }

        /**
         * Spelled out only to carry the Nullable annotation: every type without a spare returns
         * null here, and drawWheels checks for that.
         */
        @Nullable
        public float[] spare() {
            return spare;
        }
    }

    private static final ResourceLocation SHARED_GLASS =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/block/pickup_t15_glass.png");

    /**
     * Keyed by enum identity. Filled lazily by render, prewarm, bakeSoon, painted and
     * getTextureLocation, and never cleared in this class, so a Look lives as long as the game.
     */
    private static final Map<VehicleType, Look> LOOKS = new IdentityHashMap<>();

    /**
     * The Look of the truck being drawn right now. outside(), wheelAt(), hubMoves(), hubPose() and
     * singleTrack() all read it, so it must be set first.
     */
    private static Look look;

    /**
     * isPainted accepts both _paint and _paint2. Excluding the second paint here keeps a _paint2
     * part from being drawn twice, once in each colour.
     */
    private static final MeshGpuCache.PartSelector MAIN_PAINT = p -> isPainted(p) && !isSecond(p);

    private static final MeshGpuCache.PartSelector SECOND_PAINT = p -> isSecond(p);

    /**
     * Unpainted, non-lamp parts. Together with the two paint selectors and the lamp selectors,
     * this splits a bone's cutout parts by name suffix so that each part falls into one pass.
     */
    private static final MeshGpuCache.PartSelector PLAIN = p -> !isPainted(p) && lamp(p) == null;

    /** Every painted part, whichever paint it wears. */
    private static final MeshGpuCache.PartSelector PAINT = p -> isPainted(p);

    /**
     * The tail lamp's strength with the headlights on and the brake off. Braking raises it to 1.
     */
    private static final float TAIL_GLOW = 0.8f;

    /**
     * The strength of the dash dials and needles while the headlights are on. They are dark
     * otherwise.
     */
    private static final float DASH_GLOW = 0.85f;

    /**
     * Multiplier for every lamp in the additive glow pass except the tail and brake lamps.
     */
    private static final float LAMP_ADD = 1f;

    /**
     * Tail and brake glow is scaled by 1.5, so lampGlow draws one full-strength pass and then a
     * half-strength pass over a fully lit tail lamp.
     */
    private static final float TAIL_ADD = 1.5f;

    /**
     * Door angle threshold, in the same degrees the door hinge uses, above which the dome lamp
     * lights.
     */
    private static final float DOME_DOOR = 4f;

    /**
     * The suffix is matched with endsWith on part names. lamp() returns the first match in
     * declaration order, and each ordinal indexes State.glow.
     */
    private enum Lamp {
        LOW("_lamp_low"),
        HIGH("_lamp_high"),
        PARK_L("_lamp_park_l"),
        PARK_R("_lamp_park_r"),
        TURN_L("_amber_l"),
        TURN_R("_amber_r"),
        TAIL("_lamp_tail"),
        BRAKE("_lamp_brake"),
        REVERSE("_lamp_reverse"),
        PLATE("_lamp_plate"),
        DOME("_lamp_dome"),
        DIAL("_dial"),
        NEEDLE("_needle"),
        BEACON_A("_beacon_a"),
        BEACON_B("_beacon_b");

        /**
         * A cached copy of values(), so the per-part loops do not allocate a new array on every
         * call.
         */
        static final Lamp[] ALL = values();
        final String suffix;
        final MeshGpuCache.PartSelector selector;

        Lamp(String suffix) {
            this.suffix = suffix;
            // Built once per constant, so every pass and the WARMED set reuse the same selector
            // object for this lamp.
            this.selector = p -> p.name().endsWith(suffix);
        }
    }

    /**
     * An untinted colour shared by many draws. It is passed around and must not be written to.
     */
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * The Y and Z parts of the steering column axis (X is zero), copied from the layout every
     * frame. They are used by the steering, fork, stalk and knob hinges and by the fork slide in
     * singleTrack.
     */
    private static float columnY;
    private static float columnZ;

    /** One piece of a vehicle: its geometry, the texture it draws with, and whether wear overlays apply. */
    private record Piece(ResourceLocation geometry, ResourceLocation texture, boolean worn) {
        Piece(String id, ResourceLocation texture, boolean worn) {
            this(ResourceLocation.fromNamespaceAndPath("vettura", "geo/" + id + ".geo.json"), texture, worn);
        }
    }

    /** Everything one frame of this vehicle shows, built once per frame. */
    private record State(float hood, float tailgate, float doorL, float doorR, float filler, float charger, float steering,
                         float[] main, float[] second, int light, float tach, float speedo,
                         float fuel, float temp, float leverFore, float leverAcross, float transfer,
                         float wiperL, float wiperR, float wiperStalk,
                         float[] glow, CabStowage.KeySpot keySpot, float key, float stalk, float knob,
                         float visorL, float visorR, float glovebox, float ashtray, float[] keyCarry,
                         VehicleDamage damage,
                         float[] parts,
                         float[] acts,
                         List<String> paintHidden) {
        /**
         * A copy that differs only in packed light. whole() uses it to draw the cab, seats and key
         * with the darker cabin light while the shell keeps the world light.
         */
        State lit(int light) {
            return new State(hood, tailgate, doorL, doorR, filler, charger, steering,
                    main, second, light, tach, speedo, fuel, temp, leverFore, leverAcross, transfer,
                    wiperL, wiperR, wiperStalk, glow, keySpot, key, stalk, knob,
                    visorL, visorR, glovebox, ashtray, keyCarry, damage, parts, acts, paintHidden);
        }
    }

    /**
     * The fraction of sky light kept inside the cabin, read once at class load. A value that does
     * not parse as a float makes the class fail to initialise.
     */
    private static final float CABIN_SKY =
            Float.parseFloat(System.getProperty("vettura.dev.cabinSky", "0.8"));

    private static final float CABIN_SKY_SHADERS =
            Float.parseFloat(System.getProperty("vettura.dev.cabinSkyShaders", "0.7"));

    /**
     * Fixed X offsets that the hvac_mode and hvac_temp bones are always moved by; no State value
     * drives them.
     */
    private static final float HVAC_MODE = 0.018000001f;

    private static final float HVAC_TEMP = 0.033f;

    // Wiper pivot axis (Y, Z components)
    private static float wiperY;
    private static float wiperZ;

    /**
     * +1 or -1 from the sign of the filler's r0 + r1, used as the yaw direction of the fuel door
     * when the layout gives no fillerAxis.
     */
    private static float fillerSide;
    private static double[] fillerAxis;
    private static float chargerSide;
    private static double[] chargerAxis;

    /** The cabin's light with the sky share scaled down, so the interior reads darker than the outside. */
    private static int cabinLight(int light) {
        float keep = ShaderCompat.shaderPackInUse() ? CABIN_SKY_SHADERS : CABIN_SKY;
        return LightTexture.pack(
                LightTexture.block(light), Math.round(LightTexture.sky(light) * keep));
    }

    /**
     * A null charger range counts as the negative side, so the charge door then yaws with a factor
     * of -1.
     */
    private static void charger(VehicleLayout l) {
        chargerSide = l.charger != null && l.charger.r0() + l.charger.r1() > 0 ? 1f : -1f;
        chargerAxis = l.chargerAxis;
    }

    /**
     * Copied from the layout each frame for hinge(). They start empty, so a hinge call before any
     * frame finds no table and falls through to the built-in bones.
     */
    private static Map<String, float[][]> wiperPoses = Map.of();
    private static List<VehicleLayout.Opening> openings = List.of();
    private static List<VehicleLayout.Actuator> actuators = List.of();

    /**
     * One interpolated value per layout actuator, in layout order. hinge pairs the two lists by
     * index and stops at the shorter one.
     */
    private static float[] acts(PickupTruckEntity truck, float pt) {
        float[] out = new float[truck.layout().actuators.size()];
        for (int i = 0; i < out.length; i++) out[i] = truck.actuatorValue(i, pt);
        return out;
    }

    /**
     * The hinge axis for the left door. It stays as Y-up only until the first frame copies the
     * layout's axis in.
     */
    private static float[] doorAxisL = {0, 1, 0};

    private static float[] doorAxisR = {0, 1, 0};

    /**
     * The wipers' sweep share for this frame. It selects the keyframe position in wiper tables and
     * is multiplied by each side's sweep angle for the plain wiper bones.
     */
    private static float wiperShare;

    /**
     * Builds one strength per Lamp from the truck's switches. 0 means dark, 1 means full and
     * fractions dim a lamp. Turn signals and beacons are sampled at the partial tick so blinking
     * lines up with the frame.
     */
    private static float[] glow(PickupTruckEntity truck, float doorL, float doorR, float partialTick) {
        float[] g = new float[Lamp.ALL.length];
        boolean on = truck.headlights();
        g[Lamp.LOW.ordinal()] = on ? 1f : 0f;
        g[Lamp.HIGH.ordinal()] = truck.highBeam() ? 1f : 0f;
        g[Lamp.PLATE.ordinal()] = on ? 1f : 0f;
        int signal = truck.turnSignal();
        boolean hazard = truck.hazard();
        for (boolean right : new boolean[] {false, true}) {
            // turnSignal is -1 for left and +1 for right, so with hazards on both sides flash and
            // otherwise only the matching side does.
            boolean flashing = hazard || signal == (right ? 1 : -1);
            boolean lit = truck.turnLit(right, partialTick);
            // While flashing, the park lamp follows the turn signal instead of the headlights
            g[(right ? Lamp.PARK_R : Lamp.PARK_L).ordinal()] = flashing ? (lit ? 1f : 0f) : (on ? 1f : 0f);
            g[(right ? Lamp.TURN_R : Lamp.TURN_L).ordinal()] = lit ? 1f : 0f;
        }
        // The tail lamp shows 1 when braking, TAIL_GLOW with the headlights on, and 0 otherwise,
        // so the brake always outshines the running light.
        g[Lamp.TAIL.ordinal()] = truck.brakeLit() ? 1f : (on ? TAIL_GLOW : 0f);
        g[Lamp.BRAKE.ordinal()] = truck.brakeLit() ? 1f : 0f;
        g[Lamp.REVERSE.ordinal()] = truck.reverseLit() ? 1f : 0f;
        // The dome lights while either door is open past a few degrees
        g[Lamp.DOME.ordinal()] = Math.max(doorL, doorR) > DOME_DOOR ? 1f : 0f;
        // Dials and needles share one value, so the whole cluster lights together with the
        // headlights.
        g[Lamp.DIAL.ordinal()] = g[Lamp.NEEDLE.ordinal()] = on ? DASH_GLOW : 0f;
        g[Lamp.BEACON_A.ordinal()] = truck.beaconLit(false, partialTick) ? 1f : 0f;
        g[Lamp.BEACON_B.ordinal()] = truck.beaconLit(true, partialTick) ? 1f : 0f;
        return g;
    }

    /**
     * The dial set of the type being drawn, replaced each frame. hinge uses it to turn the tach,
     * speedo, fuel and temperature needle bones.
     */
    private static VehicleScreens.Gauges gauges = VehicleScreens.Gauges.T15;

    /**
     * When set, every piece is drawn at a fixed LOD of 1 on the CPU path, without dents, mirrors,
     * cargo, screens, projectiles, holes, glow or the silly pose.
     */
    public static boolean preview;

    /** Set when a preview frame was drawn while some mesh it needs was not loaded yet. */
    public static boolean previewIncomplete;

    /**
     * The angle from the dial's angle() mapping goes straight into rotationAxis, which takes
     * radians, about the dial's own axis.
     */
    private static Quaternionf needle(float angle, VehicleScreens.Dial d) {
        return new Quaternionf().rotationAxis(angle, d.axis()[0], d.axis()[1], d.axis()[2]);
    }

    /**
     * Does nothing outside a preview or once a preview is already marked incomplete. A mesh that
     * is not loaded is queued for loading, and both not-loaded and loading count as incomplete, so
     * the preview can be redrawn later.
     */
    private static void notePreviewMesh(ResourceLocation geometry) {
        if (!preview || previewIncomplete) return;
        VextrisMeshes.Status st = PackMeshesOnDemand.status(geometry);
        if (st == VextrisMeshes.Status.NOT_LOADED)
            VextrisMeshes.preload(PackMeshesOnDemand.meshId(geometry));
        if (st == VextrisMeshes.Status.NOT_LOADED || st == VextrisMeshes.Status.LOADING)
            previewIncomplete = true;
    }

    // Optional debug scale from the vettura.dev.squash property ("x,y,z")
    private static final float[] SQUASH = squash();

    /**
     * Returns null when the property is absent or does not have exactly three comma-separated
     * parts. A part that is not a number throws while the class initialises.
     */
    private static float[] squash() {
        String v = System.getProperty("vettura.dev.squash");
        if (v == null)
            return null;
        String[] p = v.split(",");
        return p.length == 3
                ? new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])}
                : null;
    }

    // When set, only this bone is drawn, with no hinge motion
    private static String only;

    /**
     * Shadow radius in blocks for the vanilla entity shadow drawn by the base renderer.
     */
    public PickupTruckRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 1.6f;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/" + name + ".png");
    }

    // Per mesh and bone: min x/y/z followed by max x/y/z of the bone's vertices
    private static final Map<MeshModel, Map<String, float[]>> LOOSE_BOUNDS =
            new WeakHashMap<>();

    /**
     * A bone with no vertices keeps min at MAX_VALUE and max at -MAX_VALUE. Callers detect that
     * case because lo then ends up greater than hi.
     */
    private static float[] bounds(MeshModel mesh, String bone) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var p : mesh.parts(bone))
            for (int i = 0; i < p.cornerCount(); i++)
                for (int k = 0; k < 3; k++) {
                    b[k] = Math.min(b[k], p.value(i, k));
                    b[k + 3] = Math.max(b[k + 3], p.value(i, k));
                }
        return b;
    }

    /** Draws a single detached part: a wheel for indices below 4, otherwise the damage part's bone, centred on the origin. */
    public void renderLoose(PickupTruckEntity truck, int part, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Repeats the per-frame setup of whole() field for field, because the wheel helpers and
        // hinge() read these static values during the draw below.
        look = LOOKS.computeIfAbsent(truck.vehicleType(), Look::of);
        columnY = (float) truck.layout().columnY;
        columnZ = (float) truck.layout().columnZ;
        wiperY = truck.layout().wiperY;
        wiperZ = truck.layout().wiperZ;
        fillerSide = truck.layout().filler.r0() + truck.layout().filler.r1() > 0 ? 1f : -1f;
        fillerAxis = truck.layout().fillerAxis;
        charger(truck.layout());
        singleTrack(truck, partialTick);
        hubMoves(truck, partialTick);
        // Wear stays 0, so tint() returns the paint colour as it is (fade 0, lift 1).
        float wear = 0;
        float doorL = truck.doorAngle(false, partialTick), doorR = truck.doorAngle(true, partialTick);
        WiperSystem wipers = truck.wipers(partialTick);
        wiperPoses = truck.layout().wiperPoses;
        openings = truck.layout().openings;
        actuators = truck.layout().actuators;
        doorAxisL = truck.layout().doorAxis(false);
        doorAxisR = truck.layout().doorAxis(true);
        float[] parts = new float[openings.size()];
        for (int i = 0; i < parts.length; i++) parts[i] = truck.partAngle(i, partialTick);
        wiperShare = (float) wipers.sweep();
        var g = gauges = truck.vehicleType().gauges;
        State s = new State(
                truck.hoodAngle(partialTick), truck.tailgateAngle(partialTick), doorL, doorR,
                truck.fillerAngle(partialTick), truck.chargerAngle(partialTick),
                truck.wheelTurn(partialTick), tint(truck.paint(), wear), tint(truck.secondPaint(), wear),
                light,
                g.tach().angle(truck.tachometer(partialTick)), g.speedo().angle(truck.speedometer(partialTick)),
                g.fuel().angle(truck.fuelGauge(partialTick)), g.temp().angle(truck.coolantGauge(partialTick)),
                truck.leverFore(partialTick), truck.leverAcross(partialTick),
                truck.transferFore(partialTick),
                wiperShare * truck.layout().wiperSweepL, wiperShare * truck.layout().wiperSweepR,
                wipers.stalk(),
                glow(truck, doorL, doorR, partialTick),
                truck.keySpot(), truck.keyTurn(partialTick), truck.stalkTurn(partialTick),
                truck.knobTurn(partialTick),
                truck.visorAngle(false, partialTick), truck.visorAngle(true, partialTick),
                truck.gloveboxAngle(partialTick), truck.ashtrayOut(partialTick),
                truck.keyCarry(partialTick),
                truck.damage(), parts, acts(truck, partialTick), paintHidden(truck));
        // The batch is opened by try-with-resources around every draw in this method, so it closes
        // however the method leaves, early returns included.
        try (GpuGeometry.Batch batch = GpuGeometry.Batch.begin()) {
        // Indices 0 to 3 are wheels. They are drawn from the full-detail wheel piece with the
        // WARMED selectors and the full tyre mesh, whatever the distance.
        if (part < 4) {
            wheelPiece = wheelAt(0);
            tyreLod = 0;
            var spec = truck.spec();
            // An index at or past the spec's wheel count has no axle, so the whole wheel piece is
            // drawn instead of a rim and built-in tyre.
            var axle = part < spec.wheels ? spec.axles[spec.axleOf[part]] : null;
            if (wheelPiece != null && axle != null && axle.builtinTyre()) {
                wheelPass(pose, buffers, s, WHEEL_REST);
                builtinTyre(pose, buffers, s, axle);
            } else if (wheelPiece != null)
                draw(wheelPiece, pose, buffers, s, MeshLayer.CUTOUT, null);
            return;
        }
        // Other indices are VehicleDamage.Part ordinals. A part with no bone draws nothing,
        // although the lookup of the outer pieces has already run.
        var part_ = VehicleDamage.Part.values()[part];
        String bone = part_.bone;
        Piece[] outer = outside(0);
        if (bone == null) return;
        // With only set, hidden() drops every other bone and hinge() leaves this bone unmoved, so
        // it draws at rest. The finally block clears it, so a throwing draw cannot leave later
        // frames drawing one bone.
        only = bone;
        try {
            // Centre the bone's vertices on the origin
            float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (var piece : outer) {
                var mesh = VextrisMeshes.byGeometry(piece.geometry());
                if (mesh == null)
                    continue;
                // Cached per mesh and bone. The WeakHashMap lets an entry go once its mesh is no
                // longer referenced.
                float[] b = LOOSE_BOUNDS.computeIfAbsent(mesh, m -> new HashMap<>())
                        .computeIfAbsent(bone, x -> bounds(mesh, x));
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], b[k]);
                    hi[k] = Math.max(hi[k], b[k + 3]);
                }
            }
            // True only if some piece had vertices for the bone. For example, x from 0.2 to 1.0
            // shifts by -0.6, so the bone's box is centred on the origin.
            if (lo[0] <= hi[0])
                pose.translate(-(lo[0] + hi[0]) / 2, -(lo[1] + hi[1]) / 2, -(lo[2] + hi[2]) / 2);
            for (var piece : outer) {
                var mesh = VextrisMeshes.byGeometry(piece.geometry());
                if (mesh == null)
                    continue;
                // Each root whose name matches triggers one draw() of the whole piece, and
                // hidden() limits that draw to this bone.
                for (var b : mesh.roots()) {
                    if (!b.name().equals(bone))
                        continue;
                    pose.pushPose();
                    // Cancel the pivot translation draw() applies to this bone
                    pose.translate(-b.pivotX(), -b.pivotY(), -b.pivotZ());
                    draw(piece, pose, buffers, s, MeshLayer.CUTOUT, null);
                    pose.popPose();
                }
            }
        } finally {
            only = null;
        }
        }
    }

    /**
     * GhostFade.with may draw the truck itself through the callback, for example into faded
     * buffers. When it returns true, the plain draw below is skipped so the truck is not drawn
     * twice.
     */
    @Override
    public void render(PickupTruckEntity truck, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (GhostFade.with(truck, pose, buffers, (p, b) -> whole(truck, entityYaw, partialTick, p, b, light)))
            return;
        whole(truck, entityYaw, partialTick, pose, buffers, light);
    }

    /**
     * The full-frame draw. After the per-frame setup it decides which parts to draw from distance,
     * shadow pass and mirror view, then draws everything in truck space inside one pushed pose.
     */
    private void whole(PickupTruckEntity truck, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        look = LOOKS.computeIfAbsent(truck.vehicleType(), Look::of);
        columnY = (float) truck.layout().columnY;
        columnZ = (float) truck.layout().columnZ;
        wiperY = truck.layout().wiperY;
        wiperZ = truck.layout().wiperZ;
        fillerSide = truck.layout().filler.r0() + truck.layout().filler.r1() > 0 ? 1f : -1f;
        fillerAxis = truck.layout().fillerAxis;
        charger(truck.layout());
        singleTrack(truck, partialTick);
        hubMoves(truck, partialTick);
        float wear = truck.wear();
        float doorL = truck.doorAngle(false, partialTick), doorR = truck.doorAngle(true, partialTick);
        WiperSystem wipers = truck.wipers(partialTick);
        wiperPoses = truck.layout().wiperPoses;
        openings = truck.layout().openings;
        actuators = truck.layout().actuators;
        doorAxisL = truck.layout().doorAxis(false);
        doorAxisR = truck.layout().doorAxis(true);
        float[] parts = new float[openings.size()];
        for (int i = 0; i < parts.length; i++) parts[i] = truck.partAngle(i, partialTick);
        wiperShare = (float) wipers.sweep();
        var g = gauges = truck.vehicleType().gauges;
        State s = new State(
                truck.hoodAngle(partialTick), truck.tailgateAngle(partialTick),
                doorL, doorR, truck.fillerAngle(partialTick), truck.chargerAngle(partialTick),
                truck.wheelTurn(partialTick),
                tint(truck.paint(), wear), tint(truck.secondPaint(), wear),
                light,
                g.tach().angle(truck.tachometer(partialTick)), g.speedo().angle(truck.speedometer(partialTick)),
                g.fuel().angle(truck.fuelGauge(partialTick)), g.temp().angle(truck.coolantGauge(partialTick)),
                truck.leverFore(partialTick), truck.leverAcross(partialTick),
                truck.transferFore(partialTick),
                wiperShare * truck.layout().wiperSweepL, wiperShare * truck.layout().wiperSweepR,
                wipers.stalk(),
                glow(truck, doorL, doorR, partialTick),
                truck.keySpot(), truck.keyTurn(partialTick), truck.stalkTurn(partialTick),
                truck.knobTurn(partialTick),
                truck.visorAngle(false, partialTick), truck.visorAngle(true, partialTick),
                truck.gloveboxAngle(partialTick), truck.ashtrayOut(partialTick),
                truck.keyCarry(partialTick),
                truck.damage(), parts, acts(truck, partialTick), paintHidden(truck));
        // A squared distance, so all range checks below compare it with the squared range
        // constants.
        double distance = this.entityRenderDispatcher.distanceToSqr(truck);
        // Interior and undercarriage are only drawn up close; a preview always draws everything
        boolean shadow = !preview && ShaderCompat.activeShadowPass();
        boolean interior = preview || (!shadow && distance < INTERIOR_RANGE * INTERIOR_RANGE);
        boolean under = preview || (!shadow && distance < UNDER_RANGE * UNDER_RANGE);
        // The ridden truck seen in its own mirror keeps the cab only when the cabin is in the
        // mirror's view and never draws the underside.
        if (VehicleMirrors.rendering() && VehicleMirrors.ridden(truck)) {
            interior = interior && VehicleMirrors.cabinInView();
            under = false;
        } else if (VehicleMirrors.rendering() && distance >= MIRROR_DETAIL_RANGE * MIRROR_DETAIL_RANGE) {
            interior = false;
            under = false;
        }
        pose.pushPose();
        // Everything pushed after this rotation is in the truck's local space: hubs, pivots,
        // layout offsets, stuck projectiles and holes.
        pose.mulPose(truck.orientation(partialTick, new Quaternionf()));
        if (SQUASH != null)
            pose.scale(SQUASH[0], SQUASH[1], SQUASH[2]);
        if (!preview && VehicleSilly.applies(truck))
            VehicleSilly.apply(pose, partialTick);
        // A preview pins LOD 1. Otherwise VehicleLod chooses from distance and the shadow pass,
        // and mirror views are clamped to at least 1 two lines below.
        int lod = preview ? 1 : VehicleLod.level(truck, distance, shadow);
        // The cab, seats and key draw with cabinLight, except in a preview, where the plain world
        // light is kept.
        State cabin = preview ? s : s.lit(cabinLight(light));
        // Mirror views never use the full-detail shell
        if (VehicleMirrors.rendering()) lod = Math.max(1, lod);
        Piece[] outer = outside(lod);
        // The wheel LOD is picked with the same selector set that drawWheels will draw with, so
        // the readiness check matches the bakes the wheel actually uses.
        wheelPiece = wheelAt(lod, wheelSelectors(truck));
        // A value above 0 makes builtinTyre ask TyreMeshes for the coarse tyre. A preview always
        // uses the full tyre.
        tyreLod = preview ? 0 : lod;
        try (GpuGeometry.Batch batch = GpuGeometry.Batch.begin()) {
        for (var p : outer) draw(p, pose, buffers, s, MeshLayer.CUTOUT, null);
        // Cutout signal parts draw here, and a second additive pass for them comes later with the
        // glow. The shadow pass skips both.
        if (!shadow) drawSignals(pose, buffers, s, false);
        // The underside flag doubles as the spare-wheel flag, so the spare shows only when the
        // underside does.
        drawWheels(truck, partialTick, pose, buffers, s, under);
        if (interior) {
            draw(look.cab(), pose, buffers, cabin, MeshLayer.CUTOUT, null);
            draw(look.seat(), pose, buffers, cabin, MeshLayer.CUTOUT, null);
        }
        if (under) {
            draw(look.chassis(), pose, buffers, s, MeshLayer.CUTOUT, null);
            // The engine shows when the hood is open past half a degree, when the layout always
            // shows the engine, or when the hood part is gone.
            if (s.hood() > 0.5f || truck.layout().engineVisible
                    || truck.gone(VehicleDamage.Part.HOOD))
                draw(look.engine(), pose, buffers, s, MeshLayer.CUTOUT, null);
        }
        // The charge port mesh is drawn only at LOD 0 or 1, and only for trucks that take charge
        // and whose layout places a port.
        if (lod <= 1 && truck.takesCharge() && truck.layout().chargePort != null)
            drawChargePort(truck, pose, buffers, s, partialTick);
        if (interior && !preview)
            drawPackKey(truck, pose, buffers, cabin);
        // Wear overlay pass over the painted parts of the full-detail shell
        int level = shadow ? 0 : Mth.clamp(Math.round(wear * 10), 0, 10);
        // The overlay draws over the full-detail ext and front pieces only. With an overlay
        // texture, the cached path draws just the painted parts, in white.
        if (level > 0 && lod == 0 && look.wear()[level] != null) {
            draw(look.ext(), pose, buffers, s, MeshLayer.CUTOUT, look.wear()[level]);
            draw(look.front(), pose, buffers, s, MeshLayer.CUTOUT, look.wear()[level]);
        }
        }
        // Cargo cartons draw within 20 blocks, a squared distance below 400.
        if (!preview && distance < 400.0) drawStored(truck, partialTick, pose, buffers, light);
        // Screens need the interior to be drawn and are never drawn in shadow, preview or mirror
        // views, or for types without screens.
        if (interior && !shadow && !preview && !VehicleMirrors.rendering()
                && !truck.vehicleType().screens.isEmpty())
            ScreenRenderer.draw(truck, pose, buffers, partialTick, light);
        if (!preview && !shadow) drawStuck(truck, pose, buffers, s, partialTick);
        // Bullet holes draw only within HOLE_RANGE, 48 blocks.
        if (!preview && !shadow && distance < HOLE_RANGE * HOLE_RANGE)
            drawHoles(truck, pose, buffers, s);
        if (!shadow) {
            // The sprite is null in a preview, which sends glass() straight to the plain
            // translucent draw instead of the moving-glass queue.
            TextureAtlasSprite glass = preview ? null : MeshQuads.atlasSprite(look.glass());
            // Glass is left out while GhostFade is active.
            if (!GhostFade.active())
                for (var p : outer) glass(p, pose, buffers, s, glass);
            if (interior && !GhostFade.active())
                glass(look.cab(), pose, buffers, cabin, glass);
            // The additive lamp glow runs only without a shader pack and outside previews; the
            // glowing cutout parts were already drawn full-bright above.
            if (!ShaderCompat.shaderPackInUse() && !preview) {
                for (var p : outer) lampGlow(p, pose, buffers, s);
                drawSignals(pose, buffers, s, true);
                if (interior) lampGlow(look.cab(), pose, buffers, s);
            }
        }
        // Only a normal world frame of the truck being ridden captures mirror shapes, never a
        // mirror frame itself.
        if (!preview && !shadow && !VehicleMirrors.rendering() && VehicleMirrors.ridden(truck))
            captureMirrors(truck, s);
        pose.popPose();
        // Called after popPose, so the base renderer's own drawing, such as the name tag, is not
        // rotated with the truck.
        super.render(truck, entityYaw, partialTick, pose, buffers, light);
    }

    /** Hands the mirror shapes of the exterior and cab meshes, posed for this frame, to the mirror capture. */
    private static void captureMirrors(PickupTruckEntity truck, State s) {
        // A snapshot generation of 0 means no meshes are registered yet, so there is nothing to
        // capture.
        VextrisMeshes.Snapshot snapshot = VextrisMeshes.snapshot();
        if (snapshot.generation() == 0L)
            return;
        // Undented meshes of the shell, front and cab. Mirror shapes are found in these, and their
        // hinge motion comes from this frame's State.
        List<MeshModel> fixed = new ArrayList<>();
        for (Piece piece : new Piece[] {look.ext(), look.front(), look.cab()}) {
            if (piece == null)
                continue;
            ResourceLocation id = snapshot.geometries().get(piece.geometry());
            if (id == null)
                continue;
            MeshModel mesh = snapshot.get(id);
            if (mesh != null)
                fixed.add(mesh);
            // A mesh still on its way: skip this frame rather than capture a partial set
            else if (VextrisMeshes.status(id) != VextrisMeshes.Status.FAILED)
                return;
        }
        // Every piece was null, unknown to the snapshot or failed, so there is nothing to search
        // for mirrors.
        if (fixed.isEmpty())
            return;
        List<VehicleMirrors.Shape> shapes =
                VehicleMirrors.shapes(truck.vehicleType(), truck.layout(), fixed);
        if (shapes == null || shapes.isEmpty())
            return;
        // A slot stays null for a shape whose bone is hidden or whose damage part is not drawn;
        // VehicleMirrors.capture receives the array with those gaps.
        Matrix4f[] locals = new Matrix4f[shapes.size()];
        // A fresh stack, so each matrix holds only pivot and hinge in truck space, without the
        // camera or entity transform.
        PoseStack pose = new PoseStack();
        for (int i = 0; i < locals.length; i++) {
            VehicleMirrors.Shape m = shapes.get(i);
            if (hidden(m.bone(), s) || (s.damage() != null && !s.damage().drawn(m.part())))
                continue;
            pose.pushPose();
            pose.translate(m.pivotX(), m.pivotY(), m.pivotZ());
            // The string overload of hinge, so hub bones get no suspension or steering motion
            // here.
            hinge(pose, m.bone(), s);
            locals[i] = new Matrix4f(pose.last().pose());
            pose.popPose();
        }
        VehicleMirrors.capture(truck, shapes, locals);
    }

    private static final ResourceLocation CHARGE_PORT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/charge_port.png");

    /**
     * One geometry id per port type string, built on first use.
     */
    private static final Map<String, ResourceLocation> CHARGE_PORTS = new HashMap<>();

    /** When set, overrides the charge port type of every vehicle. */
    public static String devChargePortType;

    private static final MeshGpuCache.PartSelector CHARGE_LED =
            p -> p.name().endsWith("_led");

    private static final MeshGpuCache.PartSelector CHARGE_REST =
            p -> !p.name().endsWith("_led");

    /**
     * Builds an orthonormal frame from the layout's facing and up vectors, places the port mesh
     * there, and draws the body at world light with the LED ring tinted by charge state.
     */
    private static void drawChargePort(PickupTruckEntity truck, PoseStack pose,
                                        MultiBufferSource buffers, State s, float partialTick) {
        var l = truck.layout();
        MeshModel mesh = VextrisMeshes.byGeometry(CHARGE_PORTS.computeIfAbsent(
                devChargePortType != null ? devChargePortType : l.chargePortType,
                t -> ResourceLocation.fromNamespaceAndPath("vettura", "geo/charge_port_" + t + ".geo.json")));
        if (mesh == null)
            return;
        double[] at = l.chargePort, f = l.chargeFacing;
        // Layout vectors are remapped as (x, y, z) to (y, z, -x) into model space, the same
        // mapping used for the port position below.
        Vector3f out = new Vector3f((float) f[1], (float) f[2], (float) -f[0]).normalize();
        double[] u = l.chargeUp;
        Vector3f up = u != null ? new Vector3f((float) u[1], (float) u[2], (float) -u[0]).normalize()
                : new Vector3f(0, 1, 0);
        if (Math.abs(out.dot(up)) > 0.95f)
            up.set(0, 0, -1);   // up nearly parallel to the facing: fall back to another axis
        // Removes the facing component from up (one Gram-Schmidt step), so up is perpendicular to
        // out before the cross product.
        up.sub(new Vector3f(out).mul(out.dot(up))).normalize();
        Vector3f fwd = new Vector3f(out).cross(up);
        // JOML takes the three vectors as columns, so the mesh's +X points into the body, +Y up
        // and +Z along the negated cross product.
        Matrix3f m = new Matrix3f(new Vector3f(out).negate(), up, fwd.negate());
        float kw = truck.chargingKw();
        float[] ring;
        int ringLight;
        // While charging, t counts seconds at 20 ticks each. g = 0.6 + 0.4·sin(πt) swings from 0.2
        // to 1.0 every two seconds, scaling a green tint.
        if (kw > 0) {
            // Charging: a pulsing green ring
            float t = (truck.tickCount + partialTick) / 20f;
            float g = 0.6f + 0.4f * (float) Math.sin(t * Math.PI);
            ring = new float[] {0.15f * g, 1f * g, 0.3f * g};
            ringLight = LightTexture.FULL_BRIGHT;
        } else if ((truck.electric() ? s.filler() : s.charger()) > 5f) {
            // Port door open: a steady white ring
            ring = new float[] {0.8f, 0.88f, 1f};
            ringLight = LightTexture.FULL_BRIGHT;
        } else {
            // Idle and closed, the ring is near black and takes the world light instead of full
            // bright.
            ring = new float[] {0.12f, 0.12f, 0.13f};
            ringLight = s.light();
        }
        pose.pushPose();
        pose.translate((float) at[1], (float) at[2], (float) -at[0]);
        pose.mulPose(new Quaternionf().setFromNormalized(m));
        for (var bone : mesh.roots()) {
            if (bone.neverRender())
                continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            // The body draws in white at world light, and only the _led parts take the ring colour
            // and light.
            cachedOrCpu(mesh, bone, CHARGE_REST, CHARGE_PORT_TEXTURE, pose, buffers, s.light(), WHITE);
            cachedOrCpu(mesh, bone, CHARGE_LED, CHARGE_PORT_TEXTURE, pose, buffers, ringLight, ring);
            pose.popPose();
        }
        pose.popPose();
    }

    /** A pack's key mesh: its geometry, texture, and the point where the blade meets the bow. */
    private record PackKey(ResourceLocation geo, ResourceLocation texture, float[] shoulder) {}

    /**
     * Empty results are cached too, so a type without key assets is not looked up again every
     * frame.
     */
    private static final Map<ResourceLocation, Optional<PackKey>> PACK_KEYS =
            new HashMap<>();

    private static final float PACK_KEY_SCALE = 0.09900991f;

    /**
     * The wheel piece chosen for this frame. bent() and warm() compare against it by identity to
     * keep dents off wheels.
     */
    private static Piece wheelPiece;

    /**
     * Needs three assets per type: the key geometry, its mesh texture and the raw vertex JSON. It
     * reads the JSON once to measure where the blade meets the bow.
     */
    private static Optional<PackKey> packKey(ResourceLocation type) {
        return PACK_KEYS.computeIfAbsent(type, t -> {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            if (resources.getResource(ResourceLocation.fromNamespaceAndPath(t.getNamespace(),
                    "geo/" + t.getPath() + "_key.geo.json")).isEmpty())
                return Optional.empty();
            ResourceLocation geo = ResourceLocation.fromNamespaceAndPath(t.getNamespace(),
                    "geo/" + t.getPath() + "_key.geo.json");
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(t.getNamespace(),
                    "textures/item/" + t.getPath() + "_key_mesh.png");
            Optional<Resource> res = resources.getResource(ResourceLocation.fromNamespaceAndPath(t.getNamespace(),
                    "meshes/" + t.getPath() + "_key.vxmesh.json"));
            if (res.isEmpty())
                return Optional.empty();
            List<float[]> points = new ArrayList<>();
            // Any failure while reading or parsing is logged once and cached as no key, so the key
            // is then never drawn for that type.
            try (BufferedReader reader = res.get().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement part : json.getAsJsonArray("parts"))
                    for (JsonElement v : part.getAsJsonObject().getAsJsonArray("vertices")) {
                        JsonArray a = v.getAsJsonArray();
                        points.add(new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()});
                    }
            } catch (Exception e) {
                Vettura.LOGGER.warn(
                        "Vettura: the key mesh of {} unreadable: {}", t, e.toString());
                return Optional.empty();
            }
            // The blade tip is the slice within 0.1 of the lowest x; its y/z centre is the blade axis
            float minX = Float.MAX_VALUE;
            // For example, with the lowest x at 0 the tip slice is every vertex with x below 0.1,
            // and its y and z extents give the blade's centre and half height.
            for (float[] p : points) minX = Math.min(minX, p[0]);
            float yLo = Float.MAX_VALUE, yHi = -Float.MAX_VALUE, zLo = Float.MAX_VALUE, zHi = -Float.MAX_VALUE;
            for (float[] p : points)
                if (p[0] < minX + 0.1f) {
                    yLo = Math.min(yLo, p[1]); yHi = Math.max(yHi, p[1]);
                    zLo = Math.min(zLo, p[2]); zHi = Math.max(zHi, p[2]);
                }
            float yc = (yLo + yHi) / 2, zc = (zLo + zHi) / 2, half = (yHi - yLo) / 2;
            // The shoulder is the first x where the key gets clearly wider than the blade
            float shoulder = Float.MAX_VALUE;
            // For example, with a blade half height of 0.05, the first vertex more than 0.065 from
            // the centre in y marks the shoulder.
            for (float[] p : points)
                if (Math.abs(p[1] - yc) > half * 1.3f)
                    shoulder = Math.min(shoulder, p[0]);
            // No vertex reaches that width, so the shoulder is placed at the far edge of the tip
            // slice.
            if (shoulder == Float.MAX_VALUE)
                shoulder = minX + 0.1f;
            return Optional.of(new PackKey(geo, texture,
                    new float[] {shoulder, yc, zc}));
        });
    }

    /** The pack's key in the ignition, or where it is being carried. */
    private static void drawPackKey(PickupTruckEntity truck, PoseStack pose, MultiBufferSource buffers,
                                    State s) {
        // Keyless types and layouts with stowage never draw the pack key here.
        var l = truck.layout();
        if (truck.vehicleType().keyless || l.stowage)
            return;
        float[] carry = s.keyCarry();
        // Without a carry offset, the key is drawn only while it sits in the ignition.
        if (carry == null && s.keySpot() != CabStowage.KeySpot.IGNITION)
            return;
        PackKey key = packKey(truck.vehicleType().modelId()).orElse(null);
        if (key == null)
            return;
        MeshModel mesh = VextrisMeshes.byGeometry(key.geo());
        if (mesh == null)
            return;
        double[] at = l.ignition;
        // A carried key is drawn unturned (angle 0); in the ignition, the up vector follows the
        // key's turn.
        double[] o = l.keyOut(), u = l.keyUp(carry != null ? 0 : s.key());
        Vector3f out = new Vector3f((float) o[0], (float) o[1], (float) o[2]);
        Vector3f up = new Vector3f((float) u[0], (float) u[1], (float) u[2]);
        // out and up are used with no normalisation, so setFromNormalized assumes the layout gives
        // them as unit vectors at right angles.
        Vector3f face = new Vector3f(out).cross(up);
        pose.pushPose();
        // The carry offset is added to the ignition point, so a carried key is still placed
        // relative to it.
        pose.translate((float) at[0] + (carry != null ? carry[0] : 0),
                (float) at[1] + (carry != null ? carry[1] : 0),
                (float) at[2] + (carry != null ? carry[2] : 0));
        pose.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(out, up, face)));
        pose.scale(PACK_KEY_SCALE, PACK_KEY_SCALE, PACK_KEY_SCALE);
        float[] sh = key.shoulder();
        // The shift comes after the scale, so it is in mesh units and puts the measured shoulder
        // exactly on the ignition point.
        pose.translate(-sh[0], -sh[1], -sh[2]);
        for (var bone : mesh.roots()) {
            if (bone.neverRender())
                continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            var parts = mesh.parts(bone.name(), MeshLayer.CUTOUT);
            // Only cutout parts are drawn, all with the pack texture in white.
            if (!parts.isEmpty())
                MeshRenderer.renderParts(parts, MeshRenderer.PartFilter.ALL, MeshRenderer.Topology.QUADS,
                        pose, buffers.getBuffer(RenderType.entityCutoutNoCull(key.texture())),
                        s.light(), OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f, null);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Level 0 is the shell and front pair, level 1 is lod1 and level 2 is lod2, all judged with
     * the WARMED selectors.
     */
    private static Piece[] outside(int level) {
        return pick(new Piece[][] {{look.ext(), look.front()}, {look.lod1()}, {look.lod2()}}, level, WARMED);
    }

    private static Piece wheelAt(int level) {
        return wheelAt(level, WARMED);
    }

    private static Piece wheelAt(int level, MeshGpuCache.PartSelector[] selectors) {
        Piece[] set = pick(new Piece[][] {{look.wheel()}, {look.wheel1()}, {look.wheel2()}}, level, selectors);
        // Each wheel level holds one piece, so the first entry is the chosen wheel.
        return set[0];
    }

    /** The LOD set to draw: the wanted level if ready, else the nearest loaded and ready level. */
    private static Piece[] pick(Piece[][] levels, int level, MeshGpuCache.PartSelector[] selectors) {
        // Level 0 is always a candidate. Higher levels count only if their mesh is not absent or
        // failed: asking for 2 when lod2 is absent and lod1 is loading gives want = 1.
        int want = 0;
        for (int l = Math.min(level, levels.length - 1); l > 0; l--) {
            VextrisMeshes.Status st = PackMeshesOnDemand.status(levels[l][0].geometry());
            if (st != VextrisMeshes.Status.ABSENT && st != VextrisMeshes.Status.FAILED) { want = l; break; }
        }
        boolean loaded = VextrisMeshes.byGeometry(levels[want][0].geometry()) != null;
        // The wanted set is used when its lead mesh is loaded and all of its pieces are baked;
        // baking is started for any that are not.
        if (loaded && ready(levels[want], selectors, true))
            return levels[want];
        if (!loaded) notePreviewMesh(levels[want][0].geometry());
        // Searches outward one step at a time. A coarser level must be loaded and may bake now. A
        // finer level must already be baked, so it is accepted but never baked here.
        for (int d = 1; d < levels.length; d++) {
            if (want + d < levels.length
                    && PackMeshesOnDemand.status(levels[want + d][0].geometry()) == VextrisMeshes.Status.LOADED
                    && ready(levels[want + d], selectors, true))
                return levels[want + d];
            if (want - d >= 0
                    && PackMeshesOnDemand.status(levels[want - d][0].geometry()) == VextrisMeshes.Status.LOADED
                    && ready(levels[want - d], selectors, false))
                return levels[want - d];
        }
        // Nothing is ready, so the wanted set is returned anyway; draw() skips every piece that is
        // not ready, so nothing appears yet.
        return levels[want];
    }

    /**
     * A null piece is skipped, and a missing mesh blocks the set only while it can still arrive,
     * that is when it is not absent or failed.
     */
    private static boolean ready(Piece[] pieces, MeshGpuCache.PartSelector[] selectors, boolean bake) {
        boolean all = true;
        for (var p : pieces) {
            if (p == null)
                continue;
            MeshModel mesh = VextrisMeshes.byGeometry(p.geometry());
            if (mesh != null)
                all &= bake ? ready(mesh, selectors) : readyNow(mesh, selectors);
            else {
                // A piece that is absent or failed does not hold the set back
                VextrisMeshes.Status st = PackMeshesOnDemand.status(p.geometry());
                if (st != VextrisMeshes.Status.ABSENT && st != VextrisMeshes.Status.FAILED)
                    all = false;
            }
        }
        return all;
    }

    /** Per mesh and selector set: the GPU cache generation at which every bone was baked. */
    private static final Map<MeshModel, IdentityHashMap<MeshGpuCache.PartSelector[], Long>> READY =
            new WeakHashMap<>();

    /** Whether the mesh is baked on the GPU for these selectors, baking ahead what is missing. */
    static boolean ready(@Nullable MeshModel mesh, MeshGpuCache.PartSelector[] selectors) {
        // A preview or a disabled cache counts as ready, because those paths draw on the CPU.
        // Otherwise every drawable bone is baked ahead, and the generation is recorded only when
        // all of them succeed.
        if (mesh == null)
            return false;
        if (preview || !MeshGpuCache.enabled())
            return true;
        if (readyNow(mesh, selectors))
            return true;
        boolean all = true;
        for (var bone : mesh.roots())
            if (!bone.neverRender() && !mesh.parts(bone.name(), MeshLayer.CUTOUT).isEmpty())
                all &= MeshGpuCache.bakeAhead(mesh, bone.name(), MeshLayer.CUTOUT, selectors);
        if (all)
            READY.computeIfAbsent(mesh, m -> new IdentityHashMap<>())
                    .put(selectors, MeshGpuCache.generation());
        return all;
    }

    /** Whether the mesh was already fully baked for these selectors in the current cache generation. */
    private static boolean readyNow(MeshModel mesh, MeshGpuCache.PartSelector[] selectors) {
        // A quick check with no baking, used by lampGlow, glass and the finer-level branch of
        // pick, so those never start GPU work.
        if (preview || !MeshGpuCache.enabled())
            return true;
        var bySet = READY.get(mesh);
        Long at = bySet == null ? null : bySet.get(selectors);
        return at != null && at == MeshGpuCache.generation();
    }

    /**
     * Preloads the coarsest existing shell level and wheel level, so a truck in view gets at least
     * its cheapest mesh first.
     */
    static void prewarm(PickupTruckEntity truck) {
        var l = LOOKS.computeIfAbsent(truck.vehicleType(), Look::of);
        prewarm(new Piece[][] {{l.ext(), l.front()}, {l.lod1()}, {l.lod2()}}, truck);
        prewarm(new Piece[][] {{l.wheel()}, {l.wheel1()}, {l.wheel2()}}, truck);
    }

    /** Preloads the coarsest level that exists. */
    private static void prewarm(Piece[][] levels, PickupTruckEntity truck) {
        // Walks from coarsest to finest. For example, if lod2 is absent and lod1 exists, only lod1
        // is preloaded, and level 0 is reached only when neither coarser level exists.
        for (int i = levels.length - 1; i >= 0; i--) {
            VextrisMeshes.Status st = PackMeshesOnDemand.status(levels[i][0].geometry());
            if (st != VextrisMeshes.Status.ABSENT && st != VextrisMeshes.Status.FAILED) {
                for (var p : levels[i])
                    preload(p, truck);
                return;
            }
        }
    }

    private static void preload(@Nullable Piece p, PickupTruckEntity truck) {
        // Only a mesh that is not loaded is queued. Loading, loaded, absent and failed meshes are
        // left alone, so repeated calls cost a status lookup.
        if (p == null || PackMeshesOnDemand.status(p.geometry()) != VextrisMeshes.Status.NOT_LOADED)
            return;
        LocalPlayer me = Minecraft.getInstance().player;
        Vettura.LOGGER.info("Preloading {} for a vehicle {} m away", p.geometry(),
                me == null ? "?" : String.format(Locale.ROOT, "%.0f", Math.sqrt(me.distanceToSqr(truck))));
        VextrisMeshes.preload(PackMeshesOnDemand.meshId(p.geometry()));
    }

    /** The selector sets the cached draw path bakes: paints, plain parts, and each lamp. */
    private static final MeshGpuCache.PartSelector[] WARMED = warmed();

    /**
     * The order is main paint, second paint, plain parts, then each lamp in enum order.
     * cachedBones draws these same selector objects.
     */
    private static MeshGpuCache.PartSelector[] warmed() {
        List<MeshGpuCache.PartSelector> all = new ArrayList<>(
                List.of(MAIN_PAINT, SECOND_PAINT, PLAIN));
        for (Lamp lamp : Lamp.ALL)
            all.add(lamp.selector);
        return all.toArray(MeshGpuCache.PartSelector[]::new);
    }

    /** Bakes the coarsest loaded shell and wheel, and the cab and underside once the camera is close. */
    static void bakeSoon(PickupTruckEntity truck) {
        // Does nothing while the GPU cache is off.
        if (!MeshGpuCache.enabled())
            return;
        Look l = LOOKS.computeIfAbsent(truck.vehicleType(), Look::of);
        coarsest(new Piece[][] {{l.ext(), l.front()}, {l.lod1()}, {l.lod2()}}, WARMED);
        coarsest(new Piece[][] {{l.wheel()}, {l.wheel1()}, {l.wheel2()}},
                wheelSelectors(truck));
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double d = camera.getPosition().distanceToSqr(truck.position());
        // The bake ranges of 28 and 24 blocks lie beyond the 20- and 16-block draw ranges, so cab
        // and underside meshes are baked before they are first drawn.
        double inner = 28.0, under = 24.0;
        if (d < inner * inner)
            for (Piece p : new Piece[] {l.cab(), l.seat()})
                near(p, truck);
        if (d < under * under)
            for (Piece p : new Piece[] {l.chassis(), l.engine()})
                near(p, truck);
    }

    private static void coarsest(Piece[][] levels, MeshGpuCache.PartSelector[] selectors) {
        // Bakes only the coarsest level that is already loaded; loading itself is left to prewarm.
        for (int i = levels.length - 1; i >= 0; i--) {
            VextrisMeshes.Status st = PackMeshesOnDemand.status(levels[i][0].geometry());
            if (st == VextrisMeshes.Status.LOADED) {
                ready(levels[i], selectors, true);
                return;
            }
        }
    }

    private static void near(@Nullable Piece p, PickupTruckEntity truck) {
        if (p == null)
            return;
        preload(p, truck);
        // Preloads first, so a mesh not yet loaded is baked on a later tick once its status turns
        // to loaded.
        if (PackMeshesOnDemand.status(p.geometry()) == VextrisMeshes.Status.LOADED)
            ready(VextrisMeshes.byGeometry(p.geometry()), WARMED);
    }

    /**
     * Must match what drawWheels draws. Built-in tyres draw tyre and rim separately (FLAT), bikes
     * and named axle bones draw whole bones (WHOLE), and plain wheels use the shell's passes
     * (WARMED).
     */
    private static MeshGpuCache.PartSelector[] wheelSelectors(PickupTruckEntity truck) {
        VehicleSpec spec = truck.spec();
        for (VehicleSpec.Axle axle : spec.axles)
            if (axle.builtinTyre())
                return FLAT;
        if (spec.singleTrack)
            return WHOLE;
        for (VehicleSpec.Axle axle : spec.axles)
            if (axle.bone != null)
                return WHOLE;
        return WARMED;
    }

    /** Every client tick: bakes vehicle meshes ahead, and every tenth tick preloads them. */
    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
    public static final class Prewarm {
        /**
         * Counts client ticks. The counter may run past the int limit and wrap, and the modulo
         * test still fires every tenth tick after that.
         */
        private static int ticks;

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            ClientLevel level = Minecraft.getInstance().level;
            // No world is loaded, so there are no trucks to serve.
            if (level == null)
                return;
            boolean load = ++ticks % 10 == 0;
            // Every truck the client would render gets its coarse meshes baked each tick, and
            // preloading runs only on the tenth ticks.
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof PickupTruckEntity truck) {
                    if (load)
                        prewarm(truck);
                    bakeSoon(truck);
                }
            }
        }
    }

    /**
     * Draws one piece. The cutout layer goes through the GPU cache when the cache is on and this
     * is not a preview; translucent layers and previews go through the CPU path, which splits
     * smooth parts into their own topology.
     */
    private static void draw(Piece piece, PoseStack pose, MultiBufferSource buffers, State s, MeshLayer layer,
                             ResourceLocation overlay) {
        MeshModel mesh = bent(piece, s);
        // A null mesh is only noted for a preview. The method then returns on the next check.
        if (mesh == null)
            notePreviewMesh(piece.geometry());
        if (mesh == null || (layer == MeshLayer.TRANSLUCENT && !mesh.hasTranslucent()))
            return;
        // Readiness is checked on the base mesh, not the dented copy, so a dent change does not
        // hide the whole piece while its bones bake.
        if (!ready(VextrisMeshes.byGeometry(piece.geometry()), WARMED))
            return;
        ResourceLocation texture = overlay != null ? overlay : piece.texture();
        if (layer == MeshLayer.CUTOUT && MeshGpuCache.enabled() && !preview) {
            // With an overlay, the wear flag limits the cached draw to painted parts in white.
            cached(mesh, pose, buffers, s, texture, overlay != null);
            // Wear overlays do not warm dents; only normal passes bake the next dent state ahead.
            if (overlay == null)
                warm(piece, s, texture);
            return;
        }
        MeshRenderer.Topology smooth = MeshRendering.smoothTopology();
        // Smooth parts get their own pass only when the smooth topology is triangles and the mesh
        // actually has smooth parts.
        boolean split = smooth == MeshRenderer.Topology.TRIANGLES && mesh.hasSmoothParts();
        VertexConsumer out = buffers.getBuffer(layer == MeshLayer.TRANSLUCENT
                ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture));
        drawParts(mesh, pose, out, s, layer, overlay != null,
                split ? MeshRenderer.PartFilter.FLAT : MeshRenderer.PartFilter.ALL, MeshRenderer.Topology.QUADS);
        if (!split)
            return;
        out = buffers.getBuffer(layer == MeshLayer.TRANSLUCENT ? MeshRendering.translucentType(texture, smooth)
                : MeshRendering.cutoutType(texture, smooth));
        drawParts(mesh, pose, out, s, layer, overlay != null, MeshRenderer.PartFilter.SMOOTH, smooth);
    }

    private static void cached(MeshModel mesh, PoseStack pose, MultiBufferSource buffers, State s,
                               ResourceLocation texture, boolean wear) {
        // hideNow is live only while this cached draw runs, and the finally block restores the
        // empty list even if a draw throws.
        hideNow = s.paintHidden();
        try {
            cachedBones(mesh, pose, buffers, s, texture, wear);
        } finally {
            hideNow = List.of();
        }
    }

    // Part name prefixes the current paint hides, while a cached draw runs
    private static List<String> hideNow = List.of();

    /**
     * Key for the combined selector: the base selector plus the hide list, compared by the
     * record's equals.
     */
    private record Hiding(MeshGpuCache.PartSelector selector, List<String> hide) {}

    /**
     * Combined selectors are reused for the same selector and hide list, so the GPU cache sees one
     * selector object per pair.
     */
    private static final Map<Hiding, MeshGpuCache.PartSelector> HIDING = new HashMap<>();

    /**
     * Per hub: {crush offset x, suspension travel, crush offset z, steer angle in radians},
     * refilled every frame by hubMoves.
     */
    private static float[][] hubMove = new float[0][];

    /**
     * 0 requests the full tyre mesh and any higher value the coarse one.
     */
    private static int tyreLod;

    private static final ResourceLocation TYRE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/vehicle/tyre.png");

    private static final Map<String, Entity> STAND_INS = new HashMap<>();

    private static Level standInLevel;

    private static final ResourceLocation HOLES =
            ResourceLocation.fromNamespaceAndPath("vettura", "textures/entity/bullet_holes.png");

    private static final double HOLE_RANGE = 48.0;

    /**
     * Full widths of a hole quad in blocks, on metal and on glass. drawHoles halves them to get
     * the corner offsets.
     */
    private static final float HOLE_METAL = 0.16f;

    private static final float HOLE_GLASS = 0.3f;

    // Flat tyre: squashed vertically, bulged along the wheel's depth
    private static final float FLAT_SQUASH = 0.8055556f;

    private static final float FLAT_BULGE = 1.04f;

    /**
     * The tyre is every part ending in _tire, and the rim is every other part.
     */
    private static final MeshGpuCache.PartSelector WHEEL_TIRE = p -> p.name().endsWith("_tire");
    private static final MeshGpuCache.PartSelector WHEEL_REST = p -> !p.name().endsWith("_tire");
    private static final MeshGpuCache.PartSelector ANY_PART = p -> true;

    /**
     * Fixed arrays. READY is keyed by array identity, so these same instances must be passed every
     * time or the baked state is not recognised.
     */
    private static final MeshGpuCache.PartSelector[] WHOLE = new MeshGpuCache.PartSelector[] {ANY_PART};

    private static final MeshGpuCache.PartSelector[] FLAT = {WHEEL_TIRE, WHEEL_REST};

    // Single-track (bike) state, refreshed by singleTrack()
    private static boolean oneTrack;
    private static float forkY;
    private static float forkZ;
    private static float swingTurn;

    /**
     * Null unless the truck is single-track and its shell has a steering bone; the front wheel
     * then turns about this point.
     */
    @Nullable
    private static float[] steerPivot;

    /**
     * Types found to have no painted part on any mesh. The set only grows, so each type is scanned
     * until it is settled.
     */
    private static final Set<VehicleType> UNPAINTED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The selector with the parts the current paint hides taken out, when this bone has any. */
    private static MeshGpuCache.PartSelector lessHidden(MeshModel mesh, MeshBone bone,
                                                        MeshGpuCache.PartSelector selector) {
        // The selector is swapped only when this bone really holds a part that is both hidden and
        // accepted, so other bones keep the plain selector and its cache entries.
        if (hideNow.isEmpty())
            return selector;
        for (MeshPart part : mesh.parts(bone.name(), MeshLayer.CUTOUT)) {
            if (paintHides(part) && selector.accepts(part)) {
                List<String> hide = hideNow;
                // The list captured by the lambda is the one active now. The map key uses the same
                // list, so a different paint gets its own selector.
                return HIDING.computeIfAbsent(new Hiding(selector, hide), k -> p -> {
                    for (String h : hide)
                        if (p.name().startsWith(h))
                            return false;
                    return selector.accepts(p);
                });
            }
        }
        return selector;
    }

    /**
     * For each visible bone: move to the pivot, apply hinge or hub motion, then draw either the
     * wear pass or the paint, plain and lamp passes with their own tints.
     */
    private static void cachedBones(MeshModel mesh, PoseStack pose, MultiBufferSource buffers, State s,
                                    ResourceLocation texture, boolean wear) {
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender() || hidden(bone.name(), s) || mesh.parts(bone.name(), MeshLayer.CUTOUT).isEmpty())
                continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            hinge(pose, bone, s);
            // The wear pass draws every painted part, of either paint, in white with the overlay
            // texture.
            if (wear) {
                cachedOrCpu(mesh, bone, PAINT, texture, pose, buffers, s.light(), WHITE);
            } else {
                cachedOrCpu(mesh, bone, MAIN_PAINT, texture, pose, buffers, s.light(), s.main());
                cachedOrCpu(mesh, bone, SECOND_PAINT, texture, pose, buffers, s.light(), s.second());
                cachedOrCpu(mesh, bone, PLAIN, texture, pose, buffers, s.light(), WHITE);
                for (Lamp lamp : Lamp.ALL) {
                    float g = s.glow()[lamp.ordinal()];
                    // A lit lamp draws full bright, tinted grey by its strength (0.8 for the tail
                    // gives 0.8, 0.8, 0.8); a dark lamp draws like plain parts.
                    cachedOrCpu(mesh, bone, lamp.selector, texture, pose, buffers,
                            g > 0f ? LightTexture.FULL_BRIGHT : s.light(),
                            g > 0f ? new float[] {g, g, g} : WHITE);
                }
            }
            pose.popPose();
        }
    }

    /** Bakes the deformed bones of the next dent state ahead of time. */
    private static void warm(Piece piece, State s, ResourceLocation texture) {
        // The same cases that bent() leaves undented have no dent state to warm.
        if (s.damage() == null || piece == wheelPiece || only != null)
            return;
        MeshModel base = VextrisMeshes.byGeometry(piece.geometry());
        if (base == null)
            return;
        // The dent state coming next, as VehicleDents reports it; null means there is nothing to
        // prepare.
        MeshModel next = VehicleDents.warming(base, s.damage());
        if (next == null)
            return;
        boolean all = true;
        for (MeshBone bone : next.roots()) {
            String name = bone.name();
            // Skips bones that draw nothing, bones the next state leaves undeformed, and bones
            // already baked for this damage.
            if (bone.neverRender() || !next.isDeformed(name) || VehicleDents.warmed(base, s.damage(), name))
                continue;
            if (!next.parts(name, MeshLayer.CUTOUT).isEmpty()
                    && !MeshGpuCache.bakeAhead(next, name, MeshLayer.CUTOUT, WARMED)) {
                all = false;
                continue;
            }
            // Each bone that baked, or had no cutout parts, is recorded. The whole state is marked
            // only when every bone succeeded on this pass.
            VehicleDents.baked(base, s.damage(), name, false);
        }
        if (all)
            VehicleDents.baked(base, s.damage(), null, true);
    }

    /** Draws the selected parts of a bone from the GPU cache, or on the CPU when they are not cached. */
    private static void cachedOrCpu(MeshModel mesh, MeshBone bone, MeshGpuCache.PartSelector all,
                                    ResourceLocation texture, PoseStack pose, MultiBufferSource buffers,
                                    int light, float[] c) {
        // Takes out any parts the current paint hides before trying the GPU cache.
        MeshGpuCache.PartSelector selector = lessHidden(mesh, bone, all);
        // drawBone returns false when the parts are not cached, and then the CPU path below draws
        // them. A preview always takes the CPU path.
        if (!preview && MeshGpuCache.drawBone(mesh, bone.name(), MeshLayer.CUTOUT, selector, texture, pose, light,
                OverlayTexture.NO_OVERLAY, c[0], c[1], c[2], 1f))
            return;
        List<MeshPart> parts = mesh.parts(bone.name(), MeshLayer.CUTOUT).stream().filter(selector::accepts).toList();
        if (parts.isEmpty())
            return;
        MeshRenderer.Topology smooth = MeshRendering.smoothTopology();
        // Unlike draw(), the split depends only on the topology and not on whether any part is
        // smooth; with no smooth parts the second call simply gets nothing to draw.
        boolean split = smooth == MeshRenderer.Topology.TRIANGLES;
        MeshRenderer.renderParts(parts, split ? MeshRenderer.PartFilter.FLAT : MeshRenderer.PartFilter.ALL,
                MeshRenderer.Topology.QUADS, pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light,
                OverlayTexture.NO_OVERLAY, c[0], c[1], c[2], 1f, null);
        if (split)
            MeshRenderer.renderParts(parts, MeshRenderer.PartFilter.SMOOTH, smooth, pose,
                    buffers.getBuffer(MeshRendering.cutoutType(texture, smooth)), light, OverlayTexture.NO_OVERLAY,
                    c[0], c[1], c[2], 1f, null);
    }

    /**
     * The CPU path, drawn part by part. Paint colour, lamp glow and damage are decided per part,
     * and the filter keeps flat and smooth parts in their own passes.
     */
    private static void drawParts(MeshModel mesh, PoseStack pose, VertexConsumer out, State s, MeshLayer layer,
                                  boolean wear, MeshRenderer.PartFilter filter, MeshRenderer.Topology topology) {
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender() || hidden(bone.name(), s))
                continue;
            List<MeshPart> parts = mesh.parts(bone.name(), layer);
            if (parts.isEmpty())
                continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            hinge(pose, bone, s);
            for (MeshPart part : parts) {
                // s.damage() is dereferenced without a null check here, so this path expects a
                // damage object in the State.
                if (!s.damage().drawn(part.name()) || hiddenPart(part, s))
                    continue;
                boolean painted = isPainted(part);
                // The wear pass keeps only painted parts. A flat pass skips smooth parts and a
                // smooth pass skips flat ones.
                if (wear && !painted || filter == MeshRenderer.PartFilter.FLAT && part.smooth()
                        || filter == MeshRenderer.PartFilter.SMOOTH && !part.smooth())
                    continue;
                // Painted parts take the main or second colour. A lit lamp then replaces any
                // colour with grey at its strength and full-bright light.
                float[] c = !wear && painted ? (isSecond(part) ? s.second() : s.main()) : null;
                Lamp lamp = wear ? null : lamp(part);
                float g = lamp == null ? 0f : s.glow()[lamp.ordinal()];
                if (g > 0f)
                    c = new float[] {g, g, g};
                MeshRenderer.renderParts(List.of(part), filter, topology, pose, out,
                        g > 0f ? LightTexture.FULL_BRIGHT : s.light(), OverlayTexture.NO_OVERLAY,
                        c == null ? 1f : c[0], c == null ? 1f : c[1], c == null ? 1f : c[2], 1f, null);
            }
            pose.popPose();
        }
    }

    /** The lit parts of the signal mesh, either as plain cutout or, with {@code glow}, as an additive glow pass. */
    private static void drawSignals(PoseStack pose, MultiBufferSource buffers, State s, boolean glow) {
        // An absent or failed signal mesh draws nothing. In the cutout call it adds the lit lamp
        // faces, and in the glow call it adds an additive layer over them.
        Piece piece = look.signal();
        VextrisMeshes.Status status = PackMeshesOnDemand.status(piece.geometry());
        if (status == VextrisMeshes.Status.ABSENT || status == VextrisMeshes.Status.FAILED)
            return;
        MeshModel mesh = bent(piece, s);
        if (mesh == null)
            return;
        VertexConsumer out = null;
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender() || hidden(bone.name(), s))
                continue;
            boolean pushed = false;
            for (MeshPart part : mesh.parts(bone.name(), MeshLayer.CUTOUT)) {
                Lamp lamp = lamp(part);
                float g = lamp == null ? 0f : s.glow()[lamp.ordinal()] * (glow ? 1f : 1f);
                if (g <= 0f || (s.damage() != null && !s.damage().drawn(part.name())))
                    continue;
                // The pose is pushed lazily, only once a bone holds a lit part, and then popped
                // once after its parts.
                if (!pushed) {
                    pose.pushPose();
                    pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
                    hinge(pose, bone, s);
                    pushed = true;
                }
                // One buffer serves every part of the call, since all of them use the signal
                // piece's texture.
                if (out == null)
                    out = buffers.getBuffer(glow ? VehicleRenderTypes.lampGlow(piece.texture())
                            : RenderType.entityCutoutNoCull(piece.texture()));
                // Glow above 1 is drawn as extra full-strength passes
                for (float left = g; left > 0.01f; left -= 1f) {
                    // For example, g = 1.5 gives a pass at k = 1 and then one at k = 0.5; a
                    // leftover of 0.01 or less is dropped.
                    float k = Math.min(left, 1f);
                    MeshRenderer.renderParts(List.of(part), MeshRenderer.PartFilter.ALL,
                            MeshRenderer.Topology.QUADS, pose, out, LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, k, k, k, 1f, null);
                }
            }
            if (pushed)
                pose.popPose();
        }
    }

    /** Additive glow over the lit lamps of a piece; dials and needles are left out. */
    private static void lampGlow(Piece piece, PoseStack pose, MultiBufferSource buffers, State s) {
        // Needs the base mesh already baked (no baking here), so glow never appears over a shell
        // that has not drawn yet.
        MeshModel mesh = bent(piece, s);
        if (mesh == null || !readyNow(VextrisMeshes.byGeometry(piece.geometry()), WARMED))
            return;
        VertexConsumer out = null;
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender() || hidden(bone.name(), s))
                continue;
            boolean pushed = false;
            for (MeshPart part : mesh.parts(bone.name(), MeshLayer.CUTOUT)) {
                Lamp lamp = lamp(part);
                if (lamp == null || lamp == Lamp.DIAL || lamp == Lamp.NEEDLE)
                    continue;
                // For example, a braking tail lamp gets 1 × 1.5, and any other lit lamp 1 × 1.
                float g = s.glow()[lamp.ordinal()] * (lamp != Lamp.TAIL && lamp != Lamp.BRAKE ? LAMP_ADD : TAIL_ADD);
                if (g <= 0f)
                    continue;
                if (!pushed) {
                    pose.pushPose();
                    pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
                    hinge(pose, bone, s);
                    pushed = true;
                }
                if (out == null)
                    out = buffers.getBuffer(VehicleRenderTypes.lampGlow(piece.texture()));
                // Additive passes stack, so a strength above 1 is drawn as repeated full passes
                // plus a partial one.
                for (float left = g; left > 0.01f; left -= 1f) {
                    float k = Math.min(left, 1f);
                    MeshRenderer.renderParts(List.of(part), MeshRenderer.PartFilter.ALL,
                            MeshRenderer.Topology.QUADS, pose, out, LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY, k, k, k, 1f, null);
                }
            }
            if (pushed)
                pose.popPose();
        }
    }

    /** The piece's mesh with the damage's dents applied; plain for previews, wheels and single-bone draws. */
    @Nullable
    private static MeshModel bent(Piece piece, State s) {
        // Previews, the wheel piece and single-bone draws keep the plain mesh; everything else
        // takes the dented copy for this damage.
        MeshModel mesh = VextrisMeshes.byGeometry(piece.geometry());
        if (mesh != null && !preview && s.damage() != null && piece != wheelPiece && only == null)
            return VehicleDents.of(mesh, s.damage());
        return mesh;
    }

    /** Queues the piece's glass as moving glass, falling back to a translucent draw if that fails. */
    private static void glass(Piece piece, PoseStack pose, MultiBufferSource buffers, State s,
                              TextureAtlasSprite sprite) {
        // Requires the base mesh to have translucent parts and to be baked already.
        MeshModel mesh = bent(piece, s);
        if (mesh == null || !mesh.hasTranslucent()
                || !readyNow(VextrisMeshes.byGeometry(piece.geometry()), WARMED))
            return;
        // Each visible bone's translucent parts, minus damaged panes, are queued with the bone's
        // current matrix. If any queue call returns false, the method falls through to the plain
        // translucent draw.
        if (sprite != null) {
            boolean queued = true;
            for (MeshBone bone : mesh.roots()) {
                if (bone.neverRender() || hidden(bone.name(), s))
                    continue;
                List<MeshPart> parts = mesh.parts(bone.name(), MeshLayer.TRANSLUCENT).stream()
                        .filter(p -> s.damage().drawn(p.name())).toList();
                if (parts.isEmpty())
                    continue;
                pose.pushPose();
                pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
                hinge(pose, bone, s);
                queued &= MovingGlass.queue(parts, pose.last().pose(), sprite, s.light());
                pose.popPose();
            }
            if (queued)
                return;
        }
        draw(piece, pose, buffers, s, MeshLayer.TRANSLUCENT, null);
    }

    /**
     * Reads hideNow, so it matches only while a cached draw is running; the CPU path uses
     * hiddenPart with the State's list instead.
     */
    private static boolean paintHides(MeshPart part) {
        for (String h : hideNow)
            if (part.name().startsWith(h))
                return true;
        return false;
    }

    /**
     * Name prefixes from the State's paint, so hiding also works in CPU draws where hideNow is
     * empty.
     */
    private static boolean hiddenPart(MeshPart part, State s) {
        for (String h : s.paintHidden())
            if (part.name().startsWith(h))
                return true;
        return false;
    }

    /** Part and bone names the truck's current paint combination hides. */
    private static List<String> paintHidden(PickupTruckEntity truck) {
        // The first paint entry that has a hide list and matches both the main and second paint
        // supplies the list; no match hides nothing.
        for (VehicleSpawnerItem.Paint p : truck.vehicleType().paints)
            if (!p.hide().isEmpty() && p.main() == truck.paint() && p.second() == truck.secondPaint())
                return p.hide();
        return List.of();
    }

    /**
     * Single-bone mode overrides everything. After that, lost bones and paint-hidden bones are
     * dropped, and the key bone is dropped when it is stowed elsewhere and not carried.
     */
    private static boolean hidden(String bone, State s) {
        if (only != null)
            return !bone.equals(only);
        if (s.damage() != null && s.damage().lost(bone))
            return true;
        if (s.paintHidden().contains(bone))
            return true;
        return bone.equals("key") && s.keySpot() == CabStowage.KeySpot.ELSEWHERE && s.keyCarry() == null;
    }

    /** Places the key bone: carried, turned in the ignition, or stowed in a cab compartment. */
    private static void keyPose(PoseStack pose, State s) {
        // A carried key is simply moved by the carry offset, with no turn.
        if (s.keyCarry() != null) {
            pose.translate(s.keyCarry()[0], s.keyCarry()[1], s.keyCarry()[2]);
            return;
        }
        CabStowage.KeySpot spot = s.keySpot();
        // A spot with no position is the ignition, and the key turns about Z by the key angle in
        // degrees.
        if (spot.at == null) {
            pose.mulPose(Axis.ZP.rotationDegrees(s.key()));
            return;
        }
        float[] k = CabStowage.KEY_PIVOT;
        // The stowed pose starts from -KEY_PIVOT, then adds the compartment's motion, then the
        // spot's position, a yaw of spot.yaw + 90 degrees and a -90 degree roll about Z.
        pose.translate(-k[0], -k[1], -k[2]);
        if (spot.in != null) {
            // Follow the compartment's own motion about its pivot
            float[] c = switch (spot.in) {
                case VISOR_L -> CabStowage.VISOR_L_PIVOT;
                case VISOR_R -> CabStowage.VISOR_R_PIVOT;
                case GLOVEBOX -> CabStowage.GLOVEBOX_PIVOT;
                case ASHTRAY -> CabStowage.ASHTRAY_PIVOT;
            };
            // Moves to the compartment's pivot, applies its rotation or slide, and moves back, so
            // the key turns with the visor, glovebox or ashtray.
            pose.translate(c[0], c[1], c[2]);
            switch (spot.in) {
                case VISOR_L -> pose.mulPose(Axis.XP.rotationDegrees(s.visorL()));
                case VISOR_R -> pose.mulPose(Axis.XP.rotationDegrees(s.visorR()));
                case GLOVEBOX -> pose.mulPose(Axis.XP.rotationDegrees(s.glovebox()));
                case ASHTRAY -> pose.translate(0f, 0f, s.ashtray() * 0.07f);
                default -> {
                }
            }
            pose.translate(-c[0], -c[1], -c[2]);
        }
        pose.translate(spot.at[0], spot.at[1], spot.at[2]);
        pose.mulPose(Axis.YP.rotationDegrees(spot.yaw + 90f));
        pose.mulPose(Axis.ZP.rotationDegrees(-90f));
    }

    /** Interpolates a wiper keyframe table (share, x, y, z, quaternion) at the given sweep share. */
    private static void wiperPose(PoseStack pose, float[][] t, float share) {
        int i;
        // Finds the segment holding the share and never passes the last pair, so a table needs at
        // least two rows. For example, rows at 0, 0.5 and 1 with share 0.7 give i = 1 and k = 0.4.
        for (i = 0; i < t.length - 2 && share > t[i + 1][0]; i++) {
        }
        float[] a = t[i];
        float[] b = t[i + 1];
        // k is clamped, so shares outside the table hold the end pose.
        float k = Mth.clamp((share - a[0]) / (b[0] - a[0]), 0f, 1f);
        pose.translate(Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2]), Mth.lerp(k, a[3], b[3]));
        Quaternionf qa = new Quaternionf(a[4], a[5], a[6], a[7]);
        Quaternionf qb = new Quaternionf(b[4], b[5], b[6], b[7]);
        // Rotation is slerped between the two rows' quaternions (x, y, z, w in columns 4 to 7), so
        // the blade turns evenly through the segment.
        pose.mulPose(qa.slerp(qb, k));
    }

    /** Per hub: crush offset (x, z), suspension travel (y) and steer angle for this frame. */
    private static void hubMoves(PickupTruckEntity truck, float partialTick) {
        // The array is replaced only when the hub count changes, so each hub's four slots are
        // reused frame to frame.
        int n = look.hubs().length;
        if (hubMove.length != n)
            hubMove = new float[n][4];
        float steer = truck.steerAngle(partialTick);
        float[] field = truck.damage().crushField();
        for (int i = 0; i < n; i++) {
            float[] hub = look.hubs()[i];
            float[] m = hubMove[i];
            m[2] = 0f;
            m[0] = 0f;
            m[1] = truck.wheelTravel(i, partialTick);
            if (field != null) {
                float[] by = new float[3];
                // The crush field is sampled in layout axes as (-z, x, radius). Its result maps
                // back into model space as x = by[1] and z = -by[0].
                truck.damage().frame().move(field, -hub[2], hub[0], hub[1], by);
                m[0] = by[1];
                m[2] = -by[0];
            }
            // Only real wheels steer; any extra hub entries keep 0.
            m[3] = i < truck.spec().wheels ? (float) VehiclePhysics.wheelSteer(truck.spec(), steer, i) : 0f;
        }
    }

    private static void hinge(PoseStack pose, MeshBone bone, State s) {
        // Hub bones follow their wheel only for four-wheel trucks in a full draw; single-track
        // trucks and single-bone mode use the named hinge instead.
        if (only == null && !oneTrack && bone.name().startsWith("hub_") && hubMove.length > 0) {
            hubPose(pose, bone);
            return;
        }
        hinge(pose, bone.name(), s);
    }

    /** Moves a hub bone with the wheel nearest to its pivot. */
    private static void hubPose(PoseStack pose, MeshBone bone) {
        // Picks the wheel whose hub is nearest to the bone's pivot in the horizontal plane, moves
        // the pivot by that wheel's travel and crush, and steers about the hub centre.
        float px = bone.pivotX();
        float py = bone.pivotY();
        float pz = bone.pivotZ();
        int w = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < hubMove.length; i++) {
            float[] h = look.hubs()[i];
            float d = (h[0] - px) * (h[0] - px) + (h[2] - pz) * (h[2] - pz);
            if (d < best) {
                best = d;
                w = i;
            }
        }
        float[] h = look.hubs()[w];
        float[] m = hubMove[w];
        // For example, a pivot at the hub with 0.05 of travel moves up 0.05. The steer then turns
        // about the moved hub, and the last translate returns to the pivot's own offset.
        pose.translate(h[0] + m[0] - px, h[1] + m[1] - py, h[2] + m[2] - pz);
        if (m[3] != 0f)
            pose.mulPose(Axis.YP.rotation(-m[3]));
        pose.translate(px - h[0], py - h[1], pz - h[2]);
    }

    /** Applies the named bone's motion: wiper tables, layout openings and actuators, then the built-in parts. */
    private static void hinge(PoseStack pose, String bone, State s) {
        // Checks in order: single-bone mode, wiper tables, layout openings, layout actuators, and
        // only then the built-in names. The first match wins, so a bone listed in the layout never
        // gets its built-in motion.
        if (only != null)
            return;
        float[][] table = wiperPoses.get(bone);
        if (table != null) {
            wiperPose(pose, table, wiperShare);
            return;
        }
        // Openings and State.parts are paired by index, and the loop stops at the shorter one.
        for (int i = 0; i < openings.size() && i < s.parts().length; i++) {
            VehicleLayout.Opening o = openings.get(i);
            if (!o.bone().equals(bone))
                continue;
            if (o.slides()) {
                double[] m = o.offset(s.parts()[i]);
                // A zero opening adds no transform, so a closed sliding part stays exactly at
                // rest.
                if (s.parts()[i] != 0f)
                    pose.translate(m[0], m[1], m[2]);
            } else if (s.parts()[i] != 0f) {
                // Opening angles are degrees and are turned into radians about the layout's axis.
                pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(s.parts()[i]),
                        (float) o.axis()[0], (float) o.axis()[1], (float) o.axis()[2]));
            }
            return;
        }
        for (int i = 0; i < actuators.size() && i < s.acts().length; i++) {
            VehicleLayout.Actuator x = actuators.get(i);
            if (!x.bone().equals(bone))
                continue;
            float v = s.acts()[i];
            if (v != 0f) {
                double[] a = x.axis();
                if (x.slide())
                    pose.translate(a[0] * v, a[1] * v, a[2] * v);
                else
                    pose.mulPose(new Quaternionf()
                            .rotationAxis((float) Math.toRadians(v), (float) a[0], (float) a[1], (float) a[2]));
            }
            return;
        }
        switch (bone) {
            case "hood" -> pose.mulPose(Axis.XP.rotationDegrees(s.hood()));
            case "tailgate" -> pose.mulPose(Axis.XP.rotationDegrees(s.tailgate()));
            // The left door's angle is negated, so the same positive door angle swings each door
            // outward on its own side.
            case "door_l" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(-s.doorL()), doorAxisL[0], doorAxisL[1], doorAxisL[2]));
            case "door_r" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(s.doorR()), doorAxisR[0], doorAxisR[1], doorAxisR[2]));
            // The layout's filler axis wins. A bike pitches the door about X, and otherwise the
            // door yaws about Y toward fillerSide.
            case "fuel_door" -> pose.mulPose(fillerAxis != null
                    ? new Quaternionf().rotationAxis((float) Math.toRadians(s.filler()),
                            (float) fillerAxis[0], (float) fillerAxis[1], (float) fillerAxis[2])
                    : oneTrack ? Axis.XP.rotationDegrees(-s.filler())
                    : Axis.YP.rotationDegrees(fillerSide * s.filler()));
            case "charge_door" -> pose.mulPose(chargerAxis != null
                    ? new Quaternionf().rotationAxis((float) Math.toRadians(s.charger()),
                            (float) chargerAxis[0], (float) chargerAxis[1], (float) chargerAxis[2])
                    : Axis.YP.rotationDegrees(chargerSide * s.charger()));
            // The wheel turn goes straight in as radians about the column axis (0, columnY,
            // columnZ).
            case "steering" -> pose.mulPose(new Quaternionf().rotationAxis(s.steering(), 0f, columnY, columnZ));
            case "fork" -> {
                if (oneTrack) {
                    pose.mulPose(new Quaternionf().rotationAxis(s.steering(), 0f, columnY, columnZ));
                    // The fork slides along the column by the front wheel's travel, after turning
                    // with the steering.
                    pose.translate(0f, forkY, forkZ);
                }
            }
            case "swingarm" -> {
                if (oneTrack)
                    pose.mulPose(Axis.XP.rotation(swingTurn));
            }
            case "tach" -> pose.mulPose(needle(s.tach(), gauges.tach()));
            case "speedo" -> pose.mulPose(needle(s.speedo(), gauges.speedo()));
            case "fuel_gauge" -> pose.mulPose(needle(s.fuel(), gauges.fuel()));
            case "temp_gauge" -> pose.mulPose(needle(s.temp(), gauges.temp()));
            case "shift" -> pose.mulPose(VehicleLayout.leverTurn(s.leverFore(), s.leverAcross()));
            case "transfer" -> pose.mulPose(VehicleLayout.transferTurn(s.transfer()));
            case "wiper_l" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(s.wiperL()), 0f, wiperY, wiperZ));
            case "wiper_r" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(s.wiperR()), 0f, wiperY, wiperZ));
            case "wiper_stalk" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(s.wiperStalk()), 0f, columnY, columnZ));
            // These two bones always sit at fixed offsets along X, whatever the controls show.
            case "hvac_mode" -> pose.translate(HVAC_MODE, 0f, 0f);
            case "hvac_temp" -> pose.translate(HVAC_TEMP, 0f, 0f);
            case "turn_stalk" -> pose.mulPose(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(s.stalk()), 0f, columnY, columnZ));
            case "light_knob" -> {
                // The knob rides on the stalk and also turns about its own axis
                float[] p = CabStowage.STALK_PIVOT;
                float[] k = CabStowage.KNOB_PIVOT;
                float[] a = CabStowage.KNOB_AXIS;
                pose.translate(p[0] - k[0], p[1] - k[1], p[2] - k[2]);
                pose.mulPose(new Quaternionf()
                        .rotationAxis((float) Math.toRadians(s.stalk()), 0f, columnY, columnZ));
                pose.translate(k[0] - p[0], k[1] - p[1], k[2] - p[2]);
                pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(s.knob()), a[0], a[1], a[2]));
            }
            case "visor_l" -> pose.mulPose(Axis.XP.rotationDegrees(s.visorL()));
            case "visor_r" -> pose.mulPose(Axis.XP.rotationDegrees(s.visorR()));
            case "glovebox" -> pose.mulPose(Axis.XP.rotationDegrees(s.glovebox()));
            // The ashtray slides 0.07 along Z per unit of ashtrayOut.
            case "ashtray" -> pose.translate(0f, 0f, s.ashtray() * 0.07f);
            case "key" -> keyPose(pose, s);
            default -> {
            }
        }
    }

    /**
     * Cartons are drawn in truck space, with position, yaw, pitch and roll interpolated between
     * the previous and current tick.
     */
    private void drawStored(PickupTruckEntity truck, float partialTick, PoseStack pose, MultiBufferSource buffers,
                            int light) {
        List<StoredCartons.Carton> boxes = truck.cartons().boxes();
        if (boxes.isEmpty())
            return;
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(CartonRenderer.TEXTURE));
        for (StoredCartons.Carton c : boxes) {
            pose.pushPose();
            pose.translate(Mth.lerp(partialTick, c.xo, c.x), Mth.lerp(partialTick, c.yo, c.y),
                    Mth.lerp(partialTick, c.zo, c.z));
            pose.mulPose(Axis.YP.rotationDegrees(c.yaw(partialTick)));
            float pitch = Mth.lerp(partialTick, c.pitchO, c.pitch);
            float roll = Mth.lerp(partialTick, c.rollO, c.roll);
            if (pitch != 0f || roll != 0f) {
                // Tilt about the carton's middle
                pose.translate(0f, c.high / 2f, 0f);
                pose.mulPose(Axis.XP.rotationDegrees(pitch));
                pose.mulPose(Axis.ZP.rotationDegrees(roll));
                pose.translate(0f, -c.high / 2f, 0f);
            }
            // Across and along are halved into half widths, while the height is passed whole,
            // because the box is built up from its base.
            CartonRenderer.draw(out, pose.last(), c.across / 2f, c.high, c.along / 2f, light);
            pose.popPose();
        }
    }

    private static void drawWheels(PickupTruckEntity truck, float partialTick, PoseStack pose,
                                   MultiBufferSource buffers, State s, boolean spare) {
        // The steer angle is read once and turned into each wheel's own angle below.
        float steer = truck.steerAngle(partialTick);
        for (int i = 0; i < look.hubs().length; i++) {
            float[] hub = look.hubs()[i];
            // Only the first four wheels can be lost; extra wheels always draw.
            if (i < 4 && truck.damage().lostWheel(i))
                continue;
            pose.pushPose();
            // Bikes: the front wheel follows the steering about the column pivot and moves with
            // the fork, and the rear wheel only moves with its travel.
            if (oneTrack) {
                if (i == 0 && steerPivot != null) {
                    // The front wheel turns with the steering about the column's pivot
                    pose.translate(steerPivot[0], steerPivot[1], steerPivot[2]);
                    pose.mulPose(new Quaternionf().rotationAxis(s.steering(), 0f, columnY, columnZ));
                    pose.translate(hub[0] - steerPivot[0], hub[1] + forkY - steerPivot[1],
                            hub[2] + forkZ - steerPivot[2]);
                } else {
                    pose.translate(hub[0], hub[1] + truck.wheelTravel(i, partialTick), hub[2]);
                }
                pose.mulPose(Axis.XP.rotation(-truck.wheelSpin(i, partialTick)));
                // The bike axle is taken by wheel index, so wheel 0 uses the first axle and wheel
                // 1 the second.
                VehicleSpec.Axle bikeAxle = i < truck.spec().axles.length ? truck.spec().axles[i] : null;
                if (bikeAxle != null && bikeAxle.builtinTyre() && rimReady()) {
                    builtinTyre(pose, buffers, s, bikeAxle);
                    wheelParts(pose, buffers, s, i == 0 ? "front" : "rear", WHEEL_REST);
                } else {
                    wheelBone(pose, buffers, s, i == 0 ? "front" : "rear");
                }
                pose.popPose();
                continue;
            }
            // Cars: the hub is moved up by suspension travel, then by the crush offset, then
            // steered, then spun.
            pose.translate(hub[0], hub[1] + truck.wheelTravel(i, partialTick), hub[2]);
            float[] field = truck.damage().crushField();
            if (field != null) {
                float[] by = new float[3];
                truck.damage().frame().move(field, -hub[2], hub[0], hub[1], by);
                // The same mapping as hubMoves: layout (by[0], by[1]) becomes model x = by[1] and
                // z = -by[0].
                pose.translate(by[1], 0f, -by[0]);
            }
            float turn = (float) VehiclePhysics.wheelSteer(truck.spec(), steer, i);
            if (turn != 0f)
                pose.mulPose(Axis.YP.rotation(-turn));
            float roll = -truck.wheelSpin(i, partialTick);
            VehicleSpec spec = truck.spec();
            VehicleSpec.Axle axle = i < spec.wheels ? spec.axles[spec.axleOf[i]] : null;
            String bone = axle != null ? axle.bone : null;
            // A positive dual gap draws two wheels per hub.
            float gap = axle != null ? (float) axle.dualGap : 0f;
            boolean flat = truck.damage().flat(i) && rimReady();
            boolean own = axle != null && axle.builtinTyre() && rimReady();
            // Dual wheels draw an inner and an outer wheel
            int n = gap > 0f ? 2 : 1;
            for (int t = 0; t < n; t++) {
                boolean inner = t == 1;
                // The mesh is turned 180 degrees when exactly one of "left wheel" and "inner
                // wheel" holds. A left outer wheel flips, and a left inner wheel does not.
                boolean flip = (hub[3] != 0f) != inner;
                pose.pushPose();
                if (gap > 0f)
                    pose.translate((hub[0] < 0f ? -1 : 1) * (inner ? -1 : 1) * gap / 2f, 0f, 0f);
                // Only the outer wheel of a pair shows as flat.
                if (flat && !inner) {
                    // The rim turns as usual; the tyre is squashed without the spin's offset
                    pose.pushPose();
                    pose.mulPose(Axis.XP.rotation(roll));
                    if (flip)
                        pose.mulPose(Axis.YP.rotationDegrees(180f));
                    wheelParts(pose, buffers, s, bone, WHEEL_REST);
                    pose.popPose();
                    // Scaling before the spin keeps the squash vertical in hub space, so the flat
                    // spot stays at the bottom while the tread turns.
                    pose.scale(1f, FLAT_SQUASH, FLAT_BULGE);
                    pose.mulPose(Axis.XP.rotation(roll));
                    if (own) {
                        builtinTyre(pose, buffers, s, axle);
                    } else {
                        if (flip)
                            pose.mulPose(Axis.YP.rotationDegrees(180f));
                        wheelParts(pose, buffers, s, bone, WHEEL_TIRE);
                    }
                } else {
                    pose.mulPose(Axis.XP.rotation(roll));
                    if (own)
                        builtinTyre(pose, buffers, s, axle);
                    if (flip)
                        pose.mulPose(Axis.YP.rotationDegrees(180f));
                    // With a built-in tyre only the rim parts come from the wheel mesh; otherwise
                    // the whole wheel bone is drawn.
                    wheelParts(pose, buffers, s, bone, own ? WHEEL_REST : ANY_PART);
                }
                pose.popPose();
            }
            pose.popPose();
        }
        // The spare lies at the Look's offset, turned -90 degrees about Z, with the last axle's
        // tyre style.
        if (spare && look.spare() != null) {
            pose.pushPose();
            pose.translate(look.spare()[0], look.spare()[1], look.spare()[2]);
            pose.mulPose(Axis.ZP.rotationDegrees(-90f));
            VehicleSpec.Axle rear = truck.spec().axles[truck.spec().axles.length - 1];
            if (rear.builtinTyre() && rimReady()) {
                wheelPass(pose, buffers, s, WHEEL_REST);
                builtinTyre(pose, buffers, s, rear);
            } else {
                draw(wheelPiece, pose, buffers, s, MeshLayer.CUTOUT, null);
            }
            pose.popPose();
        }
    }

    /**
     * The rim counts as ready only when the wheel mesh is baked with the separate tyre and rim
     * selectors.
     */
    private static boolean rimReady() {
        return ready(VextrisMeshes.byGeometry(wheelPiece.geometry()), FLAT);
    }

    private static void builtinTyre(PoseStack pose, MultiBufferSource buffers, State s, VehicleSpec.Axle axle) {
        // The generated tyre is picked by the axle's tyre and tread, coarse when tyreLod is above
        // 0, and must be fully baked before it draws.
        MeshModel mesh = TyreMeshes.of(axle.tyre, axle.tread, tyreLod > 0);
        if (mesh == null || !ready(mesh, WHOLE))
            return;
        for (MeshBone bone : mesh.roots())
            if (!mesh.parts(bone.name(), MeshLayer.CUTOUT).isEmpty())
                cachedOrCpu(mesh, bone, ANY_PART, TYRE_TEXTURE, pose, buffers, s.light(), WHITE);
    }

    /** Projectiles stuck in the body, drawn through stand-in entities of their type. */
    private void drawStuck(PickupTruckEntity truck, PoseStack pose, MultiBufferSource buffers, State s,
                           float partialTick) {
        List<StuckProjectiles.Stuck> all = truck.stuck().all();
        if (all.isEmpty())
            return;
        if (standInLevel != truck.level()) {
            STAND_INS.clear();
            standInLevel = truck.level();
        }
        for (StuckProjectiles.Stuck st : all) {
            // Arrows carrying an item get an Arrow built with a copy of that stack; other types
            // are created from their id. A null result is not stored by computeIfAbsent, so an
            // unknown type is tried again on later frames.
            Entity standIn = STAND_INS.computeIfAbsent(st.type() + "|" + StackTags.get(st.item()), k -> {
                EntityType<?> type = EntityType.byString(st.type().toString()).orElse(null);
                return type == EntityType.ARROW && !st.item().isEmpty()
                        ? new Arrow(truck.level(), 0.0, 0.0, 0.0, st.item().copy(), null)
                        : type == null ? null : type.create(truck.level());
            });
            if (standIn == null)
                continue;
            pose.pushPose();
            pose.translate(st.px(), st.py(), st.pz());
            hinge(pose, st.bone(), s);
            pose.translate(st.x(), st.y(), st.z());
            pose.mulPose(new Quaternionf().rotationTo(0f, 0f, 1f, st.dx(), st.dy(), st.dz()));
            EntityRenderer<? super Entity> renderer = entityRenderDispatcher.getRenderer(standIn);
            renderer.render(standIn, 0f, partialTick, pose, buffers, s.light());
            pose.popPose();
        }
    }

    private void drawHoles(PickupTruckEntity truck, PoseStack pose, MultiBufferSource buffers, State s) {
        List<BulletHoles.Hole> all = truck.holes().all();
        if (all.isEmpty())
            return;
        // All holes share one translucent buffer with the hole texture.
        VertexConsumer b = buffers.getBuffer(RenderType.entityTranslucent(HOLES));
        for (BulletHoles.Hole h : all) {
            pose.pushPose();
            pose.translate(h.px(), h.py(), h.pz());
            hinge(pose, h.bone(), s);
            pose.translate(h.x(), h.y(), h.z());
            // Each hole is a square facing along the stored normal, spun by its own angle so
            // repeats don't line up.
            pose.mulPose(new Quaternionf().rotationTo(0f, 0f, 1f, h.nx(), h.ny(), h.nz()));
            pose.mulPose(new Quaternionf().rotationZ(h.spin()));
            float r = (h.glass() ? HOLE_GLASS : HOLE_METAL) / 2f;
            // The texture holds three looks across, metal on the top half and glass below
            float u0 = h.look() / 3f;
            float u1 = u0 + 0.33333334f;
            float v0 = h.glass() ? 0.5f : 0f;
            float v1 = v0 + 0.5f;
            PoseStack.Pose last = pose.last();
            // The four corners go counter-clockwise as seen from +Z, with v flipped so the texture
            // reads upright.
            hole(b, last, -r, -r, u0, v1, s.light());
            hole(b, last, r, -r, u1, v1, s.light());
            hole(b, last, r, r, u1, v0, s.light());
            hole(b, last, -r, r, u0, v0, s.light());
            pose.popPose();
        }
    }

    /**
     * The normal is +Z in the hole's own frame, passed through the pose's normal matrix.
     */
    private static void hole(VertexConsumer b, PoseStack.Pose last, float x, float y, float u, float v, int light) {
        b.addVertex(last, x, y, 0f).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(last, 0f, 0f, 1f);
    }

    private static void wheelBone(PoseStack pose, MultiBufferSource buffers, State s, String name) {
        // Draws every part of the named bone, or the whole wheel piece when there is no such bone.
        wheelParts(pose, buffers, s, name, ANY_PART);
    }

    /** The selected parts of the named wheel bone; without such a bone, the whole wheel piece. */
    private static void wheelParts(PoseStack pose, MultiBufferSource buffers, State s, @Nullable String name,
                                   MeshGpuCache.PartSelector selector) {
        // A null name means the axle names no bone, so the fallback below draws the whole piece or
        // a selector pass.
        MeshModel mesh = name != null ? VextrisMeshes.byGeometry(wheelPiece.geometry()) : null;
        // Only the whole-bone pass needs the WHOLE bake; tyre-only and rim-only passes rely on
        // FLAT being ready already.
        if (mesh != null && selector == ANY_PART && !ready(mesh, WHOLE))
            return;
        boolean found = false;
        if (mesh != null) {
            for (MeshBone bone : mesh.roots()) {
                if (!bone.name().equals(name))
                    continue;
                found = true;
                if (!bone.neverRender() && !mesh.parts(bone.name(), MeshLayer.CUTOUT).isEmpty()) {
                    pose.pushPose();
                    pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
                    cachedOrCpu(mesh, bone, selector, wheelPiece.texture(), pose, buffers, s.light(), WHITE);
                    pose.popPose();
                }
            }
        }
        // No bone of that name exists, so the whole piece is drawn for ANY_PART and a selector
        // pass over every bone for other selectors.
        if (found)
            return;
        if (selector == ANY_PART)
            draw(wheelPiece, pose, buffers, s, MeshLayer.CUTOUT, null);
        else
            wheelPass(pose, buffers, s, selector);
    }

    /** Single-track state: fork travel along the column, the steering pivot, and the swingarm angle. */
    private static void singleTrack(PickupTruckEntity truck, float partialTick) {
        // Every field is reset first, so values from a bike cannot carry over to the next truck
        // drawn.
        oneTrack = truck.spec().singleTrack;
        swingTurn = 0f;
        forkZ = 0f;
        forkY = 0f;
        steerPivot = null;
        if (!oneTrack)
            return;
        float front = truck.wheelTravel(0, partialTick);
        float rear = truck.wheelTravel(1, partialTick);
        forkY = front;
        // The fork slides along the column slope. For example, columnY 0.9, columnZ 0.3 and travel
        // 0.06 give forkZ 0.02; a near-flat column gives 0.
        forkZ = Math.abs(columnY) > 0.1f ? front * columnZ / columnY : 0f;
        MeshModel mesh = VextrisMeshes.byGeometry(look.ext().geometry());
        if (mesh == null)
            return;
        for (MeshBone b : mesh.roots()) {
            if (b.name().equals("steering"))
                steerPivot = new float[] {b.pivotX(), b.pivotY(), b.pivotZ()};
            // The swingarm angle is solved so the rear hub ends up raised by its travel along the
            // arm's arc.
            if (b.name().equals("swingarm") && look.hubs().length > 1) {
                float[] hub = look.hubs()[1];
                double dy = hub[1] - b.pivotY();
                double dz = hub[2] - b.pivotZ();
                double len = Math.hypot(dy, dz);
                if (len > 0.05)
                    swingTurn = (float) (Math.atan2(dy, dz) - Math.asin(Mth.clamp((dy + rear) / len, -1.0, 1.0)));
            }
        }
    }

    private static void wheelPass(PoseStack pose, MultiBufferSource buffers, State s,
                                  MeshGpuCache.PartSelector selector) {
        // Runs one selector over every drawable bone of the wheel piece at its pivot, in white,
        // with no hinge motion.
        MeshModel mesh = VextrisMeshes.byGeometry(wheelPiece.geometry());
        if (mesh == null)
            return;
        for (MeshBone bone : mesh.roots()) {
            if (bone.neverRender() || mesh.parts(bone.name(), MeshLayer.CUTOUT).isEmpty())
                continue;
            pose.pushPose();
            pose.translate(bone.pivotX(), bone.pivotY(), bone.pivotZ());
            cachedOrCpu(mesh, bone, selector, wheelPiece.texture(), pose, buffers, s.light(), WHITE);
            pose.popPose();
        }
    }

    private static boolean isPainted(MeshPart part) {
        // Both suffixes count as painted; isSecond tells the second paint apart.
        return part.name().endsWith("_paint") || part.name().endsWith("_paint2");
    }

    /** Whether any mesh of this type has painted parts; a type is only marked unpainted once every mesh answered. */
    public static boolean painted(VehicleType type) {
        // A mesh that is not yet loaded, or still loading, answers true and is queued, so a type
        // is marked unpainted only once every mesh is present, absent or failed.
        if (UNPAINTED.contains(type))
            return false;
        Look l = LOOKS.computeIfAbsent(type, Look::of);
        for (Piece p : new Piece[] {l.ext(), l.front(), l.cab(), l.seat(), l.engine(), l.chassis(), l.wheel()}) {
            if (p == null)
                continue;
            MeshModel mesh = VextrisMeshes.byGeometry(p.geometry());
            if (mesh == null) {
                VextrisMeshes.Status st = PackMeshesOnDemand.status(p.geometry());
                if (st == VextrisMeshes.Status.NOT_LOADED)
                    VextrisMeshes.preload(PackMeshesOnDemand.meshId(p.geometry()));
                if (st != VextrisMeshes.Status.ABSENT && st != VextrisMeshes.Status.FAILED)
                    return true;
            } else {
                for (MeshPart part : mesh.allParts())
                    if (isPainted(part))
                        return true;
            }
        }
        UNPAINTED.add(type);
        return false;
    }

    private static Lamp lamp(MeshPart part) {
        // Returns the first lamp in enum order whose suffix ends the name, or null for non-lamp
        // parts.
        String name = part.name();
        for (Lamp lamp : Lamp.ALL)
            if (name.endsWith(lamp.suffix))
                return lamp;
        return null;
    }

    private static boolean isSecond(MeshPart part) {
        return part.name().endsWith("_paint2");
    }

    /** The paint colour as RGB floats, faded toward grey and lifted with wear. */
    static float[] tint(int rgb, float wear) {
        // Wear fades the colour toward its luminance by 0.35 × wear and brightens it by 8% × wear.
        // For example, pure red at wear 1 gives about 0.78, 0.08, 0.08; at wear 0 it stays 1, 0,
        // 0.
        float r = (rgb >> 16 & 0xff) / 255f;
        float g = (rgb >> 8 & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float fade = 0.35f * wear;
        float lift = 1f + 0.08f * wear;
        return new float[] {Mth.clamp(Mth.lerp(fade, r, lum) * lift, 0f, 1f),
                Mth.clamp(Mth.lerp(fade, g, lum) * lift, 0f, 1f),
                Mth.clamp(Mth.lerp(fade, b, lum) * lift, 0f, 1f)};
    }

    @Override
    public ResourceLocation getTextureLocation(PickupTruckEntity truck) {
        // The base renderer uses this id; it is the type's outside atlas, resolved through the
        // same Look cache.
        return LOOKS.computeIfAbsent(truck.vehicleType(), Look::of).outside();
    }
}
