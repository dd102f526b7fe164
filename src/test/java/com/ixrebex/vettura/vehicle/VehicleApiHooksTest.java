/*
 * Registers listeners on the NeoForge event bus for the vehicle API's enter, entered, damage and
 * refuel events, and checks that cancelling or reweighting them changes what the truck does. The
 * listeners record what they see in SEEN and read static flags that each test flips around its
 * calls, so the order matters: set the flag, act, then reset it. Each test first clears the level
 * of vehicles, spawns a fresh truck by command and stands the player beside the driver's seat.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.VetturaApi;
import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The API's cancellable events as the truck posts them: getting in (and the lock before it), refuelling, damage. */
class VehicleApiHooksTest {
    private static final Launcher.Game GAME = TestGame.server();
    /**
     * Flags the tests toggle: refuse and refuseFuel cancel the next enter or refuel, and a
     * damageScale of 0 cancels a blow while any other value multiplies its amount.
     */
    private static volatile boolean refuse;
    private static volatile boolean refuseFuel;
    private static volatile double damageScale = 1;
    /**
     * Filled in the order the events fire: the rider for Enter, the seat index for Entered, the
     * cause for Damage, and "refuel N" for an unsimulated Refuel.
     */
    private static final List<Object> SEEN = new ArrayList<>();

    static {
        // Registered once when the class loads; nothing here removes them, so they stay on the bus
        // for every test.
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Enter e) -> {
            SEEN.add(e.getRider());
            if (refuse) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Entered e) -> SEEN.add(e.getSeat()));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Damage e) -> {
            SEEN.add(e.getCause());
            if (damageScale == 0) e.setCanceled(true);
            else e.setAmount(e.getAmount() * damageScale);
        });
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Refuel e) -> {
            // Only unsimulated refuels are recorded, so SEEN holds the pours that happen; the
            // cancel flag applies to simulated ones too.
            if (!e.isSimulated()) SEEN.add("refuel " + e.getAmount());
            if (refuseFuel) e.setCanceled(true);
        });
    }

    /** A fresh T15, with the player standing by its driver's door. */
    private static PickupTruckEntity truckBy(ServerPlayer player) {
        // Every vehicle in the level is discarded before the spawn command, so get(0) below is the
        // truck just spawned.
        VetturaApi.vehicles(GAME.level).forEach(v -> v.entity().discard());
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = (PickupTruckEntity) VetturaApi.vehicles(GAME.level).get(0).entity();
        var seat = truck.layout().seats[0];
        // Moves 1.5 further out from the seat on its own side, with signum choosing the sign: a
        // seat at r = -0.4 gives -1.9.
        Vec3 door = truck.point(seat.f(), seat.r() + Math.signum(seat.r()) * 1.5, 0);
        player.moveTo(door.x, truck.getY(), door.z, 0f, 0f);
        // Cleared after the spawn and the move, so each test starts with nothing recorded.
        SEEN.clear();
        return truck;
    }

    /** The get-in key, pressed on the player's client. */
    private static void getInKey(ServerPlayer player, PickupTruckEntity truck) {
        // Unlike Trucks.fromClient, the client stays attached and Runnable::run handles the packet
        // at once, before the next assertion.
        NetworkRegistry.attachClient(player, () -> player, Runnable::run);
        VetturaNetwork.vehicleToServer(new VehiclePackets.Lamps(truck.getId(), 17));
    }

    @Test
    void aCancelledEnterKeepsThePlayerOut() {
        PickupTruckEntity truck = truckBy(GAME.player);
        refuse = true;
        getInKey(GAME.player, truck);
        assertNull(GAME.player.getVehicle());
        // Refused: Enter saw the player, no Entered followed, and seatOf reports -1.
        assertEquals(List.of(GAME.player), SEEN);
        assertEquals(-1, truck.seatOf(GAME.player));

        refuse = false;
        SEEN.clear();
        getInKey(GAME.player, truck);
        assertSame(truck, GAME.player.getVehicle());
        assertEquals(List.of(GAME.player, 0), SEEN, "asked, then seated in the driver's seat");
        GAME.player.stopRiding();
    }

    @Test
    void aCancelledRefuelKeepsTheFuelOut() {
        PickupTruckEntity truck = truckBy(GAME.player);
        // After this command the action offered is REFUEL rather than OPEN_FILLER, so the filler
        // is open.
        GAME.command("/vettura dev vehicle filler");
        // the player stands out from the filler neck, looking into it, a can of diesel in hand
        Vec3 neck = truck.fuelOpening();
        // A horizontal unit vector from the truck's position out through the neck; the eye goes
        // 1.2 along it, and the yaw and pitch are worked out to look back at the neck.
        Vec3 out = neck.subtract(truck.position()).multiply(1, 0, 1).normalize();
        Vec3 eye = neck.add(out.scale(1.2));
        Vec3 look = neck.subtract(eye);
        GAME.player.moveTo(eye.x, eye.y - GAME.player.getEyeHeight(), eye.z,
                (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90f,
                (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VetturaItems.DIESEL_BUCKET.get()));
        assertEquals(PickupTruckEntity.Action.REFUEL, truck.actionFor(GAME.player).action());

        refuseFuel = true;
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        // Cancelled, the fuel stays at 0 and the diesel bucket stays in hand.
        assertEquals(0, truck.fuel());
        assertSame(VetturaItems.DIESEL_BUCKET.get(), GAME.player.getMainHandItem().getItem());

        refuseFuel = false;
        SEEN.clear();
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        // Not cancelled, the whole bucket goes into the empty tank as 50 and is recorded once as
        // "refuel 50".
        assertEquals(50, truck.fuel());
        assertEquals(List.of("refuel 50"), SEEN);
        assertSame(Items.BUCKET, GAME.player.getMainHandItem().getItem());
    }

    @Test
    void aDamageListenerCancelsOrWeighsABlow() {
        PickupTruckEntity truck = truckBy(GAME.player);
        var source = GAME.level.damageSources().playerAttack(GAME.player);
        damageScale = 0;
        truck.hurt(source, 50f);
        // A scale of 0 cancels the blow: the body stays at 1 and only the ATTACK cause is
        // recorded.
        assertEquals(1f, truck.damage().body());
        assertEquals(List.of(VehicleEvent.Damage.Cause.ATTACK), SEEN);

        damageScale = 1;
        truck.hurt(source, 50f);
        // full is the body lost to one unscaled 50-point blow; repair resets the body before the
        // half-weighted blow.
        float full = 1f - truck.damage().body();
        truck.damage().repair();
        damageScale = 0.5;
        GAME.tick(20);
        truck.hurt(source, 50f);
        damageScale = 1;
        assertTrue(full > 0);
        // At half scale the loss must be within a quarter of full of half of full; for example,
        // with full at 0.4 the loss must lie between 0.1 and 0.3.
        assertEquals(full / 2, 1f - truck.damage().body(), full / 4);
    }
}
