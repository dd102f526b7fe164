/*
 * Works out what a player aiming at or sitting in this truck may do next, and runs the timed
 * get-in and get-out moves of riders who board or leave by key. `actionFor` chooses between offers
 * seen from inside and the layout pick cast from outside, then maps the zone that was hit to an
 * `Action` from the current open or shut and damaged state. `enterByKey` and `exitByKey` record
 * start ticks in `boards` and `leaves` and door ticks in `openAt` and `shutAt`, all measured
 * against `tickCount`. `leaveTick` dismounts a rider once their get-out length has run, and
 * `riderMove` and `moveEye` turn the same clocks into a move moment and a camera eye. Doors are
 * named by a door key: an opening index, -1 or -2 for the cab doors, or `NO_DOOR`.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.fuel.Refuelling;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A truck entity whose boarding, leaving and bail-out clocks are per-rider maps keyed by entity
 * id, so one rider can have only one such move running at a time.
 */
public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity,
        SeatedRiderHost {
    /** What the crosshair target would do, and where. The anchor is world space, for the marker;
     *  `compartment` is the stowage the offer opens (null for everything else); `hint` overrides the
     *  Action-keyed tip line. */
    public record Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick,
                        @Nullable CabStowage.Compartment compartment, @Nullable String hint) {
        /**
         * Without a hint, `key()` falls back to the action's own key.
         */
        public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick, @Nullable CabStowage.Compartment compartment) {
            this(action, anchor, pick, compartment, null);
        }
        public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick) { this(action, anchor, pick, null, null); }
        /**
         * A hint of "x" gives the key "hint.vettura.pickup_t15.x", and no hint gives
         * `action.key()`.
         */
        public String key() { return hint != null ? "hint.vettura.pickup_t15." + hint : action.key(); }
    }

    /**
     * Open or shut flags kept in synched entity data, so clients see the same state that
     * `actionFor` reads through `hoodOpen()`, `doorOpen` and the like.
     */
    private static final EntityDataAccessor<Boolean> HOOD = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TAILGATE = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DOOR_L = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DOOR_R = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FILLER = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CHARGER = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** Which departures carry a shut door, bit per seat. */
    private static final EntityDataAccessor<Byte> LEAVE_SHUT = SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

    /** Per-opening state. */
    private final float[] part = new float[8];
    private Vec3 exitSpot = Vec3.ZERO;

    private VehicleType vehicleType;
    /**
     * While this is non-null, `enterSeat` returns -1, so no one can get in by key.
     */
    @Nullable private String missingType;

    /**
     * `actionFor` checks these before the layout pick, so a projectile in view wins over any part
     * of the body behind it.
     */
    private final StuckProjectiles stuck = new StuckProjectiles();

    @Nullable
    public VehicleLayout.Pick pick(Player player) {
        // The ray starts at the player's view eye and is turned into the truck's frame, with a
        // reach of 4.5, and the current open state of every part is passed along with it.
        Vec3 eye = viewEye(player);
        return layout().pick(local(eye), localDir(player.getViewVector(1.0F)), 4.5, hoodOpen(), doorOpen(false),
                doorOpen(true), tailgateOpen(), openBits(), storageBits());
    }

    @Nullable
    public Offer actionFor(Player player) {
        if (player.isSpectator()) return null;
        // For a rider, offers come in priority order: closing their own door first, then stowage,
        // opening their own door, and openings in reach. A move-over offer replaces that result
        // when there is none, or when the result is an opening farther off; for example, an
        // opening at 1.5 loses to a move-over at 0.8.
        if (player.getRootVehicle() == this) {
            // From inside: closing one's own door first, then stowage, one's own door, and openings in reach.
            Offer close = ownDoorFor(player, true);
            if (close != null) return close;
            Offer cab = stowageFor(player);
            if (cab == null) cab = ownDoorFor(player, false);
            if (cab == null) cab = openingFromInside(player);
            Offer over = moveOverFor(player);
            if (over != null && (cab == null
                    || cab.pick().zone() == VehicleLayout.Zone.OPENING && over.pick().distance() < cab.pick().distance())) {
                return over;
            }
            return cab;
        }
        int stuckAt = stuckLookedAt(player);
        // The anchor is the projectile's world position, and the offer carries no pick.
        if (stuckAt >= 0) return new Offer(Action.PULL_OUT, stuck.all().get(stuckAt).world(this), null);
        VehicleLayout.Pick pick = pick(player);
        if (pick == null) return null;
        // Only seats and the bed stay reachable while the truck is moving.
        if (speed() > 2.24 && pick.zone() != VehicleLayout.Zone.SEAT && pick.zone() != VehicleLayout.Zone.BED) return null;
        ItemStack held = player.getMainHandItem();
        Action action = switch (pick.zone()) {
            // No hood action is offered when the hood part is gone or the layout locks the hood.
            case HOOD -> !gone(VehicleDamage.Part.HOOD) && !layout().hoodLocked
                    ? hoodOpen() ? Action.CLOSE_HOOD : Action.OPEN_HOOD : null;
            case DOOR_L, DOOR_R -> {
                boolean right = pick.zone() == VehicleLayout.Zone.DOOR_R;
                // With the door gone, the doorway always offers GET_IN unless the seat is taken. A
                // shut door offers OPEN_DOOR. An open door offers GET_IN unless the pick hit the
                // door leaf itself, the player is sneaking or the seat is taken, in which case it
                // offers CLOSE_DOOR.
                yield gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)
                        ? seated(doorSeat(right)) ? null : Action.GET_IN
                        : !doorOpen(right) ? Action.OPEN_DOOR
                        : !pick.leaf() && !player.isShiftKeyDown() && !seated(doorSeat(right)) ? Action.GET_IN
                        : Action.CLOSE_DOOR;
            }
            case FILLER -> {
                // An open filler offers REFUEL only on a non-electric truck when the held stack
                // carries this vehicle type's fuel; otherwise it offers to close.
                boolean fills = !electric() && Refuelling.carriesFuel(held, vehicleType.fuel);
                yield fillerOpen() ? fills ? Action.REFUEL : Action.CLOSE_FILLER : Action.OPEN_FILLER;
            }
            case CHARGER -> chargerOpen() ? Action.CLOSE_CHARGER : Action.OPEN_CHARGER;
            case TAILGATE -> gone(VehicleDamage.Part.TAILGATE) ? null
                    : tailgateOpen() ? Action.CLOSE_TAILGATE : Action.OPEN_TAILGATE;
            case OPENING -> {
                // The pick is rebuilt on the index `partFirst` returns for the hit opening, so the
                // action and its anchor both refer to that part.
                pick = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(), partFirst(pick.seat(), 0));
                yield openingAction(pick.seat());
            }
            case DOORWAY -> {
                // Step through to a free seat behind it, or else work the opening itself.
                int part = pick.seat();
                // Only the first free seat whose door names this opening's bone is used, by seat
                // order and not by distance. Sneaking skips boarding and works the opening
                // instead.
                int seat = freeSeatThrough(layout().openings.get(part).bone());
                if (!player.isShiftKeyDown() && seat >= 0) {
                    pick = new VehicleLayout.Pick(VehicleLayout.Zone.DOORWAY, pick.distance(), seat);
                    yield Action.GET_IN;
                }
                pick = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(), partFirst(part, 0));
                yield openingAction(pick.seat());
            }
            // A seat reached through an aisle can be taken only by a player already inside the
            // body.
            case SEAT -> !seated(pick.seat()) && (layout().aisle(pick.seat()) == null || insideBody(player))
                    ? Action.SIT : null;
            case BED -> null;
            case STORAGE -> Action.OPEN_STORAGE;
        };
        if (action == Action.OPEN_STORAGE) {
            // Storage offers carry the hint "open_" plus the kind of the storage entry at the
            // picked index, so the tip names that kind.
            return new Offer(action, anchor(pick), pick, null, "open_" + layout().storage.get(pick.seat()).kind());
        }
        return action == null ? null : new Offer(action, anchor(pick), pick);
    }

    private Action openingAction(int i) {
        // Openings whose kind is "door" get the door-worded actions, and every other kind gets the
        // generic part actions.
        boolean door = layout().openings.get(i).kind().equals("door");
        return partOpen(i) ? door ? Action.CLOSE_PART_DOOR : Action.CLOSE_PART
                : door ? Action.OPEN_PART_DOOR : Action.OPEN_PART;
    }

    /** The first empty seat entered through the given bone, or -1. */
    private int freeSeatThrough(String bone) {
        VehicleLayout.Seat[] seats = layout().seats;
        for (int i = 0; i < seats.length; i++) {
            // A seat matches when its door names this bone and it is empty; seats without a door
            // never match, since `bone` is the receiver of `equals`.
            if (bone.equals(seats[i].door()) && !seated(i)) return i;
        }
        return -1;
    }

    @Nullable
    private Offer openingFromInside(Player player) {
        // This uses a shorter reach of 2.2, passes no storage bits, and does nothing when the
        // truck moves faster than 2.24. A doorway hit is always turned into the opening itself,
        // because a rider inside is never offered a step through.
        if (layout().openings.isEmpty() || speed() > 2.24) return null;
        VehicleLayout.Pick pick = layout().pick(local(viewEye(player)), localDir(player.getViewVector(1.0F)), 2.2,
                hoodOpen(), doorOpen(false), doorOpen(true), tailgateOpen(), openBits());
        if (pick != null && (pick.zone() == VehicleLayout.Zone.OPENING || pick.zone() == VehicleLayout.Zone.DOORWAY)) {
            VehicleLayout.Pick part = new VehicleLayout.Pick(VehicleLayout.Zone.OPENING, pick.distance(),
                    partFirst(pick.seat(), 0));
            return new Offer(openingAction(part.seat()), anchor(part), part);
        }
        return null;
    }

    /** The front-seat rider's own cab door, when looking out toward it: closing it if `open`, else opening it. */
    @Nullable
    private Offer ownDoorFor(Player player, boolean open) {
        if (!layout().hasDoors()) return null;
        int seat = seatOf(player);
        // Only seats 0 and 1 have their own cab door.
        if (seat != 0 && seat != 1) return null;
        boolean right = layout().seats[seat].right();
        if (doorKey(seat) == NO_DOOR) return null;
        if (gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) return null;
        // With `open` true, this asks for the door to be open now, so it can offer to close it;
        // with `open` false, it asks for the door to be shut.
        if (doorOpen(right) != open) return null;
        // Closing is offered at any speed, but opening is not offered above 2.24.
        if (!open && speed() > 2.24) return null;
        double[] d = localDir(player.getViewVector(1.0F));
        // The local direction's index 1 is its sideways part, and the rider must look at least
        // 0.35 toward their door's side. For example, a right seat passes with 0.5, and a left
        // seat needs -0.35 or less.
        if ((right ? d[1] : -d[1]) < 0.35) return null;
        VehicleLayout.Pick pick = new VehicleLayout.Pick(right ? VehicleLayout.Zone.DOOR_R : VehicleLayout.Zone.DOOR_L,
                0.0, seat);
        return new Offer(open ? Action.CLOSE_DOOR : Action.OPEN_DOOR, anchor(pick), pick);
    }

    void openOwnDoor(ServerPlayer rider) {
        // Nothing opens above a speed of 0.55, for a player who isn't this truck's rider, or when
        // `mayGetOut` already holds.
        if (rider.getVehicle() != this || speed() > 0.55 || mayGetOut(rider)) return;
        int seat = seatOf(rider);
        if (seat < 0) return;
        String door = layout().seats[seat].door();
        int i = door != null ? layout().opening(door) : -1;
        if (i >= 0) {
            // Opening a part may need the parts in front of it opened first.
            for (int n = 0; n <= layout().openings.size() && !partOpen(i); n++) {
                setPartOpen(partFirst(i, 0), true);
            }
            return;
        }
        // The cab door is opened only for seats with no named door; a named door that matches no
        // opening opens nothing.
        if (door == null && doorKey(seat) != NO_DOOR) {
            boolean right = layout().seats[seat].right();
            if (!gone(right ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) setDoorOpen(right, true);
        }
    }

    private final int[] windHeld = new int[2];
    private final int[] partWindHeld = new int[8];
    /**
     * `leaveTick` sets this to the id of a rider it dismounted while `leftShut` held for their
     * seat; it stays -1 until then.
     */
    private int keyExitId = -1;

    /** The nearest free seat the player could get in by key, or -1. */
    public int enterSeat(Player player) {
        // This mirrors the guard in `enterByKey`: passengers, spectators, removed trucks, an
        // unresolved type or a speed above 2.24 all give -1.
        if (player.isPassenger() || player.isSpectator() || isRemoved() || missingType != null
                || speed() > 2.24) return -1;
        var seats = layout().seats;
        int best = -1;
        double near = Double.MAX_VALUE;
        for (int i = 0; i < seats.length; i++) {
            if (seated(i)) continue;
            // A seat reached through the body needs a door or the player already inside.
            if (layout().aisle(i) != null && doorKey(i) == Integer.MIN_VALUE && !insideBody(player)) continue;
            // A seat counts within 3.2 horizontally and within 4 vertically. The driver's 0.8
            // bonus means a driver seat at 2.5 (so 1.7) beats a passenger seat at 2.0.
            Vec3 at = point(seats[i].f(), seats[i].r(), 0);
            double dx = at.x - player.getX(), dz = at.z - player.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > 3.2 || Math.abs(at.y - player.getY()) > 4) continue;
            if (i == 0) d -= 0.8;   // favour the driver's seat
            if (d < near) { near = d; best = i; }
        }
        return best;
    }

    void enterByKey(ServerPlayer player) {
        int seat = enterSeat(player); if (seat < 0) return;
        player.setShiftKeyDown(false);
        // A seat reached through the body from inside opens no door.
        int key = layout().aisle(seat) != null && insideBody(player) ? NO_DOOR : doorKey(seat);
        boolean shut = key != NO_DOOR && !doorKeyOpen(key);
        if (!sit(player, seat)) return;
        if (key == NO_DOOR) return;
        GetInMove.Way way = getInWay(seat);
        // For any way other than DOOR, the door opens at once and is set to shut 18 ticks later.
        if (way != GetInMove.Way.DOOR) { openDoorKey(key); shutAt.put(key, tickCount + 18); return; }
        double pace = paceIn(seat, way);
        // At a pace of 1, a shut door opens after `ticks(0.35)`, which is 7 ticks. The shut time
        // adds 0.55 s to the way's lead-in before the pace is applied.
        if (shut) openAt.put(key, tickCount + ticks(0.35 * pace));
        shutAt.put(key, tickCount + ticks((GetInMove.inLead(way, shut) + 0.55) * pace));
    }

    /** Seconds as ticks, never less than one. */
    private static int ticks(double seconds) { return Math.max(1, (int) Math.round(seconds * 20)); }

    /** Starts a rider's departure: records whether their door was shut, opens it, and starts the leave clock. */
    private void exitByKey(ServerPlayer rider) {
        int seat = seatOf(rider);
        // No departure starts while another leave, board or bail-out is already recorded for this
        // rider, or above a speed of 0.55.
        if (rider.getVehicle() != this || seat < 0 || speed() > 0.55 || leaves.containsKey(rider.getId()) || boards.containsKey(rider.getId()) || bails.containsKey(rider.getId())) return;
        int key = doorKey(seat);
        boolean shut = key != NO_DOOR && !doorKeyOpen(key);
        // The seat's bit in LEAVE_SHUT is set when the door was shut and cleared otherwise; for
        // seat 2 that is the mask 4.
        byte bits = entityData.get(LEAVE_SHUT); entityData.set(LEAVE_SHUT, (byte) (shut ? bits | 1 << seat : bits & ~(1 << seat)));
        openOwnDoor(rider);
        // The departure tick recorded here is what `leaveTick` and `riderMove` measure elapsed
        // time from.
        leaves.put(rider.getId(), tickCount); setLeaving(seat, true);
    }

    /**
     * Index 3 is the start tick and index 4 is positive when the door was shut; `riderMove` and
     * `moveEye` read the other entries as the rider's starting frame position and eye height.
     */
    private final Map<Integer, double[]> boards = new HashMap<>();        // id -> f, r, eye height, start tick, shut flag
    private final Map<Integer, Integer> leaves = new HashMap<>();         // id -> tick the departure began

    /** Door key -> tick at which that door opens, and at which it shuts again. */
    private final Map<Integer, Integer> openAt = new HashMap<>(), shutAt = new HashMap<>();
    private static final Map<Integer, int[]> PUSHERS = new HashMap<>();
    /**
     * Maps rider id to the tick the bail-out began; `riderMove` gives it priority over leaving and
     * boarding.
     */
    private final Map<Integer, Integer> bails = new HashMap<>();
    private static final Map<Integer, int[]> DIVERS = new HashMap<>();
    /**
     * A seat reclined by at least this many degrees is boarded with the COCKPIT way instead of
     * CLIMB.
     */
    private static final float COCKPIT_RECLINE = 20.0F;
    /**
     * How far ahead of the seat, along its yaw, the eye passes during a cockpit move.
     */
    private static final double COCKPIT_STAND_AHEAD = 0.15;
    private static final double STOWAGE_REACH = 1.6;
    private static final double ROW_SPAN = 0.3;

    private static final int NO_DOOR = Integer.MIN_VALUE;  // no door to open

    /** The door a seat is entered through: an opening's index, -1/-2 for the left/right cab door, or NO_DOOR. */
    private int doorKey(int seat) {
        // Example: a seat whose door names an opening found at index 3 gives 3. A right seat 1 in
        // a cab with doors gives -2. A right seat in a layout without a right door gives NO_DOOR,
        // unless it has a named opening, since that check comes first.
        VehicleLayout.Seat s = layout().seats[seat];
        int i = s.door() != null ? layout().opening(s.door()) : -1;
        if (i >= 0) return i;
        if (s.right() && !layout().rightDoor) return NO_DOOR;
        if (s.door() == null && s.cab() && layout().hasDoors() && (seat == 0 || seat == 1)) return s.right() ? -2 : -1;
        return NO_DOOR;
    }

    private boolean doorKeyOpen(int key) {
        // Key -2 means the right cab door and -1 the left one.
        return key >= 0 ? partOpen(key) : key != NO_DOOR && doorOpen(key == -2);
    }

    private void openDoorKey(int key) {
        if (key >= 0) {
            // This uses the same capped loop as `openOwnDoor`, opening the parts in front until
            // the keyed part is open.
            for (int n = 0; n <= layout().openings.size() && !partOpen(key); n++) {
                setPartOpen(partFirst(key, 0), true);
            }
        } else if (key != NO_DOOR && !gone(key == -2 ? VehicleDamage.Part.DOOR_R : VehicleDamage.Part.DOOR_L)) {
            setDoorOpen(key == -2, true);
        }
    }

    public GetInMove.Way getInWay(int seat) {
        // When the world rule turns get-in moves off, every seat is INSTANT. Otherwise the order
        // is: the seat's own boarding way, an instant take for a doorless aisle seat, STRADDLE on
        // single-track specs, DOOR when there is a door key, and COCKPIT or CLIMB by recline.
        if (!WorldRules.getInMove(level())) return GetInMove.Way.INSTANT;
        // A hand-mapped seat brings its own way.
        VehicleLayout.Seat s = layout().seats[seat];
        GetInMove.Way w = s.boarding() != null ? GetInMove.Way.of(s.boarding().way()) : null;
        if (w != null) return w;
        // Seats reached through the body without a door of their own are taken at once.
        if (layout().aisle(seat) != null && doorKey(seat) == NO_DOOR) return GetInMove.Way.INSTANT;
        if (spec().singleTrack) return GetInMove.Way.STRADDLE;
        if (doorKey(seat) != NO_DOOR) return GetInMove.Way.DOOR;
        return s.recline() >= COCKPIT_RECLINE ? GetInMove.Way.COCKPIT : GetInMove.Way.CLIMB;
    }

    private double paceIn(int seat, GetInMove.Way way) {
        VehicleLayout.Boarding b = layout().seats[seat].boarding();
        double d = GetInMove.inLength(way, true);
        // The pace is the ratio of the seat's configured get-in time to the way's default length;
        // for example, 2.0 over a default of 1.6 gives 1.25, stretching every timing by that much.
        // Without a usable setting, the pace is 1.
        return b != null && b.getIn() > 0 && d > 0 ? b.getIn() / d : 1;
    }

    private double paceOut(int seat, GetInMove.Way way) {
        VehicleLayout.Boarding b = layout().seats[seat].boarding();
        double d = GetInMove.outLength(way);
        // This works like `paceIn`, but uses the get-out time and the default length of the way
        // out.
        return b != null && b.getOut() > 0 && d > 0 ? b.getOut() / d : 1;
    }

    /** Which side of the vehicle a rider going to this seat gets in on: +1 right, -1 left. */
    public int getInSide(int seat) {
        double[] at = entrySpot(seat);
        // A lateral offset above 0.05 decides the side; a spot near the centre line falls back to
        // the seat's right flag.
        if (Math.abs(at[1]) > 0.05) return at[1] > 0 ? 1 : -1;
        return layout().seats[seat].right() ? 1 : -1;
    }

    /** Where a rider climbing to this seat stands, in the vehicle's own frame. */
    private double[] entrySpot(int seat) {
        VehicleLayout.Seat s = layout().seats[seat];
        if (s.boarding() != null && s.boarding().entry() != null) return s.boarding().entry();
        int key = doorKey(seat);
        if (key < 0 && key != NO_DOOR) {
            // A cab door: the layout's entry point, mirrored to the seat's side.
            double[] e = layout().entry;
            // The entry point's index 2, negated, becomes the forward offset, and index 0 becomes
            // the sideways offset on the seat's side. For example, {1.0, y, 0.5} for a right seat
            // gives {-0.5, 1.0}.
            return new double[] { -e[2], (s.right() ? 1 : -1) * e[0] };
        }
        return exitSpot(seat);
    }

    /** Lets riders off once their get-out move has played. */
    private void leaveTick() {
        if (leaves.isEmpty()) return;
        // Finished ids are gathered first and removed afterwards, so the map is not changed while
        // it is being iterated. A rider who can't be found gets length 0 and is dropped on the
        // next tick.
        List<Integer> done = new ArrayList<>();
        for (var e : leaves.entrySet()) {
            Entity rider = level().getEntity(e.getKey());
            int seat = rider == null ? -1 : seatOf(rider);
            GetInMove.Way way = seat < 0 ? GetInMove.Way.INSTANT : getInWay(seat);
            // Matches the length `riderMove` plays the departure for.
            int length = seat < 0 ? 0 : (int) Math.ceil(GetInMove.outLength(way) * paceOut(seat, way) * 20);
            if (tickCount >= e.getValue() + length) done.add(e.getKey());
        }
        for (int id : done) {
            leaves.remove(id);
            Entity rider = level().getEntity(id);
            if (rider == null || rider.getVehicle() != this) continue;
            // This checks the seat's leave-shut state before `stopRiding` clears the seat.
            if (leftShut(seatOf(rider))) {
                keyExitId = id;
            }
            rider.stopRiding();
        }
    }

    private double[] exitSpot(int seat) {
        VehicleLayout.Seat s = layout().seats[seat];
        double[] aisle = layout().aisle(seat);
        // An aisle seat without its own door leaves to its aisle point, inside the body.
        if (aisle != null && doorKey(seat) == NO_DOOR) return new double[] {aisle[0], aisle[1]};
        if (s.boarding() != null && s.boarding().entry() != null) return s.boarding().entry();
        double side = s.right() ? 1 : -1;
        int through = s.door() != null ? layout().opening(s.door()) : -1;
        if (through >= 0) {
            // Stand outside the opening, off whichever face of the body it lies on.
            var b = layout().openings.get(through).shut();
            double cf = (b.f0() + b.f1()) / 2, cr = (b.r0() + b.r1()) / 2;
            // Each offset is divided by the body's half-length or half-width, with floors of 0.5
            // and 0.3, and the larger ratio picks the face. Example: cf -2.0, cr 0.2, front 2.0,
            // rear -2.5, half-width 0.9 gives 0.8 against 0.22, so the end face wins and the spot
            // is {-2.9, 0.2}.
            boolean end = Math.abs(cf) / Math.max(0.5, Math.max(layout().front, -layout().rear))
                    > Math.abs(cr) / Math.max(0.3, layout().halfWidth);
            return end ? new double[] {cf + Math.signum(cf) * 0.9, cr}
                       : new double[] {cf, cr + Math.signum(cr) * 0.9};
        }
        // A cab seat uses the layout's exit point, mirrored to the seat's side.
        if (s.cab()) return new double[] {layout().exitF, side * layout().exitR};
        // An open seat steps out beside itself.
        return new double[] {s.f() - 0.5, side * 1.4};
    }

    /** The rider's get-in, get-out or bail-out moment, or null when none is playing. */
    @Nullable
    public GetInMove.Moment riderMove(Entity rider, float partialTick) {
        int seat = seatOf(rider);
        // Seat indices past the current layout's seat count give no move.
        if (seat < 0 || seat >= layout().seats.length) return null;
        GetInMove.Way way = getInWay(seat);
        if (way == GetInMove.Way.INSTANT) return null;
        Integer bail = bails.get(rider.getId());
        // Elapsed time is taken in seconds with `partialTick` for smooth frames; the bail-out is
        // not scaled by a pace.
        if (bail != null) return GetInMove.bail(Math.max(0, tickCount - bail + partialTick) / 20.0, leftShut(seat));
        Integer out = leaves.get(rider.getId());
        if (out != null) {
            return GetInMove.out(way, Math.max(0, tickCount - out + partialTick) / 20.0 / paceOut(seat, way), leftShut(seat));
        }
        double[] in = boards.get(rider.getId());
        if (in == null) return null;
        boolean shut = in[4] > 0;
        double s = Math.max(0, tickCount - in[3] + partialTick) / 20.0 / paceIn(seat, way);
        // Dividing by the pace maps stretched real time back onto the default move. The board
        // entry stays in the map, but the move ends once its length has passed.
        return s >= GetInMove.inLength(way, shut) ? null : GetInMove.in(way, s, shut);
    }

    /** Where a rider's eye is, on the way in and the way out, for the camera to ease from as the move plays. */
    private double[] moveEye(Entity rider, int seat, GetInMove.Moment m, double[] sat) {
        double[] in = boards.get(rider.getId());
        double[] stand;
        // On the way out, or with no boarding record, the eye stands at the exit spot at the
        // rider's own eye height. On the way in, it walks from the recorded start toward the entry
        // spot at the recorded eye height.
        if (leaves.containsKey(rider.getId()) || in == null) {
            double[] at = exitSpot(seat);
            stand = new double[] {at[0], at[1], rider.getEyeHeight()};
        } else {
            double[] at = entrySpot(seat);
            stand = new double[] {Mth.lerp(m.walk(), in[0], at[0]), Mth.lerp(m.walk(), in[1], at[1]), in[2]};
        }
        // Through a cockpit: pass over the spot just ahead of the seat.
        if (m.cockpit()) {
            VehicleLayout.Seat s = layout().seats[seat];
            double a = Math.toRadians(s.yaw());
            double i = m.inside();
            // The height here is at least the cab floor plus the eye height, so a cockpit pass
            // never dips below the floor.
            double[] over = {s.f() + Math.cos(a) * COCKPIT_STAND_AHEAD, s.r() + Math.sin(a) * COCKPIT_STAND_AHEAD,
                    Math.max(stand[2], layout().cabFloor + rider.getEyeHeight())};
            stand = new double[] {Mth.lerp(i, stand[0], over[0]), Mth.lerp(i, stand[1], over[1]), Mth.lerp(i, stand[2], over[2])};
        }
        double e = m.seated();
        double up = GetInMove.stepUp(getInWay(seat), layout().seats[seat].cab()) * m.lift();
        // Last, the eye blends toward the seated eye by `seated()` and adds the way's step-up
        // scaled by `lift()`; the step-up is added on top of the blend, not inside it.
        return new double[] {Mth.lerp(e, stand[0], sat[0]), Mth.lerp(e, stand[1], sat[1]), Mth.lerp(e, stand[2], sat[2]) + up};
    }

    public record PushHand(Vec3 handle, float weight, int side) {}

}
