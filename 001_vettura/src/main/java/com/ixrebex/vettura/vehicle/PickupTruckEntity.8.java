/*
 * Seats, places and unseats riders of a drivable truck entity, builds the per-frame body anchors a
 * renderer poses a seated rider with, and picks where a leaving rider lands. Seat occupancy lives
 * in a rider id array written by setRider and read back by seatOf. The lastSeat, boards, leaves
 * and bails maps track each rider's get-in, climb-out and bail by start tick and are cleared
 * together in removePassenger. On the server, removePassenger records leftId and leftSeat, and
 * dismountSpot reads them to recover the leaving seat, so removal has to run before the dismount
 * spot is asked for. keyExitId is a one-shot flag consumed by keyExit, and shutAt schedules door
 * shuts after an exit.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.ixrebex.vettura.vehicle.seat.RiderSeat;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Truck entity that also serves as a collider, a fuel-fill target and a seated-rider host; some of
 * its fields are server-only and some client-only, as their comments mark.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {
    /** Synced state of the driver's key hand; 0 is none. */
    private static final EntityDataAccessor<Byte> KEY_HAND =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** Bitmask of seats whose leave ends with a hand pushing the door shut. */
    private static final EntityDataAccessor<Byte> LEAVE_SHUT =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
    /** Bitmask of seats whose rider is bailing out. */
    private static final EntityDataAccessor<Byte> BAILING =
            SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

    private float keyTurn;
    private float knob;
    private float wheelHold;
    private float keyReach;
    private boolean keyInserting;
    /**
     * Reset to -1 whenever the rider in seat 0 is removed.
     */
    private int localKeyHand = -1;
    /**
     * Set only on the server in removePassenger; dismountSpot compares a passenger's id with
     * leftId, and on a mismatch it falls back to the driver seat's layout and skips the aisle and
     * boarding steps.
     */
    private int leftId = -1;        // the rider who just got off
    private int leftSeat = -1;      // the seat they sat in
    /**
     * Recorded only for server players, in getDismountLocationForPassenger.
     */
    private int exitId = -1;        // the last player given a dismount spot
    private Vec3 exitSpot = Vec3.ZERO;  // where that player lands
    private final SteeringHands hands = new SteeringHands();
    private final ShiftLever lever = new ShiftLever();
    private final TransferLever transferLever = new TransferLever();
    /** Each rider's seat as last placed; none means a fresh get-in. */
    private final Map<Integer, Integer> lastSeat = new HashMap<Integer, Integer>();
    private float wheelTurn;
    private float turned;     // yaw this truck turned this tick, added to each passenger's view

    private final StatePlayback.Ahead ahead = new StatePlayback.Ahead();

    /**
     * footAt is the blend from accelerator (0) to brake (1), footDown scales pedalTravel into a
     * press depth, and clutchDown, times 2.5 and capped at 1, blends the left foot onto the
     * clutch; for example clutchDown 0.2 gives a half blend.
     */
    private double footAt;
    private double footDown;
    private double clutchDown;
    /** Door key to the tick its shut is due after an exit. */
    private final Map<Integer, Integer> shutAt = new HashMap<Integer, Integer>();
    /** The rider whose exit was asked for by key; consumed by keyExit. */
    private int keyExitId = -1;

    /** Rider id to where their get-in started (local eye position), its start tick and whether the door was shut. */
    private final Map<Integer, double[]> boards = new HashMap<Integer, double[]>();
    /** Client: rider id to the tick their climb-out began. */
    private final Map<Integer, Integer> leaves = new HashMap<Integer, Integer>();
    /** Client: player id to {truck id, seat, tick} of a leave that pushes the door shut. */
    private static final Map<Integer, int[]> PUSHERS = new HashMap<Integer, int[]>();
    /** Client: rider id to the tick their bail began. */
    private final Map<Integer, Integer> bails = new HashMap<Integer, Integer>();
    /** Client: player id to the tick they dove out. */
    private static final Map<Integer, int[]> DIVERS = new HashMap<Integer, int[]>();

    /**
     * Linear scan of the rider id array, whose index is the seat number; a passenger that rides
     * but holds no slot gets -1.
     */
    public int seatOf(Entity passenger) {
        int[] riders = seatArray("r");
        for (int i = 0; i < riders.length; i++) if (riders[i] == passenger.getId()) return i;
        return -1;
    }
    /**
     * Refuses a taken seat, a player who already rides something, or a sneaking player.
     */
    public boolean sit(Player player, int seat) {
        if (seated(seat) || player.isPassenger() || player.isShiftKeyDown()) return false;
        // Set first, because startRiding places the rider at once by their seat.
        setRider(seat, player.getId());
        if (player.startRiding(this)) return true;
        // Release the claim so a refused mount does not leave the seat marked as taken.
        setRider(seat, -1);
        return false;
    }
    /** Get out exactly as the key does. */
    public void devExitByKey(ServerPlayer rider) { exitByKey(rider); }

    /** Move a riding player into this seat, for checking it without driving. */
    public void devSeat(int seat) {
        // Every seated player is tried in turn, but moveOver stops once the target is taken, so
        // only the first one found moves.
        if (seat < 0 || seat >= layout().seats.length || seated(seat)) return;
        for (Entity e : getPassengers()) if (e instanceof Player p && seatOf(p) >= 0) moveOver(p, seat);
    }

    /** Seat a player and report whether that seat's aisle is clear. */
    public String devSeatCheck(int seat) {
        // A string report for manual checks, so bad input yields a message rather than an
        // exception.
        if (seat < 0 || seat >= layout().seats.length) return "no such seat (" + layout().seats.length + ")";
        devSeat(seat);
        Player rider = null;
        // Keeps the last seated player in passenger order.
        for (Entity e : getPassengers()) if (e instanceof Player p && seatOf(p) >= 0) rider = p;
        if (rider == null) return "no rider";
        // A null aisle means the seat has no inside walkway to test.
        double[] a = layout().aisle(seat);
        String at = "in seat " + seatOf(rider);
        if (a == null) return at + ", no aisle";
        return at + String.format(", aisle [%.2f, %.2f, %.2f] ", a[0], a[1], a[2])
                + (free(rider, point(a[0], a[1], a[2]), INSIDE_SLACK) ? "free" : "BLOCKED");
    }

    /**
     * Frees the old slot before claiming the new one; does nothing when the player has no seat or
     * the target is occupied.
     */
    private void moveOver(Player player, int seat) {
        int from = seatOf(player);
        if (from < 0 || seated(seat)) return;
        setRider(from, -1);
        setRider(seat, player.getId());
    }

    /** One passenger per seat. */
    @Override protected boolean canAddPassenger(Entity passenger) {
        // Counts all passengers, not free slots, so a passenger without a slot still uses up room.
        return getPassengers().size() < layout().seats.length;
    }

    /** Seat index to the rider who last held it. */
    private final Map<Integer, UUID> savedSeats = new HashMap<Integer, UUID>();

    /**
     * Slack handed to free() when testing an aisle point inside the body.
     */
    private static final double INSIDE_SLACK = 0.13;

    @Nullable private VehicleStorage[] storages;
    @Nullable
    private ListTag storageKept;

    /** Give a returning rider their saved seat, else the driver's seat, else the first free one. */
    @Override protected void addPassenger(Entity passenger) {
        // Super runs first so the passenger is listed before a seat is chosen; the client stops
        // here, so seat choice and the entered hook happen only on the server.
        super.addPassenger(passenger);
        if (level().isClientSide) return;
        // A seat already claimed, as sit does before startRiding, is kept.
        if (seatOf(passenger) < 0) {
            int seat = -1;
            // Takes the first saved seat, in map iteration order, that belongs to this rider,
            // still exists in the layout and is empty.
            for (Map.Entry<Integer, UUID> e : savedSeats.entrySet())
                if (seat < 0 && e.getValue().equals(passenger.getUUID()) && e.getKey() < layout().seats.length && !seated(e.getKey())) seat = e.getKey();
            if (seat < 0 && !seated(0)) seat = 0;
            for (int i = 0; i < layout().seats.length && seat < 0; i++) if (!seated(i)) seat = i;
            // Drops the reservation once used; if every seat is full the passenger stays unseated
            // and positionRider leaves them alone.
            if (seat >= 0) { setRider(seat, passenger.getId()); savedSeats.remove(seat); }
        }
        VehicleApiHooks.entered(this, passenger, seatOf(passenger));
    }

    @Override protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        int seat = seatOf(passenger);
        if (seat < 0) return;
        VehicleLayout.Seat s = layout().seats[seat];
        // The previous value is null only on the first placement since removePassenger cleared the
        // entry, which marks a fresh get-in.
        Integer last = lastSeat.put(passenger.getId(), seat);
        double yaw = Math.toRadians(s.yaw());

        if (last == null && passenger instanceof Player) {
            // A fresh get-in: note where the eye started, in the truck's frame.
            double[] from = local(passenger.getEyePosition());
            // Horizontal distance in the truck's frame from the starting eye to the seated eye; a
            // start 3 blocks away is animated, one 0.5 blocks away is not.
            double dx = from[0] - (s.f() + Math.cos(yaw) * s.eyeAheadLying());
            double dy = from[1] - (s.r() + Math.sin(yaw) * s.eyeAheadLying());
            double d = Math.sqrt(dx * dx + dy * dy);
            int key = doorKey(seat);
            // Only a walk of some length from outside the body is animated.
            if (d > 0.8 && d < 8.0 && (layout().aisle(seat) == null || !insideBody(passenger)))
                boards.put(passenger.getId(), new double[]{from[0], from[1], from[2], tickCount,
                        key == Integer.MIN_VALUE || doorKeyOpen(key) ? 0.0 : 1.0});
        }

        if (level().isClientSide) {
            boolean going = leaving(seat);
            // putIfAbsent keeps the tick the leave began for as long as the synced flag stays set;
            // the entry goes once the flag clears.
            if (going) leaves.putIfAbsent(passenger.getId(), tickCount);
            else leaves.remove(passenger.getId());
            // Same start-tick bookkeeping for the seat's bit in the synced BAILING mask.
            if ((entityData.get(BAILING) & (1 << seat)) != 0) bails.putIfAbsent(passenger.getId(), tickCount);
            else bails.remove(passenger.getId());
        }

        // A null moment means the get-in animation is done, so its record is dropped.
        GetInMove.Moment going = riderMove(passenger, 0.0f);
        if (going == null) boards.remove(passenger.getId());

        // Seated eye point in the frame [ahead, across, up], pushed forward along the seat's yaw
        // by the lying eye offset.
        double[] at = {
                s.f() + Math.cos(yaw) * s.eyeAheadLying(),
                s.r() + Math.sin(yaw) * s.eyeAheadLying(),
                s.cushion() + s.eyeOverLying()
        };
        if (going != null) at = moveEye(passenger, seat, going, at);
        Vec3 eye = point(at[0], at[1], at[2]);
        // Subtracting eye height puts the eye, not the feet, on the computed point.
        move.accept(passenger, eye.x, eye.y - passenger.getEyeHeight(), eye.z);
        // Turn the rider's view with the truck.
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
        clampRotation(passenger, s);
    }

    @Override public int riderSeatIndex(Entity passenger) {
        return seatOf(passenger);
    }

    @Override public @Nullable RiderSeat riderSeat(int index, float partialTick) {
        if (index < 0 || index >= layout().seats.length) return null;
        VehicleLayout.Seat s = layout().seats[index];
        Vec3 origin = renderPosition(this, partialTick);
        Quaternionf q = orientation(partialTick, new Quaternionf());
        boolean cab = s.cab();
        double floor = cab ? layout().cabFloor : layout().bedFloor;
        // model takes [across, up, -ahead], so layout points are reordered on the way in.
        Vec3 cushion = model(origin, q, s.r(), s.cushion(), -s.f());
        // The seat's own frame: the truck's orientation turned by the seat's yaw.
        Quaternionf frame = new Quaternionf(q).rotateY((float) Math.toRadians(-s.yaw()));
        RiderSeat.Kind kind = index == 0 ? RiderSeat.Kind.DRIVER
                : cab ? RiderSeat.Kind.PASSENGER : RiderSeat.Kind.BENCH;
        // Which cab door this seat owns: 1 right, -1 left, 0 none.
        int side = cab ? (s.right() ? 1 : -1) : 0;
        float angle = cab ? doorAngle(s.right(), partialTick) : 0.0f;
        Map<String, Vec3> anchors = new HashMap<String, Vec3>();
        boolean driver = kind == RiderSeat.Kind.DRIVER;
        // The door value is the current angle over the layout's door angle, so 0 is shut; only the
        // driver gets wheel hold and key reach.
        RiderSeat seat = new RiderSeat(kind, cushion, frame, side, angle / layout().doorAngle, anchors,
                driver ? wheelHold(partialTick) : 1.0f, driver ? keyReach(partialTick) : 0.0f,
                s.scale());
        // Feet rest on the floor a little ahead of the cushion.
        double ahead = cab ? 0.4 : 0.3;
        // Feet rest 0.1 either side of centre, at floor height measured from the cushion, a little
        // ahead.
        anchors.put("floor_l", seat.local(-0.1, floor - s.cushion(), -ahead));
        anchors.put("floor_r", seat.local(0.1, floor - s.cushion(), -ahead));
        if (kind == RiderSeat.Kind.DRIVER) {
            driverHands(partialTick);
            if (spec().singleTrack) {
                // Both hands on the handlebars, turned with them.
                double bars = wheelTurn(partialTick);
                anchors.put("grip_l", model(origin, q, layout().grip(false, bars, 0.0)));
                anchors.put("grip_r", model(origin, q, layout().grip(true, bars, 0.0)));
                anchors.put("wheel_hub", model(origin, q, layout().hub));
                anchors.put("wheel_axis", model(origin, q, layout().axis));
                anchors.put("wheel_rim", model(origin, q, layout().grip(true, bars, 0.0)));
                driverFeet(partialTick);
                VehicleLayout l = layout();
                // The press is scaled by footAt, so the pedal sinks only once the foot is on the
                // brake; with travel 0.1, footDown 0.5 and footAt 1 it sinks 0.05 down and 0.05
                // forward.
                double press = l.pedalTravel * footDown * footAt;
                anchors.put("pedal_r", model(origin, q, l.pedalBrake[0],
                        l.pedalBrake[1] - press, l.pedalBrake[2] - press));
                // The left foot flicks up from its rest while the shift hand is moving.
                double flick = Math.sin(Math.PI * Mth.clamp(lever.hand, 0.0, 1.0)) * 0.05;
                anchors.put("pedal_l", model(origin, q, l.footRest[0], l.footRest[1] + flick,
                        l.footRest[2] - flick * 0.5));
                keyAnchors(anchors, origin, q, partialTick);
                return seat;
            }
            // The hand on the driving side stays on the wheel.
            boolean rhd = layout().rightHandDrive();
            // The wheel hand is the right one on a right-hand drive layout.
            anchors.put(rhd ? "grip_r" : "grip_l",
                    model(origin, q, layout().grip(rhd, Math.toRadians(hands.angle[0]), hands.lift[0])));
            // The other hand reaches for the transfer lever only while the shift lever is idle.
            boolean onTransfer = layout().hasTransfer() && lever.hand <= 0.0 && !lever.handGoing
                    && transferLever.hand > 0.0;
            double reach = onTransfer ? transferLever.hand : lever.hand;
            boolean going = onTransfer ? transferLever.handGoing : lever.handGoing;
            // While reaching, the start point is the wheel grip with no lift, at the hand's angle
            // only while it is still moving; rightHand then combines rim and knob by reach.
            double[] rim = reach > 0.0
                    ? layout().grip(!rhd, going ? Math.toRadians(hands.angle[1]) : 0.0, 0.0)
                    : layout().grip(!rhd, Math.toRadians(hands.angle[1]), hands.lift[1]);
            double[] knob = onTransfer ? layout().transferKnob(transferLever.fore)
                    : layout().knob(lever.fore, lever.across);
            anchors.put(rhd ? "grip_l" : "grip_r",
                    model(origin, q, VehicleLayout.rightHand(rim, knob, reach)));
            anchors.put("wheel_hub", model(origin, q, layout().hub));
            anchors.put("wheel_axis", model(origin, q, layout().axis));
            anchors.put("wheel_rim", model(origin, q, layout().grip(true, 0.0, 0.0)));
            // The shift knob anchor always follows the main lever, even while the hand is on the
            // transfer lever.
            anchors.put("shift_knob", model(origin, q, layout().knob(lever.fore, lever.across)));
            if (layout().hasTransfer())
                anchors.put("transfer_knob", model(origin, q, layout().transferKnob(transferLever.fore)));
            driverFeet(partialTick);
            VehicleLayout l = layout();
            // The right foot arcs up a little as it moves between accelerator and brake.
            double over = Math.sin(Math.PI * footAt) * 0.04;
            double down = l.pedalTravel * footDown;
            anchors.put("pedal_r", model(origin, q, Mth.lerp(footAt, l.pedalAccel[0], l.pedalBrake[0]),
                    Mth.lerp(footAt, l.pedalAccel[1], l.pedalBrake[1]) + over - down,
                    Mth.lerp(footAt, l.pedalAccel[2], l.pedalBrake[2]) - down));
            // No clutch on an automatic or electric: the left foot stays on its rest.
            double clutch = spec().automatic || electric() ? 0.0 : Math.min(1.0, clutchDown * 2.5);
            double left = clutch > 0.0 ? l.pedalTravel * 1.2 * clutchDown : 0.0;
            anchors.put("pedal_l", model(origin, q, Mth.lerp(clutch, l.footRest[0], l.pedalClutch[0]),
                    Mth.lerp(clutch, l.footRest[1], l.pedalClutch[1]) + Math.sin(Math.PI * clutch) * 0.03 - left,
                    Mth.lerp(clutch, l.footRest[2], l.pedalClutch[2]) - left));
            keyAnchors(anchors, origin, q, partialTick);
        }
        // Cab door handles; the seat's own opening below overrides these anchors when it exists.
        if (side != 0 && layout().hasDoors()) {
            anchors.put("door_pull", model(origin, q, layout().door(side, layout().pull, angle)));
            anchors.put("door_outer", model(origin, q, layout().door(side, layout().outer, angle)));
        }
        // The seat's own opening: the boarding handle pair when set, the opening's handle otherwise,
        // both swung with the opening. Points go out as [r, y, -f].
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            VehicleLayout.Opening o = layout().openings.get(through);
            VehicleLayout.Boarding b = s.boarding();
            double turn = partAngle(through, partialTick);
            double[] out = b != null && b.handleOut() != null ? b.handleOut() : o.handle();
            double[] in = b != null && b.handleIn() != null ? b.handleIn()
                    : new double[]{out[0], out[1] - getInSide(index) * 0.12, out[2]};
            out = o.swing(out, turn);
            in = o.swing(in, turn);
            anchors.put("door_outer", model(origin, q, out[1], out[2], -out[0]));
            anchors.put("door_pull", model(origin, q, in[1], in[2], -in[0]));
        }
        double[] entry = entrySpot(index);
        // The entry spot is placed at ground height, 0 up.
        anchors.put("entry", model(origin, q, entry[1], 0.0, -entry[0]));
        return seat;
    }

    /** Driver hand targets on the key: the grip point, its axis and its up direction. */
    private void keyAnchors(Map<String, Vec3> anchors, Vec3 origin, Quaternionf q, float partialTick) {
        // Grip sits 0.085 out along the key direction, the axis point 0.1 back along it and the up
        // point 0.1 along the turned up vector.
        double[] key = keyAt(partialTick);
        double[] out = layout().keyOut();
        // A key still being inserted is not turned yet.
        double[] up = layout().keyUp(keyInserting && !keyInIgnition() ? 0 : keyTurn(partialTick));
        // Held a little out along the key from its tip.
        double[] g = {key[0] + out[0] * 0.085, key[1] + out[1] * 0.085, key[2] + out[2] * 0.085};
        anchors.put("key_r", model(origin, q, g));
        anchors.put("key_axis", model(origin,
                q, g[0] - out[0] * 0.1, g[1] - out[1] * 0.1, g[2] - out[2] * 0.1));
        anchors.put("key_up", model(origin,
                q, g[0] + up[0] * 0.1, g[1] + up[1] * 0.1, g[2] + up[2] * 0.1));
    }

    /** A model-space point turned by q and placed at origin. */
    private static Vec3 model(Vec3 origin, Quaternionf q, double x, double y, double z) {
        // Rotates the offset in single precision before adding it to the double-precision origin.
        Vector3f v = q.transform(new Vector3f((float) x, (float) y, (float) z));
        return origin.add(v.x, v.y, v.z);
    }

    private static Vec3 model(Vec3 origin, Quaternionf q, double[] p) {
        return model(origin, q, p[0], p[1], p[2]);
    }

    /** Blocks per second over the last tick. */
    public double speed() {
        // Distance since the last tick times 20 ticks per second; moving 0.5 blocks in a tick
        // gives 10.
        double dx = getX() - xo;
        double dy = getY() - yo;
        double dz = getZ() - zo;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
    }

    /**
     * Reapplies the seat's look limit each time the rider turns.
     */
    @Override public void onPassengerTurned(Entity passenger) {
        int seat = seatOf(passenger);
        if (seat >= 0) clampRotation(passenger, layout().seats[seat]);
    }

    private void clampRotation(Entity passenger, VehicleLayout.Seat s) {
        // The body faces the way the seat does; the view is held within the seat's look cone.
        float facing = getYRot() + s.yaw();
        if (passenger instanceof LivingEntity living) living.setYBodyRot(facing);
        float f = Mth.wrapDegrees(passenger.getYRot() - facing);
        float g = Mth.clamp(f, -s.look(), s.look());
        passenger.yRotO += g - f;
        passenger.setYRot(passenger.getYRot() + g - f);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /** Whether this seat's leave ends with pushing the door shut. */
    private boolean leftShut(int seat) {
        // Each seat owns one bit of the synced byte.
        return seat >= 0 && (entityData.get(LEAVE_SHUT) & (1 << seat)) != 0;
    }

    @Override protected void removePassenger(Entity passenger) {
        // Read before the rider slot is cleared further down.
        int seat = seatOf(passenger);
        // Client: a bailing player is noted as a diver with their own tick count before their
        // records are cleared.
        if (level().isClientSide && passenger instanceof Player && bails.containsKey(passenger.getId()))
            DIVERS.put(passenger.getId(), new int[]{passenger.tickCount});
        // A rider leaving through a door that gets pushed shut behind them.
        if (level().isClientSide && passenger instanceof Player && leaves.containsKey(passenger.getId())) {
            // The seat comes from lastSeat, as last placed, and is checked against the layout
            // before use.
            Integer was = lastSeat.get(passenger.getId());
            if (was != null && was < layout().seats.length && getInWay(was) == GetInMove.Way.DOOR && leftShut(was))
                PUSHERS.put(passenger.getId(), new int[]{getId(), was, tickCount});
        }
        // Clearing these makes the next get-in count as fresh in positionRider.
        lastSeat.remove(passenger.getId());
        boards.remove(passenger.getId());
        leaves.remove(passenger.getId());
        bails.remove(passenger.getId());
        // Server only: the seat's leave and bail bits are cleared so the next rider does not
        // inherit them.
        if (!level().isClientSide && seat >= 0) {
            // This seat's leave is over, and so is any bail out of it.
            setLeaving(seat, false);
            entityData.set(BAILING, (byte) (entityData.get(BAILING) & ~(1 << seat)));
        }
        super.removePassenger(passenger);
        // Runs on both sides, unlike the slot release below.
        if (seat == 0) localKeyHand = -1;
        // The hook also fires with seat -1 for a passenger that never had a slot.
        if (!level().isClientSide) VehicleApiHooks.exited(this, passenger, seat);
        if (!level().isClientSide && seat >= 0) {
            setRider(seat, -1);
            // Out with the key in and the engine off: a living, connected driver takes the key along.
            if (seat == 0 && keyInIgnition() && !engineRunning() && passenger instanceof ServerPlayer player && player.isAlive() && !player.hasDisconnected())
                giveKey(player);
            // The driver's hands leave the wheel and the key.
            if (seat == 0) {
                setWheelHeld(false);
                entityData.set(KEY_HAND, (byte) 0);
            }
            // Read by dismountSpot to recover the seat just left.
            leftId = passenger.getId();
            leftSeat = seat;
        }
    }

    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Only server players have their chosen spot recorded.
        Vec3 spot = dismountSpot(passenger);
        if (passenger instanceof ServerPlayer) {
            exitId = passenger.getId();
            exitSpot = spot;
        }
        return spot;
    }

    /** Whether this passenger's exit was asked for by key; consumes it. */
    private boolean keyExit(LivingEntity passenger) {
        // True at most once per request; the flag is cleared on success.
        if (passenger.getId() != keyExitId) return false;
        keyExitId = -1;
        return true;
    }

    /**
     * Where a leaving rider lands: the aisle, the seat's boarding spot, its opening, the cab doors,
     * then the truck itself.
     */
    private Vec3 dismountSpot(LivingEntity passenger) {
        // The seat is known only when removePassenger has just recorded this passenger; otherwise
        // seat 0 supplies side and layout.
        int seat = passenger.getId() == leftId ? leftSeat : -1;
        VehicleLayout.Seat s = seat >= 0 ? layout().seats[seat] : layout().seats[0];
        double side = s.right() ? 1 : -1;
        double[] aisle = seat >= 0 ? layout().aisle(seat) : null;
        // The aisle is used only when the seat's own door is not open.
        int own = seat >= 0 ? doorKey(seat) : Integer.MIN_VALUE;
        // A seat with no door has key MIN_VALUE and so always tries its aisle.
        if (aisle != null && (own == Integer.MIN_VALUE || !doorKeyOpen(own))) {
            Vec3 floor = free(passenger, point(aisle[0], aisle[1], aisle[2]), INSIDE_SLACK)
                    ? point(aisle[0], aisle[1], aisle[2]) : null;
            if (floor != null) return floor;
        }
        if (seat >= 0 && s.boarding() != null && s.boarding().entry() != null) {
            double[] e = s.boarding().entry();
            // The boarding entry point is projected to the ground; a null means no room there.
            Vec3 out = ground(passenger, point(e[0], e[1], 0));
            if (out != null) {
                int key = doorKey(seat);
                // A key exit schedules the door shut 0.15 seconds' worth of ticks later.
                if (key != Integer.MIN_VALUE && keyExit(passenger)) shutAt.put(key, tickCount + ticks(0.15));
                return out;
            }
        }
        // Out through the seat's opening, past its end or its side, whichever it is nearer.
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            VehicleLayout.Box b = layout().openings.get(through).shut();
            double cf = (b.f0() + b.f1()) / 2.0, cr = (b.r0() + b.r1()) / 2.0;
            // Picks end or side by comparing the opening's centre, scaled by length and width:
            // with cf -2.5, cr 0, rear -2.6 and halfWidth 1 the end wins and the rider lands at
            // -3.4.
            boolean end = Math.abs(cf) / Math.max(0.5, Math.max(layout().front, -layout().rear)) > Math.abs(cr) / Math.max(0.3, layout().halfWidth);
            Vec3 out = ground(passenger, end ? point(cf + Math.signum(cf) * 0.9, cr, 0) : point(cf, cr + Math.signum(cr) * 0.9, 0));
            if (out != null) { if (keyExit(passenger)) shutAt.put(through, tickCount + ticks(0.15)); return out; }
        }
        // Their own side first, then the other; the right only when it has a door.
        if (s.cab()) {
            // The rider's own side first; the right side is skipped when the layout has no right
            // door.
            for (double sd : new double[]{side, -side}) {
                if (sd > 0 && !layout().rightDoor) continue;
                Vec3 out = ground(passenger, point(layout().exitF, sd * layout().exitR, 0));
                if (out != null) {
                    // The door is swung open on that side; shutAt uses -2 for the right door and
                    // -1 for the left.
                    if (layout().hasDoors()) setDoorOpen(sd > 0, true);
                    if (layout().hasDoors() && keyExit(passenger))
                        shutAt.put(sd > 0 ? -2 : -1, tickCount + ticks(0.15));
                    return out;
                }
            }
            // Falls back to the bed floor, then to a roof point returned without a room check.
            Vec3 bedFloor = pts().bed() == null ? null : onTruck(passenger, point(pts().bed()[0], 0, layout().bedFloor));
            if (bedFloor != null) return bedFloor;
            return point(pts().roof()[0], 0, layout().top - 0.05);
        }
        // Non-cab seats: the floor beside the seat, then the ground 1.4 out, and last that floor
        // point returned unchecked.
        Vec3 floor = onTruck(passenger, point(s.f(), side * 0.25, 0.775));
        if (floor != null) return floor;
        Vec3 out = ground(passenger, point(s.f() - 0.5, side * 1.4, 0));
        return out != null ? out : point(s.f(), side * 0.25, 0.775);
    }
}
