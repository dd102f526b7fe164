/*
 * Runs a drivable truck as a world entity whose visible and mechanical state lives in synced
 * entity data, so every client renders the same paint, openings, lamps, damage and stuck
 * projectiles. Loading writes each saved key into that synced data and then snaps the animated
 * opening angles to match. Saving reads the same getters back, so the two methods must change
 * together key by key. Damage, crush marks, stuck projectiles and holes live in helper objects
 * that are mirrored into synced compound tags after loading. Hitbox parts hand interaction and
 * damage to the truck, and the physics object, when present, takes tyre and hull state from the
 * damage model.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The physics field may be null, and the methods below that touch it either do nothing or fall
 * back to values kept from the last load.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity,
        SeatedRiderHost {
    // The vehicle type's id.
    private static final EntityDataAccessor<String> TYPE = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.STRING);

    // Main and second paint colour.
    private static final EntityDataAccessor<Integer> PAINT = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);

    /**
     * Starts with the same default as PAINT; a save without Paint2 also copies the main paint into
     * it.
     */
    private static final EntityDataAccessor<Integer> PAINT2 = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);

    // How worn the body is.
    private static final EntityDataAccessor<Float> WEAR = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.FLOAT);

    // Whether the hood and tailgate are up.
    private static final EntityDataAccessor<Boolean> HOOD = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TAILGATE = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    // Whether each door is open.
    private static final EntityDataAccessor<Boolean> DOOR_L = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Read and written through doorOpen and setDoorOpen, where true selects this right door and
     * false the left, as the load and save code pair DoorRightOpen with true.
     */
    private static final EntityDataAccessor<Boolean> DOOR_R = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Always written as FillerOpen on save, unlike the charger flap, which is written only when
     * open.
     */
    private static final EntityDataAccessor<Boolean> FILLER = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    // The charging-port flap.
    private static final EntityDataAccessor<Boolean> CHARGER = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** The openings the layout declares, one bit each. */
    private static final EntityDataAccessor<Byte> OPENINGS = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /** Fuel in the tank, in litres. */
    private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CHARGING = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BATTERY = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<CompoundTag> STORED = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** The damage state, synced so every client sees it. */
    private static final EntityDataAccessor<CompoundTag> DAMAGE = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Starts with its low sixteen bits set (0xFFFF).
     */
    private static final EntityDataAccessor<Integer> DOOR_SWING = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.INT);
    /**
     * Starts as -1L, every bit set; loading multiplies each layout opening's angle by
     * partSwing(i).
     */
    private static final EntityDataAccessor<Long> PART_SWING = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.LONG);
    /** The crushed body parts. */
    private static final EntityDataAccessor<CompoundTag> CRUSH = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Projectiles stuck in the body. */
    private static final EntityDataAccessor<CompoundTag> STUCK = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Bullet holes in the body. */
    private static final EntityDataAccessor<CompoundTag> HOLES = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Lights, packed: bit 0 headlights, bit 1 high beam, bits 4 and 5 turn signal, bit 6 hazard,
     *  bit 7 beacons. */
    private static final EntityDataAccessor<Byte> LAMPS = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The siren mode. */
    private static final EntityDataAccessor<Byte> SIREN = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> AIR_HORN = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Starts false; the saved Ghost key feeds ghostWish, not this flag.
     */
    private static final EntityDataAccessor<Boolean> GHOST = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** The wiper mode, 0 to 3. */
    private static final EntityDataAccessor<Byte> WIPER = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** Where the key is, as a CabStowage.KeySpot ordinal. */
    private static final EntityDataAccessor<Byte> KEY = SynchedEntityData.defineId(
            PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /** Opening angles of the body parts, current and previous tick. */
    private float hood;
    /**
     * The previous-tick copies let rendering blend between ticks; loading sets each pair equal so
     * nothing animates on the first frame.
     */
    private float hoodO;
    private float tailgate;
    private float tailgateO;
    private float doorL;
    /**
     * May be null; coolantTemp, wreck, tyres and the save code all check it before use.
     */
    private VehiclePhysics physics;

    /** The hitbox parts. */
    private final Part[] parts;

    /**
     * Built with this truck as its owner; after loading, its damage and crush state is copied into
     * DAMAGE and CRUSH.
     */
    private final VehicleDamage damage = new VehicleDamage(this);

    /** Projectiles sticking out of the body. */
    private final StuckProjectiles stuck = new StuckProjectiles();

    /** The index of the stuck projectile the player looks at, or -1: the nearest one whose outer
     *  end lies close to the view ray, not farther than reach or the body part looked at. */
    int stuckLookedAt(Player player) {
        // The look vector from getViewVector is unit length, so the dot product below gives
        // distance along the ray.
        Vec3 eye = viewEye(player);
        Vec3 look = player.getViewVector(1.0F);
        VehicleLayout.Pick pick = pick(player);
        // The reach limit is 4.5 or the picked part's distance plus 0.6, whichever is smaller, so
        // projectiles behind the body the ray hits are skipped: a part picked at 2.0 gives a limit
        // of 2.6, which rejects one at t = 3.0.
        double limit = pick != null ? Math.min(4.5, pick.distance() + 0.6) : 4.5;
        int best = -1;
        double bestT = Double.POSITIVE_INFINITY;
        List<StuckProjectiles.Stuck> all = stuck.all();
        for (int i = 0; i < all.size(); i++) {
            StuckProjectiles.Stuck s = all.get(i);
            Vec3 in = s.world(this);
            // Tests the outer end, stepped 0.3 back along the projectile's direction from its
            // embedded point, since that is the end a player aims at.
            Vec3 out = in.subtract(direction(s).scale(0.3));
            Vec3 rel = out.subtract(eye);
            double t = rel.dot(look);
            // Keeps hits ahead of the eye and within the limit whose distance from the ray is
            // under 0.28, preferring the smallest t; on equal t the lower index wins.
            if (!(t < 0.0) && !(t > limit) && rel.subtract(look.scale(t)).length() < 0.28 && t < bestT) {
                bestT = t;
                best = i;
            }
        }
        return best;
    }

    /** The world direction of a stuck projectile, turned with the hinged part it sits in. */
    Vec3 direction(StuckProjectiles.Stuck s) {
        Vector3d v = new Vector3d(s.dx(), s.dy(), s.dz());
        // Projectiles in a hinged part, such as an open door, turn with that hinge; with no hinge
        // for the bone the local vector is used as stored.
        VehicleHull.Hinge h = VehicleHull.hinge(this, s.bone());
        if (h != null) {
            h.turn(v);
        }
        // Passes the local axes to point in the order -z, x, y; subtracting position() from the
        // resulting world point leaves an offset from the truck's origin, which serves as the
        // direction.
        return point(-v.z, v.x, v.y).subtract(position());
    }

    /** Pulls out the projectile the player looks at and hands its item over, or drops it. */
    private void pullOut(Player player) {
        // With nothing looked at the index is -1, and the null check below ends the call when
        // remove yields nothing.
        int i = stuckLookedAt(player);
        StuckProjectiles.Stuck s = stuck.remove(i);
        if (s == null) {
            return;
        }
        // Resyncs the STUCK data right after removal so clients stop drawing the projectile.
        stuckChanged();
        // An empty item gives nothing; otherwise a copy goes to the inventory, and when the
        // inventory cannot take it, another copy is dropped at the player.
        if (!s.item().isEmpty() && !player.getInventory().add(s.item().copy())) {
            player.drop(s.item().copy(), false);
        }
        // The removed entry still knows its place, so the pickup sound plays where the projectile
        // sat.
        Vec3 at = s.world(this);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4F, 1.4F);
    }

    public double coolantTemp() {
        // The fallback of 20.0 matches the Coolant default used when loading.
        return physics != null ? physics.drivetrain.coolant : 20.0;
    }

    /** Stops the engine of a wrecked truck. */
    void wreck() {
        if (physics != null) {
            // Only clears the running flag; without physics the call does nothing.
            physics.drivetrain.running = false;
        }
    }

    private void tyres() {
        if (physics == null) {
            return;
        }
        // Order matters: flat tyres go to physics first, then the damage model applies its state,
        // and last the hull value is derived from the type's base hull.
        physics.tyres(damage.flats());
        damage.applyTo(physics);
        physics.hull = damage.hull(spec().hull);
    }

    public boolean isPickable() {
        // Stays pickable until the entity is removed.
        return !isRemoved();
    }

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        // Returns the shared array itself, not a copy, so callers see the same Part objects the
        // truck resizes.
        return parts;
    }

    /** A cube around the body, reaching at least 2.9 out and past the front and rear ends. */
    @Override
    public AABB getBoundingBoxForCulling() {
        Vec3 c = point(0, 0, 1.1);
        VehicleLayout l = layout();
        // The half extent covers the longer end plus 0.5 but never less than 2.9: front 3.2 and
        // rear -2.8 give 3.7, while front 2.0 and rear -2.1 give 2.6, raised to 2.9.
        double half = Math.max(2.9, Math.max(Math.abs(l.front), Math.abs(l.rear)) + 0.5);
        return new AABB(c.x - half, c.y - half, c.z - half, c.x + half, c.y + half, c.z + half);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE, "");
        // These paint and wear defaults match the fallbacks used when loading, so a fresh truck
        // and one loaded from a save without these keys look alike.
        builder.define(PAINT, 0x7B1E1A);
        builder.define(PAINT2, 0x7B1E1A);
        builder.define(WEAR, 0.45f);
        builder.define(HOOD, false);
        builder.define(TAILGATE, false);
        builder.define(DOOR_L, false);
        builder.define(DOOR_R, false);
        builder.define(FILLER, false);
        builder.define(CHARGER, false);
        builder.define(OPENINGS, (byte) 0);
        builder.define(LEAVE_SHUT, (byte) 0);
        builder.define(BAILING, (byte) 0);
        builder.define(FUEL, 0);
        builder.define(CHARGING, 0f);
        builder.define(BATTERY, 0f);
        builder.define(STORED, new CompoundTag());
        builder.define(DAMAGE, new CompoundTag());
        builder.define(CRUSH, new CompoundTag());
        builder.define(DOOR_SWING, 0xFFFF);
        builder.define(PART_SWING, -1L);
        builder.define(STUCK, new CompoundTag());
        builder.define(HOLES, new CompoundTag());
        builder.define(LAMPS, (byte) 0);
        builder.define(SIREN, (byte) 0);
        builder.define(AIR_HORN, false);
        builder.define(GHOST, false);
        builder.define(WIPER, (byte) 0);
        // The key starts in the ignition, the same spot loading falls back to for a missing or
        // unknown Key name.
        builder.define(KEY, (byte) CabStowage.KeySpot.IGNITION.ordinal());
        builder.define(STOWAGE, (byte) 0);
        builder.define(WHEEL, false);
        builder.define(KEY_HAND, (byte) 0);
        builder.define(SEATS, new CompoundTag());
        builder.define(RADIO, new CompoundTag());
        builder.define(ACCESS, new CompoundTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without a VehicleType key, the type set before loading stays as it is.
        if (tag.contains("VehicleType")) {
            String id = tag.getString("VehicleType");
            VehicleType t = VehicleType.byId(ResourceLocation.tryParse(id));
            if (t != null) {
                setVehicleType(t);
            } else {
                // The type is not loaded: keep its id so it is saved back unchanged.
                missingType = id;
                Vettura.LOGGER.warn("Vehicle {} at {}: its type {} is not loaded (a vehicle pack "
                        + "missing?)", getUUID(), blockPosition(), id);
            }
        }
        // An absent Ghost key reads as false.
        ghostWish = tag.getBoolean("Ghost");
        int main = tag.contains("Paint") ? tag.getInt("Paint") : 0x7B1E1A;
        // Without a second paint, both paints take the main one.
        setPaint(main, tag.contains("Paint2") ? tag.getInt("Paint2") : main);
        setWear(tag.contains("Wear") ? tag.getFloat("Wear") : 0.45f);
        setHoodOpen(tag.getBoolean("HoodOpen"));
        setTailgateOpen(tag.getBoolean("TailgateOpen"));
        setDoorOpen(false, tag.getBoolean("DoorLeftOpen"));
        setDoorOpen(true, tag.getBoolean("DoorRightOpen"));
        setFillerOpen(tag.getBoolean("FillerOpen"));
        setChargerOpen(tag.getBoolean("ChargerOpen"));
        // The openings byte is stored raw; save writes openBits into the same key.
        entityData.set(OPENINGS, tag.getByte("Openings"));
        // An electric type loads its charge, any other its fuel; a hybrid loads both.
        if (electric() && tag.contains("Charge")) {
            setCharge(tag.getDouble("Charge"));
        } else {
            setFuel(tag.getInt("Fuel"));
        }
        if (hybrid() && tag.contains("Charge")) {
            setCharge(tag.getDouble("Charge"));
        }
        if (hybrid() && tag.contains("HybridMode")) {
            // Held in savedMode, which save writes back while no physics exists.
            savedMode = tag.getByte("HybridMode");
        }
        // Turn signal sign picks the bit: negative gives 16, positive 32. Headlights with a
        // negative signal and hazard pack to 1 | 16 | 64 = 81.
        entityData.set(LAMPS, (byte) ((tag.getBoolean("Headlights") ? 1 : 0)
                | (tag.getBoolean("HighBeam") ? 2 : 0)
                | (tag.getByte("TurnSignal") < 0 ? 16 : tag.getByte("TurnSignal") > 0 ? 32 : 0)
                | (tag.getBoolean("Hazard") ? 64 : 0)
                | (tag.getBoolean("Beacons") ? 128 : 0)));
        entityData.set(SIREN, tag.getByte("Siren"));
        if (tag.contains("Radio")) {
            // The radio state is rebuilt against the current game time.
            entityData.set(RADIO, VehicleRadio.loaded(tag.getCompound("Radio"), level().getGameTime()));
        }
        if (tag.contains("Access")) {
            // Copied so the synced value does not share a tag with the one being loaded.
            entityData.set(ACCESS, tag.getCompound("Access").copy());
        }
        // floorMod keeps the mode within 0 to 3 even for bad input: -1 becomes 3 and 5 becomes 1.
        entityData.set(WIPER, (byte) Math.floorMod(tag.getByte("Wipers"), 4));
        var spot = tag.contains("Key") ? CabStowage.KeySpot.byName(tag.getString("Key")) : null;
        setKeySpot(spot != null ? spot : CabStowage.KeySpot.IGNITION);
        entityData.set(STOWAGE, tag.getByte("Stowage"));
        // Each rider's seat index, kept until the riders are back.
        var seats = tag.getList("Seats", 10);
        for (int i = 0; i < seats.size(); i++) {
            CompoundTag seat = seats.getCompound(i);
            int index = seat.getInt("Seat");
            if (index >= 0 && seat.hasUUID("Rider")) {
                savedSeats.put(index, seat.getUUID("Rider"));
            }
        }
        loadStorage(tag);
        // Each helper loads its part of the tag and then saves it straight back into synced data,
        // so clients receive the state as the helper holds it.
        damage.load(tag.getCompound("Damage"));
        entityData.set(DAMAGE, damage.save());
        damage.loadCrush(tag.getCompound("Crush"));
        entityData.set(CRUSH, damage.saveCrush());
        stuck.load(tag.getCompound("Stuck"));
        entityData.set(STUCK, stuck.save());
        holes.load(tag.getCompound("Holes"));
        entityData.set(HOLES, holes.save());
        // Snap, not interpolate: a freshly loaded truck must not swing open from shut.
        hood = hoodO = hoodOpen() ? 58f : 0f;
        tailgate = tailgateO = tailgateOpen() ? 90f : 0f;
        // Doors snap to the layout's door angle rather than a fixed one.
        doorL = doorLO = doorOpen(false) ? layout().doorAngle : 0f;
        doorR = doorRO = doorOpen(true) ? layout().doorAngle : 0f;
        filler = fillerO = fillerOpen() ? 80f : 0f;
        charger = chargerO = chargerOpen() ? 80f : 0f;
        for (int i = 0; i < layout().openings.size(); i++) {
            // Each layout opening snaps to its angle's magnitude times partSwing(i), so the sign
            // of the layout angle is dropped here.
            part[i] = partO[i] = partOpen(i) ? Math.abs(layout().openings.get(i).angle()) * partSwing(i) : 0f;
        }
        visorL = visorLO = compartmentOpen(CabStowage.Compartment.VISOR_L) ? 80f : 0f;
        visorR = visorRO = compartmentOpen(CabStowage.Compartment.VISOR_R) ? 80f : 0f;
        glovebox = gloveboxO = compartmentOpen(CabStowage.Compartment.GLOVEBOX) ? 75f : 0f;
        ashtray = ashtrayO = compartmentOpen(CabStowage.Compartment.ASHTRAY) ? 1f : 0f;
        // The saved gear is clamped to -1 through 5, so a stored 9 loads as 5.
        savedGear = Mth.clamp(tag.getInt("Gear"), -1, 5);
        savedFour = tag.getBoolean("FourWheel");
        savedLow = tag.getBoolean("LowRange");
        savedCoolant = tag.contains("Coolant") ? tag.getFloat("Coolant") : 20f;
        fuelBurnt = tag.getDouble("FuelBurnt");
        ListTag q = tag.getList("Orientation", 5); // 5 = float
        // Only a list of exactly four floats is used; any other size leaves the orientation as it
        // was.
        if (q.size() == 4) {
            orient.set(q.getFloat(0), q.getFloat(1), q.getFloat(2), q.getFloat(3));
            // A squared length of 0.5 or less marks a degenerate quaternion, for example all
            // zeros, which is neither normalized nor marked oriented.
            oriented = orient.lengthSquared() > 0.5;
            if (oriented) {
                orient.normalize();
            }
            orientO.set(orient); // no turn from identity on the first frame
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // A type that was not loaded keeps its saved id, so saving does not lose the vehicle's
        // type.
        tag.putString("VehicleType", missingType != null ? missingType : vehicleType.id.toString());
        tag.putInt("Paint", paint());
        if (ghostWish) {
            // Only when set: absent means off.
            tag.putBoolean("Ghost", true);
        }
        // Always written, even when equal to the main paint.
        tag.putInt("Paint2", secondPaint());
        tag.putFloat("Wear", wear());
        tag.putBoolean("HoodOpen", hoodOpen());
        tag.putBoolean("TailgateOpen", tailgateOpen());
        tag.putBoolean("DoorLeftOpen", doorOpen(false));
        tag.putBoolean("DoorRightOpen", doorOpen(true));
        tag.putBoolean("FillerOpen", fillerOpen());
        if (chargerOpen()) {
            // Only when set, like Ghost: an absent flap reads as shut.
            tag.putBoolean("ChargerOpen", true);
        }
        tag.putByte("Openings", (byte) openBits());
        // An electric type stores its charge cut to an int here, and the exact value goes under
        // Charge below.
        tag.putInt("Fuel", electric() ? (int) charge : tank.getFluidAmount()); // Fuel IS the charge on an EV
        if (electric() || hybrid()) {
            tag.putDouble("Charge", charge);
        }
        if (hybrid()) {
            // Uses the live drivetrain mode when physics exists, otherwise the mode kept from
            // loading.
            tag.putByte("HybridMode", (byte) (physics != null ? physics.drivetrain.mode : savedMode));
        }
        tag.putBoolean("Headlights", headlights());
        // Reads bit 1 of the lamp byte directly, the same bit loading sets from HighBeam.
        tag.putBoolean("HighBeam", (lamps() & 2) != 0);
        // Stored signed; loading turns a negative value into bit 4 and a positive one into bit 5.
        tag.putByte("TurnSignal", (byte) turnSignal());
        tag.putBoolean("Hazard", hazard());
        tag.putBoolean("Beacons", beacons());
        tag.putByte("Siren", entityData.get(SIREN));
        // An empty radio tag is left out, and loading skips the key when absent.
        if (!radioTag().isEmpty()) {
            tag.put("Radio", radioTag().copy());
        }
        if (!accessTag().isEmpty()) {
            // Only when set.
            tag.put("Access", accessTag().copy());
        }
        tag.putByte("Wipers", (byte) wiperMode());
        // Stored by enum name, which loading resolves through byName.
        tag.putString("Key", keySpot().name());
        tag.putByte("Stowage", entityData.get(STOWAGE));
        ListTag seats = new ListTag();
        for (Entity p : getPassengers()) {
            int index = seatOf(p);
            // Passengers without a seat index are skipped, matching loading, which ignores
            // negative indexes.
            if (index < 0) {
                continue;
            }
            CompoundTag seat = new CompoundTag();
            seat.putInt("Seat", index);
            seat.putUUID("Rider", p.getUUID());
            seats.add(seat);
        }
        // With no seated riders the Seats key is left out; loading then reads an empty list.
        if (!seats.isEmpty()) {
            tag.put("Seats", seats);
        }
        ListTag stored = saveStorage();
        // A known type always writes Storage; with a missing type an empty list is left out.
        if (!stored.isEmpty() || missingType == null) {
            tag.put("Storage", stored);
        }
        tag.put("Damage", damage.save());
        tag.put("Crush", damage.saveCrush());
        tag.put("Stuck", stuck.save());
        // Holes are written only when there are any; loading reads an absent key as an empty
        // compound.
        if (!holes.all().isEmpty()) {
            tag.put("Holes", holes.save());
        }
        // The full orientation is saved, not only the yaw.
        Quaterniond q = orient();
        // Written in x, y, z, w order, the same order loading passes to orient.set.
        tag.put("Orientation", newFloatList(new float[]{(float) q.x, (float) q.y, (float) q.z, (float) q.w}));
        // Loading clamps this value back into -1 through 5.
        tag.putInt("Gear", gear());
        tag.putBoolean("FourWheel", fourWheel());
        tag.putBoolean("LowRange", lowRange());
        // Uses the live coolant when physics exists, otherwise the value kept from loading.
        tag.putFloat("Coolant", physics != null ? (float) physics.drivetrain.coolant : savedCoolant);
        tag.putDouble("FuelBurnt", fuelBurnt);
    }

    /** One hitbox of the truck: a named box that hands interaction and damage to the truck. */
    public static final class Part extends PartEntity<PickupTruckEntity> {
        private final String name;
        /**
         * Replaced by resize rather than fixed at construction.
         */
        private EntityDimensions size;
        /** How far along the truck's length this part sits. */
        double forward;

        Part(PickupTruckEntity parent, String name, float width, float height, double forward) {
            super(parent);
            this.name = name;
            // Goes through resize so construction and later resizing set size and place the same
            // way.
            resize(width, height, forward);
        }

        /** Sets the box's size and its place along the truck. */
        void resize(float width, float height, double forward) {
            size = EntityDimensions.scalable(width, height);
            this.forward = forward;
            // Must follow the size change so the part's bounding box picks up the new dimensions.
            refreshDimensions();
        }

        public String partName() {
            return name;
        }

        @Override
        public EntityType<?> getType() {
            // All parts share one hitbox entity type, whatever their name.
            return VetturaEntities.VEHICLE_HITBOX.get();
        }

        @Override
        public net.minecraft.network.chat.Component getName() {
            return getParent().getName(); // named after the truck
        }

        @Override
        public boolean couldAcceptPassenger() {
            // No rider can board a part directly.
            return false;
        }

        @Override
        public EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
            // Every pose gets the same box.
            return size;
        }

        @Override
        public InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
            return getParent().interactPart(player, hand); // redirects to the truck
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // The part's own invulnerability is checked first, and only then does the truck decide
            // whether the hit counts.
            return !isInvulnerableTo(source) && getParent().hurtFrom(source, amount);
        }

        @Override
        public boolean isPickable() {
            // Always pickable, unlike the truck, which stops once removed.
            return true;
        }

        /** Matches this part and the truck it belongs to. */
        @Override
        public boolean is(Entity entity) {
            // Matching the parent too lets a check against the truck accept a hit on any of its
            // parts.
            return this == entity || getParent() == entity;
        }

        @Override
        public boolean shouldBeSaved() {
            return false; // the truck saves itself; parts are not saved
        }

        @Override
        protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {}

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {}
    }
}
