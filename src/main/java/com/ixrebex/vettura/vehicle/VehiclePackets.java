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
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Vettura’s vehicle packets, registered on Vettura’s own channel. Server-side handlers queue
 * their work with enqueueWork.
 */
@EventBusSubscriber(modid = "vettura")
public final class VehiclePackets {
    /**
     * The driver’s state report. {@code rtt} is the client’s smoothed round-trip in
     * milliseconds; the server caps it at {@link #MOST_RTT} and uses half of it to age the report.
     */
    public record Drive(int entity, VehicleState state, int rtt) {}

    /** A body’s state sent to clients, with its age in milliseconds. */
    public record Sync(int entity, VehicleState state, boolean correct, int age) {
        public Sync(int entity, VehicleState state, boolean correct) {
            this(entity, state, correct, 0);
        }
    }

    /** Client → server: a round-trip probe carrying the client’s nanotime. */
    public record Ping(long time) {}

    /** Echo of a Ping’s time; the client derives the round trip from it. */
    public record Pong(long time) {}

    /** The smoothed round-trip in milliseconds (-1 until the first measurement). */
    public static volatile double rttMs = -1;

    /** Cap on a round-trip sample, in milliseconds. */
    private static final double MOST_RTT = 2000;

    /**
     * Driver → server: a collision with the target body, with a world-space point and impulse.
     */
    public record Shove(int target, float x, float y, float z, float jx, float jy, float jz) {}

    /**
     * Server → client: a collision applied to {@code entity}, caused by the body {@code from}.
     */
    public record Shoved(int entity, int from, float x, float y, float z, float jx, float jy, float jz) {}

    /**
     * Client → server: asks to spawn a body of the given type at a position, with its floor,
     * paint, wear, fuel and key settings.
     */
    public record Spawn(double x, double y, double z, boolean floor, int paint, float wear, int fuel, int key, String type) {}

    public record Lamps(int entity, int action) {}

    /**
     * Client → server radio request. Riders may send any op; op 2 is also accepted from
     * within 24 blocks.
     */
    public record Radio(int entity, int op, String station, String song, int expect, boolean flag) {}

    /** Client hook receiving state syncs. */
    public static volatile Consumer<Sync> clientSync = s -> {};

    /** Client hook receiving collision broadcasts. */
    public static volatile Consumer<Shoved> clientShoved = s -> {};

    private VehiclePackets() {}

    /** Registers every packet from {@code id} on Vettura’s channel; returns the next id. */
    public static int register(SimpleChannel channel, int id) {
        channel.registerMessage(id++, Drive.class, (p, b) -> {
            b.writeVarInt(p.entity());
            write(b, p.state());
            b.writeVarInt(Math.max(0, p.rtt()));
        }, b -> new Drive(b.readVarInt(), read(b), b.readVarInt()), VehiclePackets::onDrive,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, Sync.class, (p, b) -> {
            b.writeVarInt(p.entity());
            write(b, p.state());
            b.writeBoolean(p.correct());
            b.writeVarInt(Math.max(0, p.age()));
        }, b -> new Sync(b.readVarInt(), read(b), b.readBoolean(), b.readVarInt()), (p, s) -> {
            NetworkEvent.Context c = s.get();
            long came = System.nanoTime();
            c.enqueueWork(() -> clientSync.accept(new Sync(
                    p.entity(), p.state(), p.correct(),
                    (int) Math.min(p.age() + Math.max(0, rttMs) / 2 + (System.nanoTime() - came) / 1e6, 60000))));
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, Lamps.class, (p, b) -> {
            b.writeVarInt(p.entity());
            b.writeVarInt(p.action());
        }, b -> new Lamps(b.readVarInt(), b.readVarInt()), VehiclePackets::onLamps,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, Spawn.class, (p, b) -> {
            b.writeDouble(p.x());
            b.writeDouble(p.y());
            b.writeDouble(p.z());
            b.writeBoolean(p.floor());
            b.writeVarInt(p.paint());
            b.writeFloat(p.wear());
            b.writeVarInt(p.fuel());
            b.writeVarInt(p.key());
            b.writeUtf(p.type(), 256);
        }, b -> new Spawn(b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean(),
                b.readVarInt(), b.readFloat(), b.readVarInt(), b.readVarInt(), b.readUtf(256)),
                (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    net.minecraft.server.level.ServerPlayer sender = c.getSender();
                    if (sender != null) c.enqueueWork(() -> VehicleSpawnerItem.spawn(sender, p));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, Shove.class, (p, b) -> {
            b.writeVarInt(p.target());
            for (float f : new float[] {p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz()}) b.writeFloat(f);
        }, b -> new Shove(b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readFloat()), (p, s) -> {
            NetworkEvent.Context c = s.get();
            net.minecraft.server.level.ServerPlayer sender = c.getSender();
            if (sender != null) c.enqueueWork(() -> {
                // only the driver of a truck may report a collision, and not with its own truck
                Entity from = sender.getVehicle();
                if (!(from instanceof PickupTruckEntity f) || f.getControllingPassenger() != sender) return;
                Entity hit = sender.level().getEntity(p.target());
                if (hit instanceof PickupTruckEntity t && t != f) t.shove(f, p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz());
            });
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, Shoved.class, (p, b) -> {
            b.writeVarInt(p.entity());
            b.writeVarInt(p.from());
            for (float f : new float[] {p.x(), p.y(), p.z(), p.jx(), p.jy(), p.jz()}) b.writeFloat(f);
        }, b -> new Shoved(b.readVarInt(), b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readFloat()), (p, s) -> {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> clientShoved.accept(p));
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, Ping.class, (p, b) -> b.writeLong(p.time()),
                b -> new Ping(b.readLong()), (p, s) -> {
                    NetworkEvent.Context c = s.get();
                    net.minecraft.server.level.ServerPlayer sender = c.getSender();
                    if (sender != null) VetturaNetwork.vehicleTo(sender, new Pong(p.time()));
                    c.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        channel.registerMessage(id++, Pong.class, (p, b) -> b.writeLong(p.time()),
                b -> new Pong(b.readLong()), (p, s) -> {
                    double ms = (System.nanoTime() - p.time()) / 1e6;
                    if (ms >= 0 && ms < 60000) {
                        // capped sample, smoothed into rttMs
                        ms = Math.min(ms, MOST_RTT);
                        double was = rttMs;
                        rttMs = was < 0 ? ms : was + (ms - was) * 0.2;
                    }
                    s.get().setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, Radio.class, (p, b) -> {
            b.writeVarInt(p.entity());
            b.writeVarInt(p.op());
            b.writeUtf(p.station(), 256);
            b.writeUtf(p.song(), 256);
            b.writeVarInt(p.expect());
            b.writeBoolean(p.flag());
        }, b -> new Radio(b.readVarInt(), b.readVarInt(), b.readUtf(256), b.readUtf(256),
                b.readVarInt(), b.readBoolean()), (p, s) -> {
            NetworkEvent.Context c = s.get();
            net.minecraft.server.level.ServerPlayer sender = c.getSender();
            if (sender != null) c.enqueueWork(() -> {
                Entity e = sender.level().getEntity(p.entity());
                if (e instanceof PickupTruckEntity t) {
                    boolean rider = sender.getVehicle() == t;
                    boolean near = sender.distanceToSqr(t) < 24 * 24;
                    if (rider || p.op() == 2 && near)
                        VehicleRadio.request(t, p.op(), p.station(), p.song(), p.expect(), p.flag());
                }
            });
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        return id;
    }

    private static void onLamps(Lamps p, Supplier<NetworkEvent.Context> supplier) {
        // Action 17 (key entry) works within 20 blocks, action 25 (recover) for riders or within
        // 10 blocks; other actions need the driver, or any rider for 16, 18, 19 and 20.
        NetworkEvent.Context c = supplier.get();
        net.minecraft.server.level.ServerPlayer sender = c.getSender();
        if (sender != null) c.enqueueWork(() -> {
            Entity entity = sender.level().getEntity(p.entity());
            if (!(entity instanceof PickupTruckEntity truck)) return;
            int a = p.action();
            if (a == 17) {
                if (sender.distanceToSqr(truck) < 20 * 20) truck.enterByKey(sender);
                return;
            }
            if (a == 25) {
                if (sender.getVehicle() == truck || sender.distanceToSqr(truck) < 10 * 10) truck.recover(sender);
                return;
            }
            boolean anyRider = a == 16 || a == 18 || a == 19 || a == 20;
            if (truck.getControllingPassenger() == sender
                    || (anyRider && sender.getVehicle() == truck))
                truck.lampSwitch(a, sender);
        });
        c.setPacketHandled(true);
    }

    private static void write(FriendlyByteBuf b, VehicleState s) {
        b.writeDouble(s.x());
        b.writeDouble(s.y());
        b.writeDouble(s.z());
        for (float f : new float[] {s.qx(), s.qy(), s.qz(), s.qw(),
                s.vx(), s.vy(), s.vz(), s.wx(), s.wy(), s.wz(), s.steer()})
            b.writeFloat(f);
        // The wheel count is written so read() knows how many wheel entries follow.
        b.writeByte(s.travel().length);
        for (int i = 0; i < s.travel().length; i++) {
            b.writeFloat(s.travel()[i]);
            b.writeFloat(s.spinRate()[i]);
        }
        Drivetrain.State d = s.drive();
        b.writeByte((s.asleep() ? 1 : 0) | (d.running() ? 2 : 0) | (d.locked() ? 4 : 0)
                | (d.fourWheel() ? 8 : 0) | (d.low() ? 16 : 0) | (d.autoShift() ? 32 : 0)
                | (d.engineOn() ? 64 : 0));
        b.writeByte(d.gear());
        b.writeByte(d.shiftTarget());
        b.writeByte(d.ignition());
        b.writeByte(d.mode());
        for (float f : new float[] {d.omega(), d.clutch(), d.pedal(), d.shiftLeft(), d.shiftTotal(),
                d.ignitionTime(), d.coolant(), d.fuelFlow(), d.manualHold(), d.power(), d.motorKw()})
            b.writeFloat(f);
    }

    private static VehicleState read(FriendlyByteBuf b) {
        double x = b.readDouble();
        double y = b.readDouble();
        double z = b.readDouble();
        float[] f = new float[11];
        for (int i = 0; i < f.length; i++) f[i] = b.readFloat();
        int wheels = b.readUnsignedByte();
        if (wheels < 1 || wheels > 12)
            throw new IllegalArgumentException("vehicle state with " + wheels + " wheels");
        float[] travel = new float[wheels];
        float[] spin = new float[wheels];
        for (int i = 0; i < wheels; i++) {
            travel[i] = b.readFloat();
            spin[i] = b.readFloat();
        }
        int flags = b.readByte();
        byte gear = b.readByte();
        byte target = b.readByte();
        byte ignition = b.readByte();
        byte mode = b.readByte();
        float[] d = new float[11];
        for (int i = 0; i < d.length; i++) d[i] = b.readFloat();
        Drivetrain.State drive = new Drivetrain.State(
                (flags & 2) != 0, d[0], gear, d[1], (flags & 4) != 0, d[2], target, d[3], d[4],
                (flags & 8) != 0, (flags & 16) != 0, ignition,
                d[5], d[6], d[7], d[8], (flags & 32) != 0, d[9], (flags & 64) != 0, mode, d[10]);
        return new VehicleState(x, y, z, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
                travel, spin, (flags & 1) != 0, drive);
    }

    private static void onDrive(Drive p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        net.minecraft.server.level.ServerPlayer sender = c.getSender();
        long came = System.nanoTime();
        if (sender != null) {
            // The report's age: half the client's capped round trip plus the time spent
            // waiting in the queue, at most 60 s.
            c.enqueueWork(() -> {
                int age = (int) Math.min(Math.min(p.rtt(), MOST_RTT) / 2
                        + (System.nanoTime() - came) / 1e6, 60000);
                Entity e = sender.level().getEntity(p.entity());
                if (e instanceof PickupTruckEntity t && t.getControllingPassenger() == sender)
                    t.acceptDrive(p.state(), sender, age);
                else
                    PickupTruckEntity.dropped(sender, p.entity());
            });
        }
        c.setPacketHandled(true);
    }

    /** Sends a truck's current state to a player who starts tracking it. */
    @SubscribeEvent
    public static void startTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking e) {
        if (e.getTarget() instanceof PickupTruckEntity t && e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)
            t.sendStateTo(p);
    }

    /** Broadcast a body to everyone tracking it. */
    static void toTracking(PickupTruckEntity e, Sync message) {
        VetturaNetwork.vehicleToTracking(e, message);
    }
}
