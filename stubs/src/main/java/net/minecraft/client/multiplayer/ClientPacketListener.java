/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's
   connection-side state: the registries it received, the online-player list (a launcher adds
   entries to the returned collection) and the chat commands sent, kept in order (no network). */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();
    private final List<String> sentCommands = new ArrayList<>();

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    /** Sends a command (without the leading slash); here it is only recorded. */
    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    /** The commands sent so far, oldest first (test hook). */
    public List<String> getSentCommands() {
        return sentCommands;
    }
}
