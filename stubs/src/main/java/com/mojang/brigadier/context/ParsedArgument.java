/* Stand-in for Brigadier's com.mojang.brigadier.context.ParsedArgument: an argument value with the span of the
   input it came from. */
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final int start;
    private final int end;
    private final T result;

    public ParsedArgument(final int start, final int end, final T result) {
        this.start = start;
        this.end = end;
        this.result = result;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public T getResult() {
        return result;
    }
}
