/*
 * Runs a drivable vehicle entity, split into server-side control and client-visible animation.
 * Each tick it eases the opening angles of the doors, hood, tailgate, fuel and charge flaps,
 * layout openings and cab stowage toward targets read from synced entity data, then on the server
 * runs radio, ghost, damage, seat and exit housekeeping before driving, placing parts and carrying
 * riders. Cab controls arrive as numbered actions in lampSwitch, which edits the synced lamp bit
 * set, siren, air horn, wiper and key-hand values. Renderers read these back through lamps(),
 * turnLit, beaconLit and the angle getters, each interpolating a value with its last-tick copy by
 * partialTick. The key moves between inventory and ignition through giveKey and insertKey, and its
 * hand animation is counted in stowageTick and placed by keyAt.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.registry.VetturaSounds;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.seat.SeatPose;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity,
        SeatedRiderHost {

    /**
     * The charge rate in kW, set on the server in tick() and synced so clients can show it.
     */
    private static final EntityDataAccessor<Float> CHARGING =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The lamp bit set: 1 headlights, 2 high beam, 4 brake, 8 horn, 0x10 left signal, 0x20 right
     * signal, 0x40 hazard, 0x80 beacons, as read by the accessors below.
     */
    private static final EntityDataAccessor<Byte> LAMPS =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The siren: 0 off, 1..n the type's tones. */
    private static final EntityDataAccessor<Byte> SIREN =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The air horn. */
    private static final EntityDataAccessor<Boolean> AIR_HORN =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** The wiper mode, 0 (off) to 3. */
    private static final EntityDataAccessor<Byte> WIPER =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The stowage flaps, as a bit set. */
    private static final EntityDataAccessor<Byte> STOWAGE =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** The hand at the ignition: 0 = none, 1 = key in, 2 = key out. Synced, so every client sees the hand. */
    private static final EntityDataAccessor<Byte> KEY_HAND =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /**
     * The radio's state as a compound tag, read and replaced whole through radioTag and
     * setRadioTag.
     */
    private static final EntityDataAccessor<net.minecraft.nbt.CompoundTag> RADIO =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);

    // The parts' eased opening angles, with last tick's values for interpolation.
    private float hood, hoodO;
    private float tailgate, tailgateO;
    private float doorL, doorLO;
    private float doorR, doorRO;
    private float filler, fillerO;
    private float charger, chargerO;
    /** The angles of the layout's other openings. */
    private final float[] part = new float[8], partO = new float[8];
    /** The cab stowage: the sun visors flip down to 80°, the glovebox lid drops to 75°, the ashtray slides
     *  out. */
    private float visorL, visorLO, visorR, visorRO;
    private float glovebox, gloveboxO;
    private float ashtray, ashtrayO;
    /** The ignition key's eased turn. */
    private float keyTurn, keyTurnO;
    /** The turn-signal stalk's eased turn. */
    private float stalk, stalkO;
    /** The headlight knob's eased turn. */
    private float knob, knobO;
    /** How far the hands are into holding the wheel, 0 to 1. */
    private float wheelHold, wheelHoldO;
    /** The hand's reach for the ignition, 0 to 1. */
    private float keyReach, keyReachO;
    /** Ticks into the current reach; negative when idle. */
    private int keyHandTicks = -1;
    /** Whether the hand was reaching on the last tick. */
    private boolean keyHandWas;
    /** The key travel underway: being put in, or being pulled out. */
    private boolean keyInserting;
    private boolean keyPulling;
    /** The pocket the hand fetches the key from and puts it back into. */
    private static final double[] KEY_POCKET = {-0.27, 0.95, -0.24};

    /** A player to set down at exitSpot once they are off the vehicle. */
    private int exitId = -1;
    /**
     * Only meaningful while exitId is 0 or more; tick() uses it once and then resets exitId.
     */
    private Vec3 exitSpot = Vec3.ZERO;

    /** The vehicle's physics state. */
    private VehiclePhysics physics;
    /** Charge taken in this tick and the last, reported as kW. */
    private int chargeIn;
    /**
     * The intake counted on the previous tick, so that tick() can report the larger of two ticks.
     */
    private int chargeInLast;

    private VehicleType vehicleType;

    /** Whether the beacons were on when last checked, and the tick they came on. */
    private boolean beaconsSeen;
    private int beaconStart;

    /** The driver's ghost toggle, and a debug switch that forces the brake lamps on. */
    private boolean ghostWish;
    public static boolean devBrake;

    /** Stacks to drop on the next server tick. */
    private final List<ItemStack> storageLeft = new ArrayList<>();

    /**
     * Created with the entity; dead() and the server tick use it for wreck state, ground checks
     * and crushing.
     */
    private final VehicleDamage damage = new VehicleDamage(this);

    /** The ignition key's position now: at the ignition, or easing between the pocket and the ignition
     *  while the hand carries it. */
    private double[] keyAt(float partialTick) {
        // Positions are offsets in the layout's frame; approach is a point 0.07 out from the
        // ignition along keyOut, where the key lines up before sliding in or out.
        double[] k = layout().ignition, out = layout().keyOut();
        // With no travel underway, or before a reach starts, the key sits at the ignition; a fresh
        // array is returned so callers can't alter the layout's array.
        if ((!keyInserting && !keyPulling) || keyHandTicks < 0) return new double[]{k[0], k[1], k[2]};
        // partialTick is added only while the hand is shown, so a frozen count after the hand goes
        // away doesn't jitter between frames.
        double t = keyHandTicks + (keyHand() ? partialTick : 0f);
        double[] approach = {k[0] + out[0] * 0.07, k[1] + out[1] * 0.07, k[2] + out[2] * 0.07};
        if (keyPulling) {
            // Pulling: ticks 0 to 8 the key stays in, 8 to 12 it backs out to approach, 12 to 20
            // it travels to the pocket and then stays there.
            if (t <= 8) return new double[]{k[0], k[1], k[2]};
            if (t <= 12) return lerp(new double[]{k[0], k[1], k[2]}, approach, SeatPose.smooth(
                    (float) ((t - 8) / 4)));
            return lerp(approach, KEY_POCKET, SeatPose.smooth((float) Math.min(1, (t - 12) / 8)));
        }
        // Inserting runs the same path in reverse: pocket to approach over ticks 0 to 8, into the
        // ignition over ticks 8 to 12, at the ignition from 12 on. For example, t = 10 gives
        // smooth(0.5) between approach and ignition.
        if (t >= 12) return new double[]{k[0], k[1], k[2]};
        if (t >= 8) return lerp(approach, new double[]{k[0], k[1], k[2]}, SeatPose.smooth(
                (float) ((t - 8) / 4)));
        return lerp(KEY_POCKET, approach, SeatPose.smooth((float) (t / 8)));
    }

    /**
     * Linear blend of two 3-vectors: w = 0 gives a and w = 1 gives b.
     */
    private static double[] lerp(double[] a, double[] b, double w) {
        return new double[]{a[0] + (b[0] - a[0]) * w, a[1] + (b[1] - a[1]) * w, a[2] + (b[2] - a[2]) * w};
    }

    /** While the hand carries the key, its offset from the ignition; null otherwise. */
    @Nullable
    public float[] keyCarry(float partialTick) {
        // Pulling carries the key from tick 8 on; inserting carries it until it is in, once the reach is
        // halfway.
        boolean carried = keyPulling ? keyHandTicks >= 8
                : keyInserting && !keyInIgnition() && keyReach(partialTick) >= 0.5F;
        // Null also when the hand is gone or no reach has started, so the renderer draws the key
        // at its usual spot.
        if (!carried || !keyHand() || keyHandTicks < 0) return null;
        double[] at = keyAt(partialTick), k = layout().ignition;
        return new float[]{(float) (at[0] - k[0]), (float) (at[1] - k[1]), (float) (at[2] - k[2])};
    }

    public boolean compartmentOpen(CabStowage.Compartment c) {
        // Each compartment owns one bit of the STOWAGE byte, so several flaps can be open at once.
        return (entityData.get(STOWAGE) & c.bit()) != 0;
    }

    /** Open or close one compartment flap. */
    public void setCompartmentOpen(CabStowage.Compartment c, boolean open) {
        // Read-modify-write of the synced byte: other compartments' bits are kept as they are.
        int bits = entityData.get(STOWAGE);
        entityData.set(STOWAGE, (byte) (open ? bits | c.bit() : bits & ~c.bit()));
    }

    /** The sun visor's flip-down angle in degrees. */
    public float visorAngle(boolean right, float partialTick) {
        return right ? Mth.lerp(partialTick, visorRO, visorR) : Mth.lerp(partialTick, visorLO, visorL);
    }

    /** The glovebox lid's angle in degrees. */
    public float gloveboxAngle(float partialTick) {
        return Mth.lerp(partialTick, gloveboxO, glovebox);
    }

    /** How far the ashtray is drawn out, 0 (flush) to 1. */
    public float ashtrayOut(float partialTick) {
        return Mth.lerp(partialTick, ashtrayO, ashtray);
    }

    /** The ignition key's turn in degrees. */
    public float keyTurn(float partialTick) {
        return Mth.lerp(partialTick, keyTurnO, keyTurn);
    }

    /** The turn-signal stalk's angle in degrees. */
    public float stalkTurn(float partialTick) {
        return Mth.lerp(partialTick, stalkO, stalk);
    }

    /** The light knob's angle in degrees. */
    public float knobTurn(float partialTick) {
        return Mth.lerp(partialTick, knobO, knob);
    }

    private void stowageTick() {
        // Last-tick copies are saved before the eased values move, so the getters above
        // interpolate between consecutive ticks.
        visorLO = visorL;
        visorRO = visorR;
        gloveboxO = glovebox;
        ashtrayO = ashtray;
        keyTurnO = keyTurn;
        wheelHoldO = wheelHold;
        // Eases by at most 1/7 per tick, so the grip goes from none to full, or back, in seven
        // ticks.
        wheelHold = wheelHold + Mth.clamp((wheelHeld() ? 1 : 0) - wheelHold, -1f / 7, 1f / 7);
        keyReachO = keyReach;
        // A reach begins when the hand appears: a pull in mode 2, otherwise an insert while the key is out.
        boolean hand = keyHand();
        // Only the tick the hand appears starts a reach; mode 2 means a pull, and an insert is
        // started only if the key is not already in the ignition.
        if (hand && !keyHandWas) {
            keyHandTicks = 0;
            keyPulling = keyHandMode() == 2;
            keyInserting = !keyPulling && !keyInIgnition();
        } else if (hand) keyHandTicks++;
        else if (keyReach <= 0f) keyHandTicks = -1;
        keyHandWas = hand;
        // The reach rises or falls by at most 1/7 per tick, seven ticks end to end; keyCarry
        // starts carrying on an insert once it passes 0.5.
        keyReach = keyReach + Mth.clamp((hand ? 1 : 0) - keyReach, -1f / 7, 1f / 7);
        stalkO = stalk;
        knobO = knob;
        visorL = approach(visorL, compartmentOpen(CabStowage.Compartment.VISOR_L) ? 80f : 0f, 80f);
        visorR = approach(visorR, compartmentOpen(CabStowage.Compartment.VISOR_R) ? 80f : 0f, 80f);
        glovebox = approach(glovebox, compartmentOpen(CabStowage.Compartment.GLOVEBOX) ? 75f : 0f, 75f);
        // The ashtray slides by at most a quarter per tick, so it is fully out in four ticks.
        ashtray = ashtray + Mth.clamp((compartmentOpen(CabStowage.Compartment.ASHTRAY) ? 1 : 0) - ashtray,
                -1f / 4, 1f / 4);
        Drivetrain d = drivetrain();
        // The key turns to -90° at ignition position 2 and to -60° while running or at position 1;
        // with no key or no drivetrain it rests at 0°.
        float key = d == null || !keyInIgnition() ? 0f
                : d.ignition == 2 ? -90f : d.running || d.ignition == 1 ? -60f : 0f;
        // Limited to 20° per tick, so a jump from 0° to -90° takes five ticks.
        keyTurn = keyTurn + Mth.clamp(key - keyTurn, -20f, 20f);
        // The stalk follows the turn signal.
        stalk = stalk + Mth.clamp(turnSignal() * 12f - stalk, -4f, 4f);
        // The knob follows the headlight switch.
        knob = knob + Mth.clamp((headlights() ? 80f : 0f) - knob, -20f, 20f);
    }

    /** Moves the key from the ignition into the player's inventory; returns whether there was room. */
    private boolean giveKey(ServerPlayer player) {
        // On failure the key stays in the ignition and the player gets a hint; the key spot
        // changes only after the item was handed over.
        if (!VehicleKeyItem.give(player, VehicleKeyItem.forVehicle(this))) {
            player.displayClientMessage(Component.translatable("hint.vettura.pickup_t15.key_no_room"), true);
            return false;
        }
        setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        keySound(1.15f);
        return true;
    }

    /** Plays the key sound at the dash, unless the type is keyless. */
    private void keySound(float pitch) {
        var s = vehicleType().keyless ? null : vehicleType().sounds.key();
        // The sound plays at the dash point; a keyless type, or one with no key sound, stays
        // silent.
        if (s != null) cabSound(point(pts().dash()), s.get(), 0.6f, pitch);
    }

    /** The driver leaving the game stops the engine and takes the key along. */
    void leaveGame(ServerPlayer player) {
        // Only the rider in seat 0 stops the engine and takes the key; other riders simply
        // dismount.
        if (seatOf(player) == 0) {
            if (physics != null) physics.drivetrain.running = false;
            if (keyInIgnition()) giveKey(player);
        }
        player.stopRiding();
    }

    /** Takes this vehicle's key from the player and puts it in the ignition. */
    private void insertKey(ServerPlayer player) {
        // Both conditions are needed: a key already in the ignition is not replaced, and nothing
        // happens if the player holds no key for this vehicle.
        if (!keyInIgnition() && VehicleKeyItem.take(player, this)) {
            setKeySpot(CabStowage.KeySpot.IGNITION);
            keySound(1);
        }
    }

    private void cabSound(net.minecraft.world.phys.Vec3 at, net.minecraft.sounds.SoundEvent sound,
                          float volume, float pitch) {
        // A null player plays the sound for everyone nearby, the player who acted included.
        level().playSound(null, at.x, at.y, at.z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    private void toggleCompartment(CabStowage.Compartment c) {
        // Flips the synced bit; the angle itself eases in stowageTick over the following ticks.
        boolean open = !compartmentOpen(c);
        setCompartmentOpen(c, open);
        boolean visor = c == CabStowage.Compartment.VISOR_L || c == CabStowage.Compartment.VISOR_R;
        net.minecraft.world.phys.Vec3 at = switch (c) {
            case VISOR_L -> point(0.30, -0.4, 1.78);
            case VISOR_R -> point(0.30, 0.4, 1.78);
            case GLOVEBOX -> point(0.58, 0.41, 0.9);
            case ASHTRAY -> point(0.58, 0f, 0.81);
        };
        // Visors latch quietly at low pitch; the other flaps sound louder, higher when opening
        // (1.25) than when closing (1.1).
        cabSound(at, VetturaSounds.LATCH.get(), visor ? 0.25f : 0.5f, visor ? 0.8f : open ? 1.25f : 1.1f);
    }

    @Override
    public void tick() {
        super.tick();
        // Server-only housekeeping runs before the angles update, so the rest of the tick sees
        // this tick's radio and ghost state.
        if (!level().isClientSide) VehicleRadio.tick(this);
        // Ghost decisions are looked at every fifth tick.
        if (!level().isClientSide) ghostTick(tickCount % 5 == 0);
        // Last-tick angles are saved in one step before any of them moves.
        hoodO = hood; tailgateO = tailgate; doorLO = doorL; doorRO = doorR; fillerO = filler; chargerO = charger;
        hood = approach(hood, hoodOpen() ? 58f : 0f, 58f);
        tailgate = approach(tailgate, tailgateOpen() ? 90f : 0f, 90f);
        // A door that is gone swings the full span; otherwise as far as doorSwing allows.
        float doorSpan = layout().doorAngle;
        // The target is doorSpan scaled by doorSwing when the door is present, or the full span
        // when it is gone; a closed door eases back to 0.
        doorL = approach(doorL, doorOpen(false) ? doorSpan * (gone(VehicleDamage.Part.DOOR_L) ? 1f : doorSwing(false)) : 0f, doorSpan);
        doorR = approach(doorR, doorOpen(true) ? doorSpan * (gone(VehicleDamage.Part.DOOR_R) ? 1f : doorSwing(true)) : 0f, doorSpan);
        filler = approach(filler, fillerOpen() ? 80f : 0f, 80f);
        charger = approach(charger, chargerOpen() ? 80f : 0f, 80f);
        var openings = layout().openings;
        // Each layout opening eases toward its own span times partSwing, using the absolute angle
        // so the span is positive whichever way the part swings.
        for (int i = 0; i < openings.size(); i++) {
            float span = Math.abs(openings.get(i).angle());
            partO[i] = part[i];
            part[i] = approach(part[i], partOpen(i) ? span * partSwing(i) : 0f, span);
        }
        stowageTick();
        // Stacks queued elsewhere are dropped here on the server and the list cleared, so each is
        // dropped once; empty stacks are skipped.
        if (!level().isClientSide && !storageLeft.isEmpty()) {
            for (ItemStack left : storageLeft) if (!left.isEmpty()) spawnAtLocation(left, 1f);
            storageLeft.clear();
        }
        // Ground damage is checked every ten ticks, crushing every tick.
        if (!level().isClientSide && tickCount % 10 == 0) damage.groundTick();
        if (!level().isClientSide) damage.crushTick();
        if (!level().isClientSide) {
            shutTick();
            leaveTick();
            bailTick();
        }
        // The order matters: part physics, then driving, then part placement and impacts, and
        // riders are carried only after the vehicle has moved.
        if (level() instanceof ServerLevel sl1) partsPhysics(sl1);
        drive();
        placeParts();
        if (!level().isClientSide && physics != null) VehicleImpact.tick(this, physics);
        // Riders are carried after the vehicle has moved.
        carry();
        if (level() instanceof ServerLevel sl) flattenPlants(sl);
        if (!level().isClientSide) {
            // The charge rate takes the larger of this and last tick's intake.
            if (takesCharge()) {
                // Taking the larger of two ticks keeps the reported rate steady when intake
                // arrives every other tick. For example, 40 units gives 10 kW.
                int in = Math.max(chargeIn, chargeInLast);
                chargeInLast = chargeIn;
                chargeIn = 0;
                float kw = in / 4f;
                // The synced value is written only when it moves by more than 0.05 kW, which
                // avoids re-sending near-identical floats every tick.
                if (Math.abs(kw - chargingKw()) > 0.05f) entityData.set(CHARGING, kw);
            }
            long now = level().getGameTime();
            // Set a dismounted player down at the exit spot, if still close by.
            if (exitId >= 0) {
                // The teleport happens only if the player has fully dismounted and is within 8
                // blocks (64 squared) of the spot; either way exitId is cleared, so it is tried
                // once.
                if (level().getEntity(exitId) instanceof ServerPlayer rider && !rider.isPassenger()
                        && rider.distanceToSqr(exitSpot) < 64) {
                    rider.connection.teleport(exitSpot.x, exitSpot.y, exitSpot.z, rider.getYRot(), rider.getXRot());
                }
                exitId = -1;
            }
            // Clear seats whose riders are no longer passengers.
            int[] riders = seatArray("r");
            for (int i = 0; i < riders.length; i++) {
                int id = riders[i];
                // A seat whose recorded id matches no current passenger is reset to -1, which
                // frees it for the next rider.
                if (id >= 0 && getPassengers().stream().noneMatch(p -> p.getId() == id)) setRider(i, -1);
            }
            LivingEntity driver = getControllingPassenger();
            // The brake lamps follow the driver's brake input; reversing with an automatic gearbox, the
            // forward input brakes.
            Drivetrain dt = drivetrain();
            // With an automatic gearbox in reverse, pushing forward (zza > 0) counts as braking
            // instead of pulling back.
            boolean swapped = dt != null && dt.autoShift && reversing();
            boolean braking = devBrake || (driver != null &&
                    (swapped ? driver.zza > 0.01f : driver.zza < -0.01f));
            int lamps = lamps();
            // Bit 4 is set or cleared from the driver's input each tick; LAMPS is written only on
            // a change, to avoid needless syncs.
            int next = braking ? lamps | 4 : lamps & ~4;
            if (driver == null) next &= ~8; // no horn without a driver
            if (next != lamps) entityData.set(LAMPS, (byte) next);
            // The air horn is turned off as soon as nobody drives.
            if (driver == null && entityData.get(AIR_HORN)) entityData.set(AIR_HORN, false);
            // A running engine and a sounding horn make noise.
            ServerLevel sl = (ServerLevel) level();
            Vec3 engine = point(vehicleType.sounds.at());
            // Engine noise fires every 40 ticks, offset by the entity id so that many vehicles
            // don't all fire on the same tick; it uses 48 instead of 32 above 1800 rpm or over
            // half throttle.
            if (engineRunning() && Math.floorMod(now + getId(), 40) == 0)
                noise(sl, engine, (tachometer(1f) > 1800f || throttlePedal() > 0.5f) ? 48 : 32);
            // The horn and air horn repeat noise every 10 ticks while sounding.
            if ((horn() || airHorn()) && Math.floorMod(now, 10) == 0) noise(sl, engine, 64);
        }
    }

    /**
     * The stored tag is returned as is; setRadioTag replaces it whole, which is what makes the
     * change sync.
     */
    public CompoundTag radioTag() { return entityData.get(RADIO); }
    void setRadioTag(CompoundTag t) { entityData.set(RADIO, t); }

    /** The lamp bits, with those the type has no hardware for cleared. */
    public int lamps() {
        // A wreck shows no lamps at all, whatever bits are stored.
        if (dead()) return 0;
        int l = entityData.get(LAMPS);
        VehicleType t = vehicleType();
        // Without lamp hardware, headlights, high beam, signals and hazard (0x73) read as off; the
        // brake bit is kept.
        if (!t.hasLamps) l &= ~0x73;
        if (!t.hasHorn) l &= ~8;
        if (t.layout.beacons.isEmpty()) l &= ~0x80;
        return l & 0xFF; // the byte copy sign-extends its high bits: the beacons bit reads as -128
    }

    public boolean beacons() {
        return (lamps() & 0x80) != 0;
    }

    /** The siren tone (1..n), 0 when off. */
    public int siren() {
        int s = entityData.get(SIREN);
        // A tone the type no longer has counts as off.
        return dead() || s < 0 || s > vehicleType().sirenTones.size() ? 0 : s;
    }

    /** Whether the air horn is sounding. */
    public boolean airHorn() {
        return entityData.get(AIR_HORN) && !dead() && vehicleType().hasSiren()
                && vehicleType().sirenHorn != null;
    }

    /** Debug: a fixed beacon time in milliseconds; NaN uses the live clock. */
    public static double devBeaconMs = Double.NaN;

    /** Whether a beacon of the given phase is lit now, from the layout's pattern and the time since the
     *  beacons came on. */
    public boolean beaconLit(boolean phaseB, float partialTick) {
        // The clock restarts on every on/off change, so a flash pattern always begins at its
        // start. This state is kept per instance, which makes it local to each client.
        boolean on = beacons();
        if (on != beaconsSeen) {
            beaconsSeen = on;
            beaconStart = tickCount;
        }
        if (!on) return false;
        // Ticks become milliseconds at 50 ms each; for example, 3 ticks and a partial of 0.5 since
        // switch-on give 175 ms.
        double ms = Double.isNaN(devBeaconMs)
                ? (tickCount + partialTick - beaconStart) * 50.0 : devBeaconMs;
        return layout().beaconPattern.lit(phaseB, ms);
    }

    public boolean brakeLit() {
        return braking() && vehicleType().hasLamps;
    }

    public boolean reverseLit() {
        return reversing() && vehicleType().hasLamps;
    }

    public boolean dead() {
        // The null check covers calls that arrive before the field initializer has run.
        return damage != null && damage.wrecked();
    }

    public boolean headlights() {
        return (lamps() & 1) != 0;
    }

    public boolean highBeam() {
        // High beam counts only together with the headlights bit: 3 reads as high beam, 2 alone
        // does not.
        return (lamps() & 3) == 3;
    }

    public boolean braking() {
        return (lamps() & 4) != 0;
    }

    public boolean horn() {
        return (lamps() & 8) != 0;
    }

    /** In reverse gear or shifting into it; a wreck never reverses. */
    public boolean reversing() {
        // A negative gear, or a shift aimed at one, counts as reversing, so the reverse lamp
        // lights while the shift is still underway.
        return !dead() && (gear() < 0 || shiftTarget() < 0);
    }

    /** -1 left, 1 right, 0 off. */
    public int turnSignal() {
        int l = lamps();
        // Left wins if both bits are set, although lampSwitch never sets both.
        return (l & 0x10) != 0 ? -1 : (l & 0x20) != 0 ? 1 : 0;
    }

    public boolean hazard() {
        return (lamps() & 0x40) != 0;
    }

    // The flasher's phase restarts whenever the signal bits change.
    private int flasherBits = -1, flasherStart;

    /** Whether a turn lamp is lit now: on for the first half of each 13.3-tick cycle. */
    public boolean turnLit(boolean right, float partialTick) {
        int bits = lamps() & 0x70;
        // Changing any signal or hazard bit restarts the phase, so a new signal begins with its
        // lamp lit.
        if (bits != flasherBits) { flasherBits = bits; flasherStart = tickCount; }
        // Hazard lights both sides; otherwise only the side whose bit is set (0x20 right, 0x10
        // left) flashes.
        if ((bits & 0x40) == 0 && (bits & (right ? 32 : 16)) == 0) return false;
        // A 13.33-tick cycle is 0.67 s at 20 ticks per second, lit for its first 6.67 ticks, which
        // gives 90 flashes a minute.
        float t = (tickCount + partialTick - flasherStart) % 13.333333F;
        return t >= 0f && t < 6.6666665F;
    }

    /** A cab control from the driver, applied server-side. */
    void lampSwitch(int action, ServerPlayer driver) {
        // Seat, door, ghost, key and hand actions are handled first, because they still work on a
        // wreck.
        if (action == 16) { openOwnDoor(driver); return; }
        if (action == 18) { exitByKey(driver); return; }
        if (action == 20) { standUp(driver); return; }
        if (action == 19) { bail(driver); return; }
        // The ghost toggle, only when the config leaves the choice to the driver.
        if (action == 26) {
            // When the config forces ghosting on or off, the toggle is ignored without a message.
            if (VetturaConfig.ghosts() != VetturaConfig.Ghosts.CHOICE) return;
            ghostWish = !ghostWish;
            // Re-evaluates at once rather than waiting for the five-tick check; the message says
            // "wait" if ghosting is still on after a switch-off.
            ghostTick(true);
            driver.displayClientMessage(Component.translatable(ghostWish
                    ? "hint.vettura.vehicle.ghost_on"
                    : ghost() ? "hint.vettura.vehicle.ghost_wait" : "hint.vettura.vehicle.ghost_off"), true);
            return;
        }
        if (action == 9) { insertKey(driver); return; }
        if (action == 15) { setWheelHeld(true); return; }
        if (action == 10) { setWheelHeld(false); return; }
        // The key comes out only with the engine off.
        if (action == 14) {
            if (keyInIgnition() && !engineRunning()) giveKey(driver);
            return;
        }
        // The hand at the ignition: 11 key in, 13 key out, 12 none.
        if (action == 11 || action == 13 || action == 12) {
            // Only the synced hand mode is set here; stowageTick on each side counts the reach
            // from it.
            entityData.set(KEY_HAND, action == 11 ? (byte) 1 : action == 13 ? (byte) 2 : (byte) 0);
            return;
        }
        if (dead()) {
            // A wreck still accepts the two switch-offs, horn off (3) and air horn off (24),
            // silently; every other action gets the wrecked hint.
            if (action != 3 && action != 24)
                driver.displayClientMessage(Component.translatable("hint.vettura.vehicle.wrecked"), true);
            return;
        }
        VehicleType type = vehicleType();
        // Switches for hardware the type lacks do nothing.
        if (!type.hasLamps && (action == 0 || action == 1 || action == 4 || action == 5 || action == 6)) return;
        if (!type.hasHorn && (action == 2 || action == 3)) return;
        if (!type.hasWipers && action == 7) return;
        int lamps = lamps();
        if (action == 0) {
            // Headlights: off takes the high beam with them, on comes up dipped.
            lamps = (lamps & 1) != 0
                    ? (lamps & ~3)
                    : ((lamps | 1) & ~2);
        } else if (action == 1) {
            // High beam: turns the headlights on if they are off.
            lamps = (lamps & 1) == 0
                    ? (lamps | 1 | 2)
                    : (lamps ^ 2);
        }
        else if (action == 2) lamps |= 8;
        else if (action == 3) lamps &= ~8;
        else if (action == 4) // one signal at a time
            lamps = (lamps & 0x10) != 0
                    ? lamps & ~0x10 : (lamps | 0x10) & ~0x20;
        else if (action == 5)
            lamps = (lamps & 0x20) != 0
                    ? lamps & ~0x20 : (lamps | 0x20) & ~0x10;
        else if (action == 6) lamps ^= 0x40;
        else if (action == 21) {
            // Beacons only on a layout that has them.
            if (layout().beacons.isEmpty()) return;
            // Action 21 flips the beacons bit; it falls through to the LAMPS write at the end.
            lamps ^= 0x80;
        }
        else if (action == 22) {
            // The siren cycles through off and each tone.
            VehicleType st = vehicleType();
            if (!st.hasSiren()) return;
            // floorMod folds a negative stored byte into range first. With two tones the cycle
            // runs 0, 1, 2, 0.
            entityData.set(SIREN, (byte) ((Math.floorMod(entityData.get(SIREN), st.sirenTones.size() + 1) + 1)
                    % (st.sirenTones.size() + 1)));
            return;
        } else if (action == 23 || action == 24) {
            // 23 sounds the air horn, 24 silences it.
            entityData.set(AIR_HORN, action == 23 && type.hasSiren()
                    && type.sirenHorn != null);
            return;
        } else if (action == 7) {
            // The wipers cycle through their four modes.
            entityData.set(WIPER, (byte) ((wiperMode() + 1) % 4));
            return;
        } else return;
        // Only the lamp actions (0 to 6 and 21) reach this write; every other branch has already
        // returned.
        entityData.set(LAMPS, (byte) lamps);
    }

    /** The wiper mode 0-3; 0 for a wreck or a type without wipers. */
    public int wiperMode() {
        // floorMod keeps a stored value outside 0 to 3 in range, for example 5 reads as mode 1.
        return dead() || !vehicleType().hasWipers ? 0 : Math.floorMod(entityData.get(WIPER), 4);
    }
}
