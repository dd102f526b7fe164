/*
 * Detects a flipped pickup truck that the player rides or stands within reach of, and sends a
 * recovery request to the server once the recover key has been held long enough. Each client tick
 * advances three counters: one for how long the same truck has stayed the candidate, one for how
 * long the key has been held, and a cooldown after each request. target arms the key's conflict
 * context. hinted is read by the HUD through offered(), and it can outlive target.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleRecover {

    /**
     * These are tick counts for tick(). The candidate must stay unchanged for 15 ticks and the key
     * must be held for 16. A further 40 ticks must pass after a request before counting restarts.
     */
    private static final int STILL = 15;
    private static final int HOLD = 16;
    private static final int AGAIN = 40;
    private static final double REACH = 4.5;

    /**
     * target is cleared by let() whenever the candidate changes or a request is sent. hinted is
     * cleared only by the reach and upright checks inside tick().
     */
    private static PickupTruckEntity target;
    private static PickupTruckEntity hinted;
    private static PickupTruckEntity candidate;
    private static int still;
    private static int held;
    private static int wait;

    /**
     * The key is active only while a target is armed and no screen is open. Because it conflicts
     * only with itself, bindings shared with other contexts are not flagged as conflicts.
     */
    private static final IKeyConflictContext CONTEXT = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            return target != null && Minecraft.getInstance().screen == null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == this;
        }
    };

    /**
     * Registered with the custom context, so the key does nothing unless a flipped truck is armed.
     */
    public static final KeyMapping KEY = new KeyMapping("key.vettura.recover", CONTEXT,
            InputConstants.Type.KEYSYM, 259, "key.categories.vettura");

    private VehicleRecover() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // The cooldown counts down on every tick, including ticks with no player.
        if (wait > 0) wait--;

        PickupTruckEntity found = null;
        if (mc.player != null && mc.level != null && !mc.player.isSpectator()) {
            found = find(mc.player);
        }
        // Losing the candidate, or switching to a different truck, resets every counter. The
        // 15-tick wait then starts again from zero.
        if (found == null || found != candidate) {
            let();
        }
        candidate = found;
        // Drop the hint once its truck is gone or upright, or the player is out of reach
        // or riding something else.
        if (hinted != null && (mc.player == null || hinted.isRemoved() || !hinted.tipped()
                || (mc.player.getVehicle() != hinted && (mc.player.isPassenger()
                    || hinted.getBoundingBox().getCenter().distanceToSqr(mc.player.position())
                        > REACH * REACH)))) {
            hinted = null;
        }

        // Short-circuiting means still only grows when a candidate exists and no cooldown is
        // running. For example, it reaches 15 on the 15th such tick, and that is when the hint and
        // target are set.
        if (found == null || wait > 0 || ++still < STILL) {
            return;
        }
        hinted = found;
        target = found;
        // Clicks are consumed so that presses made before arming do not build up. Only the held
        // state counts.
        while (KEY.consumeClick()) {
            // drain stale clicks
        }
        // Opening a screen or releasing the key restarts the 16-tick hold.
        if (mc.screen != null || !KEY.isDown()) {
            held = 0;
            return;
        }
        if (++held < HOLD) {
            return;
        }
        // The request is sent once, after which let() disarms the key and the 40-tick cooldown
        // begins. hinted is left set, so the HUD keeps showing the hint.
        VetturaNetwork.vehicleToServer(new VehiclePackets.Lamps(found.getId(), 25));
        let();
        wait = AGAIN;
    }

    /**
     * Clearing the key's down state means that, after re-arming, the next hold needs a fresh
     * press.
     */
    private static void let() {
        target = null;
        held = 0;
        still = 0;
        KEY.setDown(false);
    }

    /**
     * A ridden truck is returned only if flipped. Riding anything else gives null. Otherwise the
     * nearest flipped truck is returned, measured by the distance from its bounding-box centre to
     * the player, within the box search.
     */
    private static PickupTruckEntity find(LocalPlayer player) {
        if (player.getVehicle() instanceof PickupTruckEntity truck) {
            return truck.flipped() ? truck : null;
        }
        if (player.isPassenger()) {
            return null;
        }
        PickupTruckEntity best = null;
        double near = REACH * REACH;
        for (PickupTruckEntity truck : player.level().getEntitiesOfClass(PickupTruckEntity.class,
                player.getBoundingBox().inflate(REACH))) {
            double distance = truck.getBoundingBox().getCenter().distanceToSqr(player.position());
            // The comparison is strict against 4.5² = 20.25, so a truck centred exactly at reach
            // is excluded.
            if (distance < near && truck.flipped()) {
                near = distance;
                best = truck;
            }
        }
        return best;
    }

    static boolean offered(PickupTruckEntity truck) {
        // With null this means any hinted truck. With a truck it means only that one.
        return hinted != null && (truck == null || truck == hinted);
    }
}
