/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.ColumnPosArgument: an x and
   a z block coordinate, each a whole number or ~ / ~n relative to the command source; read as a block column. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class ColumnPosArgument implements ArgumentType<Vec3Argument.Coordinates> {
    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    /** The column as a block position at y 0. */
    public static BlockPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        Vec3 at = context.getArgument(name, Vec3Argument.Coordinates.class).getPosition(context.getSource());
        return BlockPos.containing(at.x, 0, at.z);
    }

    @Override
    public Vec3Argument.Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Vec3Argument.Part x = Vec3Argument.part(reader, false, start);
        Vec3Argument.separator(reader, start);
        Vec3Argument.Part z = Vec3Argument.part(reader, false, start);
        return new Vec3Argument.Coordinates(x, new Vec3Argument.Part(false, 0), z);
    }
}
