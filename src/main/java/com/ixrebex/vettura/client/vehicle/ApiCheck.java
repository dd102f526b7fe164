/*
 * Runs a scripted check of the vehicle API, only when a vettura_apicheck file is in the game
 * directory, and logs PASS or FAIL for each check. On every client tick it first registers event
 * listeners once, then waits until the player sits in a vehicle, then counts ticks and runs one
 * step at fixed tick numbers. Most steps are handed to the singleplayer server thread through
 * server(). Steps share state in order: tick 20 records the vehicle id, 60 stores a snapshot that
 * 80 spawns, and 104 sets a timed grant that 108 checks. The listeners log each event they see
 * into events, and the switch fields tell them when to cancel an event or scale its amount.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.VehicleSpecs;
import com.ixrebex.vettura.api.VetturaApi;
import com.ixrebex.vettura.api.VetturaGarage;
import com.ixrebex.vettura.api.VetturaVehicle;
import com.ixrebex.vettura.api.client.VehicleReadings;
import com.ixrebex.vettura.api.client.VetturaClientApi;
import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Development-only walk-through of the driving API: when the game directory holds a
 * {@code vettura_apicheck} file, it puts the vehicle the player sits in through the
 * public surface and logs PASS or FAIL for each check. It never runs unasked.
 *
 * <p>The steps: lookup, setters and clamping; client readings and the HUD hide switches;
 * store and spawn; boarding events; ownership, locks, temporary access, keys, refuelling,
 * weighted damage, specs and the garage round trip; release.</p>
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class ApiCheck {

    /**
     * Read once at class load, so a flag file created while the game is running has no effect
     * until a restart.
     */
    private static final boolean ON = Files.exists(FMLPaths.GAMEDIR.get().resolve("vettura_apicheck"));

    // -1 before the listeners are registered, -2 while waiting for a vehicle, then ticks since the player got in
    private static int ticks = -1;
    /**
     * pass and fail are bumped by check() on both the client thread (tick 40) and the server
     * thread, and are printed in the summary at tick 120.
     */
    private static int pass;
    private static int fail;
    /**
     * Set at tick 20. Every later server step looks the vehicle up again by this id, so if tick 20
     * fails, those steps find nothing; at tick 60 the orElseThrow then becomes a logged FAIL.
     */
    private static UUID id;
    /**
     * Written by the store at tick 60 and spawned from at tick 80, both times on the server
     * thread.
     */
    private static CompoundTag snapshot;

    /**
     * Counts the outcome and logs one line. A failed check never stops the run; later checks still
     * execute.
     */
    static void check(boolean ok, String what) {
        if (ok) pass++;
        else fail++;
        Vettura.LOGGER.info("ApiCheck {} {}", ok ? "PASS" : "FAIL", what);
    }

    private ApiCheck() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || mc.player == null) return;
        // The -1 to -2 change means listen() runs only once per session.
        if (ticks == -1) {
            Vettura.LOGGER.info("ApiCheck on");
            listen();
            ticks = -2;
        }
        // Once counting has started, the vehicle is not checked again, so the steps keep firing
        // even after the player leaves it, as the store at 60 makes them do.
        if (ticks < 0) {
            if (VetturaClientApi.playerVehicle().isEmpty()) return;
            ticks = 0;
        }
        ticks++;

        // The scenario, one step per interesting moment; server steps run on the singleplayer server's thread.
        switch (ticks) {
            case 20 -> {
                server(mc, p -> {
                    var found = VetturaApi.ridden(p);
                    VetturaVehicle v = found.orElse(null);
                    check(v != null, "ridden() finds the player's vehicle");
                    // Returning here leaves id null, so the later lookups fail.
                    if (v == null) return;
                    id = v.id();
                    Vettura.LOGGER.info("ApiCheck vehicle {} {} fuel {}/{} seats {} tyres {} body {} engine {}",
                        v.model(), v.id(), v.fuel(), v.fuelCapacity(), v.seatCount(), v.tyreCount(),
                        v.bodyHealth(), v.engineHealth());

                    // driver and seats
                    check(v.seatOf(p) == 0 && v.driver().orElse(null) == p, "the player drives (seat 0)");
                    check(VetturaApi.find(p.server, id).isPresent(), "find() by id");
                    check(VetturaApi.vehicles(p.serverLevel()).stream().anyMatch(x -> x.id().equals(id)), "vehicles() lists it");

                    // setters and clamping
                    v.setFuel(7);
                    v.setBodyHealth(0.5f);
                    v.setTyreHealth(0, 0.25f);
                    v.setGlassHealth(VetturaVehicle.Glass.FRONT, 0.5f);
                    check(v.fuel() == 7 && Math.abs(v.bodyHealth() - 0.5f) < 1e-3 && Math.abs(v.tyreHealth(0) - 0.25f) < 1e-3,
                        "setters (fuel 7, body 0.5, tyre 0.25)");
                    // A far too large value must end up at exactly fuelCapacity(). Fuel is then
                    // put back to 7 for the later checks.
                    v.setFuel(1_000_000);
                    check(v.fuel() == v.fuelCapacity(), "fuel clamped to capacity");
                    v.setFuel(7);
                });
            }
            case 40 -> {
                // Runs directly on the client thread and relies on the values set at tick 20
                // having been synced within 20 ticks.
                VetturaVehicle v = VetturaClientApi.playerVehicle().orElse(null);
                check(v != null, "client: playerVehicle()");
                if (v == null) return;
                // The second argument is 0f, the same value passed to every reading here.
                VehicleReadings r = VetturaClientApi.readings(v, 0f);
                Vettura.LOGGER.info("ApiCheck readings {}", r);
                check(r.fuel() == 7 && Math.abs(r.bodyHealth() - 0.5f) < 1e-3, "client readings synced (fuel 7, body 0.5)");

                // the HUD hide switches
                VetturaClientApi.setAllHudHidden(true);
                check(!HudLayout.shown(HudLayout.Element.DASH) && !HudLayout.shown(HudLayout.Element.DAMAGE)
                    && HudLayout.promptsHidden() && HudLayout.shown(HudLayout.Element.RADIO_CARD), "hide all HUD (radio card kept)");
                VetturaClientApi.setAllHudHidden(false);

                // Single elements are switched by string id; "damage" is expected to hide only the
                // damage element and leave the dash shown.
                VetturaClientApi.setHudHidden("damage", true);
                check(HudLayout.shown(HudLayout.Element.DASH) && !HudLayout.shown(HudLayout.Element.DAMAGE), "hide one HUD (damage)");
                VetturaClientApi.setHudHidden("damage", false);
                check(HudLayout.shown(HudLayout.Element.DAMAGE) && !HudLayout.promptsHidden(), "HUD shown again");
                check(VetturaClientApi.hudIds().contains("dash") && VetturaClientApi.hudIds().contains("cab_prompts"),
                    "hudIds " + VetturaClientApi.hudIds());
            }
            case 60 -> {
                server(mc, p -> {
                    VetturaVehicle v = VetturaApi.find(p.server, id).orElseThrow();
                    // Cleared first, so the events check further down sees only what the store
                    // fired.
                    events.clear();
                    // Dropped items are counted within 16 blocks of the vehicle before the store,
                    // and within 24 blocks of the player after it. The check passes when the count
                    // did not grow.
                    int items = p.serverLevel().getEntitiesOfClass(ItemEntity.class,
                        v.entity().getBoundingBox().inflate(16)).size();
                    snapshot = VetturaGarage.store(v);
                    // A stored vehicle must be invalid and unknown to find(), while isStored()
                    // still reports its id.
                    check(!v.valid() && VetturaApi.find(p.server, id).isEmpty(), "store(): out of the world");
                    check(VetturaGarage.isStored(p.server, id) && VetturaGarage.id(snapshot).equals(id), "store(): listed as stored, snapshot id");
                    check(p.getVehicle() == null, "store(): the player got out");
                    check(events.contains("exited:0") && events.contains("stored"), "events on store " + events);
                    int after = p.serverLevel().getEntitiesOfClass(ItemEntity.class,
                        p.getBoundingBox().inflate(24)).size();
                    check(after <= items, "store(): nothing dropped (" + items + " -> " + after + " items)");
                });
            }
            case 80 -> {
                server(mc, p -> {
                    events.clear();
                    // The respawn goes 6 blocks along +x with yaw 90, and the checks below require
                    // that exact place and yaw.
                    Vec3 at = p.position().add(6, 0, 0);
                    VetturaVehicle v = VetturaGarage.spawn(p.serverLevel(), snapshot, at, 90f).orElse(null);
                    check(v != null && v.id().equals(id), "spawn(): back with the same id");
                    if (v == null) return;
                    check(v.fuel() == 7 && Math.abs(v.bodyHealth() - 0.5f) < 1e-3
                        && Math.abs(v.tyreHealth(0) - 0.25f) < 1e-3
                        && Math.abs(v.glassHealth(VetturaVehicle.Glass.FRONT) - 0.5f) < 1e-3, "spawn(): fuel, body, tyre, glass kept");
                    check(v.entity().position().distanceTo(at) < 1e-2 && Math.abs(v.entity().getYRot() - 90f) < 1e-2,
                        "spawn(): at the place and yaw given");
                    check(!VetturaGarage.isStored(p.server, id), "spawn(): no longer stored");
                    check(events.contains("spawned"), "events on spawn " + events);
                    // a live vehicle must not be spawnable twice
                    check(VetturaGarage.spawn(p.serverLevel(), snapshot, at.add(0, 0, 8), 0f).isEmpty(), "spawn() again: refused (no duplicate)");
                });
            }
            case 100 -> {
                server(mc, p -> {
                    events.clear();
                    VetturaVehicle v = VetturaApi.find(p.server, id).orElse(null);
                    check(v != null, "a vehicle to get into");
                    if (v == null) return;

                    // an addon vetoes boarding
                    refuse = true;
                    boolean in = p.startRiding(v.entity());
                    check(!in && p.getVehicle() == null && events.contains("enter"), "Enter cancelled: kept out " + events);
                    refuse = false;

                    // and allows it the next time
                    events.clear();
                    in = p.startRiding(v.entity());
                    // Only a boarding that succeeds fires Entered, which carries the seat
                    // index, here 0.
                    check(in && p.getVehicle() == v.entity() && events.contains("entered:0"), "Enter allowed: in, seat 0 " + events);
                    p.stopRiding();
                    check(events.contains("exited:0"), "Exited on getting out " + events);
                });
            }
            case 104 -> {
                server(mc, p -> {
                    VetturaVehicle v = VetturaApi.find(p.server, id).orElse(null);
                    if (v == null) { check(false, "no vehicle for the access checks"); return; }
                    events.clear();
                    // A random UUID that no player has, used to test access without a second
                    // player.
                    UUID other = UUID.randomUUID();

                    // ownership and access list
                    v.setOwner(p.getUUID());
                    check(v.owner().orElse(null) != null && v.hasAccess(p.getUUID()) && !v.hasAccess(other)
                        && events.contains("owner"), "owner set, has access " + events);
                    v.grantAccess(other, 0);
                    // Granting with duration 0 is expected to be stored as -1L in accessList,
                    // which is the permanent case.
                    check(v.hasAccess(other) && v.accessList().get(other) == -1L, "access granted for good");
                    v.revokeAccess(other);
                    check(!v.hasAccess(other), "access revoked");

                    // a survival player before the locks go up, so the "no access" outcomes are world behaviour
                    GameType mode = p.gameMode.getGameModeForPlayer();
                    p.setGameMode(GameType.SURVIVAL);
                    // locked, with nobody allowed: the player stays out
                    v.setOwner(null);
                    v.setLocked(true);
                    check(v.locked() && events.contains("lock:true"), "locked " + events);
                    check(!p.startRiding(v.entity()) && p.getVehicle() == null, "locked: kept out without access");

                    // with access the player gets in
                    v.grantAccess(p.getUUID(), 0);
                    check(p.startRiding(v.entity()) && p.getVehicle() == v.entity(), "locked: in with access");
                    p.stopRiding();
                    v.revokeAccess(p.getUUID());

                    // access for one tick, checked again once it has run out
                    v.grantAccess(p.getUUID(), 1);
                    tempGrant = p.serverLevel().getGameTime();

                    v.setLocked(false);
                    check(!v.locked() && events.contains("lock:false"), "unlocked");
                    p.setGameMode(mode);

                    // keys: handed out, revoked, handed out again
                    check(v.giveKey(p) && v.hasKey(p), "giveKey: the player has a fitting key");
                    v.revokeKeys();
                    check(!v.hasKey(p), "revokeKeys: the old key no longer fits");
                    check(v.giveKey(p) && v.hasKey(p), "giveKey after revoking: fits");

                    // an item in the first storage, for the garage round trip below
                    Vettura.LOGGER.info("ApiCheck storages: {}", v.storageCount());
                    // Puts 5 diamonds in slot 0 of the first storage. The garage round trip below
                    // expects a count of 5 back.
                    if (v.storageCount() > 0) v.storage(0).setItem(0, new ItemStack(Items.DIAMOND, 5));

                    // refuelling with the filler open
                    PickupTruckEntity truck = (PickupTruckEntity) v.entity();
                    truck.setFillerOpen(true);
                    int before = v.fuel();
                    IFluidHandler handler = truck.fuelHandler();
                    FluidStack diesel = new FluidStack(truck.vehicleType().fuel.fluid(), 5);
                    // A missing handler gives -1, so the check fails instead of throwing.
                    int took = handler == null ? -1 : handler.fill(diesel, IFluidHandler.FluidAction.EXECUTE);
                    // The refuel listener logs only non-simulated fills, so "refuel:5" comes from
                    // this EXECUTE fill alone.
                    check(took == 5 && v.fuel() == before + 5 && events.contains("refuel:5"), "refuel: 5 in, event " + events);

                    // cancelled: nothing
                    refuseFuel = true;
                    took = handler == null ? -1 : handler.fill(diesel, IFluidHandler.FluidAction.EXECUTE);
                    check(took == 0 && v.fuel() == before + 5, "refuel cancelled: none in");
                    refuseFuel = false;
                    truck.setFillerOpen(false);

                    // damage: cancelled keeps the body, weighting scales it (a hurt() call as the player, an explosion as the world)
                    float body = v.bodyHealth();
                    refuseDamage = true;
                    // 50 damage as a player attack. The listener logs its cause as ATTACK and
                    // cancels it, so body health must stay exactly the same.
                    v.entity().hurt(p.damageSources().playerAttack(p), 50f);
                    check(v.bodyHealth() == body && events.contains("damage:ATTACK"), "damage cancelled: body kept " + events);
                    refuseDamage = false;
                    // The listener multiplies the explosion's 50 by 0.5. The check only requires
                    // that some damage got through.
                    damageScale = 0.5;
                    v.entity().hurt(p.damageSources().explosion(null, null), 50f);
                    check(v.bodyHealth() < body, "damage weighed: body " + body + " -> " + v.bodyHealth());
                    damageScale = 1.0;

                    // specs and models, then a garage round trip
                    VehicleSpecs s = v.specs();
                    Vettura.LOGGER.info("ApiCheck specs {}", s);
                    check(s.massKg() > 0 && s.powerKw() > 0 && s.topSpeedKmh() > 0 && s.seats() == v.seatCount(), "specs");
                    check(VetturaApi.models().contains(v.model()) && VetturaApi.specs(v.model()).isPresent(), "models() " + VetturaApi.models().size());

                    // A second store and spawn. The storage, key and access list set above must
                    // survive the snapshot.
                    CompoundTag snap = VetturaGarage.store(v);
                    VetturaVehicle back = VetturaGarage.spawn(p.serverLevel(), snap, p.position().add(6, 0, 0), 90f).orElse(null);
                    // a vehicle without storages passes on keys and access alone
                    check(back != null && (back.storageCount() == 0 || back.storage(0).getItem(0).getCount() == 5)
                        && back.hasKey(p) && back.accessList().containsKey(p.getUUID()), "garage keeps storage, keys and access");
                });
            }
            case 108 -> {
                // the temporary grant from 104 has run out in the meantime
                server(mc, p -> {
                    // Four live client ticks after 104. The server game time must have passed
                    // tempGrant, and the one-tick grant must have expired.
                    VetturaVehicle v = VetturaApi.find(p.server, id).orElse(null);
                    check(v != null && !v.hasAccess(p.getUUID()) && p.serverLevel().getGameTime() > tempGrant,
                        "temporary access ran out");
                });
            }
            case 110 -> {
                // store it once more and release it: the snapshot no longer spawns
                server(mc, p -> {
                    VetturaVehicle v = VetturaApi.find(p.server, id).orElse(null);
                    check(v != null, "the spawned vehicle is there");
                    if (v == null) return;
                    CompoundTag second = VetturaGarage.store(v);
                    // release() returns true for a stored id. After that, the snapshot taken just
                    // before it must be refused.
                    check(VetturaGarage.release(p.server, id), "release(): was stored");
                    check(VetturaGarage.spawn(p.serverLevel(), second, p.position().add(6, 0, 0), 90f).isEmpty(), "released: refused");
                });
            }
            // Server steps queued earlier have normally run by now, so the totals include them.
            case 120 -> Vettura.LOGGER.info("ApiCheck done: {} passed, {} failed", pass, fail);
            default -> {}
        }
    }

    /** Runs {@code step} on the logic server with the player looked up there. */
    private static void server(Minecraft mc, Consumer<ServerPlayer> step) {
        // Outside singleplayer there is no integrated server, so the step is skipped silently and
        // records neither pass nor fail.
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        // The UUID is read on the client thread. The ServerPlayer is then found by that UUID on
        // the server thread, where the step runs.
        UUID me = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(me);
            if (p == null) return;
            try {
                step.accept(p);
            } catch (RuntimeException ex) {
                check(false, "threw " + ex);
                Vettura.LOGGER.error("ApiCheck", ex);
            }
        });
    }

    // ---- switches for the listeners and the record of the events they saw ----

    private static boolean refuse;
    private static boolean refuseFuel;
    private static boolean refuseDamage;
    private static double damageScale = 1.0;
    /**
     * Game time when the one-tick grant was given at step 104, compared at step 108.
     */
    private static long tempGrant;
    /**
     * Filled by the listeners, then cleared and read by the server steps around each action they
     * check.
     */
    private static final List<String> events = new ArrayList<>();
    static final List<Consumer<MinecraftServer>> steps = new ArrayList<>();

    private static void listen() {
        // Each lambda's parameter type picks the VehicleEvent subclass it listens to. Registered
        // once from tick(), these listeners stay for the rest of the session.
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Enter e) -> {
            events.add("enter");
            if (refuse) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Entered e) -> events.add("entered:" + e.getSeat()));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Exited e) -> events.add("exited:" + e.getSeat()));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Stored e) -> events.add("stored"));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Spawned e) -> events.add("spawned"));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.OwnerChanged e) -> events.add("owner"));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.LockChanged e) -> events.add("lock:" + e.isLocked()));
        // The event is logged only for real fills and is cancelled for simulated and real fills
        // alike while refuseFuel is set.
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Refuel e) -> {
            if (!e.isSimulated()) events.add("refuel:" + e.getAmount());
            if (refuseFuel) e.setCanceled(true);
        });
        // The cause is logged whether or not the event is cancelled. A cancelled event leaves its
        // amount unscaled.
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Damage e) -> {
            events.add("damage:" + e.getCause());
            if (refuseDamage) e.setCanceled(true);
            else e.setAmount(e.getAmount() * damageScale);
        });
    }
}
