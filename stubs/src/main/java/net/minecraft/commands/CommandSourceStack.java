/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack: who runs a command (entity, level,
   position, permission level); command feedback and failures are printed to standard output. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * These messages are fixed English text here, whereas Minecraft's are translatable components.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
        new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
        new SimpleCommandExceptionType(Component.literal("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(final CommandSource source, final Vec3 worldPosition, final Vec2 rotation,
                              final ServerLevel level, final int permissionLevel, final String textName,
                              final Component displayName, final MinecraftServer server,
                              @Nullable final Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSource getSource() {
        return source;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean hasPermission(final int level) {
        return permissionLevel >= level;
    }

    /**
     * Always prints, ignoring allowLogging and the source; Minecraft sends the message only to a
     * source that accepts success, and may also inform admins.
     */
    public void sendSuccess(final Supplier<Component> message, final boolean allowLogging) {
        System.out.println(message.get().getString());
    }

    /**
     * Prints the message; Minecraft sends it, styled red, only to a source that accepts failures.
     */
    public void sendFailure(final Component message) {
        System.out.println(message.getString());
    }

    /**
     * Prints instead of doing as Minecraft does, which is to send to the player entity or, failing
     * that, to the source.
     */
    public void sendSystemMessage(final Component message) {
        System.out.println(message.getString());
    }
}
