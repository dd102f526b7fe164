/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.FillCommand: /fill <from> <to> <block>
   sets every block of the box to the block state (at most 32768 blocks), counting those that changed. */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class FillCommand {
    /**
     * This limit is fixed here; the game reads it from the commandModificationBlockLimit game
     * rule, whose default is 32768.
     */
    private static final int LIMIT = 32768;
    private static final Dynamic2CommandExceptionType ERROR_AREA_TOO_LARGE =
        new Dynamic2CommandExceptionType((most, given) -> Component.translatable("commands.fill.toobig", most, given));
    private static final SimpleCommandExceptionType ERROR_FAILED =
        new SimpleCommandExceptionType(Component.translatable("commands.fill.failed"));

    private FillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the plain form is registered; the game's command also takes a destroy, hollow,
        // keep, outline or replace mode.
        dispatcher.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
            .then(Commands.argument("from", BlockPosArgument.blockPos())
                .then(Commands.argument("to", BlockPosArgument.blockPos())
                    .then(Commands.argument("block", BlockStateArgument.block())
                        .executes(c -> fill(c.getSource(), BlockPosArgument.getBlockPos(c, "from"),
                            BlockPosArgument.getBlockPos(c, "to"), BlockStateArgument.getBlock(c, "block")))))));
    }

    private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, BlockState state) throws CommandSyntaxException {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > LIMIT) throw ERROR_AREA_TOO_LARGE.create(LIMIT, volume);
        ServerLevel level = source.getLevel();
        int changed = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos at = new BlockPos(x, y, z);
                    // Unlike the game, this stub runs no neighbor-update pass over the changed
                    // blocks afterwards.
                    if (level.getBlockState(at) != state && level.setBlock(at, state, 2)) changed++;
                }
            }
        }
        if (changed == 0) throw ERROR_FAILED.create();
        int count = changed;
        source.sendSuccess(() -> Component.translatable("commands.fill.success", count), true);
        return count;
    }
}
