/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: the server's player,
   with its server, a game mode object, the packet connection field, an operator level (4: the
   stand-in's player is an operator), menus opened from a MenuProvider, and teleporting. */
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final int permissionLevel = 4;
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
        return permissionLevel;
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

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }

    /** Closes an open menu that is no longer valid (its block or vehicle out of reach). */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}
