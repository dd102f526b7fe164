/* Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType: a int argument with optional inclusive bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * These are private to this class, whereas Brigadier throws its shared built-in types
     * (integerTooLow, integerTooHigh), so a thrown exception's type never matches those; the
     * message text is the same.
     */
    private static final Dynamic2CommandExceptionType TOO_SMALL = new Dynamic2CommandExceptionType(
        (found, min) -> new LiteralMessage("Integer must not be less than " + min + ", found " + found));
    private static final Dynamic2CommandExceptionType TOO_BIG = new Dynamic2CommandExceptionType(
        (found, max) -> new LiteralMessage("Integer must not be more than " + max + ", found " + found));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(final int minimum, final int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(final int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(final int min, final int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Integer.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw TOO_SMALL.createWithContext(reader, result, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw TOO_BIG.createWithContext(reader, result, maximum);
        }
        return result;
    }
}
