/* Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source, input and parsed arguments
   handed to a running command. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<CommandNode<S>> nodes;

    public CommandContext(final S source, final String input, final Map<String, ParsedArgument<S, ?>> arguments,
                          final Command<S> command, final List<CommandNode<S>> nodes) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(final String name, final Class<V> clazz) {
        final ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        final Object result = argument.getResult();
        // A primitive class such as int.class never passes this check, so asking for one always
        // throws; Brigadier maps primitive classes to their wrappers before it compares.
        if (!clazz.isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) result;
    }
}
