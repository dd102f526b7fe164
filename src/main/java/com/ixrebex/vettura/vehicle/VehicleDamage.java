/*
 * Holds one truck's damage: body, engine, eight body zones, one tyre per wheel, four glass panes,
 * the parts knocked off, the holes in the fuel tank and the dents of the crush lattice. Hits come
 * in through hurt, crash, ranDown, projectile and gunShot; each posts the API damage event, then
 * wears the body, the struck zone and its neighbours, the engine when its zone is struck, and the
 * panes that face the blow. A pane or tyre that reaches nothing breaks or goes flat, a body at
 * nothing is wrecked, and a zone worn past SHED sheds the parts in it. Crashes also queue a dent:
 * crushTick runs CrushSolve off the server thread, one dent at a time, and publishes the new node
 * displacement, from which the lattice field, the bent boxes and the bent physics hull follow.
 * groundTick burns tyres on hot ground, sheds parts, punctures a crushed tank and drains fuel
 * through the tank holes. save/load and saveCrush/loadCrush carry the whole state to disk and to
 * clients through the truck's DAMAGE and CRUSH synced tags.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.crush.CrushFrame;
import com.ixrebex.vettura.vehicle.crush.CrushSolve;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The damage model of one truck. Every health is a share from 0 (gone) to 1 (intact). The server
 * changes it and pushes it to clients, which only read it.
 */
public final class VehicleDamage {
    /** Parts that can be knocked off and put back; the first four are the wheels of the same index. */
    public enum Part {
        WHEEL_FL(null, "wheel"),
        WHEEL_FR(null, "wheel"),
        WHEEL_RL(null, "wheel"),
        WHEEL_RR(null, "wheel"),
        HOOD("hood", "hood"),
        TAILGATE("tailgate", "tailgate"),
        DOOR_L("door_l", "door_l"),
        DOOR_R("door_r", "door_r");

        /** The model bone the part is drawn with; null for wheels, which are drawn apart. */
        @Nullable
        public final String bone;
        /** The part item's key; every wheel shares one. */
        private final String item;

        Part(@Nullable String bone, String item) {
            this.bone = bone;
            this.item = item;
        }

        public String item() {
            return item;
        }

        /** The first part with this item key, or null; a wheel item gives WHEEL_FL. */
        @Nullable
        public static Part ofItem(String item) {
            for (Part p : values()) if (p.item.equals(item)) return p;
            return null;
        }

        private boolean wheel() {
            return ordinal() < 4;
        }
    }

    /** The body's eight zones, clockwise from the front as seen from above. */
    public enum Zone { FRONT, FRONT_RIGHT, RIGHT, REAR_RIGHT, REAR, REAR_LEFT, LEFT, FRONT_LEFT }

    /** The glass panes; a pane's hull and hole kind is its ordinal plus one. */
    public enum Pane { FRONT, REAR, LEFT, RIGHT }

    /** What a repair job does: refit a part, fix a tyre, replace glass, or work the body. */
    public enum Job { ATTACH, TYRE, GLASS, BODY }

    /** One repair job; the index is a Part ordinal, a wheel, a Pane ordinal, or 0 for the body. */
    public record Mend(int index, Job job) {}

    /** A hole in the fuel tank: a point and its outward normal, in the layout's (f, r, y) frame. */
    public record TankHole(double f, double r, double y, double nf, double nr, double ny) {}

    /** A rider a gun shot reaches through the truck, with the damage left and whether it is a headshot. */
    public record GunRider(Entity rider, float amount, boolean head) {}

    /** Logs how each gun shot went through the truck; set by the TACZ check. */
    public static boolean gunDebug;

    /** Vanilla damage points that wear a sound body down to nothing. */
    private static final float BODY_POINTS = 200;
    /** Damage points that break a pane, and that ruin a tyre. */
    private static final float GLASS_POINTS = 30, TYRE_POINTS = 10;
    /** The struck zone wears this many times the body's share; its two neighbours half as much. */
    private static final float ZONE_FOCUS = 3;
    /** The engine wears this many times the body's share when its zone is struck. */
    private static final float ENGINE_FOCUS = 2;
    /** A crash counts from this change of speed (m/s), the same as crashCheck's, and wears the
     *  body by this share for every (m/s)² above it: 10 m/s takes 11%, 25 m/s all of it. */
    private static final double CRASH_FROM = 2.5, CRASH_SHARE = 0.002;
    /** Share of the damage dealt to a body run down that the truck takes itself. */
    private static final float RAN_DOWN = 0.5f;
    /** A zone worn below this sheds the parts in it. */
    private static final float SHED = 0.1f;
    /** The tank's zone worn below this splits the tank. */
    private static final float TANK_SPLIT = 0.25f;
    /** The engine's zone worn below this leaks coolant, fully at nothing. */
    private static final float COOLANT_FROM = 0.5f;
    /** Engine power left at the last bit of engine health. */
    private static final double ENGINE_LEAST = 0.35;
    /** Steering pull, in radians, of a front corner worn to nothing against a sound one. */
    private static final double STEER_PULL = 0.05;
    /** A lost wheel leaves the hub: its radius share, grip and rolling resistance. */
    private static final double HUB_SHARE = 0.45, HUB_GRIP = 0.3, HUB_ROLLING = 20;
    /** Share of a bullet's damage left after it passes a pane. */
    private static final float GLASS_KEEP = 0.8f;
    /** A rider hit within this of their eye height is hit in the head. */
    private static final double HEAD = 0.25;
    /** Tyre share lost per ground check on fire, lava or magma. */
    private static final float BURN = 0.1f;
    /** The default tank's height and width (m); its length follows from the capacity. */
    private static final double TANK_HEIGHT = 0.25, TANK_WIDTH = 0.6;
    /** A tank hole's area (m²) and discharge coefficient. */
    private static final double HOLE_AREA = 8e-5, HOLE_FLOW = 0.6;
    /** Seconds between ground checks. */
    private static final double GROUND_EVERY = 0.5;
    /** The thinnest a loose panel is, half-size. */
    private static final double THIN = 0.05;
    /** Half-width of a wheel whose tyre has no size. */
    private static final double WHEEL_HALF = 0.12;
    /** Dents waiting to be worked out; more are dropped. */
    private static final int MOST_DENTS = 4;
    /** Zone grid cuts, the same as the damage HUD's: rows at 55% of the half-length, columns at
     *  40% of the half-width. */
    private static final double ROW_CUT = 0.55, COL_CUT = 0.4;

    private final PickupTruckEntity truck;

    /** The last step's motion, set before a crash; parts shed by the crash fly with it. */
    public Vec3 thrown = Vec3.ZERO;

    private float body = 1, engine = 1;
    private final float[] zones = filled(Zone.values().length);
    private final float[] tyres = filled(VehicleSpec.MOST_WHEELS);
    private final float[] glass = filled(Pane.values().length);
    private final boolean[] lost = new boolean[Part.values().length];
    private final List<TankHole> tankHoles = new ArrayList<>();
    /** Fuel drained through the holes but not yet taken off in whole litres. */
    private double leaked;
    /** The bullet gunShot has dealt with, so its following hurt is not counted again. */
    private int shot = -1;
    private int shotTick;

    // ---- crush ----
    /** Node displacement, three floats per node of the frame; null while undented. */
    @Nullable
    private float[] moved;
    private int version;
    /** Dents waiting: the wall normal in (f, r, y) and its speed. */
    private final ArrayDeque<double[]> dents = new ArrayDeque<>();
    /** The dent being worked out; dropping it throws its result away. */
    @Nullable
    private CompletableFuture<CrushSolve.Result> solving;

    // Caches, rebuilt when the layout or the crush version changes.
    @Nullable
    private CrushFrame frame;
    @Nullable
    private VehicleLayout frameFor;
    @Nullable
    private float[] field;
    private int fieldVersion = -1;
    @Nullable
    private List<VehicleLayout.Box> boxes;
    private int boxesVersion = -1;
    @Nullable
    private double[] hull, hullFrom;
    private int hullVersion = -1;
    @Nullable
    private VehicleLayout.Box tank;
    @Nullable
    private VehicleLayout tankFor;

    public VehicleDamage(PickupTruckEntity truck) {
        // The truck is still being built here: nothing of its type may be read yet.
        this.truck = truck;
    }

    private static float[] filled(int n) {
        float[] a = new float[n];
        java.util.Arrays.fill(a, 1f);
        return a;
    }

    // ===== what parts a layout has =====

    /** Whether a vehicle of this layout has the part and may lose it. */
    public static boolean has(VehicleLayout layout, Part part) {
        return switch (part) {
            case WHEEL_FL, WHEEL_FR, WHEEL_RL, WHEEL_RR -> detaches(layout, "wheels");
            case HOOD -> !layout.hoodless && layout.hoodBox() != null && detaches(layout, "hood");
            case TAILGATE -> layout.tailgateBox() != null && detaches(layout, "tailgate");
            case DOOR_L -> layout.hasDoors() && detaches(layout, "doors");
            case DOOR_R -> layout.hasDoors() && layout.rightDoor && detaches(layout, "doors");
        };
    }

    /** A layout that names no detachable parts lets every part it has come off. */
    private static boolean detaches(VehicleLayout layout, String kind) {
        return layout.detach == null || layout.detach.contains(kind);
    }

    /** The half-size of the loose part, in its own axes: x across, y up, z along the body. */
    public static double[] size(VehicleSpec spec, VehicleLayout layout, Part part) {
        if (part.wheel()) {
            int i = Math.min(part.ordinal(), spec.wheels - 1);
            var axle = spec.axles[spec.axleOf[i]];
            double r = spec.wheelRadius[i];
            return new double[]{axle.tyre != null ? axle.tyre.width() / 2 : WHEEL_HALF, r, r};
        }
        VehicleLayout.Box b = box(layout, part);
        // A layout without the part's box gets the old fixed sizes.
        if (b == null) return switch (part) {
            case HOOD -> new double[]{0.8, 0.05, 0.6};
            case TAILGATE -> new double[]{0.8, 0.28, 0.05};
            default -> new double[]{0.05, 0.5, 0.55};
        };
        double across = (b.r1() - b.r0()) / 2, up = (b.y1() - b.y0()) / 2, along = (b.f1() - b.f0()) / 2;
        return switch (part) {
            // The hood's box reaches down the nose, the panel itself is a thin lid.
            case HOOD -> new double[]{across, THIN, along};
            case TAILGATE -> new double[]{across, up, Math.max(THIN, along)};
            default -> new double[]{Math.max(THIN, across), up, along};
        };
    }

    /** The part's box in the layout, the right door mirrored from the left; null for wheels. */
    @Nullable
    private static VehicleLayout.Box box(VehicleLayout layout, Part part) {
        return switch (part) {
            case HOOD -> layout.hoodBox();
            case TAILGATE -> layout.tailgateBox();
            case DOOR_L -> layout.doorBox();
            case DOOR_R -> layout.doorBox() == null ? null : layout.doorBox().mirror();
            default -> null;
        };
    }

    public double[] size(Part part) {
        return size(truck.spec(), truck.layout(), part);
    }

    public boolean has(Part part) {
        return has(truck.layout(), part) && (!part.wheel() || part.ordinal() < truck.spec().wheels);
    }

    // ===== readouts =====

    public float body() {
        return body;
    }

    public float engine() {
        return engine;
    }

    public float zone(Zone zone) {
        return zones[zone.ordinal()];
    }

    /** A tyre's health; wheels the vehicle does not have read as sound. */
    public float tyre(int wheel) {
        return wheel >= 0 && wheel < tyres.length ? tyres[wheel] : 1f;
    }

    public float glass(Pane pane) {
        return glass[pane.ordinal()];
    }

    /** The body is worn to nothing. */
    public boolean wrecked() {
        return body <= 0;
    }

    public boolean flat(int wheel) {
        return tyre(wheel) <= 0;
    }

    /** One flag per wheel of the vehicle. */
    public boolean[] flats() {
        boolean[] out = new boolean[truck.spec().wheels];
        for (int i = 0; i < out.length; i++) out[i] = flat(i);
        return out;
    }

    /** Whether one of the four detachable wheels has come off. */
    public boolean lostWheel(int wheel) {
        return wheel >= 0 && wheel < 4 && lost[wheel];
    }

    public int wheelCount() {
        return truck.spec().wheels;
    }

    public boolean lost(Part part) {
        return lost[part.ordinal()];
    }

    /** Whether the bone belongs to a part that has come off. */
    public boolean lost(String bone) {
        for (Part p : Part.values()) if (lost[p.ordinal()] && bone.equals(p.bone)) return true;
        return false;
    }

    public boolean broken(Pane pane) {
        return glass[pane.ordinal()] <= 0;
    }

    /** Mesh parts of each name: the pane it is glass of, or -1. Read on the render thread. */
    private static final Map<String, Integer> PANE_OF = new ConcurrentHashMap<>();

    /** Whether a mesh part is drawn: only the glass of a broken pane is not. */
    public boolean drawn(String partName) {
        int p = PANE_OF.computeIfAbsent(partName, VehicleDamage::paneOf);
        return p < 0 || glass[p] > 0;
    }

    /**
     * The pane a mesh part is glass of, by its name: a part named with glass, window or
     * windshield (the glass of mirrors and lamps aside) belongs to the pane its name names,
     * front or windshield, rear or back, left or _l, right or _r.
     */
    private static int paneOf(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.contains("mirror") || n.contains("lamp") || n.contains("light")
                || !(n.contains("glass") || n.contains("window") || n.contains("windshield"))) return -1;
        if (n.contains("windshield") || n.contains("front")) return Pane.FRONT.ordinal();
        if (n.contains("rear") || n.contains("back")) return Pane.REAR.ordinal();
        if (n.contains("left") || n.contains("_l")) return Pane.LEFT.ordinal();
        if (n.contains("right") || n.contains("_r")) return Pane.RIGHT.ordinal();
        return -1;
    }

    // ===== the body's zones =====

    /** The zone holding the layout point (f, r), on the same 3 by 3 grid the damage HUD cuts. */
    private Zone zoneAt(double f, double r) {
        VehicleLayout l = truck.layout();
        double mid = (l.front + l.rear) / 2, half = (l.front - l.rear) / 2, side = COL_CUT * l.halfWidth;
        int row = f > mid + ROW_CUT * half ? 0 : f < mid - ROW_CUT * half ? 2 : 1;
        if (row == 1) return r < 0 ? Zone.LEFT : Zone.RIGHT;
        if (r < -side) return row == 0 ? Zone.FRONT_LEFT : Zone.REAR_LEFT;
        if (r > side) return row == 0 ? Zone.FRONT_RIGHT : Zone.REAR_RIGHT;
        return row == 0 ? Zone.FRONT : Zone.REAR;
    }

    /** The zone struck from the direction (f, r) out of the body's middle: where that ray leaves the body. */
    private Zone zoneToward(double f, double r) {
        VehicleLayout l = truck.layout();
        double half = (l.front - l.rear) / 2, mid = (l.front + l.rear) / 2;
        double k = Math.max(Math.abs(f) / half, Math.abs(r) / l.halfWidth);
        if (!(k > 1e-9)) return Zone.FRONT;
        // Just inside the outline, so a ray through a corner lands in the corner zone.
        return zoneAt(mid + f / k * 0.999, r / k * 0.999);
    }

    private boolean engineZone(Zone z) {
        Zone end = truck.layout().engineRear ? Zone.REAR : Zone.FRONT;
        int d = Math.floorMod(z.ordinal() - end.ordinal(), 8);
        return d <= 1 || d == 7;
    }

    /** Whether the pane faces the zone: the front glass the three front zones, and so on. */
    private static boolean faces(Pane p, Zone z) {
        return switch (p) {
            case FRONT -> z == Zone.FRONT || z == Zone.FRONT_LEFT || z == Zone.FRONT_RIGHT;
            case REAR -> z == Zone.REAR || z == Zone.REAR_LEFT || z == Zone.REAR_RIGHT;
            case LEFT -> z == Zone.LEFT || z == Zone.FRONT_LEFT || z == Zone.REAR_LEFT;
            case RIGHT -> z == Zone.RIGHT || z == Zone.FRONT_RIGHT || z == Zone.REAR_RIGHT;
        };
    }

    /** The layout point a part sits at: the hub of a wheel, the middle of a panel's box. */
    private double[] partAt(Part part) {
        if (part.wheel()) {
            VehicleSpec s = truck.spec();
            int i = part.ordinal();
            return new double[]{-s.hubZ[i], s.hubX[i], s.wheelRadius[i]};
        }
        VehicleLayout.Box b = box(truck.layout(), part);
        if (b == null) return new double[]{0, 0, 0.5};
        return new double[]{(b.f0() + b.f1()) / 2, (b.r0() + b.r1()) / 2, (b.y0() + b.y1()) / 2};
    }

    // ===== changing the state =====

    /**
     * Wears the body by {@code share}, the zone and its neighbours, the engine when its zone is
     * struck, and with {@code glassToo} the panes facing the zone.
     */
    private void wear(float share, Zone zone, boolean glassToo) {
        bodyTo(body - share);
        int z = zone.ordinal();
        zones[z] = clamp(zones[z] - share * ZONE_FOCUS);
        zones[(z + 1) % 8] = clamp(zones[(z + 1) % 8] - share * ZONE_FOCUS / 2);
        zones[(z + 7) % 8] = clamp(zones[(z + 7) % 8] - share * ZONE_FOCUS / 2);
        if (engineZone(zone)) engine = clamp(engine - share * ENGINE_FOCUS);
        if (glassToo) for (Pane p : Pane.values())
            if (faces(p, zone)) glassTo(p.ordinal(), glass[p.ordinal()] - share * ZONE_FOCUS);
    }

    /** Wears the body and every zone alike, for harm that comes from no side. */
    private void wearAll(float share) {
        bodyTo(body - share);
        for (int z = 0; z < zones.length; z++) zones[z] = clamp(zones[z] - share);
    }

    private void bodyTo(float v) {
        boolean was = body > 0;
        body = clamp(v);
        if (was && body <= 0 && server() != null) {
            truck.wreck();
            sound(VetturaSounds.VEHICLE_WRECK.get(), truck.point(0, 0, 1), 1.2f, 1f);
        }
    }

    private void tyreTo(int i, float v) {
        boolean was = tyres[i] > 0;
        tyres[i] = clamp(v);
        if (was && tyres[i] <= 0 && server() != null && i < truck.spec().wheels) {
            VehicleSpec s = truck.spec();
            sound(VetturaSounds.VEHICLE_TYRE_BURST.get(), truck.point(-s.hubZ[i], s.hubX[i], s.wheelRadius[i]), 1f, 1f);
        }
    }

    /** Sets a pane; one that breaks sheds its bullet holes and the projectiles stuck in it. */
    private void glassTo(int i, float v) {
        boolean was = glass[i] > 0;
        glass[i] = clamp(v);
        if (was && glass[i] <= 0 && server() != null) {
            sound(SoundEvents.GLASS_BREAK, truck.point(0, 0, 1.3), 1f, 0.9f);
            if (truck.holes().removeKind(i + 1)) truck.holesChanged();
            int before = truck.stuck().all().size();
            truck.stuck().dropFrom(truck, i + 1);
            if (truck.stuck().all().size() != before) truck.stuckChanged();
        }
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** The server level, or null on a client. */
    @Nullable
    private ServerLevel server() {
        return truck.level() instanceof ServerLevel s ? s : null;
    }

    private void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
        truck.level().playSound(null, at.x, at.y, at.z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Pushes the state to clients; only the server does. */
    private void changed() {
        if (server() != null) truck.damageChanged(save());
    }

    private void crushed() {
        if (server() != null) truck.crushChanged(saveCrush());
    }

    /** Asks the API whether the hit counts: the amount to deal, or null when refused. */
    @Nullable
    private Double allowed(VehicleEvent.Damage.Cause cause, double amount, @Nullable DamageSource source) {
        return VehicleApiHooks.damage(truck, cause, amount, source);
    }

    // ===== damage in =====

    /** A hit through the entity's hurt: true when it counted. */
    public boolean hurt(DamageSource source, float amount) {
        // The bullet gunShot already dealt with this tick.
        Entity direct = source.getDirectEntity();
        if (direct != null && direct.getId() == shot && truck.tickCount == shotTick) return true;
        VehicleEvent.Damage.Cause cause = source.is(DamageTypeTags.IS_EXPLOSION) ? VehicleEvent.Damage.Cause.EXPLOSION
                : source.is(DamageTypeTags.IS_FIRE) ? VehicleEvent.Damage.Cause.FIRE
                : source.is(DamageTypeTags.IS_PROJECTILE) ? VehicleEvent.Damage.Cause.PROJECTILE
                : VehicleEvent.Damage.Cause.ATTACK;
        Double take = allowed(cause, amount, source);
        if (take == null) return false;
        float share = (float) (take / BODY_POINTS);
        // Where the blow came from: its position, else the entity dealing it; fire and the like
        // come from no side.
        Vec3 from = source.getSourcePosition();
        if (from == null && direct != null) from = direct.position();
        if (from == null) {
            wearAll(share);
        } else {
            double[] d = truck.local(from);
            VehicleLayout l = truck.layout();
            Zone zone = zoneToward(d[0] - (l.front + l.rear) / 2, d[1]);
            wear(share, zone, cause == VehicleEvent.Damage.Cause.EXPLOSION);
        }
        if (cause != VehicleEvent.Damage.Cause.FIRE && server() != null) {
            sound(VetturaSounds.VEHICLE_HIT_METAL.get(), from != null ? from : truck.point(0, 0, 0.8), 0.8f,
                    0.9f + truck.level().random.nextFloat() * 0.2f);
        }
        changed();
        return true;
    }

    /**
     * A crash: {@code jump} is the change of horizontal speed in m/s, {@code angle} the side
     * struck, 0 at the front and π/2 at the right.
     */
    public void crash(double jump, double angle) {
        if (!(jump > CRASH_FROM)) return;
        double share = CRASH_SHARE * (jump - CRASH_FROM) * (jump - CRASH_FROM);
        Double take = allowed(VehicleEvent.Damage.Cause.CRASH, share * BODY_POINTS, null);
        if (take == null) return;
        double f = Math.cos(angle), r = Math.sin(angle);
        wear((float) (take / BODY_POINTS), zoneToward(f, r), true);
        // The dent: a wall driven in from the struck side at the crash's speed.
        if (truck.layout().crush && dents.size() < MOST_DENTS) dents.add(new double[]{-f, -r, 0, jump});
        shed(thrown);
        changed();
    }

    /** The truck ran down a body, dealing {@code amount} to it; its leading end takes a share. */
    public void ranDown(float amount) {
        Double take = allowed(VehicleEvent.Damage.Cause.CRASH, amount * RAN_DOWN, null);
        if (take == null) return;
        boolean back = truck.localDir(truck.lastStep())[0] < 0;
        wear((float) (take / BODY_POINTS), back ? Zone.REAR : Zone.FRONT, false);
        changed();
    }

    /**
     * An arrow or trident struck the truck. It sticks in the body or a pane it does not break,
     * carrying {@code back} as the item it gives up; else it drops that item where it struck.
     */
    public void projectile(AbstractArrow arrow, float damage, ResourceLocation type, ItemStack back, boolean trident) {
        ServerLevel level = server();
        if (level == null) return;
        Vec3 motion = arrow.getDeltaMovement();
        double speed = motion.length();
        if (!(speed > 1e-6)) return;
        Vec3 dir = motion.scale(1 / speed);
        Vec3 from = arrow.position().subtract(motion);
        Path path = trace(from, dir, 2 * speed + reach(), false, true);
        // Nothing of the truck on its line: it flies on through the gap.
        if (path.stop == null) return;
        Struck s = path.stop;
        Vec3 at = from.add(dir.scale(s.t));
        Double take = allowed(VehicleEvent.Damage.Cause.PROJECTILE, damage, null);
        boolean stuck = false;
        if (take != null) {
            float amount = take.floatValue();
            switch (s.what) {
                case BODY -> {
                    wear(amount / BODY_POINTS, zoneAt(s.f, s.r), false);
                    stuck = stick(type, back, s.hit, dir);
                }
                case GLASS -> {
                    glassTo(s.index, glass[s.index] - amount / GLASS_POINTS);
                    if (glass[s.index] > 0) stuck = stick(type, back, s.hit, dir);
                }
                case TYRE -> tyreTo(s.index, tyres[s.index] - amount / TYRE_POINTS);
                case TANK -> punch(s);
                default -> {}
            }
            changed();
        }
        if (!stuck && !back.isEmpty()) level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, back.copy()));
        sound(VetturaSounds.VEHICLE_HIT_ARROW.get(), at, trident ? 1f : 0.7f, 0.9f + level.random.nextFloat() * 0.2f);
        arrow.discard();
    }

    /** Lodges a projectile where the hull was struck, turned into the struck bone's own frame. */
    private boolean stick(ResourceLocation type, ItemStack back, @Nullable VehicleHull.Hit hit, Vec3 dir) {
        if (hit == null) return false;
        double[] d = truck.localDir(dir);
        Vector3d v = new Vector3d(d[1], d[2], -d[0]);
        VehicleHull.Hinge h = VehicleHull.hinge(truck, hit.bone());
        if (h != null) h.unturn(v);
        v.normalize();
        truck.stuck().add(new StuckProjectiles.Stuck(type, back.copy(), hit.bone(),
                (float) hit.pivot().x, (float) hit.pivot().y, (float) hit.pivot().z,
                (float) hit.local().x, (float) hit.local().y, (float) hit.local().z,
                (float) v.x, (float) v.y, (float) v.z, hit.kind()));
        truck.stuckChanged();
        return true;
    }

    /**
     * A gun's bullet struck the truck. It passes the panes in its way, leaving holes, and stops in
     * the body, a tyre, the tank or a rider. A rider reached is returned, with the damage left, for
     * the gun to hurt instead; the truck then takes no hurt from this bullet.
     */
    @Nullable
    public GunRider gunShot(DamageSource source, Projectile bullet, float amount) {
        ServerLevel level = server();
        // Without a hull the hit is left to the plain hurt.
        if (level == null || !VehicleHull.loaded(truck)) return null;
        Vec3 motion = bullet.getDeltaMovement();
        double speed = motion.length();
        if (!(speed > 1e-6)) return null;
        Vec3 dir = motion.scale(1 / speed);
        // From a tick back, so a bullet already inside the truck's boxes still meets its skin.
        Vec3 from = bullet.position().subtract(motion);
        Path path = trace(from, dir, 2 * speed + reach(), true, false);
        shot = bullet.getId();
        shotTick = truck.tickCount;
        boolean truckHit = !path.panes.isEmpty() || path.stop != null && path.stop.what != RIDER;
        Double take = truckHit ? allowed(VehicleEvent.Damage.Cause.PROJECTILE, amount, source) : null;
        // Each pane passed takes its share of what reaches a rider.
        float left = amount * (float) Math.pow(GLASS_KEEP, path.panes.size());
        if (take != null) {
            float dealt = take.floatValue();
            for (Struck p : path.panes) {
                hole(p.hit, level);
                glassTo(p.index, glass[p.index] - dealt / GLASS_POINTS);
                dealt *= GLASS_KEEP;
            }
            if (path.stop != null) switch (path.stop.what) {
                case BODY -> {
                    wear(dealt / BODY_POINTS, zoneAt(path.stop.f, path.stop.r), false);
                    hole(path.stop.hit, level);
                }
                case TYRE -> tyreTo(path.stop.index, tyres[path.stop.index] - dealt / TYRE_POINTS);
                case TANK -> punch(path.stop);
                default -> {}
            }
            changed();
        }
        if (gunDebug) {
            Vettura.LOGGER.info("gun shot {} on truck {}: panes {}, stopped by {}, {} left", bullet.getId(), truck.getId(),
                    path.panes.size(), path.stop == null ? "nothing" : WHAT[path.stop.what], left);
        }
        if (path.stop == null || path.stop.what != RIDER) return null;
        Entity rider = path.stop.rider;
        Vec3 at = from.add(dir.scale(path.stop.t));
        return new GunRider(rider, left, at.y >= rider.getEyeY() - HEAD);
    }

    /** A bullet hole where the hull was struck. */
    private void hole(@Nullable VehicleHull.Hit hit, ServerLevel level) {
        if (hit == null) return;
        truck.holes().add(new BulletHoles.Hole(hit.bone(),
                (float) hit.pivot().x, (float) hit.pivot().y, (float) hit.pivot().z,
                (float) hit.local().x, (float) hit.local().y, (float) hit.local().z,
                (float) hit.normal().x, (float) hit.normal().y, (float) hit.normal().z,
                hit.kind(), level.random.nextInt(3), level.random.nextFloat() * (float) (2 * Math.PI)));
        truck.holesChanged();
    }

    /** A hole in the tank where it was struck, facing out of the face struck. */
    private void punch(Struck s) {
        if (truck.spec().electric) return;
        VehicleLayout.Box b = tankBox();
        // The face the point lies nearest.
        double[] gap = {s.f - b.f0(), b.f1() - s.f, s.r - b.r0(), b.r1() - s.r, s.y - b.y0(), b.y1() - s.y};
        int face = 0;
        for (int k = 1; k < 6; k++) if (gap[k] < gap[face]) face = k;
        double sign = face % 2 == 0 ? -1 : 1;
        tankHoles.add(new TankHole(s.f, s.r, s.y, face / 2 == 0 ? sign : 0, face / 2 == 1 ? sign : 0, face / 2 == 2 ? sign : 0));
    }

    // ===== tracing a shot through the truck =====

    private static final int GLASS = 0, BODY = 1, TYRE = 2, TANK = 3, RIDER = 4;
    private static final String[] WHAT = {"glass", "body", "tyre", "tank", "rider"};

    /** Something a shot met, {@code t} blocks along it, at the layout point (f, r, y). */
    private record Struck(double t, int what, int index, double f, double r, double y,
                          @Nullable VehicleHull.Hit hit, @Nullable Entity rider) {}

    /** The panes a shot passed, in order, and what stopped it, if anything. */
    private record Path(List<Struck> panes, @Nullable Struck stop) {}

    /** How far past its own step a shot is followed: the length of the body and some. */
    private double reach() {
        VehicleLayout l = truck.layout();
        return (l.front - l.rear) + 2 * l.halfWidth + 2;
    }

    /**
     * Follows a shot from {@code from} along the unit {@code dir} for {@code max} blocks. Tyres,
     * the tank and, with {@code riders}, the riders stop it where met; the hull's body stops it
     * too unless the tank, which hangs below the body, is met first. Panes stop it only with
     * {@code glassStops}; otherwise they are passed and listed.
     */
    private Path trace(Vec3 from, Vec3 dir, double max, boolean riders, boolean glassStops) {
        double[] o = truck.local(from), d = truck.localDir(dir);
        VehicleSpec spec = truck.spec();
        Struck stop = null;
        double limit = max;
        for (int i = 0; i < spec.wheels && i < tyres.length; i++) {
            if (lostWheel(i)) continue;
            double t = wheelHit(spec, i, o, d, limit);
            if (t >= 0 && t < limit) {
                limit = t;
                stop = struck(t, TYRE, i, o, d, null, null);
            }
        }
        if (riders) {
            Vec3 to = from.add(dir.scale(max));
            for (Entity e : truck.getPassengers()) {
                Optional<Vec3> hit = e.getBoundingBox().clip(from, to);
                if (hit.isEmpty()) continue;
                double t = hit.get().distanceTo(from);
                if (t < limit) {
                    limit = t;
                    stop = struck(t, RIDER, -1, o, d, null, e);
                }
            }
        }
        double tank = spec.electric ? -1 : tankBox().hit(o, d, limit);
        // The hull, in its model frame: x right, y up, z back.
        List<Struck> panes = new ArrayList<>();
        Vector3d mo = new Vector3d(o[1], o[2], -o[0]), md = new Vector3d(d[1], d[2], -d[0]);
        double start = 0;
        for (int k = 0; k < 8 && start < limit; k++) {
            VehicleHull.Hit h = VehicleHull.cast(truck, new Vector3d(md).mul(start).add(mo), md, limit - start);
            if (h == null) break;
            double t = start + h.t();
            // The hull's own wheels are the tyres: the nearest one takes it, or it passes where
            // that wheel is off.
            if (h.kind() == VehicleHull.BODY && wheelBone(spec, h.bone())) {
                int w = nearestWheel(spec, o[0] + d[0] * t, o[1] + d[1] * t);
                if (w >= 0 && !lostWheel(w) && (tank < 0 || tank > t)) {
                    limit = t;
                    stop = struck(t, TYRE, w, o, d, null, null);
                    break;
                }
                start = t + 0.01;
                continue;
            }
            if (h.kind() == VehicleHull.BODY || glassStops) {
                if (tank < 0 || tank > t) {
                    limit = t;
                    stop = h.kind() == VehicleHull.BODY ? struck(t, BODY, -1, o, d, h, null)
                            : struck(t, GLASS, h.kind() - 1, o, d, h, null);
                }
                break;
            }
            // A pane's two faces count as one pane passed.
            Struck last = panes.isEmpty() ? null : panes.get(panes.size() - 1);
            if (last == null || last.index != h.kind() - 1 || t - last.t > 0.05)
                panes.add(struck(t, GLASS, h.kind() - 1, o, d, h, null));
            start = t + 0.01;
        }
        if (tank >= 0 && tank < limit) {
            stop = struck(tank, TANK, -1, o, d, null, null);
            double at = tank;
            panes.removeIf(p -> p.t > at);
        }
        return new Path(panes, stop);
    }

    /** A hub bone, as the renderer names them, or an axle's own bone. */
    private static boolean wheelBone(VehicleSpec spec, String bone) {
        if (bone.startsWith("hub_")) return true;
        for (VehicleSpec.Axle a : spec.axles) if (bone.equals(a.bone)) return true;
        return false;
    }

    /** The wheel whose hub is nearest the layout point (f, r), or -1 for none. */
    private static int nearestWheel(VehicleSpec spec, double f, double r) {
        int best = -1;
        double least = Double.POSITIVE_INFINITY;
        for (int i = 0; i < spec.wheels && i < VehicleSpec.MOST_WHEELS; i++) {
            double df = f + spec.hubZ[i], dr = r - spec.hubX[i], d = df * df + dr * dr;
            if (d < least) {
                least = d;
                best = i;
            }
        }
        return best;
    }

    private static Struck struck(double t, int what, int index, double[] o, double[] d,
                                 @Nullable VehicleHull.Hit hit, @Nullable Entity rider) {
        return new Struck(t, what, index, o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t, hit, rider);
    }

    /**
     * Where a ray in the layout frame meets a wheel, a disc standing at its hub with its axle
     * across; -1 for a miss.
     */
    private static double wheelHit(VehicleSpec spec, int i, double[] o, double[] d, double max) {
        double fc = -spec.hubZ[i], rc = spec.hubX[i], yc = spec.wheelRadius[i], rad = spec.wheelRadius[i];
        var axle = spec.axles[spec.axleOf[i]];
        double w = axle.tyre != null ? axle.tyre.width() / 2 : WHEEL_HALF;
        double t0 = 0, t1 = max;
        // Across: between the tyre's two walls.
        if (Math.abs(d[1]) < 1e-9) {
            if (Math.abs(o[1] - rc) > w) return -1;
        } else {
            double a = (rc - w - o[1]) / d[1], b = (rc + w - o[1]) / d[1];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
        }
        // Along and up: inside the tyre's circle.
        double pf = o[0] - fc, py = o[2] - yc;
        double qa = d[0] * d[0] + d[2] * d[2], qb = 2 * (d[0] * pf + d[2] * py), qc = pf * pf + py * py - rad * rad;
        if (qa < 1e-12) {
            if (qc > 0) return -1;
        } else {
            double disc = qb * qb - 4 * qa * qc;
            if (disc < 0) return -1;
            double s = Math.sqrt(disc);
            t0 = Math.max(t0, (-qb - s) / (2 * qa));
            t1 = Math.min(t1, (-qb + s) / (2 * qa));
        }
        return t0 <= t1 ? t0 : -1;
    }

    // ===== parts coming off =====

    /**
     * Throws the part off the truck with {@code motion} (blocks a tick) as a loose part entity.
     * False when the truck has no such part, it is already off, or this is a client.
     */
    public boolean knockOff(Part part, Vec3 motion) {
        ServerLevel level = server();
        if (level == null || !has(part) || lost[part.ordinal()]) return false;
        double[] at = partAt(part);
        Vec3 where = truck.point(at[0], at[1], at[2]);
        // What was stuck in the part goes with it: the holes vanish, the projectiles drop.
        if (part.bone != null) unstick(part.bone, level);
        lost[part.ordinal()] = true;
        VehiclePartEntity.drop(level, truck, part, where, motion);
        changed();
        return true;
    }

    private void unstick(String bone, ServerLevel level) {
        boolean any = false;
        List<StuckProjectiles.Stuck> all = truck.stuck().all();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!bone.equals(all.get(i).bone())) continue;
            StuckProjectiles.Stuck s = all.get(i);
            Vec3 w = s.world(truck);
            truck.stuck().remove(i);
            if (!s.item().isEmpty()) level.addFreshEntity(new ItemEntity(level, w.x, w.y, w.z, s.item().copy()));
            any = true;
        }
        if (any) truck.stuckChanged();
        // BulletHoles drops only by kind, so the list is rewritten without this bone's holes.
        CompoundTag t = truck.holes().save();
        ListTag list = t.getList("List", Tag.TAG_COMPOUND);
        int before = list.size();
        for (int i = list.size() - 1; i >= 0; i--) if (bone.equals(list.getCompound(i).getString("Bone"))) list.remove(i);
        if (list.size() != before) {
            t.put("List", list);
            truck.holes().load(t);
            truck.holesChanged();
        }
    }

    /** Knocks off every part whose zone is worn below SHED, out from the body along {@code motion}. */
    private void shed(Vec3 motion) {
        for (Part p : Part.values()) {
            if (lost[p.ordinal()] || !has(p)) continue;
            double[] at = partAt(p);
            if (zones[zoneAt(at[0], at[1]).ordinal()] >= SHED) continue;
            Vec3 out = truck.point(at[0], at[1], 0).subtract(truck.point(0, 0, 0));
            double n = out.horizontalDistance();
            Vec3 kick = n > 1e-6 ? new Vec3(out.x / n * 0.1, 0.2, out.z / n * 0.1) : new Vec3(0, 0.2, 0);
            knockOff(p, motion.add(kick));
        }
    }

    // ===== ticks =====

    /** Server, every ten ticks: hot ground under the tyres, parts shed, a split tank, fuel leaking. */
    public void groundTick() {
        ServerLevel level = server();
        if (level == null) return;
        VehicleSpec spec = truck.spec();
        boolean dirty = false;
        for (int i = 0; i < spec.wheels && i < tyres.length; i++) {
            if (lostWheel(i) || tyres[i] <= 0) continue;
            Vec3 patch = truck.point(-spec.hubZ[i], spec.hubX[i], 0);
            if (hot(level.getBlockState(BlockPos.containing(patch.x, patch.y + 0.1, patch.z)))
                    || hot(level.getBlockState(BlockPos.containing(patch.x, patch.y - 0.1, patch.z)))) {
                tyreTo(i, tyres[i] - BURN);
                dirty = true;
            }
        }
        int lostBefore = lostCount();
        shed(truck.lastStep());
        dirty |= lostCount() != lostBefore;
        if (!spec.electric) {
            // A crushed tank splits at its bottom, on the side toward the crushed zone.
            VehicleLayout.Box b = tankBox();
            Zone z = zoneAt((b.f0() + b.f1()) / 2, (b.r0() + b.r1()) / 2);
            if (tankHoles.isEmpty() && zones[z.ordinal()] < TANK_SPLIT) {
                double[] way = ZONE_WAY[z.ordinal()];
                boolean along = Math.abs(way[0]) >= Math.abs(way[1]);
                double f = along ? (way[0] > 0 ? b.f1() : b.f0()) : (b.f0() + b.f1()) / 2;
                double r = along ? (b.r0() + b.r1()) / 2 : (way[1] > 0 ? b.r1() : b.r0());
                tankHoles.add(new TankHole(f, r, b.y0() + 0.03, along ? Math.signum(way[0]) : 0,
                        along ? 0 : Math.signum(way[1]), 0));
                dirty = true;
            }
            // Torricelli: each hole lets out its area times the jet speed, in litres.
            if (truck.fuel() > 0) for (TankHole h : tankHoles)
                leaked += HOLE_FLOW * HOLE_AREA * jetSpeed(h) * GROUND_EVERY * 1000;
            int litres = (int) leaked;
            if (litres > 0) {
                leaked -= litres;
                truck.setFuel(Math.max(0, truck.fuel() - litres));
            }
        }
        if (dirty) changed();
    }

    /** Each zone's way out of the body, (f, r). */
    private static final double[][] ZONE_WAY = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};

    private int lostCount() {
        int n = 0;
        for (boolean b : lost) if (b) n++;
        return n;
    }

    /** Ground that burns a tyre. */
    private static boolean hot(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK);
    }

    /** Server, every tick: takes in a finished dent and starts the next one waiting. */
    public void crushTick() {
        if (server() == null) return;
        if (solving != null && solving.isDone()) {
            CrushSolve.Result r = solving.isCompletedExceptionally() ? null : solving.join();
            solving = null;
            // A dent worked out for another layout is thrown away.
            if (r != null && frame != null && r.moved().length == frame.count * 3) {
                moved = r.moved();
                version++;
                crushed();
            }
        }
        if (solving == null && !dents.isEmpty()) {
            double[] dent = dents.poll();
            CrushFrame f = frame();
            float[] from = validMoved(f) ? moved.clone() : null;
            solving = CompletableFuture.supplyAsync(() -> CrushSolve.hit(f, from, dent[0], dent[1], dent[2], dent[3]));
        }
    }

    // ===== the crush lattice =====

    /** The lattice over this truck's body, built for its present layout. */
    public CrushFrame frame() {
        VehicleLayout l = truck.layout();
        if (frame == null || frameFor != l) {
            boolean had = frame != null;
            frame = CrushFrame.of(l, truck.spec().mass);
            frameFor = l;
            // A new layout: dents made on the old lattice no longer fit, those already sent for
            // the new one do.
            if (had && moved != null && !validMoved(frame)) {
                moved = null;
                version++;
            }
        }
        return frame;
    }

    private boolean validMoved(CrushFrame f) {
        return moved != null && moved.length == f.count * 3;
    }

    /** The dent displacement over the whole lattice, or null while the body is undented. */
    @Nullable
    public float[] crushField() {
        if (moved == null) return null;
        CrushFrame f = frame();
        if (!validMoved(f)) return null;
        if (field == null || fieldVersion != version) {
            field = f.field(moved);
            fieldVersion = version;
        }
        return field;
    }

    /** Rises with every change of the dents. */
    public int crushVersion() {
        return version;
    }

    /** The box with its corners moved by the dents, as the bounds of the moved corners. */
    public VehicleLayout.Box bent(VehicleLayout.Box b) {
        float[] fld = crushField();
        if (fld == null) return b;
        CrushFrame f = frame();
        float[] m = new float[3];
        double f0 = Double.POSITIVE_INFINITY, f1 = Double.NEGATIVE_INFINITY, r0 = f0, r1 = f1, y0 = f0, y1 = f1;
        for (int i = 0; i < 8; i++) {
            double cf = (i & 1) == 0 ? b.f0() : b.f1(), cr = (i & 2) == 0 ? b.r0() : b.r1(), cy = (i & 4) == 0 ? b.y0() : b.y1();
            f.move(fld, cf, cr, cy, m);
            f0 = Math.min(f0, cf + m[0]);
            f1 = Math.max(f1, cf + m[0]);
            r0 = Math.min(r0, cr + m[1]);
            r1 = Math.max(r1, cr + m[1]);
            y0 = Math.min(y0, cy + m[2]);
            y1 = Math.max(y1, cy + m[2]);
        }
        return new VehicleLayout.Box(f0, f1, r0, r1, y0, y1);
    }

    /** The layout's body boxes, bent by the dents. */
    public List<VehicleLayout.Box> bodyBoxes() {
        List<VehicleLayout.Box> body = truck.layout().body;
        if (crushField() == null) return body;
        if (boxes == null || boxesVersion != version) {
            List<VehicleLayout.Box> out = new ArrayList<>(body.size());
            for (VehicleLayout.Box b : body) out.add(bent(b));
            boxes = Collections.unmodifiableList(out);
            boxesVersion = version;
        }
        return boxes;
    }

    /** The hull points (x, y, z triples in the model frame) moved by the dents, or null while undented. */
    @Nullable
    public double[] hull(double[] base) {
        float[] fld = crushField();
        if (fld == null) return null;
        if (hull == null || hullFrom != base || hullVersion != version) {
            CrushFrame f = frame();
            float[] m = new float[3];
            double[] out = new double[base.length];
            for (int k = 0; k + 2 < base.length; k += 3) {
                // The lattice's axes are the model's (-z, x, y).
                f.move(fld, -base[k + 2], base[k], base[k + 1], m);
                out[k] = base[k] + m[1];
                out[k + 1] = base[k + 1] + m[2];
                out[k + 2] = base[k + 2] - m[0];
            }
            hull = out;
            hullFrom = base;
            hullVersion = version;
        }
        return hull;
    }

    // ===== the fuel tank =====

    /**
     * The fuel tank's box. A layout that places none gets one under the body's rear, or its front
     * with tankFront, as long as the capacity needs, at most a third of the body.
     */
    public VehicleLayout.Box tankBox() {
        VehicleLayout l = truck.layout();
        if (l.tank != null) return l.tank;
        if (tank == null || tankFor != l) {
            double length = Math.min((l.front - l.rear) / 3,
                    Math.max(0.3, truck.spec().tank / 1000.0 / (TANK_HEIGHT * TANK_WIDTH)));
            double f0 = l.tankFront ? l.front - 0.1 - length : l.rear + 0.1;
            double y0 = truck.spec().radius * 0.6;
            tank = new VehicleLayout.Box(f0, f0 + length, -TANK_WIDTH / 2, TANK_WIDTH / 2, y0, y0 + TANK_HEIGHT);
            tankFor = l;
        }
        return tank;
    }

    public List<TankHole> tankHoles() {
        return Collections.unmodifiableList(tankHoles);
    }

    /** How fast fuel leaves the hole (m/s), from the fuel standing above it; 0 when none does. */
    public double jetSpeed(TankHole h) {
        int capacity = truck.tank();
        if (truck.spec().electric || capacity <= 0) return 0;
        VehicleLayout.Box b = tankBox();
        double surface = b.y0() + Math.min(1, truck.fuel() / (double) capacity) * (b.y1() - b.y0());
        double head = surface - h.y();
        return head > 0 ? Math.sqrt(2 * 9.81 * head) : 0;
    }

    // ===== repair =====

    /** The body job's own part: body, engine, zones, dents and tank made good. */
    private void mendBody() {
        body = 1;
        engine = 1;
        java.util.Arrays.fill(zones, 1f);
        tankHoles.clear();
        leaked = 0;
        undent();
    }

    /** Mends everything: parts back on, tyres, glass, body, engine, dents and tank. */
    public void repair() {
        java.util.Arrays.fill(lost, false);
        java.util.Arrays.fill(tyres, 1f);
        java.util.Arrays.fill(glass, 1f);
        mendBody();
        if (server() != null) {
            if (truck.holes().clear()) truck.holesChanged();
            if (!truck.stuck().all().isEmpty()) {
                truck.stuck().dropAll(truck);
                truck.stuckChanged();
            }
        }
        changed();
    }

    private void undent() {
        boolean had = moved != null || solving != null || !dents.isEmpty();
        moved = null;
        dents.clear();
        solving = null;
        if (had) {
            version++;
            crushed();
        }
    }

    /** The jobs left, in the order to do them: the body, then parts, tyres and glass. */
    public List<Mend> toMend() {
        List<Mend> out = new ArrayList<>();
        // The body first: a part refitted to a zone still worn past SHED is shed again.
        if (body < 1 || engine < 1 || minZone() < 1 || moved != null || !tankHoles.isEmpty())
            out.add(new Mend(0, Job.BODY));
        for (Part p : Part.values()) if (lost[p.ordinal()] && has(p)) out.add(new Mend(p.ordinal(), Job.ATTACH));
        // Tyres of the four named corners only.
        for (int i = 0; i < Math.min(4, truck.spec().wheels); i++)
            if (!lost[i] && tyres[i] < 1) out.add(new Mend(i, Job.TYRE));
        for (Pane p : Pane.values()) if (glass[p.ordinal()] < 1) out.add(new Mend(p.ordinal(), Job.GLASS));
        return out;
    }

    private float minZone() {
        float m = 1;
        for (float z : zones) m = Math.min(m, z);
        return m;
    }

    /** How much the job has to put right, 0 to 1. */
    public float worth(Mend m) {
        return switch (m.job()) {
            case ATTACH -> 1f;
            case TYRE -> 1f - tyre(m.index());
            case GLASS -> 1f - glass[m.index()];
            case BODY -> 1f - Math.min(Math.min(body, engine), minZone());
        };
    }

    /** Does one job. */
    public void mend(Mend m) {
        switch (m.job()) {
            case ATTACH -> {
                lost[m.index()] = false;
                // A part refitted is a sound one.
                if (m.index() < 4) tyres[m.index()] = 1;
            }
            case TYRE -> tyres[m.index()] = 1;
            case GLASS -> glass[m.index()] = 1;
            case BODY -> {
                mendBody();
                // The metal is made good: its holes go, the projectiles in it drop.
                if (server() != null) {
                    if (truck.holes().removeKind(VehicleHull.BODY)) truck.holesChanged();
                    int before = truck.stuck().all().size();
                    truck.stuck().dropFrom(truck, VehicleHull.BODY);
                    if (truck.stuck().all().size() != before) truck.stuckChanged();
                }
            }
        }
        changed();
    }

    // ===== physics =====

    /** Sets the physics from the damage: engine power, coolant leak, steering pull and lost wheels. */
    public void applyTo(VehiclePhysics physics) {
        VehicleSpec spec = truck.spec();
        physics.drivetrain.powerScale = engine <= 0 || wrecked() ? 0 : ENGINE_LEAST + (1 - ENGINE_LEAST) * engine;
        float cooling = zones[(truck.layout().engineRear ? Zone.REAR : Zone.FRONT).ordinal()];
        physics.drivetrain.coolantLeak = spec.electric ? 0 : Math.max(0, Math.min(1, (COOLANT_FROM - cooling) / COOLANT_FROM));
        // A worn front corner pulls the steering its way; negative steer is to the left.
        physics.steerPull = STEER_PULL * (zone(Zone.FRONT_LEFT) - zone(Zone.FRONT_RIGHT));
        for (int i = 0; i < Math.min(4, spec.wheels); i++) {
            if (!lost[i]) continue;
            physics.tyreRadius[i] = spec.wheelRadius[i] * HUB_SHARE;
            physics.tyreGrip[i] = HUB_GRIP;
            physics.tyreRolling[i] = HUB_ROLLING;
        }
    }

    // ===== persistence =====

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putFloat("Body", body);
        t.putFloat("Engine", engine);
        t.put("Zones", floats(zones));
        t.put("Tyres", floats(tyres));
        t.put("Glass", floats(glass));
        int bits = 0;
        for (int i = 0; i < lost.length; i++) if (lost[i]) bits |= 1 << i;
        t.putInt("Lost", bits);
        ListTag holes = new ListTag();
        for (TankHole h : tankHoles) {
            CompoundTag c = new CompoundTag();
            c.putDouble("F", h.f());
            c.putDouble("R", h.r());
            c.putDouble("Y", h.y());
            c.putDouble("NF", h.nf());
            c.putDouble("NR", h.nr());
            c.putDouble("NY", h.ny());
            holes.add(c);
        }
        t.put("TankHoles", holes);
        t.putDouble("Leaked", leaked);
        return t;
    }

    /** Takes the state from a tag; keys it lacks read as sound, so an empty tag is an intact truck. */
    public void load(CompoundTag t) {
        body = t.contains("Body") ? clamp(t.getFloat("Body")) : 1;
        engine = t.contains("Engine") ? clamp(t.getFloat("Engine")) : 1;
        floats(t, "Zones", zones);
        floats(t, "Tyres", tyres);
        floats(t, "Glass", glass);
        int bits = t.getInt("Lost");
        for (int i = 0; i < lost.length; i++) lost[i] = (bits >> i & 1) != 0;
        tankHoles.clear();
        ListTag holes = t.getList("TankHoles", Tag.TAG_COMPOUND);
        for (int i = 0; i < holes.size(); i++) {
            CompoundTag c = holes.getCompound(i);
            tankHoles.add(new TankHole(c.getDouble("F"), c.getDouble("R"), c.getDouble("Y"),
                    c.getDouble("NF"), c.getDouble("NR"), c.getDouble("NY")));
        }
        leaked = t.getDouble("Leaked");
    }

    private static ListTag floats(float[] a) {
        ListTag l = new ListTag();
        for (float f : a) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Reads a float list into {@code into}; entries it lacks read as 1. */
    private static void floats(CompoundTag t, String key, float[] into) {
        ListTag l = t.getList(key, Tag.TAG_FLOAT);
        for (int i = 0; i < into.length; i++) into[i] = i < l.size() ? clamp(l.getFloat(i)) : 1f;
    }

    public CompoundTag saveCrush() {
        CompoundTag t = new CompoundTag();
        t.putInt("Version", version);
        if (moved != null) {
            int[] bits = new int[moved.length];
            for (int i = 0; i < bits.length; i++) bits[i] = Float.floatToIntBits(moved[i]);
            t.putIntArray("Moved", bits);
        }
        return t;
    }

    /** Takes the dents from a tag; one made for another lattice is dropped when the frame is next built. */
    public void loadCrush(CompoundTag t) {
        version = t.getInt("Version");
        int[] bits = t.contains("Moved") ? t.getIntArray("Moved") : null;
        if (bits == null || bits.length == 0) {
            moved = null;
        } else {
            moved = new float[bits.length];
            for (int i = 0; i < bits.length; i++) moved[i] = Float.intBitsToFloat(bits[i]);
        }
        field = null;
        boxes = null;
        hull = null;
    }

    /** The body's health as a whole percentage, as the dev logs print it ("body 87 %"). */
    @Override
    public String toString() {
        return String.valueOf(Math.round(body * 100));
    }

    // ===== the dev command and the API =====

    /**
     * Sets one health share: {@code kind} is body, zone, tyre or glass, {@code index} the zone,
     * wheel or pane (0 for the body).
     */
    public void set(String kind, int index, float share) {
        float v = clamp(share);
        switch (kind) {
            case "body" -> bodyTo(v);
            case "zone" -> zones[index] = v;
            case "tyre" -> tyreTo(index, v);
            case "glass" -> glassTo(index, v);
            default -> throw new IllegalArgumentException("damage kind " + kind + ": body, zone, tyre or glass");
        }
        changed();
    }
}
