/*
 * Runs once per client tick to drive the enter/exit key. It tracks whether the player is riding a
 * pickup truck, keeps the key claimed through its own conflict context, and turns a press into
 * either an immediate get-out or a timed bail. The key is read through isDown(), and all queued
 * clicks are thrown away, both its own and those of other mappings bound to the same key, so
 * nothing else reacts while it is in use. State lives in static fields shared by tick() and the
 * context's isActive(): outTicks keeps the key claimed for a while after leaving, and needRelease
 * makes a still-held key do nothing until it is let go.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * The enter/exit key for pickup trucks. Outside a truck it enters the targeted one;
 * inside it gets out when the truck is slow enough, and at speed it bails once the
 * key has been held for {@link #BAIL_TICKS} ticks.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleEnterExit {

    /** Entering by key is switched off; no truck is targeted while it is. */
    private static final boolean ENTER_BY_KEY = false;

    /** Reach, in blocks, for picking a truck to enter. */
    private static final double LOOK = 8.0;

    /**
     * Truck chosen by findTarget each tick; also read by target() and by the conflict context.
     */
    private static PickupTruckEntity target;
    private static int targetSeat = -1;
    /**
     * Key state on the previous tick, so a press acts only on the tick the key goes from up to
     * down.
     */
    private static boolean wasDown;

    /** Ticks the key has been held towards a bail; -1 when no bail is pending. */
    private static int held = -1;

    /** Ticks left after leaving a truck during which the key stays claimed. */
    private static int outTicks;

    /**
     * Whether the player rode a truck on the previous tick; compared with this tick to detect
     * getting in or out.
     */
    private static boolean wasRiding;

    /** Set on leaving a truck: the key has to be let go before it acts again. */
    private static boolean needRelease;

    /** Ticks the key must be held to bail out of a moving truck. */
    static final int BAIL_TICKS = 8;

    private VehicleEnterExit() {}

    /** The truck the key would enter, or null. */
    public static PickupTruckEntity target() {
        return target;
    }

    /**
     * HIGHEST priority makes this run before other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player or level, every piece of state is reset, so a stale truck or a pending
        // bail never carries into the next world.
        if (player == null || mc.level == null) {
            target = null;
            wasDown = false;
            held = -1;
            outTicks = 0;
            needRelease = false;
            wasRiding = false;
            return;
        }

        PickupTruckEntity riding = player.getVehicle() instanceof PickupTruckEntity t ? t : null;

        // Just got in: clear the overlay message.
        if (!wasRiding && riding != null) {
            mc.gui.setOverlayMessage(Component.empty(), false);
        }
        // Just got out: keep the key claimed for a while and wait for it to be released.
        if (wasRiding && riding == null) {
            // Gives 20 ticks of claimed key; the countdown only runs on later ticks, never on the
            // tick the player leaves.
            outTicks = 20;
            needRelease = true;
        } else if (outTicks > 0) {
            outTicks--;
        }
        wasRiding = riding != null;

        findTarget(player, riding);

        // A press only counts with no screen open and the key bound.
        boolean down = mc.screen == null && KEY.isDown() && !KEY.isUnbound();

        // Ignore the key until it is released after leaving a truck.
        if (needRelease) {
            if (down) {
                wasDown = true;
                held = -1;
                // Clicks are drained even while the key is ignored, so they cannot fire after it
                // is released.
                while (KEY.consumeClick()) {}
                return;
            }
            needRelease = false;
        }

        if (riding != null || target != null) {
            // Other mappings on the same key get no clicks while ours is in use.
            for (KeyMapping other : mc.options.keyMappings) {
                if (other == KEY || other.isUnbound()) continue;
                if (other.getKey().equals(KEY.getKey())) {
                    while (other.consumeClick()) {}
                }
            }
        }

        // The key is read through isDown(), so its clicks are always discarded.
        while (KEY.consumeClick()) {}

        // Clearing wasDown here means a key still held when the screen closes counts as a fresh
        // press.
        if (mc.screen != null) { wasDown = false; held = -1; return; }

        // Bail example at a speed above 0.55: the press sets held to 0, each following held tick
        // adds one, and on the eighth tick after the press held reaches 8 and action 19 is sent;
        // letting go earlier shows the hold hint instead.
        if (down && !wasDown) {
            if (riding == null && target != null) {
                send(target, 17);
            } else if (riding != null) {
                // Slow enough: get out at once. Otherwise start counting towards a bail.
                if (riding.speed() <= 0.55) {
                    VehicleDriving.Keys.getOut(riding);
                    held = -1;
                } else {
                    held = 0;
                }
            }
        } else if (down && held >= 0) {
            // No longer riding: nothing left to bail from.
            if (riding == null) {
                held = -1;
            } else if (++held >= BAIL_TICKS) {
                // The count is cleared after sending, so one long hold sends the action only once.
                send(riding, 19);
                held = -1;
            }
        } else if (!down && held >= 0) {
            // Released too early: tell the player to hold the key.
            held = -1;
            if (riding != null) {
                mc.gui.setOverlayMessage(Component.translatable("hint.vettura.pickup_t15.hold_to_bail", KEY.getTranslatedKeyMessage()), false);
            }
        }

        wasDown = down;
    }

    /** Entering by key is switched off, so no truck or seat is ever targeted. */
    private static void findTarget(LocalPlayer player, PickupTruckEntity riding) {
        target = null;
        targetSeat = -1;
    }

    /** The key is claimed only in a truck, with a truck targeted, or shortly after leaving one. */
    private static final IKeyConflictContext CONTEXT = new IKeyConflictContext() {

        // Claimed only with no screen open, and only while riding a truck, with a target set, or
        // while outTicks counts down.
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc.screen == null && mc.player != null && (
                    mc.player.getVehicle() instanceof PickupTruckEntity || target != null || outTicks > 0
            );
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Conflicts only with itself, so no clash is reported with mappings in other contexts
            // that share the key.
            return other == this;
        }
    };

    /**
     * Defaults to F under the mod's key category; tick() reads it and the driver key hints show it
     * for bailing.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.vettura.enter_exit", CONTEXT, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F, "key.categories.vettura"
    );

    private static void send(PickupTruckEntity truck, int action) {
        // The action code travels with the truck's entity id in a VehiclePackets.Lamps packet to
        // the server.
        VetturaNetwork.vehicleToServer(new VehiclePackets.Lamps(truck.getId(), action));
    }
}
