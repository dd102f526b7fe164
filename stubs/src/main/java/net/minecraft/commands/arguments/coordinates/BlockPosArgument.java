/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument: three
   block coordinates, each a whole number or ~ / ~n relative to the block the command source is in. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Vec3Argument.Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return BlockPos.containing(context.getArgument(name, Vec3Argument.Coordinates.class).getPosition(context.getSource()));
    }

    @Override
    public Vec3Argument.Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return new Vec3Argument(false).parse(reader);
    }
}
