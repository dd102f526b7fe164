/*
 * Defines the truck network messages and registers them on a SimpleChannel with their codecs and
 * handlers. register() hands out consecutive ids from the given index and returns the next free
 * one, so registration order is the wire protocol and both sides must run it identically.
 * Server-bound handlers queue their work for the main thread and check that the sender drives,
 * rides or stands near the named truck. Client-bound handlers forward to the clientSync and
 * clientShoved hooks. The Ping/Pong pair maintains rttMs, which the Sync handler uses to age
 * incoming states, and write() and read() share one field layout for VehicleState.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.network.NetworkDirection;
import com.ixrebex.vettura.network.NetworkEvent;
import com.ixrebex.vettura.network.SimpleChannel;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.physics.Drivetrain;
import com.ixrebex.vettura.vehicle.physics.VehicleState;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "vettura")
public final class VehiclePackets {

    /** Client → server: the driver's state of the truck it drives, with its measured round trip. */
    public record Drive(int entity, VehicleState state, int rtt) {}

    /** Server → clients: a truck's state, whether the receiver should correct to it, and the
     * state's age in ms. */
    public record Sync(int entity, VehicleState state, boolean correct, int age) {
        /** No age: it happened just now. */
        public Sync(int entity, VehicleState state, boolean correct) {
            // Age 0 is also what goes on the wire for any negative age, since the encoder writes
            // max(0, age).
            this(entity, state, correct, 0);
        }
    }

    /** Client → server ping, and the echo, for measuring the round trip. */
    public record Ping(long time) {}

    /**
     * Carries back the very nanoTime value the Ping held, so the client measures against its own
     * clock only.
     */
    public record Pong(long time) {}

    /** Exponentially smoothed round trip in ms. Starts -1: nothing measured yet. */
    public static volatile double rttMs = -1.0;

    /** Cap on a single round-trip sample, in ms. */
    private static final double MOST_RTT = 2000;

    /** Client → server: a hit the driver's truck landed on {@code target}, with point and impulse. */
    public record Shove(int target,
            float x, float y, float z,
            float jx, float jy, float jz) {}

    /** Server → client: a shove landed on {@code entity} from the truck {@code from}, with point
     * and impulse. */
    public record Shoved(
            int entity, int from,
            float x, float y, float z,
            float jx, float jy, float jz) {}

    /** A lamp or key action on a truck, told apart by {@code action}. */
    public record Lamps(int entity, int action) {}

    /** A {@link VehicleSpawnerItem} placement sent up by the client. {@code type} is the vehicle
     * type id as a string. */
    public record Spawn(double x, double y, double z, boolean floor, int paint, float wear, int fuel,
            int key, String type) {}

    /** A stereo request on a truck; {@code op} selects the operation. */
    public record Radio(int entity, int op, String station, String song, int expect, boolean flag) {}

    // Client-side handlers, set from client code so the server never loads it.
    public static volatile Consumer<Sync> clientSync = s -> {};
    /**
     * No-op defaults: a packet handled before client code installs a hook is dropped without
     * error.
     */
    public static volatile Consumer<Shoved> clientShoved = s -> {};

    private VehiclePackets() {}

    /**
     * Order fixes the ids: Drive gets i, Sync i+1, Lamps i+2, Spawn i+3, Shove i+4, Shoved i+5,
     * Ping i+6, Pong i+7, Radio i+8, and i+9 is returned.
     */
    public static int register(SimpleChannel ch, int i) {
        ch.registerMessage(i++, Drive.class,
                (p, b) -> {
                    b.writeVarInt(p.entity());
                    write(b, p.state());
                    // A negative rtt is sent as 0, which keeps the varint short and the value
                    // non-negative for onDrive.
                    b.writeVarInt(Math.max(0, p.rtt()));
                },
                b -> new Drive(b.readVarInt(), read(b), b.readVarInt()),
                VehiclePackets::onDrive, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(i++, Sync.class,
                (p, b) -> {
                    b.writeVarInt(p.entity());
                    write(b, p.state());
                    b.writeBoolean(p.correct());
                    b.writeVarInt(Math.max(0, p.age()));
                },
                b -> new Sync(b.readVarInt(), read(b), b.readBoolean(), b.readVarInt()),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    // The state aged by half a round trip on the way here, plus the time until
                    // the queued work runs.
                    long came = System.nanoTime();
                    // The elapsed time is measured when the queued work runs, not when it is
                    // queued. Worked: age 40, rttMs 100 and a 3 ms wait give 40 + 50 + 3 = 93 ms,
                    // capped at 60 000. Before any Pong, rttMs is -1 and max(0, …) drops the half
                    // round trip.
                    c.enqueueWork(() -> clientSync.accept(new Sync(
                            p.entity(), p.state(), p.correct(),
                            (int) Math.min(p.age()
                                    + Math.max(0, VehiclePackets.rttMs) / 2
                                    + (System.nanoTime() - came) / 1e6,
                                60_000D))));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        ch.registerMessage(i++, Lamps.class,
                (p, b) -> {
                    b.writeVarInt(p.entity());
                    b.writeVarInt(p.action());
                },
                b -> new Lamps(b.readVarInt(), b.readVarInt()),
                VehiclePackets::onLamps, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(i++, Spawn.class,
                (p, b) -> {
                    b.writeDouble(p.x());
                    b.writeDouble(p.y());
                    b.writeDouble(p.z());
                    b.writeBoolean(p.floor());
                    b.writeVarInt(p.paint());
                    b.writeFloat(p.wear());
                    b.writeVarInt(p.fuel());
                    b.writeVarInt(p.key());
                    // The type string is limited to 256 characters on both write and read, so a
                    // longer id fails to encode.
                    b.writeUtf(p.type(), 256);
                },
                b -> new Spawn(b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean(),
                        b.readVarInt(), b.readFloat(), b.readVarInt(), b.readVarInt(),
                        b.readUtf(256)),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    ServerPlayer sp = c.getSender();
                    // Without a sender there is no player to spawn for, so nothing is queued.
                    if (sp != null) c.enqueueWork(() -> VehicleSpawnerItem.spawn(sp, p));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(i++, Shove.class,
                (p, b) -> {
                    b.writeVarInt(p.target());
                    // Point then impulse, six floats in the same order the decoder reads them
                    // back.
                    for (float f : new float[] { p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz() })
                        b.writeFloat(f);
                },
                b -> new Shove(b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readFloat(), b.readFloat(), b.readFloat()),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    ServerPlayer sp = c.getSender();
                    if (sp != null) c.enqueueWork(() -> {
                        // The rammer must be the truck the sender is driving.
                        if (!(sp.getVehicle() instanceof PickupTruckEntity from)
                                || from.getControllingPassenger() != sp) return;
                        // The target must be another truck in the sender's own level; a truck
                        // ramming itself or a non-truck id is ignored.
                        if (!(sp.level().getEntity(p.target()) instanceof PickupTruckEntity target)
                                || target == from) return;
                        target.shove(from, p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz());
                    });
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(i++, Shoved.class,
                (p, b) -> {
                    b.writeVarInt(p.entity());
                    b.writeVarInt(p.from());
                    for (float f : new float[] { p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz() })
                        b.writeFloat(f);
                },
                b -> new Shoved(b.readVarInt(), b.readVarInt(), b.readFloat(), b.readFloat(),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    // Runs the hook on the client's main thread, where the entity can be looked
                    // up.
                    c.enqueueWork(() -> clientShoved.accept(p));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        ch.registerMessage(i++, Ping.class,
                (p, b) -> b.writeLong(p.time()),
                b -> new Ping(b.readLong()),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    ServerPlayer sp = c.getSender();
                    // Echo the client's time back so it can measure the round trip.
                    if (sp != null) VetturaNetwork.vehicleTo(sp, new Pong(p.time()));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(i++, Pong.class,
                (p, b) -> b.writeLong(p.time()),
                b -> new Pong(b.readLong()),
                (p, s) -> {
                    // time is the client's own nanoTime from the matching Ping, so the difference
                    // needs no clock agreement with the server.
                    double rtt = (System.nanoTime() - p.time()) / 1e6;
                    // Negative or minute-long samples are discarded outright rather than clamped.
                    if (rtt >= 0 && rtt < 60_000) {
                        // Clamp before smoothing so a single spiked sample can't dominate.
                        rtt = Math.min(rtt, MOST_RTT);
                        // Exponential average with weight 0.2: from 100 ms, a 200 ms sample gives
                        // 100 + 100 × 0.2 = 120. The first sample replaces the -1 outright.
                        rttMs = rttMs < 0 ? rtt : rttMs + (rtt - rttMs) * 0.2;
                    }
                    s.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        ch.registerMessage(i++, Radio.class,
                (p, b) -> {
                    b.writeVarInt(p.entity());
                    b.writeVarInt(p.op());
                    b.writeUtf(p.station(), 256);
                    b.writeUtf(p.song(), 256);
                    b.writeVarInt(p.expect());
                    b.writeBoolean(p.flag());
                },
                b -> new Radio(b.readVarInt(), b.readVarInt(), b.readUtf(256), b.readUtf(256),
                        b.readVarInt(), b.readBoolean()),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    ServerPlayer sp = c.getSender();
                    if (sp != null) c.enqueueWork(() -> {
                        Entity e = sp.level().getEntity(p.entity());
                        if (!(e instanceof PickupTruckEntity truck)) return;
                        // Riders may send any op; op 2 is also allowed from within 24 blocks.
                        boolean rider = sp.getVehicle() == truck;
                        // Compares squared distances, 24² = 576, so no square root is needed.
                        boolean near = sp.distanceToSqr(truck) < 24.0D * 24.0D;
                        if (!rider && !(p.op() == 2 && near)) return;
                        VehicleRadio.request(truck, p.op(), p.station(), p.song(), p.expect(),
                                p.flag());
                    });
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The next free id, for whatever the caller registers after these.
        return i;
    }

    /**
     * Resolves the truck in the sender's level on the server thread, then gates by action: 17 by
     * distance only, 16 and 18 to 20 for any rider, every other action only for the driver, before
     * handing it to lampSwitch().
     */
    private static void onLamps(Lamps p, Supplier<NetworkEvent.Context> sup) {
        NetworkEvent.Context c = sup.get();
        ServerPlayer sp = c.getSender();
        if (sp != null) c.enqueueWork(() -> {
            Entity e = sp.level().getEntity(p.entity());
            if (!(e instanceof PickupTruckEntity truck)) return;
            int a = p.action();
            // Action 17 enters the truck by key; it needs no seat, only being within 20 blocks.
            if (a == 17) {
                // 400 is 20², so this is a strict 20-block radius; farther requests are dropped
                // silently.
                if (sp.distanceToSqr(truck) < 400.0D) truck.enterByKey(sp);
                return;
            }
            // These actions are allowed for any rider; the rest only for the driver.
            boolean anyRider = a == 16
                    || a == 18
                    || a == 19
                    || a == 20;
            // The driver may send any action; another passenger only the anyRider ones; everyone
            // else is ignored.
            if (truck.getControllingPassenger() != sp && !(anyRider && sp.getVehicle() == truck))
                return;
            truck.lampSwitch(a, sp);
        });
        c.setPacketHandled(true);
    }

    /**
     * Layout: position as three doubles, eleven state floats, a wheel-count byte followed by a
     * travel and spin pair per wheel, one flag byte, four drivetrain bytes, then eleven drivetrain
     * floats.
     */
    private static void write(FriendlyByteBuf b, VehicleState s) {
        b.writeDouble(s.x());
        b.writeDouble(s.y());
        b.writeDouble(s.z());
        for (float f : new float[] { s.qx(), s.qy(), s.qz(), s.qw(),
                s.vx(), s.vy(), s.vz(), s.wx(), s.wy(), s.wz(), s.steer() })
            b.writeFloat(f);
        // The wheel count, then each wheel's travel and spin rate.
        b.writeByte(s.travel().length);
        // Only travel's length is sent, so spinRate() must be at least as long as travel().
        for (int i = 0; i < s.travel().length; i++) {
            b.writeFloat(s.travel()[i]);
            b.writeFloat(s.spinRate()[i]);
        }
        // Boolean flags packed into one byte.
        Drivetrain.State d = s.drive();
        // Bits: 1 asleep, 2 running, 4 locked, 8 fourWheel, 16 low, 32 autoShift, 64 engineOn;
        // read() tests the same masks.
        b.writeByte((s.asleep() ? 1 : 0) |
                (d.running() ? 2 : 0) |
                (d.locked() ? 4 : 0) |
                (d.fourWheel() ? 8 : 0) |
                (d.low() ? 16 : 0) |
                (d.autoShift() ? 32 : 0) |
                (d.engineOn() ? 64 : 0));
        // writeByte keeps the low 8 bits, so these four values must fit in a byte to read back
        // unchanged.
        b.writeByte(d.gear());
        b.writeByte(d.shiftTarget());
        b.writeByte(d.ignition());
        b.writeByte(d.mode());
        // Drivetrain floats, in the order read() expects.
        for (float f : new float[] {
                d.omega(), d.clutch(), d.pedal(), d.shiftLeft(), d.shiftTotal(),
                d.ignitionTime(), d.coolant(), d.fuelFlow(), d.manualHold(), d.power(),
                d.motorKw() })
            b.writeFloat(f);
    }

    /**
     * Exact inverse of write(); any change to one must be mirrored in the other, or every later
     * field is misread.
     */
    private static VehicleState read(FriendlyByteBuf b) {
        double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
        // The eleven floats from write() in order: qx, qy, qz, qw, vx, vy, vz, wx, wy, wz, steer.
        float[] f = new float[11];
        for (int i = 0; i < f.length; i++) f[i] = b.readFloat();
        // The wheel count is checked before anything is sized from it; zero is as malformed as a
        // huge count.
        int n = b.readUnsignedByte();
        if (n < 1 || n > 12) throw new IllegalArgumentException("vehicle state with " + n + " wheels");
        float[] travel = new float[n];
        float[] spin = new float[n];
        for (int i = 0; i < n; i++) {
            travel[i] = b.readFloat();
            spin[i] = b.readFloat();
        }
        // readByte sign-extends, but only masks 1 to 64 are tested, so the top bit never matters.
        int fl = b.readByte();
        byte gear = b.readByte();
        byte shiftTarget = b.readByte();
        byte ignition = b.readByte();
        byte mode = b.readByte();
        float[] df = new float[11];
        for (int i = 0; i < df.length; i++) df[i] = b.readFloat();
        // Arguments follow Drivetrain.State's constructor order, not the write order; df[0] is
        // omega, df[1] clutch, df[2] pedal, and so on through df[10] motorKw.
        Drivetrain.State drive = new Drivetrain.State(
                (fl & 2) != 0, df[0], gear,
                df[1], (fl & 4) != 0,
                df[2], shiftTarget,
                df[3], df[4],
                (fl & 8) != 0, (fl & 16) != 0,
                ignition,
                df[5], df[6], df[7], df[8],
                (fl & 32) != 0, df[9], (fl & 64) != 0, mode, df[10]);
        // The asleep flag is bit 1; the other bits went into the drivetrain above.
        return new VehicleState(x, y, z, f[0], f[1], f[2], f[3],
                f[4], f[5], f[6], f[7], f[8], f[9], f[10], travel, spin, (fl & 1) != 0, drive);
    }

    /**
     * Applies a driver's state only when the sender is the truck's controlling passenger; in every
     * other case the client is told its drive was dropped.
     */
    private static void onDrive(Drive p, Supplier<NetworkEvent.Context> sup) {
        NetworkEvent.Context c = sup.get();
        ServerPlayer sp = c.getSender();
        // Arrival time, taken before the work is queued.
        long came = System.nanoTime();
        if (sp != null) c.enqueueWork(() -> {
            // Age: half the capped round trip plus the delay until this work runs.
            int age = (int) Math.min(Math.min(p.rtt(), MOST_RTT) / 2
                    + (System.nanoTime() - came) / 1e6, 60_000D);
            Entity e = sp.level().getEntity(p.entity());
            // inSeat only means the id names a truck; the controlling-passenger test below decides
            // whether the state is taken.
            boolean inSeat = e instanceof PickupTruckEntity;
            if (inSeat && ((PickupTruckEntity) e).getControllingPassenger() == sp) {
                ((PickupTruckEntity) e).acceptDrive(p.state(), sp, age);
            } else {
                // The sender isn't driving this truck: tell the client it was dropped.
                PickupTruckEntity.dropped(sp, p.entity());
            }
        });
        c.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking e) {
        // Gives a player the truck's full state as soon as they start tracking it.
        if (e.getTarget() instanceof PickupTruckEntity truck && e.getEntity() instanceof ServerPlayer sp) {
            truck.sendStateTo(sp);
        }
    }

    /** Server → clients: a Sync for one truck, sent to the players that watch it. */
    static void toTracking(PickupTruckEntity truck, Sync s) {
        // Sync goes to the players tracking this truck, not to the whole server.
        VetturaNetwork.vehicleToTracking(truck, s);
    }
}
