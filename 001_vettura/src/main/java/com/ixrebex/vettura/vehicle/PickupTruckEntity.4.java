/*
 * Drives a vehicle entity from a VehiclePhysics simulation and copies the simulated pose, steering
 * and wheel state into the entity every tick through drive(). The client whose player steers steps
 * the physics with clientInput and sends each captured state to the server. The server checks that
 * state in acceptDrive, applies it and rebroadcasts it. Other clients play back received states
 * with StatePlayback. When nobody drives, the server simulates the vehicle idling or parked. Every
 * value that is rendered keeps a copy from the previous tick, so partial-tick reads can
 * interpolate between the two.
 */
package com.ixrebex.vettura.vehicle;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.fuel.FuelFillEntity;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleState;
import com.ixrebex.vettura.vehicle.seat.SeatedRiderHost;
import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class PickupTruckEntity extends Entity implements VehicleColliders.Collider, FuelFillEntity, SeatedRiderHost {
  /**
   * Synced bytes. devWipers stores a mode from 0 to 3, and devLamps stores raw bits.
   */
  private static final EntityDataAccessor<Byte> LAMPS =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);
  private static final EntityDataAccessor<Byte> WIPER =
      SynchedEntityData.defineId(PickupTruckEntity.class, EntityDataSerializers.BYTE);

  private double acceptedSpeed;
  private final Part front;
  /**
   * Read once per tick by drive(), and only on the client that controls the vehicle. Until it is
   * replaced, it yields parked input.
   */
  public static volatile Supplier<VehicleInput> clientInput = () -> VehicleInput.PARKED;
  /// Periodic server-side logging of an unattended vehicle's state.
  private static final boolean CREEP_PROBE = Boolean.getBoolean("vettura.dev.creep");

  private VehiclePhysics physics;
  private LevelVehicleWorld world;

  /**
   * orientO is copied from orient at the start of each drive(), so orientation reads can
   * interpolate across one tick.
   */
  private final Quaterniond orient = new Quaterniond();
  private final Quaterniond orientO = new Quaterniond();
  private boolean oriented;

  /**
   * Per-wheel arrays. Loops only touch the first spec().wheels or physics.travel.length entries.
   */
  private final float[] travel = new float[12];
  private final float[] travelO = new float[12];
  private final float[] spin = new float[12];
  private final float[] spinO = new float[12];
  /**
   * spin advances by spinRate × 0.05 each tick and wraps at 2π. wheelSpin therefore extrapolates
   * from spinO with the rate instead of lerping, which would sweep backwards when the angle wraps.
   */
  private final float[] spinRate = new float[12];

  private float steer, steerO;
  private float wheelTurn, wheelTurnO; // the steering wheel itself
  /**
   * Caps the change in steering-wheel angle at 720° × 0.05 = 36° per tick.
   */
  private static final float WHEEL_RATE = (float) Math.toRadians(720);
  /// The most lock the handlebars of a single-track vehicle are shown at.
  private static final double BARS_SHOWN = Math.toRadians(22);

  /**
   * Stays NaN until the first placement, and any comparison against NaN reads as a move.
   */
  private double placedX = Double.NaN, placedY, placedZ;
  private float placedYaw;
  private final StatePlayback playback = new StatePlayback();
  private boolean synced;
  private boolean wasLocal;
  private int savedGear;

  /**
   * Fractional litres burnt that have not yet been drained from the tank.
   */
  private double fuelBurnt;
  private double charge; // Wh

  private float rpm, rpmO;
  private float speedo, speedoO;
  /**
   * -1 marks a gauge that has never been set. gauges() snaps it into place on the first tick
   * instead of sweeping it.
   */
  private float fuelShown = -1, fuelShownO; // the tank gauge
  private float coolantShown = 40, coolantShownO = 40;
  private VehicleType vehicleType;
  /**
   * The impact check receives these only while lastVKnown is true. An outside move clears
   * lastVKnown, so the next impact check starts from zero velocity.
   */
  private double lastVx;
  private double lastVz;
  private boolean lastVKnown;

  /// Per-seat eye trim (lift, forward), looked up by vehicle type and seat.
  @Nullable public static BiFunction<ResourceLocation, Integer, float[]> viewTrim;
  public static float devSteer;

  private final StoredCartons cartons = new StoredCartons();

  private final VehicleDamage damage = new VehicleDamage(this);

  public Vec3 cameraEyeLift(Entity rider, float partialTick) {
    return eyeLift(rider, partialTick, true);
  }

  /**
   * Returns zero for anyone not in a valid seat of this vehicle. Example: a seat lift of 0.1 plus
   * a trim of 0.3 clamps to 0.3.
   */
  private Vec3 eyeLift(Entity rider, float partialTick, boolean trimmed) {
    int seat = rider.getVehicle() == this ? seatOf(rider) : -1;
    if (seat < 0 || seat >= layout().seats.length) return Vec3.ZERO;
    var s = layout().seats[seat];
    float lift = s.eyeLift();
    float ahead = s.eyeForward();
    var trim = trimmed && viewTrim != null ? viewTrim.apply(vehicleType().id, seat) : null;
    if (trim != null) {
      lift = Mth.clamp(lift + trim[0], -0.2f, 0.3f);
      ahead = Mth.clamp(ahead + trim[1], -0.2f, 0.3f);
    }
    // The rider of a single-track vehicle tucks lower and forward with speed.
    if (seat == 0 && spec().singleTrack) {
      // A speed of 17.5 m/s gives a tuck of 0.5, which lowers the eye by 0.08 and moves it 0.05
      // forward. Speeds of 35 m/s and above give the full tuck.
      float tuck = (float) Mth.clamp(speed() / 35.0, 0, 1);
      lift -= 0.16f * tuck;
      ahead += 0.1f * tuck;
    }
    // Skips the rotation work when there is no offset.
    if (lift == 0 && ahead == 0) return Vec3.ZERO;
    // At a seat yaw of 0 the offset is (0, lift, -ahead), so forward is -z in the vehicle frame.
    // It is then rotated by the interpolated orientation.
    var yaw = Math.toRadians(s.yaw());
    var by = orientation(partialTick, new Quaternionf())
        .transform(new Vector3f((float) (Math.sin(yaw) * ahead), lift, (float) (-Math.cos(yaw) * ahead)));
    return new Vec3(by.x, by.y, by.z);
  }

  public Vec3 viewEye(Player player) {
    // Uses partial tick 1, so it reads the pose for the current tick.
    return player.getEyePosition().add(eyeLift(player, 1.0F));
  }

  public float wheelTravel(int wheel, float partialTick) {
    return Mth.lerp(partialTick, travelO[wheel], travel[wheel]);
  }

  public float wheelSpin(int wheel, float partialTick) {
    return spinO[wheel] + spinRate[wheel] * 0.05F * partialTick;
  }

  public float steerAngle(float partialTick) {
    // A nonzero devSteer overrides the simulated steer on every read.
    if (devSteer != 0.0F) return devSteer;
    return Mth.lerp(partialTick, steerO, steer);
  }

  public float wheelTurn(float partialTick) {
    if (devSteer != 0.0F) return devSteer * (float) layout().steeringRatio;
    return Mth.lerp(partialTick, wheelTurnO, wheelTurn);
  }

  private void drive() {
    // Compares by identity. Capturing the state and applying it to the new physics keeps the pose
    // and motion when the spec is swapped.
    if (physics != null && physics.spec != spec()) {
      // The spec changed under a running vehicle: rebuild the physics and keep its state.
      var state = physics.capture();
      physics = new VehiclePhysics(spec());
      physics.apply(state);
    }
    // The previous-tick copies must be taken before anything below mutates the current values.
    orientO.set(orient());
    System.arraycopy(travel, 0, travelO, 0, travel.length);
    System.arraycopy(spin, 0, spinO, 0, spin.length);
    steerO = steer;
    wheelTurnO = wheelTurn;
    // While a steering key is held locally, the wheel shows whichever is
    // further: the steered wheels' lock or the lock the key asks for.
    float wheelTarget = steer * (float) layout().steeringRatio;
    if (physics != null && physics.steerKey != 0f && isControlledByLocalInstance()
        && spec().singleTrack) {
      double v = Math.abs(physics.forwardSpeed());
      // Example: at 28 m/s the share 14/28 = 0.5 is raised to the 0.55 floor, and at 14 m/s or
      // slower the full bar lock is shown.
      float shown = (float) (physics.steerKey * Math.min(spec().maxSteer, BARS_SHOWN)
          * Mth.clamp(14.0 / Math.max(v, 1e-3), 0.55, 1));
      if (Math.abs(shown) > Math.abs(wheelTarget)) wheelTarget = shown;
    }
    if (physics != null && physics.steerKey != 0 && isControlledByLocalInstance()
        && !spec().singleTrack) {
      double lock = spec().maxSteer * layout().steeringRatio;
      // The share is 1 up to 6 m/s, 0.5 at 12 m/s, and reaches the 0.15 floor from 40 m/s.
      double share = Mth.clamp(6 / Math.max(Math.abs(physics.forwardSpeed()), 1e-3), 0.15, 1);
      float shown = (float) (physics.steerKey * lock * share);
      if (Math.abs(shown) > Math.abs(wheelTarget)) wheelTarget = shown;
    }
    wheelTurn += Mth.clamp(wheelTarget - wheelTurn, -WHEEL_RATE * 0.05F, WHEEL_RATE * 0.05F);
    // Setting the previous value as well removes interpolation, so the wheel is pinned.
    if (devBars != 0.0F) wheelTurn = wheelTurnO = devBars;
    if (physics == null) {
      // The first tick only builds the physics and does not step it.
      startPhysics();
    } else if (!level().isClientSide
        && (getX() != placedX || getY() != placedY || getZ() != placedZ || getYRot() != placedYaw)) {
      // Moved from outside the physics: restart it where the entity now is.
      physics.reset(getX(), getY(), getZ(), getYRot());
      lastVKnown = false;
      place();
      cartons.reset();
      VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), physics.capture(), false));
    }
    // On the client this means this player drives. On the server it means no player controls the
    // vehicle.
    boolean local = isControlledByLocalInstance();
    if (level().isClientSide) {
      if (local) {
        // Taken over: start from where the entity is.
        if (!wasLocal && !synced) physics.reset(getX(), getY(), getZ(), orient());
        // Drops remote states queued before this client took over.
        if (!wasLocal) playback.clear();
        if (damage.wrecked()) physics.drivetrain.running = false;
        tyres();
        physics.steerAid = VetturaClientConfig.drivingStyle() == VetturaClientConfig.DrivingStyle.ASSISTED;
        physics.counterSteer = VetturaClientConfig.counterSteer();
        physics.drivetrain.autoShift = VetturaClientConfig.autoShift();
        physics.arcade = WorldRules.gtaHandling(level());
        hybridSoc();
        // The order matters: step, resolve hits, place the entity, then send the placed state with
        // the round-trip time, rounded and floored at 0 ms.
        physics.tick(clientInput.get(), world);
        passHits();
        place();
        stepCartons();
        VetturaNetwork.vehicleToServer(
            new VehiclePackets.Drive(getId(), physics.capture(), (int) Math.round(Math.max(0.0, VehiclePackets.rttMs))));
      } else {
        // Clients that do not drive follow the played-back stream.
        ease();
        stepCartons();
      }
    } else if (local) {
      // Simulated on the server when no player drives it.
      boolean idling = physics.drivetrain.running && fuel() > 0 && !damage.wrecked();
      if (damage.wrecked()) physics.drivetrain.running = false;
      // A sleeping vehicle wakes when idling, or when a check every 10 ticks finds the ground
      // under it changed.
      if (physics.asleep && (idling || tickCount % 10 == 0 && physics.groundChanged(world))) {
        physics.wake();
      }
      if (CREEP_PROBE && tickCount % 20 == 0) {
        Vettura.LOGGER.info("creep: {} at {} {} {} asleep {} wheels {} drive {} speed {} turn {} body {} contact {}",
            getId(), String.format("%.3f", getX()), String.format("%.3f", getY()), String.format("%.3f", getZ()),
            physics.asleep, physics.devGrounded,
            String.format("%.1f", physics.devDrive), String.format("%.3f", physics.devHs), String.format("%.3f", physics.devTurn),
            damage.wrecked() ? "wrecked" : "hurt", Arrays.toString(physics.contact));
      }
      if (!physics.asleep) {
        tyres();
        var was = position();
        physics.hitLag = 1;
        physics.arcade = WorldRules.gtaHandling(level());
        hybridSoc();
        physics.tick(idling ? VehicleInput.IDLING : VehicleInput.PARKED, world);
        passHits();
        place();
        crashCheck((ServerLevel) level());
        // The displacement over this server step, exposed through lastStep().
        lastStep = position().subtract(was);
        var state = physics.capture();
        // Fuel burns here only while idling. Driven vehicles burn in acceptDrive instead.
        if (idling) burn(state.drive());
        VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false));
      }
      stepCartons();
    }
    // Updated last, so the next tick can detect a change of control.
    wasLocal = local;
    gauges();
    if (level().isClientSide) actuators();
  }

  /// Per-instance actuator state. The latches give each rule a speed
  /// hysteresis: on at speedOn, off below speedOff.
  private float[] act = new float[0], actO = new float[0];
  /**
   * One latch per rule of each actuator.
   */
  private boolean[][] actLatch = new boolean[0][];

  private void actuators() {
    var list = layout().actuators;
    // Rebuilt whenever the layout's actuator count changes, which resets every actuator to 0.
    if (act.length != list.size()) {
      act = new float[list.size()];
      actO = new float[list.size()];
      actLatch = new boolean[list.size()][];
      for (int i = 0; i < list.size(); i++) actLatch[i] = new boolean[list.get(i).rules().size()];
    }
    // devSpeedo, when it is zero or more, replaces the real speed in km/h.
    double kmh = devSpeedo >= 0 ? devSpeedo : speed() * 3.6;
    boolean brake = braking() || devBrake;
    boolean lights = headlights();
    boolean reverse = reversing();
    boolean engine = engineRunning();
    for (int i = 0; i < list.size(); i++) {
      var x = list.get(i);
      actO[i] = act[i];
      float to = 0, rate = x.rate();
      boolean found = false;
      // Every rule updates its latch, even after a match. Between speedOff and speedOn a latch
      // keeps its last state.
      for (int j = 0; j < x.rules().size(); j++) {
        var r = x.rules().get(j);
        if (kmh >= r.speedOn()) actLatch[i][j] = true;
        else if (kmh < r.speedOff()) actLatch[i][j] = false;
        if (!found && actLatch[i][j]) {
          boolean ok = true;
          // Every condition must hold. An empty list passes, and an unknown name fails the rule.
          for (var c : r.when())
            ok &= switch (c) {
              case "brake" -> brake;
              case "lights" -> lights;
              case "reverse" -> reverse;
              case "engine" -> engine;
              default -> false;
            };
          if (ok) {
            found = true;
            to = r.to();
            if (r.rate() > 0) rate = r.rate();
          }
        }
      }
      // If no rule matches, the actuator returns toward 0. Example: at rate 2 the step is 0.1, so
      // it reaches a target of 1 in 10 ticks.
      float step = rate / 20f;
      act[i] += Mth.clamp(to - act[i], -step, step);
    }
  }

  public float actuatorValue(int i, float partialTick) {
    // Indices out of range read as 0.
    return i >= 0 && i < act.length ? Mth.lerp(partialTick, actO[i], act[i]) : 0;
  }

  private void gauges() {
    rpmO = rpm;
    speedoO = speedo;
    fuelShownO = fuelShown;
    coolantShownO = coolantShown;
    var d = physics.drivetrain;
    // The displayed rpm closes 60% of the gap to the engine rpm each tick.
    rpm += (float) ((d.rpm() - rpm) * 0.6);
    // The speedometer reads the fastest axle's mean wheel surface speed.
    var spec = spec();
    var axle = new double[spec.axles.length];
    // Example: two wheels of radius 0.4 spinning at 25 rad/s average 10 m/s, which reads 36 km/h.
    // Dividing by at least 1 avoids a zero for an axle with no wheels.
    for (int i = 0; i < spec.wheels; i++) axle[spec.axleOf[i]] += Math.abs(spinRate[i]) * spec.wheelRadius[i];
    double fastest = 0;
    for (int k = 0; k < axle.length; k++)
      fastest = Math.max(fastest, axle[k] / Math.max(1, spec.axles[k].wheels));
    speedo = (float) (fastest * 3.6);
    if (devSpeedo >= 0) speedo = devSpeedo;

    // With the ignition off, the fuel needle targets 0.
    boolean on = d.running || d.ignition != 0;
    float fuel = on ? (float) fuel() / tank() : 0;
    if (electric()) {
      // The charge gauge shows the level directly.
      fuelShown = (float) fuel() / Math.max(1, tank());
      if (fuelShownO < 0) fuelShownO = fuelShown;
    } else {
      // The fuel needle moves toward the level at a limited rate per tick.
      if (fuelShown < 0) {
        fuelShownO = fuelShown = 0;
      }
      // The needle moves at most 0.004 per tick, so a full sweep takes 250 ticks.
      fuelShown += Math.copySign(Math.min(Math.abs(fuel - fuelShown), 0.004f), fuel - fuelShown);
    }
    // With the ignition off the coolant gauge settles back to 40.
    coolantShown += (float) (((on ? d.coolant : 40.0) - coolantShown) * 0.1);
  }

  private void place() {
    // Logs the fault and clears it, so each fault is reported once.
    if (physics.fault != null) {
      Vettura.LOGGER.warn("Vehicle physics: {} ({}) went to no numbers in a step, the step undone: {}",
          getId(), vehicleType.id, physics.fault);
      physics.fault = null;
    }
    var o = physics.origin(new Vector3d());
    float yaw = physics.yaw();
    // A non-finite result leaves the entity at its last pose and also skips placed().
    if (!Double.isFinite(o.x + o.y + o.z) || !Float.isFinite(yaw)) return;
    orient.set(physics.q);
    oriented = true;
    setPos(o.x, o.y, o.z);
    setYRot(yaw);
    steer = (float) physics.steer;
    for (int i = 0; i < physics.travel.length; i++) {
      travel[i] = (float) physics.travel[i];
      spin[i] = (float) physics.spin[i];
      spinRate[i] = (float) physics.spinRate[i];
    }
    placed();
  }

  /// Remembers where the physics put the entity, so outside moves can be noticed.
  private void placed() {
    placedX = getX();
    placedY = getY();
    placedZ = getZ();
    placedYaw = getYRot();
  }

  private final StatePlayback.Ahead ahead = new StatePlayback.Ahead();

  public double devPlayedX = Double.NaN, devPlayedZ = Double.NaN;

  public double devLead() {
    return ahead.lead();
  }

  /**
   * On a tick with no playback step, the pose holds but the wheels keep spinning at their last
   * rate.
   */
  private void ease() {
    int wheels = spec().wheels;
    var s = playback.step();
    if (s != null) {
      devPlayedX = s.x();
      devPlayedZ = s.z();
      // Extrapolated ahead for how stale the playback is.
      s = ahead.of(s, playback.stale());
      setPos(s.x(), s.y(), s.z());
      orient().set(s.qx(), s.qy(), s.qz(), s.qw()).normalize();
      oriented = true;
      setBoundingBox(makeBoundingBox());
      var f = orient.transform(new Vector3d(0, 0, -1));
      // Yaw is taken from the rotated forward vector (0, 0, -1). Example: f = (0, 0, -1) gives
      // atan2(0, -1) = 180°.
      setYRot((float) Math.toDegrees(Math.atan2(-f.x, f.z)));
      steer = s.steer();
      for (int i = 0; i < Math.min(wheels, s.travel().length); i++) travel[i] = s.travel()[i];
    }
    for (int i = 0; i < wheels; i++) {
      // Asleep states stop the wheels.
      if (s != null && i < s.spinRate().length) spinRate[i] = s.asleep() ? 0 : s.spinRate()[i];
      spin[i] = (float) ((spin[i] + spinRate[i] * 0.05) % (Math.PI * 2));
    }
    placed();
  }

  private Vec3 lastStep = Vec3.ZERO;
  private int refused;
  private long refusedLogged;
  /**
   * Static, so dropped-state warnings are limited to one every 5 s across all vehicles together.
   */
  private static long droppedLogged;
  public static float devBars;
  public static float devLean;
  public static boolean devBrake;

  /// How far the vehicle moved in its last step.
  Vec3 lastStep() {
    return lastStep;
  }

  static void dropped(ServerPlayer player, int entity) {
    long now = System.currentTimeMillis();
    if (now - droppedLogged < 5000) return;
    droppedLogged = now;
    var e = player.level().getEntity(entity);
    Vettura.LOGGER.warn("Vettura: {}'s state for vehicle {} dropped: {}",
        player.getGameProfile().getName(), entity,
        e == null ? "no such entity here"
            : e instanceof PickupTruckEntity t
                ? "driven here by " + (t.getControllingPassenger() == null ? "nobody" : t.getControllingPassenger().getName().getString())
                    + ", the player riding " + player.getVehicle()
                : "not a vehicle");
  }

  /**
   * Runs on the server for a state sent by the driver. It is ignored until physics exists.
   */
  void acceptDrive(VehicleState state, ServerPlayer driver, int age) {
    if (physics == null) return;
    var o = physics.origin(new Vector3d());
    double dx = state.x() - o.x, dy = state.y() - o.y, dz = state.z() - o.z;
    // Refused: a non-finite state, one more than 8 m from the server's, or one
    // faster than the vehicle's top speed allows.
    if (!state.finite() || dx * dx + dy * dy + dz * dz > 8.0 * 8.0
        || state.speed() > Math.max(45, spec().topSpeed * 1.5)) {
      // Tells only the driver to snap back to the server's state.
      VetturaNetwork.vehicleTo(driver, new VehiclePackets.Sync(getId(), physics.capture(), true));
      refused++;
      long now = System.currentTimeMillis();
      // Logs at most once every 5 s per vehicle, with the number of states refused since the last
      // log.
      if (now - refusedLogged >= 5000) {
        Vettura.LOGGER.warn(
            "Vettura: {}'s vehicle {} refused {} state(s): the last {} m from the server's, {} m/s (most {})",
            driver.getGameProfile().getName(), getId(), refused,
            String.format("%.1f", Math.sqrt(dx * dx + dy * dy + dz * dz)),
            String.format("%.1f", state.speed()), String.format("%.1f", Math.max(45, spec().topSpeed * 1.5)));
        refused = 0;
        refusedLogged = now;
      }
      return;
    }
    physics.apply(state);
    place();
    stepCartons();
    burn(state.drive());
    acceptedSpeed = state.speed();
    VehicleImpact.tick(this, physics,
          lastVKnown ? lastVx : 0, lastVKnown ? lastVz : 0);
    crashCheck(driver.serverLevel());
    // The move from the server's previous origin to the accepted state.
    lastStep = new Vec3(dx, dy, dz);
    // Lets chunk tracking follow the driver to the accepted position.
    driver.serverLevel().getChunkSource().move(driver);
    // Rebroadcast with the driver's age value.
    VehiclePackets.toTracking(this, new VehiclePackets.Sync(getId(), state, false, age));
  }

  private void burn(Drivetrain.State drive) {
    if (!drive.running()) return;
    if (hybrid()) {
      // Drawing power needs charge; regeneration (negative power) always adds it.
      double wh = drive.power() * 0.05 / 3.6
          * VetturaConfig.fuelConsumption();
      // Drawing is skipped once charge is at or below zero. Negative energy, which is
      // regeneration, is always credited.
      if (!(wh > 0 && charge <= 0)) setCharge(charge - wh);
      // A hybrid burns fuel only while its engine is on.
      if (!drive.engineOn()) return;
    } else if (electric()) {
      double wh = drive.power() * 0.05 / 3.6
          * VetturaConfig.fuelConsumption();
      if (!(wh > 0 && charge <= 0)) setCharge(charge - wh);
      return;
    }
    // Fuel flow never counts below half the idle rate converted by /3600.
    double idle = spec().fuelIdle / 3600.0 * 0.5;
    fuelBurnt += Math.max(drive.fuelFlow(), idle) * 0.05 * VetturaConfig.fuelConsumption();
    if (fuelBurnt >= 1 && fuel() > 0) {
      // Only whole litres are drained. Example: 1.3 drains 1 and carries 0.3 forward. With an
      // empty tank the total keeps accumulating.
      int litres = (int) fuelBurnt;
      fuelBurnt -= litres; // the fraction carries over to later ticks
      tank.drain(litres, IFluidHandler.FluidAction.EXECUTE);
    }
  }

  private Drivetrain drivetrain() {
    return physics != null ? physics.drivetrain : null;
  }

  /// Feeds the hybrid drivetrain its battery's state of charge.
  private void hybridSoc() {
    if (!hybrid() || physics == null) return;
    // State of charge, clamped to 0–1. The divisor is at least 1 Wh.
    physics.drivetrain.soc = Mth.clamp(batteryCharge() / Math.max(1.0, batteryWh()), 0, 1);
  }

  public boolean engineRunning() {
    var d = drivetrain();
    return d != null && d.running;
  }

  public void devWipers(int mode) {
    // floorMod keeps the mode in 0–3 even for negative input, so -1 becomes 3.
    entityData.set(WIPER, (byte) Math.floorMod(mode, 4));
  }

  public static float devSpeedo = -1;

  private static final double FLIPPED = 0.5;
  private static final double RECOVER_SPEED = 3.0;
  private static final int RECOVER_AGAIN = 40;
  private static final int RECOVER_REACH = 5;

  public void devLamps(int bits) {
    entityData.set(LAMPS, (byte) bits);
  }

  /**
   * Starts the engine if needed, then forces gear and coolant. The gear is also stored in
   * savedGear.
   */
  public void devDrive(int gear, double coolant) {
    devRun();
    physics.drivetrain.gear = gear;
    physics.drivetrain.coolant = coolant;
    savedGear = gear;
  }

  public void devRun() {
    if (physics == null) startPhysics();
    physics.drivetrain.running = true;
    // Sets the engine speed to idle, converting rpm to rad/s.
    physics.drivetrain.omega = spec().idleRpm / 9.549296585513721; // rpm to rad/s
  }

  public void devStop() {
    // Does nothing before the physics exists.
    if (physics == null) return;
    physics.drivetrain.running = false;
    physics.drivetrain.omega = 0;
  }

  public void devPlace(double x, double y, double z, float yaw) {
    // Delegates to setDown.
    setDown(x, y, z, yaw);
  }
}
