/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.GameModeCommand: /gamemode <mode> [target]
   sets the game mode of the source (or of the players given). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> root =
            Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType mode : GameType.values()) {
            root.then(Commands.literal(mode.getName())
                .executes(c -> set(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
                .then(Commands.argument("target", EntityArgument.entities())
                    .executes(c -> set(c.getSource(), EntityArgument.getEntities(c, "target"), mode))));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, Collection<? extends Entity> targets, GameType mode)
            throws CommandSyntaxException {
        int changed = 0;
        for (Entity e : targets) {
            if (e instanceof ServerPlayer player && player.setGameMode(mode)) {
                changed++;
                // Every changed player gets the success.self message, while Minecraft sends
                // success.other with the player's name when the player is not the source.
                source.sendSuccess(() -> Component.translatable("commands.gamemode.success.self",
                    Component.translatable("gameMode." + mode.getName())), true);
            }
        }
        return changed;
    }
}
