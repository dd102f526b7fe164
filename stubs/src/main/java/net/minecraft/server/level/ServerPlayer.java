/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: the server's player,
   with its server, a game mode object, the packet connection field, an operator level (the
   server's answer for its profile: 4 for an operator, 0 otherwise), menus opened from a
   MenuProvider whose changes are broadcast each tick (a connected client is sent the screen and the
   contents), action-bar and chat messages sent to a connected client, and teleporting (through the
   connection, so a connected client's player moves too). */
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /** Marks the player as gone (the launcher calls this when the player leaves). */
    public void disconnect() {
        disconnected = true;
        ejectPassengers();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Whether the player may use the block; the stand-in has no spawn protection. */
    public boolean mayInteract(ServerLevel level, BlockPos pos) {
        return true;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    @Override
    public boolean isCreative() {
        return gameMode != null ? gameMode.getGameModeForPlayer() == GameType.CREATIVE : super.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode != null ? gameMode.getGameModeForPlayer() == GameType.SPECTATOR : super.isSpectator();
    }

    /** Switches game mode and the abilities that go with it; false when already in that mode. */
    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) return false;
        gameMode.changeGameModeForPlayer(type);
        gameType = type;
        Abilities abilities = getAbilities();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.mayfly = creative || spectator;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || (creative && abilities.flying);
        abilities.mayBuild = type != GameType.ADVENTURE && !spectator;
        if (spectator) stopRiding();
        onUpdateAbilities();
        return true;
    }

    /** Through the connection, so a connected client's player is moved there too. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) setLevel(level);
        if (connection != null) connection.teleport(x, y, z, yRot, xRot);
        else moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else super.teleportTo(x, y, z);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, null);
    }

    /** Printed as Player prints it, and sent to a connected client (the system chat packet). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        if (connection != null) connection.send(client -> client.handleSystemChat(message, actionBar));
    }

    /** Opens the menu; a connected client is sent the open-screen packet (with NeoForge's extra data when
     *  a writer is given), and the menu's synchronizer sends it the contents from then on. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider,
            @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (connection != null && connection.client != null) {
            byte[] extra = null;
            if (extraDataWriter != null) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
                extraDataWriter.accept(buf);
                extra = new byte[buf.readableBytes()];
                buf.readBytes(extra);
            }
            byte[] data = extra;
            int id = menu.containerId;
            Component title = provider.getDisplayName();
            connection.send(client -> client.handleOpenScreen(menu.getType(), id, title, data == null ? null
                    : new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), client.registryAccess())));
            menu.setSynchronizer(synchronizer);
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** The menu closes here and, through the close packet, on a connected client. */
    @Override
    public void closeContainer() {
        if (containerMenu != null && connection != null) {
            int id = containerMenu.containerId;
            connection.send(client -> client.handleContainerClose(id));
        }
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }

    /** Hands the open menu's changes to the connected client. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(client -> client.handleContainerContent(menu.containerId, items, carried, data));
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(client -> client.handleContainerSetSlot(menu.containerId, slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(client -> client.handleContainerSetSlot(menu.containerId, -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(client -> client.handleContainerSetData(menu.containerId, id, value));
        }
    };

    /** Sends the open menu's changes (letting it run its own work, as vanilla's broadcastChanges
     *  does each tick), then closes it when no longer valid (its block or vehicle out of reach). */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}
