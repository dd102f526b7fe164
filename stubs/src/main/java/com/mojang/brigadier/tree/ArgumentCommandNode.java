/* Stand-in for Brigadier's com.mojang.brigadier.tree.ArgumentCommandNode: a node that parses a typed value
   into the context under its name. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    /**
     * Takes no redirect, redirect modifier or fork flag, unlike Brigadier's constructor.
     */
    public ArgumentCommandNode(final String name, final ArgumentType<T> type, final Command<S> command,
                               final Predicate<S> requirement, final SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void parse(final StringReader reader, final CommandContextBuilder<S> contextBuilder)
            throws CommandSyntaxException {
        final int start = reader.getCursor();
        final T result = type.parse(reader);
        contextBuilder.withArgument(name, new ParsedArgument<>(start, reader.getCursor(), result));
        // Passes no parsed range, unlike Brigadier's withNode(this, range).
        contextBuilder.withNode(this);
    }
}
