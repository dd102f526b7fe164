/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.Commands: the literal/argument builder helpers for
   CommandSourceStack, and a dispatcher that runs typed lines, reporting errors to the source. The game's
   own commands in it are fill, forceload, gamemode, kill, ride, summon and teleport/tp. */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the game's own commands the mod's dev checks type (the rest of vanilla's are not here). */
    public Commands(final Commands.CommandSelection selection, final CommandBuildContext context) {
        net.minecraft.server.commands.FillCommand.register(dispatcher);
        net.minecraft.server.commands.ForceLoadCommand.register(dispatcher);
        net.minecraft.server.commands.GameModeCommand.register(dispatcher);
        net.minecraft.server.commands.KillCommand.register(dispatcher);
        net.minecraft.server.commands.RideCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(final String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name,
                                                                              final ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed line (a leading slash is dropped); returns the command's result, or 0 after reporting a failure. */
    public int performPrefixedCommand(final CommandSourceStack source, final String command) {
        final String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (final CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
            return 0;
        } catch (final RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        final boolean includeIntegrated;
        final boolean includeDedicated;

        CommandSelection(final boolean includeIntegrated, final boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }
}
