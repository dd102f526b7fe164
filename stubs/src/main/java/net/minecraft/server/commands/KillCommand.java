/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.KillCommand: /kill [targets] kills the
   targets (the source when none are given). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
            .executes(c -> kill(c.getSource(), List.of(c.getSource().getEntityOrException())))
            .then(Commands.argument("targets", EntityArgument.entities())
                .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.kill();
        // The plural message is always sent, even for one target, while Minecraft sends
        // success.single with the entity's name in that case.
        source.sendSuccess(() -> Component.translatable("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }
}
