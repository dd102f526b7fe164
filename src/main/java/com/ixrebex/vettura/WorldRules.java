/*
 * Keeps the vehicle rules in step between a server and its players. The server reads them from
 * VetturaConfig, and on each login, each config reload and each accepted change it packs them into
 * a Rules message and sends it out. A client unpacks that message on its main thread into the five
 * static fields, and the level-aware getters read those fields on the client and the config on the
 * server. A Change message goes the other way: the server checks the sender and each value, saves
 * what differs, logs the result and sends the new rules to everyone. Both messages exist on the
 * channel only after register has run.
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

/** What the host has set for the vehicle rules, kept by the server and sent on to every player.
 *  The client works only from what it is sent, never from its own files. Anyone may read the
 *  rules; only the player who owns a single-player world, or an operator, may change them. */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class WorldRules {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private WorldRules() {}

    /** The five rules as they are sent: damage, handling and ghosts as their positions in their lists, the rest as they are. */
    public record Rules(int damage, double consumption, boolean getIn, int handling, int ghosts) {}

    /** What a change asks for: the same rules, again as a player sets them. */
    public record Change(int damage, double consumption, boolean getIn, int handling, int ghosts) {}

    // What this computer is playing by. On a server these are never used: it reads the config as it is.
    public static volatile VetturaConfig.Damage damage = VetturaConfig.Damage.REAL;
    /**
     * These defaults stand until the first Rules message arrives: REAL damage, x1 consumption, no
     * getting in while moving, REAL handling and CHOICE ghosts.
     */
    public static volatile double consumption = 1.0;
    public static volatile boolean getIn = false;
    public static volatile VetturaConfig.Handling handling = VetturaConfig.Handling.REAL;
    public static volatile VetturaConfig.Ghosts ghosts = VetturaConfig.Ghosts.CHOICE;

    /** Whether getting in is shown while moving: the config on the server, the rules it sent on the client. */
    public static boolean getInMove(Level level) {
        // In single-player the server and the client share one process, so until the rules arrive
        // the two sides can answer differently.
        return level.isClientSide ? getIn : VetturaConfig.getInMove();
    }

    /** Whether the GTA handling is set: the config on the server, the rules it sent on the client. */
    public static boolean gtaHandling(Level level) {
        return (level.isClientSide ? handling : VetturaConfig.handling()) == VetturaConfig.Handling.GTA;
    }

    /**
     * Registers Rules at id and Change at id+1, then returns id+2 so the caller can go on
     * numbering; given 4, Rules gets 4, Change gets 5 and 6 comes back. Each writer and reader
     * must keep the same field order: damage, consumption, getIn, handling, ghosts.
     */
    public static int register(SimpleChannel channel, int id) {
        channel.registerMessage(id++, Rules.class,
                (p, buf) -> { buf.writeVarInt(p.damage()); buf.writeDouble(p.consumption()); buf.writeBoolean(p.getIn()); buf.writeVarInt(p.handling()); buf.writeVarInt(p.ghosts()); },
                buf -> new Rules(buf.readVarInt(), buf.readDouble(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt()),
                WorldRules::onRules, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        channel.registerMessage(id++, Change.class,
                (p, buf) -> { buf.writeVarInt(p.damage()); buf.writeDouble(p.consumption()); buf.writeBoolean(p.getIn()); buf.writeVarInt(p.handling()); buf.writeVarInt(p.ghosts()); },
                buf -> new Change(buf.readVarInt(), buf.readDouble(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt()),
                WorldRules::onChange, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        return id;
    }

    /** May this player change the rules: operators, or the owner of a single-player world. */
    public static boolean mayChange(ServerPlayer player) {
        // Level 2 is the common operator level; the owner check lets the host of a single-player
        // world change the rules without it.
        return player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    /** The rules as the config holds them now; the damage is REAL until the config is loaded. */
    private static Rules now() {
        VetturaConfig.Damage d = VetturaConfig.SPEC.isLoaded() ? VetturaConfig.DAMAGE.get() : VetturaConfig.Damage.REAL;
        // Enums travel as ordinals, so the order in which Damage, Handling and Ghosts declare
        // their values is part of the message: reordering them changes what a client decodes.
        return new Rules(d.ordinal(), VetturaConfig.fuelConsumption(), VetturaConfig.getInMove(),
                VetturaConfig.handling().ordinal(), VetturaConfig.ghosts().ordinal());
    }

    /** Sends each player the rules as they are now when they join. */
    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent the rules.
        if (event.getEntity() instanceof ServerPlayer player) VetturaNetwork.vehicleTo(player, now());
    }

    private static void onRules(Rules rules, Supplier<NetworkEvent.Context> context) {
        // The fields are written on the main thread through enqueueWork, not on the thread that
        // decoded the message.
        context.get().enqueueWork(() -> {
            VetturaConfig.Damage[] all = VetturaConfig.Damage.values();
            // floorMod keeps any index in range: with three values, 4 would map to 1 and -1 to 2,
            // so a bad ordinal picks some value instead of throwing.
            damage = all[Math.floorMod(rules.damage(), all.length)];
            consumption = rules.consumption();
            getIn = rules.getIn();
            VetturaConfig.Handling[] ways = VetturaConfig.Handling.values();
            handling = ways[Math.floorMod(rules.handling(), ways.length)];
            VetturaConfig.Ghosts[] kinds = VetturaConfig.Ghosts.values();
            ghosts = kinds[Math.floorMod(rules.ghosts(), kinds.length)];
        });
        // The message counts as handled at once, before the queued work has run.
        context.get().setPacketHandled(true);
    }

    private static void onChange(Change change, Supplier<NetworkEvent.Context> context) {
        // The sender is taken before queuing and checked inside the work, where null ends it.
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            // When the sender is missing, lacks the right, or the config is not loaded, nothing is
            // saved or sent, and the sender is not told.
            if (player == null || !mayChange(player) || !VetturaConfig.SPEC.isLoaded()) return;
            // Each rule is taken only when it is in range and differs from the config, then saved.
            VetturaConfig.Damage[] all = VetturaConfig.Damage.values();
            // Out-of-range ordinals are skipped here rather than wrapped as in onRules; a skipped
            // rule keeps its config value while the others still apply.
            if (change.damage() >= 0 && change.damage() < all.length && VetturaConfig.DAMAGE.get() != all[change.damage()]) {
                VetturaConfig.DAMAGE.set(all[change.damage()]); VetturaConfig.DAMAGE.save();
            }
            double c = change.consumption();
            // The value must be finite and lie between 0 and 100: 2.5 is taken, while 150 or NaN
            // leave the old value.
            if (Double.isFinite(c) && c >= 0 && c <= 100 && VetturaConfig.FUEL_CONSUMPTION.get() != c) {
                VetturaConfig.FUEL_CONSUMPTION.set(c); VetturaConfig.FUEL_CONSUMPTION.save();
            }
            if (VetturaConfig.GET_IN_MOVE.get() != change.getIn()) {
                VetturaConfig.GET_IN_MOVE.set(change.getIn()); VetturaConfig.GET_IN_MOVE.save();
            }
            VetturaConfig.Handling[] ways = VetturaConfig.Handling.values();
            if (change.handling() >= 0 && change.handling() < ways.length && VetturaConfig.HANDLING.get() != ways[change.handling()]) {
                VetturaConfig.HANDLING.set(ways[change.handling()]); VetturaConfig.HANDLING.save();
            }
            VetturaConfig.Ghosts[] kinds = VetturaConfig.Ghosts.values();
            if (change.ghosts() >= 0 && change.ghosts() < kinds.length && VetturaConfig.GHOSTS.get() != kinds[change.ghosts()]) {
                VetturaConfig.GHOSTS.set(kinds[change.ghosts()]); VetturaConfig.GHOSTS.save();
            }
            // The log reads the config after the changes, so it shows every rule, changed or not.
            Vettura.LOGGER.info("Vettura: {} set the vehicle rules: damage {}, fuel and charge used x{}, getting in shown {}, handling {}, ghosts {}",
                    player.getGameProfile().getName(), VetturaConfig.DAMAGE.get(), VetturaConfig.FUEL_CONSUMPTION.get(), VetturaConfig.GET_IN_MOVE.get(), VetturaConfig.HANDLING.get(), VetturaConfig.GHOSTS.get());
            // Sent even when nothing changed, so a client that asked for a refused value is put
            // back to the server's rules.
            VetturaNetwork.toAll(now());
        });
        context.get().setPacketHandled(true);
    }

    /** Sends the rules to everyone again when the config file is reloaded. */
    @EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reloads {
        private Reloads() {}

        @SubscribeEvent
        public static void reloaded(ModConfigEvent.Reloading event) {
            // Reload events for any other config arrive here as well, so only this spec goes on.
            if (event.getConfig().getSpec() != VetturaConfig.SPEC) return;
            // Sent from the server's thread; when no server is running there is no one to send to.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.execute(() -> VetturaNetwork.toAll(WorldRules.now()));
        }
    }
}
