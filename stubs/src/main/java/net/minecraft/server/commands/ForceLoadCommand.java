/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.ForceLoadCommand: /forceload add|remove
   <from> [<to>] marks or unmarks the chunks of the block columns given (at most 256). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ForceLoadCommand {
    private static final int MAX_CHUNKS = 256;
    private static final Dynamic2CommandExceptionType ERROR_TOO_MANY_CHUNKS =
        new Dynamic2CommandExceptionType((most, given) -> Component.translatable("commands.forceload.toobig", most, given));

    private ForceLoadCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only add and remove are registered here; the game's command also has remove all and
        // query.
        dispatcher.register(Commands.literal("forceload").requires(s -> s.hasPermission(2))
            .then(mode("add", true))
            .then(mode("remove", false)));
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> mode(String name, boolean add) {
        return Commands.literal(name)
            .then(Commands.argument("from", ColumnPosArgument.columnPos())
                .executes(c -> change(c.getSource(), ColumnPosArgument.getColumnPos(c, "from"),
                    ColumnPosArgument.getColumnPos(c, "from"), add))
                .then(Commands.argument("to", ColumnPosArgument.columnPos())
                    .executes(c -> change(c.getSource(), ColumnPosArgument.getColumnPos(c, "from"),
                        ColumnPosArgument.getColumnPos(c, "to"), add))));
    }

    private static int change(CommandSourceStack source, BlockPos a, BlockPos b, boolean add) throws CommandSyntaxException {
        int cx0 = Math.min(a.getX(), b.getX()) >> 4, cz0 = Math.min(a.getZ(), b.getZ()) >> 4;
        int cx1 = Math.max(a.getX(), b.getX()) >> 4, cz1 = Math.max(a.getZ(), b.getZ()) >> 4;
        long chunks = (long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        if (chunks > MAX_CHUNKS) throw ERROR_TOO_MANY_CHUNKS.create(MAX_CHUNKS, chunks);
        int changed = 0;
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                if (source.getLevel().setChunkForced(x, z, add)) changed++;
            }
        }
        // When nothing changed, this still reports success with 0, where the game throws a failure
        // error; the game also sends a single-chunk message when exactly one changed.
        int count = changed;
        source.sendSuccess(() -> Component.translatable(add ? "commands.forceload.added.multiple" : "commands.forceload.removed.multiple",
            count), true);
        return count;
    }
}
