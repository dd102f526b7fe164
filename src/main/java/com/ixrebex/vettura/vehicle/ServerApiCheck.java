/*
 * When a marker file exists in the game directory, a server tick handler runs a scripted check of
 * the vehicle API. It counts ticks and acts on ticks 60, 80, 100 and 120, each step relying on the
 * truck id and snapshot left by the step before. The steps spawn a truck and find it, set fields
 * and store it in the garage, spawn it back and compare, then release it. Every check logs PASS or
 * FAIL and adds to a tally, and the server halts after the last step or on any runtime exception.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.VetturaApi;
import com.ixrebex.vettura.api.VetturaGarage;
import com.ixrebex.vettura.api.VetturaVehicle;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test-only: when a file named {@code vettura_apicheck_server} exists in the
 * game directory, exercises {@link VetturaApi} and {@link VetturaGarage} against
 * the live server. Drives a full garage cycle, logs pass/fail, then halts.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class ServerApiCheck {
    /**
     * Evaluated once, when the class loads, so creating the marker file later has no effect until
     * restart.
     */
    private static final boolean ON =
        Files.exists(FMLPaths.GAMEDIR.get().resolve("vettura_apicheck_server"));
    /**
     * ticks counts server ticks only while the check is on; pass and fail are the tallies logged
     * at the end.
     */
    private static int ticks, pass, fail;
    /**
     * The spawned truck's id and its latest garage snapshot, carried from one step to the next.
     */
    private static UUID id;
    private static CompoundTag snapshot;

    private ServerApiCheck() {}

    private static void check(boolean ok, String what) {
        if (ok) pass++; else fail++;
        Vettura.LOGGER.info("ServerApiCheck {} {}", ok ? "PASS" : "FAIL", what);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!ON) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        try {
        // Pre-increment, so the first tick is 1. The steps are 20 ticks apart, one second at the
        // normal tick rate.
        switch (++ticks) {
            case 60 -> {
                BlockPos spawn = level.getSharedSpawnPos();
                // Top of the spawn column, so the truck is placed on the surface.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
                var truck = PickupTruckEntity.create(level, new Vec3(spawn.getX() + 0.5, y, spawn.getZ() + 0.5), 0f);
                level.addFreshEntity(truck);
                id = truck.getUUID();
                check(VetturaApi.find(server, id).isPresent(), "spawned and found " + id);
            }
            case 80 -> {
                VetturaVehicle v = VetturaApi.find(server, id).orElseThrow();
                check(VetturaApi.vehicles(level).contains(v), "vehicles() lists it");
                // Known values are set here so they can be compared after the garage round trip at
                // tick 100.
                v.setFuel(17);
                v.setBodyHealth(0.6f);
                UUID owner = UUID.randomUUID(), friend = UUID.randomUUID();
                v.setOwner(owner);
                v.grantAccess(friend, 0L);
                v.setLocked(true);
                check(v.fuel() == 17 && Math.abs(v.bodyHealth() - 0.6f) < 0.001, "fuel and body set");
                check(v.owner().orElse(null) != null && v.hasAccess(owner) && v.hasAccess(friend) && v.locked(),
                    "owner, access, locked");
                check(v.specs().massKg() > 0 && VetturaApi.models().contains(v.model()),
                    "specs and models: " + v.specs());
                // Storing is expected to take the vehicle out of the world while the garage still
                // remembers its id.
                snapshot = VetturaGarage.store(v);
                check(!v.valid() && VetturaGarage.isStored(server, id), "stored: out of the world, remembered");
            }
            case 100 -> {
                check(VetturaApi.find(server, id).isEmpty(), "stored vehicle stays out");
                BlockPos spawn = level.getSharedSpawnPos();
                // The truck comes back 8 blocks along X from spawn and facing 90 degrees, to show
                // the snapshot carries state but not position.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX() + 8, spawn.getZ());
                VetturaVehicle back = VetturaGarage.spawn(level, snapshot,
                    new Vec3(spawn.getX() + 8.5, y, spawn.getZ() + 0.5), 90f).orElse(null);
                check(back != null && back.id().equals(id), "spawned back, same id");
                if (back != null) {
                    check(back.fuel() == 17 && Math.abs(back.bodyHealth() - 0.6f) < 0.001, "fuel and body kept");
                    // Only friend was granted access, so a list size of exactly 1 means the grant
                    // was kept without extras.
                    check(back.owner().isPresent() && back.locked() && back.accessList().size() == 1,
                        "owner, lock and access kept");
                }
                // A spawn from the same snapshot while the vehicle is already back is expected to
                // return empty.
                check(VetturaGarage.spawn(level, snapshot, Vec3.atCenterOf(spawn), 0f).isEmpty(),
                    "a second spawn is refused");
            }
            case 120 -> {
                VetturaVehicle v = VetturaApi.find(server, id).orElse(null);
                check(v != null, "still there a second later");
                if (v != null) {
                    // A fresh snapshot is taken before release; once released, even this snapshot
                    // is expected not to spawn.
                    snapshot = VetturaGarage.store(v);
                    VetturaGarage.release(server, id);
                    check(!VetturaGarage.isStored(server, id)
                        && VetturaGarage.spawn(level, snapshot, Vec3.atCenterOf(level.getSharedSpawnPos()), 0f).isEmpty(),
                        "released: its snapshot no longer spawns");
                }
                Vettura.LOGGER.info("ServerApiCheck done: {} passed, {} failed", pass, fail);
                server.halt(false);
            }
            default -> {
            }
        }
        } catch (RuntimeException e) {
            // Any exception counts as one failure and halts the server, so a broken step never
            // leaves it running.
            Vettura.LOGGER.error("ServerApiCheck FAIL exception", e);
            fail++;
            server.halt(false);
        }
    }
}
