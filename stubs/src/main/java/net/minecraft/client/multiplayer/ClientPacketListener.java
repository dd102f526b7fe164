/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's
   connection-side state: the registries it received, the online-player list (a launcher adds
   entries to the returned collection) and the chat commands sent, kept in order. A launcher may hand
   in the in-process other end: where sent commands go (run as the player's commands) and the
   server's packet listener, which send() hands each serverbound packet to. The clientbound menu
   packets (open screen, container content, slot, data, close) act on the local player's menu; a
   teleport moves the local player and an action-bar message becomes the HUD's overlay message. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();
    private final List<String> sentCommands = new ArrayList<>();
    private final Consumer<String> commands;
    @Nullable
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener(RegistryAccess registryAccess) {
        this(registryAccess, command -> {
        }, null);
    }

    /** A connection whose commands go to {@code commands} and packets to {@code server} (launcher hook). */
    public ClientPacketListener(RegistryAccess registryAccess, Consumer<String> commands,
            @Nullable ServerGamePacketListenerImpl server) {
        this.registryAccess = registryAccess;
        this.commands = commands;
        this.server = server;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    /** Sends a command (without the leading slash): recorded, then handed to the server. */
    public void sendCommand(String command) {
        sentCommands.add(command);
        commands.accept(command);
    }

    /** A serverbound packet, given as the server listener's handling of it; dropped with no server. */
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        if (server != null) packet.accept(server);
    }

    /** The server opened a menu: its screen opens over the client's own copy of the menu. */
    public void handleOpenScreen(MenuType<?> type, int containerId, Component title,
            @Nullable RegistryFriendlyByteBuf extraData) {
        MenuScreens.create(type, Minecraft.getInstance(), containerId, title, extraData);
    }

    /** The menu's slots, carried stack and data, as the server's synchronizer sends them. */
    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried, int[] data) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu == null) return;
        menu.initializeContents(0, items, carried);
        for (int i = 0; i < data.length; i++) menu.setData(i, data[i]);
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu == null) return;
        if (slot == -1) menu.setCarried(stack);
        else menu.setItem(slot, 0, stack);
    }

    public void handleContainerSetData(int containerId, int id, int value) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) menu.setData(id, value);
    }

    /** The server set the player's position (a teleport): the local player is put there. */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) minecraft.player.moveTo(x, y, z, yRot, xRot);
    }

    /** A system message from the server: an action-bar one becomes the HUD's overlay message. */
    public void handleSystemChat(Component message, boolean overlay) {
        if (overlay) Minecraft.getInstance().gui.setOverlayMessage(message, false);
    }

    /** The server closed the menu: the client's copy and its screen close too. */
    public void handleContainerClose(int containerId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (menu(containerId) == null) return;
        minecraft.player.containerMenu = null;
        minecraft.setScreen(null);
    }

    @Nullable
    private static AbstractContainerMenu menu(int containerId) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        return menu != null && menu.containerId == containerId ? menu : null;
    }

    /** The commands sent so far, oldest first (test hook). */
    public List<String> getSentCommands() {
        return sentCommands;
    }
}
