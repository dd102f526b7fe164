/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: posted
   when the local player joins (LoggingIn) or leaves (LoggingOut) a server; carries the player,
   game mode and connection (any may be null on logout). */
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Stored here with no getter, unlike NeoForge, which returns it from getMultiPlayerGameMode.
     */
    @Nullable
    private final MultiPlayerGameMode gameMode;
    @Nullable
    private final LocalPlayer player;
    @Nullable
    private final Connection connection;

    protected ClientPlayerNetworkEvent(@Nullable MultiPlayerGameMode gameMode, @Nullable LocalPlayer player,
            @Nullable Connection connection) {
        this.gameMode = gameMode;
        this.player = player;
        this.connection = connection;
    }

    @Nullable
    public LocalPlayer getPlayer() {
        return player;
    }

    @Nullable
    public Connection getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode gameMode, LocalPlayer player, Connection connection) {
            super(gameMode, player, connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable MultiPlayerGameMode gameMode, @Nullable LocalPlayer player,
                @Nullable Connection connection) {
            super(gameMode, player, connection);
        }
    }
}
