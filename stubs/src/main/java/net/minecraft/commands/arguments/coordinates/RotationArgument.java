/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.RotationArgument: a yaw and
   a pitch in degrees, each a number or ~ / ~n relative to the command source's rotation. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;

public class RotationArgument implements ArgumentType<RotationArgument.Rotation> {
    public static RotationArgument rotation() {
        return new RotationArgument();
    }

    /** Pitch in x, yaw in y, as the source's rotation is held. */
    public static Vec2 getRotation(CommandContext<CommandSourceStack> context, String name) {
        Rotation r = context.getArgument(name, Rotation.class);
        Vec2 at = context.getSource().getRotation();
        return new Vec2((float) r.pitch.get(at.x), (float) r.yaw.get(at.y));
    }

    @Override
    public Rotation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Vec3Argument.Part yaw = Vec3Argument.part(reader, false, start);
        Vec3Argument.separator(reader, start);
        Vec3Argument.Part pitch = Vec3Argument.part(reader, false, start);
        return new Rotation(yaw, pitch);
    }

    public record Rotation(Vec3Argument.Part yaw, Vec3Argument.Part pitch) {}
}
