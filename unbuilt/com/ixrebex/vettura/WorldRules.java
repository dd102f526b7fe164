/*
 * Keeps the vehicle rules the same on the server and its clients. The server reads the rules from
 * VetturaConfig and sends a Rules packet when a player logs in, when the config file reloads, and
 * after it accepts a Change. Clients copy each Rules packet into the volatile fields. getInMove
 * and gtaHandling read those fields on client-side levels and the config on server-side levels. A
 * Change is only a request: it is checked, stored in the config and logged, and then the resulting
 * rules go to everyone. Enum values travel as ordinals, so both sides need the same enum order.
 */
package com.ixrebex.vettura;

import com.ixrebex.vettura.network.NetworkDirection;
import com.ixrebex.vettura.network.NetworkEvent;
import com.ixrebex.vettura.network.SimpleChannel;
import com.ixrebex.vettura.network.VetturaNetwork;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The vehicle rules for this world: damage, consumption, getting in while
 * moving and handling. A client is shown the server's rules, and a server
 * changes them when one of its players asks and may (operator permission, or
 * the owner of a singleplayer world).
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class WorldRules {

    /** Server to client: the rules of the world you are in. */
    public record Rules(int damage, double consumption, boolean getIn, int handling) {
    }

    /** Client to server: a wish. The server applies it if the sender may, and tells everyone. */
    public record Change(int damage, double consumption, boolean getIn, int handling) {
    }

    /** Held on a client by what the server last said. */
    public static volatile VetturaConfig.Damage damage = VetturaConfig.Damage.REAL;

    /**
     * The consumption multiplier the server last sent. It is volatile so that a write made by the
     * queued packet work is seen by any thread that reads it.
     */
    public static volatile double consumption = 1.0D;

    /**
     * Whether getting in while moving is allowed, as last sent; false until the first Rules packet
     * arrives.
     */
    public static volatile boolean getIn = false;

    /**
     * The handling mode as last sent; REAL until the first Rules packet arrives.
     */
    public static volatile VetturaConfig.Handling handling = VetturaConfig.Handling.REAL;

    private WorldRules() {
    }

    /** The one question everything asks, on either side. */
    public static boolean getInMove(Level level) {
        // A client level answers from the synced field and a server level from the config itself,
        // so the client follows the server once a Rules packet has arrived.
        return level.isClientSide ? getIn : VetturaConfig.getInMove();
    }

    /** Which handling this side lives by right now. */
    public static boolean gtaHandling(Level level) {
        // Same split as getInMove: the synced field on the client, the config on the server.
        VetturaConfig.Handling h = level.isClientSide ? handling : VetturaConfig.handling();
        return h == VetturaConfig.Handling.GTA;
    }

    /**
     * Registers the two packets under consecutive ids starting at id and returns the next free id,
     * so the caller can chain further registrations. For example, id 4 gives Rules 4 and Change 5,
     * and returns 6. Both sides must register in the same order for the ids to match.
     */
    public static int register(SimpleChannel channel, int id) {
        // Rules and Change share one wire layout: varint damage ordinal, double consumption,
        // boolean, varint handling ordinal. Writer and reader must keep that order.
        channel.registerMessage(id++, Rules.class,
                (p, b) -> {
                    b.writeVarInt(p.damage());
                    b.writeDouble(p.consumption());
                    b.writeBoolean(p.getIn());
                    b.writeVarInt(p.handling());
                },
                b -> new Rules(b.readVarInt(), b.readDouble(), b.readBoolean(), b.readVarInt()),
                WorldRules::onRules,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Written and read exactly like Rules, but accepted only when travelling to the server.
        channel.registerMessage(id++, Change.class,
                (p, b) -> {
                    b.writeVarInt(p.damage());
                    b.writeDouble(p.consumption());
                    b.writeBoolean(p.getIn());
                    b.writeVarInt(p.handling());
                },
                b -> new Change(b.readVarInt(), b.readDouble(), b.readBoolean(), b.readVarInt()),
                WorldRules::onChange,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        return id;
    }

    /** Who may change the rules: an operator, or the owner of a singleplayer world. */
    public static boolean mayChange(ServerPlayer player) {
        // hasPermissions(2) passes at permission level 2 or higher. The second test lets the owner
        // of a singleplayer world change rules without operator rights.
        return player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    /**
     * Builds a Rules packet from the server's config, with damage and handling as ordinals. Only
     * damage is guarded against an unloaded config; the other three values come straight from
     * VetturaConfig.
     */
    private static Rules now() {
        // Before the config is loaded, damage falls back to REAL.
        VetturaConfig.Damage d = VetturaConfig.SPEC.isLoaded()
                ? VetturaConfig.DAMAGE.get() : VetturaConfig.Damage.REAL;
        return new Rules(d.ordinal(), VetturaConfig.fuelConsumption(),
                VetturaConfig.getInMove(), VetturaConfig.handling().ordinal());
    }

    /** Everyone who joins is told the world's rules. */
    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // The instanceof test narrows the type for the send and skips any player that is not a
        // server player.
        if (event.getEntity() instanceof ServerPlayer player) {
            VetturaNetwork.vehicleTo(player, now());
        }
    }

    private static void onRules(Rules rules, Supplier<NetworkEvent.Context> context) {
        // The fields change inside the queued work. The packet is marked handled right away,
        // before that work runs.
        context.get().enqueueWork(() -> {
            VetturaConfig.Damage[] all = VetturaConfig.Damage.values();
            // floorMod wraps an unknown ordinal instead of throwing: with three constants, 3 maps
            // to 0 and -1 maps to 2.
            damage = all[Math.floorMod(rules.damage(), all.length)];
            consumption = rules.consumption();
            getIn = rules.getIn();
            VetturaConfig.Handling[] ways = VetturaConfig.Handling.values();
            handling = ways[Math.floorMod(rules.handling(), ways.length)];
        });
        context.get().setPacketHandled(true);
    }

    private static void onChange(Change change, Supplier<NetworkEvent.Context> context) {
        // The sender is read before the work is queued; a null sender ends the work without any
        // change.
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            // Nothing is applied unless the sender may change rules and the config is loaded, so
            // the set and save calls below only run with a loaded spec.
            if (player == null || !mayChange(player) || !VetturaConfig.SPEC.isLoaded()) {
                return;
            }
            VetturaConfig.Damage[] all = VetturaConfig.Damage.values();
            // Each rule is applied on its own, so an out-of-range ordinal skips just that rule
            // while the others still go through. A value is saved only when it differs from the
            // current one.
            if (change.damage() >= 0 && change.damage() < all.length
                    && VetturaConfig.DAMAGE.get() != all[change.damage()]) {
                VetturaConfig.DAMAGE.set(all[change.damage()]);
                VetturaConfig.DAMAGE.save();
            }
            double c = change.consumption();
            // Consumption must be a finite number from 0 to 100. A value of 2.5 is taken, while
            // NaN, infinity, -1 or 150 leave the old value.
            if (Double.isFinite(c) && c >= 0.0 && c <= 100.0
                    && VetturaConfig.FUEL_CONSUMPTION.get() != c) {
                VetturaConfig.FUEL_CONSUMPTION.set(c);
                VetturaConfig.FUEL_CONSUMPTION.save();
            }
            // A boolean cannot be out of range, so only a difference triggers a save.
            if (VetturaConfig.GET_IN_MOVE.get() != change.getIn()) {
                VetturaConfig.GET_IN_MOVE.set(change.getIn());
                VetturaConfig.GET_IN_MOVE.save();
            }
            VetturaConfig.Handling[] ways = VetturaConfig.Handling.values();
            if (change.handling() >= 0 && change.handling() < ways.length
                    && VetturaConfig.HANDLING.get() != ways[change.handling()]) {
                VetturaConfig.HANDLING.set(ways[change.handling()]);
                VetturaConfig.HANDLING.save();
            }
            Vettura.LOGGER.info("Vettura: {} set the vehicle rules: damage {}, fuel and charge used x{}, getting in shown {}, handling {}",
                    player.getGameProfile().getName(), VetturaConfig.DAMAGE.get(),
                    VetturaConfig.FUEL_CONSUMPTION.get(), VetturaConfig.GET_IN_MOVE.get(),
                    VetturaConfig.HANDLING.get());
            // Everyone, the sender included, gets the resulting rules even when nothing changed. A
            // rejected request therefore still resets the requester's view to the server's.
            VetturaNetwork.toAll(now());
        });
        context.get().setPacketHandled(true);
    }

    /** A reload of the config file sends the rules to everyone. */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reloads {

        private Reloads() {
        }

        @SubscribeEvent
        public static void reloaded(ModConfigEvent.Reloading event) {
            // Reloads of other config specs are ignored.
            if (event.getConfig().getSpec() != VetturaConfig.SPEC) {
                return;
            }
            // No server means no world is running, so nothing is sent. Otherwise execute hands the
            // broadcast to the server thread.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.execute(() -> VetturaNetwork.toAll(now()));
            }
        }
    }
}
