/* Stand-in for Brigadier's com.mojang.brigadier.arguments.DoubleArgumentType: a double argument with optional inclusive bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

/**
 * Brigadier's class also supplies example inputs and overrides equals, hashCode and toString over
 * its bounds; this one compares by identity and prints the default object text.
 */
public class DoubleArgumentType implements ArgumentType<Double> {
    private static final Dynamic2CommandExceptionType TOO_SMALL = new Dynamic2CommandExceptionType(
        (found, min) -> new LiteralMessage("Double must not be less than " + min + ", found " + found));
    private static final Dynamic2CommandExceptionType TOO_BIG = new Dynamic2CommandExceptionType(
        (found, max) -> new LiteralMessage("Double must not be more than " + max + ", found " + found));

    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(final double minimum, final double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(final double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(final double min, final double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Double.class);
    }

    public double getMinimum() {
        return minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    @Override
    public Double parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final double result = reader.readDouble();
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
