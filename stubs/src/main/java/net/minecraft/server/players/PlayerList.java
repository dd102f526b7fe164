/* Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: the players connected to a server, found by UUID; joining and leaving post the login and logout events; the operators, by profile id (the single-player owner counts as one). */
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUuid = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        return playersByUuid.get(id);
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId()) || server.isSingleplayerOwner(profile);
    }

    /** Adds a joining player and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUuid.put(player.getUUID(), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent and removes the player. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        playersByUuid.remove(player.getUUID(), player);
    }
}
