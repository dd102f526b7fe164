/*
 * A client-side script drives a vehicle test run from the client tick and logs every sound played
 * meanwhile. A global tick counter t walks through 640-tick blocks, one per listed type. Fixed
 * offsets inside each block spawn and seat, get out, get back in, press and release the ignition
 * key binding. Spawning and reseating are queued on the integrated server, which writes the new
 * vehicle's id into truckId. The client reads that id back to build the state string that both
 * handlers log.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.vehicle.CabStowage;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Dev tool: logs which sounds play while getting in and out of a vehicle, starting and
 * stopping its engine. Off unless the system property {@code vettura.exitsound} lists the
 * vehicle types to run, comma separated:
 *
 * <pre>-Dvettura.exitsound=type,!type</pre>
 *
 * For each type a vehicle is spawned in front of the player with a full tank and the player
 * seated in it. A leading "!" puts the key in the ignition; otherwise the key goes to the
 * player's inventory. The run then gets out, in again, starts and stops the engine and gets
 * out with the engine running, logging every sound and state change. The client quits once
 * every type has run.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevExitSound {

    /**
     * Empty array when the property is unset or empty, which turns both handlers into no-ops.
     * Entries are trimmed later, so spaces after commas are accepted.
     */
    private static final String[] TYPES = System.getProperty("vettura.exitsound", "").isEmpty()
            ? new String[0] : System.getProperty("vettura.exitsound").split(",");
    /** Ticks spent on each type. */
    private static final int RUN = 640;

    /**
     * Global tick counter over all types. It stays -1 until the first ready tick, then becomes
     * -100 and counts up, so type i owns t from i*640 to i*640+639.
     */
    private static int t = -1;
    /**
     * Entity id of the current vehicle. It is written on the server thread inside the spawn task
     * and read on the client thread.
     */
    private static int truckId = -1;
    private static String step = "";
    /**
     * Last state string seen, so only changes get logged.
     */
    private static String state = "";
    private static boolean started;

    private DevExitSound() {}

    /**
     * Null when there is no client level or the id does not resolve to a PickupTruckEntity, e.g.
     * before the first spawn task has run.
     */
    private static PickupTruckEntity truck(Minecraft mc) {
        return mc.level != null && mc.level.getEntity(truckId) instanceof PickupTruckEntity r ? r : null;
    }

    private static String state(Minecraft mc) {
        PickupTruckEntity truck = truck(mc);
        if (truck == null) return "no vehicle";
        return "seated " + (mc.player != null && mc.player.getVehicle() == truck)
                + ", running " + truck.engineRunning()
                + ", ignition " + truck.ignitionPhase()
                + ", key " + truck.keySpot()
                + ", carried " + (mc.player != null && VehicleKeyItem.carries(mc.player, truck));
    }

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        // Sounds during the 100-tick wait (t below 0) are not logged.
        if (TYPES.length == 0 || t < 0 || event.getSound() == null) return;
        Minecraft mc = Minecraft.getInstance();
        Vettura.LOGGER.info("ExitSound {} t{} [{}] sound {} ({})",
                TYPES[Math.min(TYPES.length - 1, t / RUN)], t % RUN, step,
                event.getSound().getLocation(), state(mc));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Runs once per tick, after the client tick.
        if (TYPES.length == 0) return;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // Needs the integrated server, because spawning and seating are queued on it.
        if (mc.player == null || mc.level == null || server == null) return;
        // Keep this client option off for the whole run.
        mc.options.pauseOnLostFocus = false;
        // The first tick with player, level and server present only arms the countdown.
        if (!started) {
            started = true;
            // Wait 100 ticks before the first step.
            t = -100;
            return;
        }
        // Pre-increment: t goes -99 … 0, so the first step runs 100 ticks after arming. Example:
        // t=700 gives i=1, k=60, which is the first get-out of the second type.
        if (++t < 0) return;
        int i = t / RUN;
        int k = t % RUN;
        // Past the last block the run logs and stops the client.
        if (i >= TYPES.length) {
            Vettura.LOGGER.info("ExitSound: done");
            mc.stop();
            return;
        }
        // Log every state change between the steps.
        String now = state(mc);
        // Skipped at k=0, where the state still describes the previous type's vehicle. It is
        // stored anyway, so the first change within the new block is measured against it.
        if (!now.equals(state) && k > 0) Vettura.LOGGER.info("ExitSound {} t{} [{}] state {}", TYPES[i], k, step, now);
        state = now;
        UUID id = mc.player.getUUID();
        switch (k) {
            case 0 -> {
                // Replace the previous vehicle with a fresh one of this type, 5 blocks ahead.
                step = "put down, seated";
                boolean keyIn = TYPES[i].trim().startsWith("!");
                // replace drops every "!", not only a leading one.
                String type = TYPES[i].trim().replace("!", "");
                // Captured now, because the task overwrites truckId once it runs.
                int old = truckId;
                // Runs later on the server thread. The client sees the new truckId only after
                // that.
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Player gone from the server list: the whole spawn is skipped.
                    if (p == null) return;
                    Entity found = p.serverLevel().getEntity(old);
                    if (found instanceof PickupTruckEntity gone) gone.discard();
                    Vec3 at = p.position().add(
                            p.getLookAngle().multiply(1, 0, 1).normalize().scale(5));
                    VehicleType vt = VehicleType.byId(ResourceLocation.parse(type));
                    // An unknown id or T15 uses the create overload without an entity type. Any
                    // other type goes through VetturaEntities.VEHICLE and gets its type set on the
                    // next line.
                    PickupTruckEntity spawned = vt == null || vt == VehicleType.T15
                            ? PickupTruckEntity.create(p.serverLevel(), at, p.getYRot())
                            : PickupTruckEntity.create(VetturaEntities.VEHICLE.get(), p.serverLevel(), at, p.getYRot());
                    if (vt != null && vt != VehicleType.T15) spawned.setVehicleType(vt);
                    // Full tank so the engine can run.
                    spawned.setFuel(spawned.tank());
                    // Without "!" the key goes to the player's inventory instead of the ignition.
                    if (!keyIn) spawned.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
                    p.serverLevel().addFreshEntity(spawned);
                    if (!keyIn) p.getInventory()
                            .add(VehicleKeyItem.forVehicle(spawned.getUUID(), spawned.vehicleType()));
                    // Seated only after being added to the level.
                    spawned.sit(p, 0);
                    truckId = spawned.getId();
                    Vettura.LOGGER.info("ExitSound {}: put down ({}), keyless {}", type, spawned.vehicleType().id,
                            spawned.vehicleType().keyless);
                });
            }
            case 60 -> out(mc, "out, engine never started");
            // Two re-entries: one before the start-and-stop cycle, one before the start that ends
            // with getting out while the engine runs.
            case 140, 400 -> {
                step = "in again";
                // Copied so the queued task uses the id current at this tick.
                int tid = truckId;
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p != null && p.serverLevel().getEntity(tid) instanceof PickupTruckEntity s) s.sit(p, 0);
                });
            }
            // The first ignition press starts the engine; the one at 280 stops it again.
            case 180, 430 -> {
                step = "ignition held";
                // Held for 80 ticks (180 to 260, 430 to 510) before release.
                VehicleDriving.IGNITION.setDown(true);
                KeyMapping.click(VehicleDriving.IGNITION.getKey());
            }
            case 260, 510 -> { step = "ignition let go"; VehicleDriving.IGNITION.setDown(false); }
            case 280 -> { step = "ignition: stop"; VehicleDriving.IGNITION.setDown(true);
                    KeyMapping.click(VehicleDriving.IGNITION.getKey()); }
            case 300 -> { step = "stopped, ignition let go"; VehicleDriving.IGNITION.setDown(false); }
            case 340 -> out(mc, "out after stopping");
            case 560 -> out(mc, "out, engine running");
            // Every other tick of the 640 does nothing. After 560 the block idles until 639.
            default -> {}
        }
    }

    /**
     * Always records the step. It only gets out when the player is seated in the tracked vehicle,
     * so a missed entry does not throw.
     */
    private static void out(Minecraft mc, String what) {
        step = what;
        PickupTruckEntity truck = truck(mc);
        if (truck != null && mc.player.getVehicle() == truck) VehicleDriving.Keys.getOut(truck);
    }
}
