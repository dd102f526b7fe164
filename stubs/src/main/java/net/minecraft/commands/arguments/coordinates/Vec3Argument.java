/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.Vec3Argument (with
   WorldCoordinates): three world coordinates, each a number or ~ / ~n relative to the command
   source's position; whole numbers are centred on their block in x and z, as the game does. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    static final SimpleCommandExceptionType ERROR_INCOMPLETE =
        new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));

    private final boolean centred;

    Vec3Argument(boolean centred) {
        this.centred = centred;
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument(true);
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = part(reader, centred, start);
        separator(reader, start);
        Part y = part(reader, false, start);
        separator(reader, start);
        Part z = part(reader, centred, start);
        return new Coordinates(x, y, z);
    }

    static void separator(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    /** One coordinate: ~ (plus an offset) or a number; a whole number is centred when asked. */
    static Part part(StringReader reader, boolean centre, int start) throws CommandSyntaxException {
        if (!reader.canRead()) {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        // Local ^ coordinates are not read here, unlike Minecraft; a ^ fails as a bad number.
        if (reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            return new Part(true, offset);
        }
        int at = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = !reader.getString().substring(at, reader.getCursor()).contains(".");
        return new Part(false, centre && whole ? value + 0.5 : value);
    }

    record Part(boolean relative, double value) {
        double get(double origin) {
            return relative ? origin + value : value;
        }
    }

    /** Parsed coordinates, made absolute against a source. */
    public record Coordinates(Part x, Part y, Part z) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
        }
    }
}
