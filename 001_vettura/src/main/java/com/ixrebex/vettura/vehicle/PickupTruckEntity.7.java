/*
 * Runs a pickup-truck entity that players open, board, refuel and bail out of. Hood, tailgate,
 * door, filler and charger states, plus per-seat rider and leaving data, live in synced entity
 * data so clients see them. A player's look ray picks an Offer (action, world anchor, pick), and
 * interactPart carries it out on the server. Timed work is kept in maps of due ticks: shutAt and
 * openAt for doors and bails for delayed throws. shutTick and bailTick act on those maps once the
 * truck's tickCount reaches each stored tick. The static PUSHERS and DIVERS maps are keyed by
 * player id and shared by every truck; pushHand and dive read them to time arm and body animation.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.fuel.Refuelling;
import com.ixrebex.vettura.vehicle.seat.GetInMove;
import com.ixrebex.vettura.vehicle.seat.RiderSeat;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity,
        SeatedRiderHost {
  private static final EntityDataAccessor<Boolean> HOOD =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Boolean> TAILGATE =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Boolean> DOOR_L =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Boolean> DOOR_R =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Boolean> FILLER =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Boolean> CHARGER =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BOOLEAN);

  /**
   * While a driver is aboard, bailSpeed takes the larger of this and the measured speed, so it
   * acts as a floor on the speed used to judge a bail.
   */
  private double acceptedSpeed;
  /**
   * Holds int arrays under the keys R (rider entity id, -1 for none) and L (leaving flag, 0 or 1),
   * indexed by seat. setSeatValue replaces the whole tag on every change.
   */
  private static final EntityDataAccessor<CompoundTag> SEATS =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.COMPOUND_TAG);
  /**
   * Holds one bit per seat index, set when a bailing rider's door was shut before bail opened it.
   * Only seats 0 to 7 fit in the byte.
   */
  private static final EntityDataAccessor<Byte> LEAVE_SHUT =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
  /**
   * Holds one bit per seat whose rider has a delayed throw waiting in bails.
   */
  private static final EntityDataAccessor<Byte> BAILING =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
  private VehicleType vehicleType;

  /**
   * When the truck is driven, throwOut uses this as the rider's carried-over motion instead of the
   * position delta since the last tick.
   */
  private Vec3 lastStep = Vec3.ZERO;

  public record Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick,
      @Nullable CabStowage.Compartment compartment, @Nullable String hint) {
    public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick,
        @Nullable CabStowage.Compartment compartment) {
      this(action, anchor, pick, compartment, null);
    }

    public Offer(Action action, Vec3 anchor, VehicleLayout.Pick pick) {
      this(action, anchor, pick, null, null);
    }

    /**
     * With a hint "x" this yields "hint.vettura.pickup_t15.x". Without a hint it falls back to the
     * action's own key.
     */
    public String key() {
      return hint != null ? "hint.vettura.pickup_t15." + hint : action.key();
    }

    @Nullable
    public CabStowage.Compartment compartment() {
      return compartment;
    }

    @Nullable
    public String hint() {
      return hint;
    }
  }

  /**
   * Deadlines written by bail as a tick count. windHeld index 0 is door key -1 and index 1 is key
   * -2. partWindHeld is indexed by a non-negative opening key.
   */
  private final int[] windHeld = new int[2];
  private final int[] partWindHeld = new int[8];
  /**
   * Maps a door key to the tick at which shutTick closes it. Keys -1 and -2 are the left and right
   * cab doors; keys 0 and up are opening indices.
   */
  private final Map<Integer, Integer> shutAt = new HashMap<>();

  /**
   * Both maps are keyed by player id. bail drops the player's entries, and standUp refuses to act
   * while either map holds the player.
   */
  private final Map<Integer, double[]> boards = new HashMap<>();
  private final Map<Integer, Integer> leaves = new HashMap<>();
  /**
   * Maps a door key to the tick at which shutTick opens it.
   */
  private final Map<Integer, Integer> openAt = new HashMap<>();
  /**
   * Player id maps to {truck entity id, seat, truck tick when the push began}, as read by
   * pushHand.
   */
  private static final Map<Integer, int[]> PUSHERS = new HashMap<>();
  private final Map<Integer, Integer> bails = new HashMap<>();
  /**
   * Player id maps to {player tick when the dive began}, as read by dive.
   */
  private static final Map<Integer, int[]> DIVERS = new HashMap<>();

  /** Door handle a pushing player's hand reaches for, the push weight and the door side. */
  public record PushHand(Vec3 handle, float weight, int side) {}

  /** One per storage in layout().storage. */
  @Nullable
  private VehicleStorage[] storages;

  /**
   * Gives the dive pose from seconds since the start, using partialTick for smoothness. Example:
   * started 10 ticks ago with partialTick 0.5 gives t = 10.5 / 20 = 0.525 s. The entry is dropped,
   * and 0 returned, once the player rides something or t passes 0.9 s.
   */
  public static float dive(Player player, float partialTick) {
    int[] d = DIVERS.get(player.getId());
    if (d == null)
      return 0;
    double t = (player.tickCount - d[0] + partialTick) / 20.0;
    if (!player.isPassenger() && !(t > 0.9))
      return (float) GetInMove.dive(t);
    DIVERS.remove(player.getId());
    return 0;
  }

  /**
   * Keeps an entry only while the player is not riding, the truck id still resolves in the
   * player's level and the seat index is in range. After 0.5 s of truck ticks the entry is
   * removed. A seat without a "door_outer" anchor yields null but keeps the entry.
   */
  @Nullable
  public static PushHand pushHand(Player player, float partialTick) {
    int[] p = PUSHERS.get(player.getId());
    if (p == null)
      return null;
    if (!player.isPassenger() && player.level().getEntity(p[0]) instanceof PickupTruckEntity truck
        && p[1] < truck.layout().seats.length) {
      double t = (truck.tickCount - p[2] + partialTick) / 20.0;
      if (t > 0.5) {
        PUSHERS.remove(player.getId());
        return null;
      }
      RiderSeat seat = truck.riderSeat(p[1], partialTick);
      Vec3 handle = seat == null ? null : seat.anchor("door_outer");
      return handle == null ? null
          : new PushHand(handle, (float) GetInMove.push(t), truck.getInSide(p[1]));
    }
    PUSHERS.remove(player.getId());
    return null;
  }

  public VehicleLayout.Points pts() {
    return layout().points;
  }

  /**
   * p must have at least three entries, read as the same three local coordinates point takes.
   */
  public Vec3 point(double[] p) {
    return point(p[0], p[1], p[2]);
  }

  /**
   * Gives the world point an offer is anchored to. Moving parts switch between open and closed
   * positions, and the right door mirrors the left-door point through VehicleLayout.side.
   * pick.seat() is reused as an index into openings or storage for those zones. Seat and doorway
   * heights are fixed offsets rather than taken from the layout.
   */
  private Vec3 anchor(VehicleLayout.Pick pick) {
    return switch (pick.zone()) {
      case HOOD ->
        point(hoodOpen() ? pts().hoodOpen() : pts().hood());
      case DOOR_L, DOOR_R ->
        point(VehicleLayout.side(pick.leaf() ? pts().doorLeaf() : pts().doorHandle(),
            pick.zone() == VehicleLayout.Zone.DOOR_R));
      case FILLER ->
        point(pts().filler());
      case CHARGER ->
        chargerPoint();
      case TAILGATE ->
        point(tailgateOpen() ? pts().tailgateDown() : pts().tailgate());
      case OPENING -> {
        VehicleLayout.Opening o = layout().openings.get(pick.seat());
        yield point(o.swing(o.handle(), partOpen(pick.seat()) ? o.angle() : 0.0));
      }
      case DOORWAY -> {
        VehicleLayout.Seat s = layout().seats[pick.seat()];
        yield point(s.f(), s.r(), s.cushion() + 0.1);
      }
      case SEAT -> {
        VehicleLayout.Seat s = layout().seats[pick.seat()];
        yield point(s.f(), s.r(), 0.95);
      }
      case BED ->
        point(pts().bed());
      case STORAGE ->
        point(layout().storage.get(pick.seat()).anchor());
    };
  }

  /**
   * Quits early when the rider is not on this truck, has no seat, or already has a bail pending,
   * so a repeated request cannot restart the timer. At 0.55 or less the rider just exits normally.
   * Otherwise pending board or leave entries are cleared, the door is opened and the throw is
   * either done now or left to bailTick.
   */
  private void bail(ServerPlayer rider) {
    int seat = seatOf(rider);
    if (rider.getVehicle() != this || seat < 0 || bails.containsKey(rider.getId()))
      return;
    if (bailSpeed() <= 0.55) {
      exitByKey(rider);
      return;
    }
    leaves.remove(rider.getId());
    boards.remove(rider.getId());
    setLeaving(seat, false);
    int key = doorKey(seat);
    // Integer.MIN_VALUE means the seat has no door. Its bit is then cleared because nothing was
    // shut.
    boolean shut = key != Integer.MIN_VALUE && !doorKeyOpen(key);
    byte bits = entityData.get(LEAVE_SHUT);
    entityData.set(LEAVE_SHUT, (byte) (shut ? bits | 1 << seat : bits & ~(1 << seat)));
    openDoorKey(key);
    // The hold lasts 10 ticks past the bail delay of ticks(0.3), so it outlives the pending throw.
    if (key == -1 || key == -2)
      windHeld[key == -2 ? 1 : 0] = tickCount + ticks(0.3) + 10;
    else if (key >= 0)
      partWindHeld[key] = tickCount + ticks(0.3) + 10;
    if (getInWay(seat) == GetInMove.Way.INSTANT) {
      throwOut(rider);
      return;
    }
    bails.put(rider.getId(), tickCount);
    entityData.set(BAILING, (byte) (entityData.get(BAILING) | 1 << seat));
  }

  /**
   * Gathers due ids first and removes them afterwards, so bails is never changed while its entry
   * set is being iterated. A rider who has gone or already left the truck is only dropped from the
   * map.
   */
  private void bailTick() {
    if (bails.isEmpty())
      return;
    List<Integer> due = new ArrayList<>();
    for (var e : bails.entrySet()) {
      if (tickCount >= e.getValue() + ticks(0.3))
        due.add(e.getKey());
    }
    for (int id : due) {
      bails.remove(id);
      if (level().getEntity(id) instanceof ServerPlayer rider
          && rider.getVehicle() == this)
        throwOut(rider);
    }
  }

  private double bailSpeed() {
    return getControllingPassenger() != null ? Math.max(speed(), acceptedSpeed) : speed();
  }

  /**
   * The launch velocity is the truck's last motion plus 0.3 sideways toward the seat's side plus
   * 0.25 upward. An unknown seat uses side -1. The sideways vector is the world difference between
   * local points (0, side, 0) and the origin, so it turns with the truck. hurtMarked pushes the
   * new velocity to the client.
   */
  private void throwOut(ServerPlayer rider) {
    boolean driven = getControllingPassenger() != null;
    double v = bailSpeed();
    int seat = seatOf(rider);
    double side = seat >= 0 ? getInSide(seat) : -1.0;

    Vec3 way = driven ? lastStep : new Vec3(getX() - xo, getY() - yo, getZ() - zo);
    Vec3 out = point(0, side, 0).subtract(point(0, 0, 0)).normalize().scale(0.3);
    rider.stopRiding();
    rider.setDeltaMovement(way.add(out).add(0, 0.25, 0));
    rider.hurtMarked = true;
    rider.fallDistance = 0;
    // Damage grows past 3 m/s. Example: 8 m/s gives (8 - 3) * 0.6 = 3.0, while 3 m/s or less gives
    // none.
    float hurt = (float) ((v - 3.0) * 0.6);
    if (hurt > 0)
      rider.hurt(damageSources().fall(), hurt);
    Vettura.LOGGER.info("Bail at {} m/s: {} hurt", String.format("%.1f", v), hurt);
  }

  /**
   * Due opens run before due shuts in the same tick. Every due entry is removed, even an opening
   * key that no longer fits the layout and so is skipped.
   */
  private void shutTick() {
    if (!openAt.isEmpty()) {
      var open = openAt.entrySet().iterator();
      while (open.hasNext()) {
        var e = open.next();
        if (tickCount < e.getValue())
          continue;
        openDoorKey(e.getKey());
        open.remove();
      }
    }
    if (shutAt.isEmpty())
      return;
    var it = shutAt.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      if (tickCount < e.getValue())
        continue;
      int k = e.getKey();
      if (k < 0)
        setDoorOpen(k == -2, false);
      else if (k < layout().openings.size())
        setPartOpen(k, false);
      it.remove();
    }
  }

  /**
   * A seat that names its own door may leave if that opening does not exist or is open. Otherwise
   * only seats 0 and 1 with a cab door key depend on the door of their side. A rider with no seat
   * (-1) always passes.
   */
  public boolean mayGetOut(Entity rider) {
    int seat = seatOf(rider);
    String door = seat >= 0 ? layout().seats[seat].door() : null;
    if (door != null)
      return layout().opening(door) < 0 || partOpen(layout().opening(door));
    if (!layout().hasDoors())
      return true;
    if (seat != 0 && seat != 1)
      return true;
    if (doorKey(seat) == Integer.MIN_VALUE)
      return true;
    return doorOpen(layout().seats[seat].right());
  }

  /**
   * Only seats that have an aisle stand up, and then only while the door for that seat exists and
   * is shut.
   */
  public boolean standsUp(Entity rider) {
    int seat = seatOf(rider);
    if (seat < 0 || layout().aisle(seat) == null)
      return false;
    int key = doorKey(seat);
    return key != Integer.MIN_VALUE && !doorKeyOpen(key);
  }

  /**
   * Dismounts only at 0.55 or less, and only while no leave, board or bail is pending for the
   * rider, so it cannot cut across those moves.
   */
  private void standUp(ServerPlayer rider) {
    if (rider.getVehicle() != this || !standsUp(rider) || speed() > 0.55
        || leaves.containsKey(rider.getId()) || boards.containsKey(rider.getId())
        || bails.containsKey(rider.getId()))
      return;
    rider.stopRiding();
  }

  /**
   * Only seats 0 and 1 reach cab stowage. The eye ray is taken into truck-local space. near starts
   * at 1.6 and drops to each hit's distance, so compartments, then the wheel, then the loose key
   * box win only when closer. The ignition check uses a fixed 1.6, so when it hits and yields an
   * action it replaces any earlier pick.
   */
  @Nullable
  private Offer stowageFor(Player player) {
    int seat = seatOf(player);
    if (seat != 0 && seat != 1)
      return null;
    Offer best = null;
    double[] o = local(viewEye(player));
    double[] d = localDir(player.getViewVector(1));
    CabStowage.KeySpot key = keySpot();
    double near = 1.6;
    // A layout without stowage loops over an empty array and offers no compartment.
    for (CabStowage.Compartment c : layout().stowage ? CabStowage.Compartment.values()
        : new CabStowage.Compartment[0]) {
      double t = CabStowage.box(c).hit(o, d, near);
      if (t < 0)
        continue;
      boolean open = compartmentOpen(c);
      Action a;
      if (open && key.in == c)
        a = Action.TAKE_KEY;
      else
        a = switch (c) {
          case VISOR_L, VISOR_R -> open ? Action.VISOR_UP : Action.VISOR_DOWN;
          case GLOVEBOX -> open ? Action.CLOSE_GLOVEBOX : Action.OPEN_GLOVEBOX;
          case ASHTRAY -> open ? Action.CLOSE_ASHTRAY : Action.OPEN_ASHTRAY;
        };
      near = t;
      best = new Offer(a, viewEye(player).add(player.getViewVector(1).scale(t)),
          new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), c);
    }
    if (seat == 0 && !wheelHeld()) {
      double t = CabStowage.wheelHit(layout(), o, d, near);
      if (t >= 0) {
        near = t;
        best = new Offer(Action.GRIP_WHEEL,
            viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
      }
    }
    if (key.box != null) {
      double t = key.box.hit(o, d, near);
      if (t >= 0) {
        near = t;
        best = new Offer(Action.TAKE_KEY, viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
      }
    }
    double t = vehicleType().noKey ? -1 : CabStowage.IGNITION_BOX.hit(o, d, 1.6);
    if (t >= 0) {
      // With the key in the ignition and the engine running, no action is made and the earlier
      // best stands.
      Action a = key == CabStowage.KeySpot.IGNITION ? (engineRunning() ? null : Action.TAKE_KEY)
          : (VehicleKeyItem.carries(player, this) ? Action.PUT_KEY_IN : Action.NO_KEY);
      if (a != null)
        best = new Offer(a, viewEye(player).add(player.getViewVector(1).scale(t)),
            new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, t, seat), null);
    }
    return best;
  }

  /**
   * The passenger side is the right door on left-hand drive and the left door on right-hand drive.
   * Example: rightHandDrive false with the right door gives passengerSide true, which picks seat 1
   * when it exists and is in the cab. Otherwise seat 0 is chosen.
   */
  private int doorSeat(boolean right) {
    VehicleLayout.Seat[] seats = layout().seats;
    boolean passengerSide = right != layout().rightHandDrive();
    return passengerSide && seats.length > 1 && seats[1].cab() ? 1 : 0;
  }

  /**
   * Only a cab rider of this truck at 0.55 or less may move. Targets are empty cab seats within
   * 0.3 fore and aft of the current seat, which keeps them in the same row. The nearest hit within
   * 2.0 along the look ray wins.
   */
  @Nullable
  private Offer moveOverFor(Player player) {
    if (player.getVehicle() != this || speed() > 0.55)
      return null;
    int seat = seatOf(player);
    VehicleLayout.Seat[] seats = layout().seats;
    if (seat < 0 || seat >= seats.length || !seats[seat].cab())
      return null;
    double[] o = local(viewEye(player));
    double[] d = localDir(player.getViewVector(1));
    int best = -1;
    double bestT = Double.MAX_VALUE;
    for (int other = 0; other < seats.length; other++) {
      if (other == seat || !seats[other].cab() || seated(other)
          || Math.abs(seats[other].f() - seats[seat].f()) > 0.3)
        continue;
      double t = layout().cabSeatHit(other, o, d, 2.0);
      if (t >= 0 && t < bestT) {
        best = other;
        bestT = t;
      }
    }
    if (best < 0)
      return null;
    VehicleLayout.Seat s = seats[best];
    return new Offer(Action.MOVE_OVER, point(s.f(), s.r(), 0.95),
        new VehicleLayout.Pick(VehicleLayout.Zone.SEAT, bestT, best));
  }

  /**
   * Only the main hand acts, and a held repair kit takes priority over any offer. The client
   * returns the same result the server will give: CONSUME for pouring and SUCCESS for everything
   * else. Filler and charger actions skip the access check. A veto from VehicleApiHooks still
   * returns SUCCESS.
   */
  InteractionResult interactPart(Player player, InteractionHand hand) {
    if (hand != InteractionHand.MAIN_HAND)
      return InteractionResult.PASS;
    ItemStack held = player.getMainHandItem();
    if (held.getItem() instanceof RepairKitItem)
      return RepairKitItem.begin(player, hand, this);
    Offer offer = actionFor(player);
    if (offer == null)
      return InteractionResult.PASS;
    if (level().isClientSide)
      return (offer.action() == Action.REFUEL || offer.action() == Action.STOP_POUR)
          ? InteractionResult.CONSUME
          : InteractionResult.SUCCESS;
    boolean filler = switch (offer.action()) {
      case OPEN_FILLER, CLOSE_FILLER, REFUEL, OPEN_CHARGER, CLOSE_CHARGER, STOP_POUR -> true;
      default -> false;
    };
    if (!filler && VehicleAccess.keepsOut(this, player))
      return InteractionResult.SUCCESS;
    if (!VehicleApiHooks.interact(this, player, offer.action(), offer.pick().seat()))
      return InteractionResult.SUCCESS;
    switch (offer.action()) {
      // The hood, tailgate, filler and charger toggle their current state whether the action says
      // open or close. Doors and openings take their new state from the action.
      case OPEN_HOOD, CLOSE_HOOD -> setHoodOpen(!hoodOpen());
      case OPEN_DOOR, CLOSE_DOOR ->
        setDoorOpen(offer.pick().zone() == VehicleLayout.Zone.DOOR_R,
            offer.action() == Action.OPEN_DOOR);
      // Entering through a doorway uses the picked seat, while entering through a door uses the
      // seat doorSeat assigns to that side.
      case GET_IN -> {
        if (offer.pick().zone() == VehicleLayout.Zone.DOORWAY)
          sit(player, offer.pick().seat());
        else
          sit(player, doorSeat(offer.pick().zone() == VehicleLayout.Zone.DOOR_R));
      }
      case OPEN_TAILGATE, CLOSE_TAILGATE -> setTailgateOpen(!tailgateOpen());
      case OPEN_FILLER, CLOSE_FILLER -> setFillerOpen(!fillerOpen());
      case REFUEL, STOP_POUR ->
        Refuelling.pour(player, InteractionHand.MAIN_HAND, tank, fuelOpening(),
            vehicleType.fuel);
      case OPEN_CHARGER, CLOSE_CHARGER -> setChargerOpen(!chargerOpen());
      case OPEN_PART, CLOSE_PART, OPEN_PART_DOOR, CLOSE_PART_DOOR ->
        setPartOpen(offer.pick().seat(),
            offer.action() == Action.OPEN_PART || offer.action() == Action.OPEN_PART_DOOR);
      case SIT -> sit(player, offer.pick().seat());
      case MOVE_OVER -> moveOver(player, offer.pick().seat());
      case OPEN_STORAGE -> {
        int i = offer.pick().seat();
        if (player instanceof ServerPlayer server && storageReachable(i, player))
          storages()[i].open(server, layout().storage.get(i).kind());
      }
      case VISOR_DOWN, VISOR_UP, OPEN_GLOVEBOX, CLOSE_GLOVEBOX, OPEN_ASHTRAY,
          CLOSE_ASHTRAY ->
        toggleCompartment(offer.compartment());
      case TAKE_KEY -> {
        if (player instanceof ServerPlayer server)
          giveKey(server);
      }
      case PUT_KEY_IN -> {
        if (player instanceof ServerPlayer server)
          insertKey(server);
      }
      case GRIP_WHEEL -> {
        if (getControllingPassenger() == player)
          setWheelHeld(true);
      }
      case PULL_OUT -> pullOut(player);
      default -> {
      }
    }
    return (offer.action() == Action.REFUEL || offer.action() == Action.STOP_POUR)
        ? InteractionResult.CONSUME
        : InteractionResult.SUCCESS;
  }

  public InteractionResult interact(Player player, InteractionHand hand) {
    return interactPart(player, hand);
  }

  @Override
  public boolean fuelOpen() {
    // A removed truck always reports its filler as closed.
    return fillerOpen() && !isRemoved();
  }

  @Override
  public Vec3 fuelOpening() {
    double[] n = layout().fillNeck;
    return point(n[0], n[1], n[2]);
  }

  @Override
  @Nullable
  public IFluidHandler fuelHandler() {
    // Returns null while the filler is shut or the truck is electric, so pouring has no tank to
    // fill.
    return fillerOpen() && !electric() ? tank : null;
  }

  @Override
  public String fuelRefusal() {
    return vehicleType.fuel.refusal();
  }

  /**
   * Keys of the arrays inside the SEATS tag.
   */
  private static final String R = "r", L = "l";

  public boolean seated(int seat) {
    return rider(seat) >= 0;
  }

  private int rider(int seat) {
    return seatValue(R, seat, -1);
  }

  private void setRider(int seat, int id) {
    setSeatValue(R, seat, id, -1);
  }

  private boolean leaving(int seat) {
    return seatValue(L, seat, 0) != 0;
  }

  private void setLeaving(int seat, boolean on) {
    setSeatValue(L, seat, on ? 1 : 0, 0);
  }

  private int[] seatArray(String key) {
    return entityData.get(SEATS).getIntArray(key);
  }

  /**
   * A missing array, a negative seat or a seat past the end all read as none.
   */
  private int seatValue(String key, int seat, int none) {
    int[] a = seatArray(key);
    return seat >= 0 && seat < a.length ? a[seat] : none;
  }

  /**
   * A negative seat is ignored. An unchanged value is skipped so no needless sync is sent. The
   * array grows padded with none; example: [5] with seat 2 and value 7 (none -1) becomes [5, -1,
   * 7]. The stored tag is copied rather than edited so the synced data sees a new value.
   */
  private void setSeatValue(String key, int seat, int value, int none) {
    if (seat < 0)
      return;
    CompoundTag old = entityData.get(SEATS);
    int[] a = old.getIntArray(key);
    // Past the array end, writing none changes nothing because reads already return none there.
    if (seat < a.length ? a[seat] == value : value == none)
      return;
    int[] b = Arrays.copyOf(a, Math.max(a.length, seat + 1));
    for (int i = a.length; i < b.length; i++)
      b[i] = none;
    b[seat] = value;
    CompoundTag t = old.copy();
    t.putIntArray(key, b);
    entityData.set(SEATS, t);
  }

  /**
   * True only for the controlling passenger of a truck, and only while that truck has its wheel
   * held or keyHand is set.
   */
  public static boolean driving(Entity player) {
    return player.getVehicle() instanceof PickupTruckEntity truck
        && truck.getControllingPassenger() == player
        && (truck.wheelHeld() || truck.keyHand());
  }

}
