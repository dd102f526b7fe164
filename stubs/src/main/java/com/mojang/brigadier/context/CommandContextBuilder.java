/* Stand-in for Brigadier's com.mojang.brigadier.context.CommandContextBuilder: collects the source, the nodes
   passed, the parsed arguments and the command while a line is parsed. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private S source;
    private Command<S> command;

    public CommandContextBuilder(final S source) {
        this.source = source;
    }

    public CommandContextBuilder<S> withSource(final S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(final String name, final ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(final Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContextBuilder<S> withNode(final CommandNode<S> node) {
        nodes.add(node);
        return this;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandContextBuilder<S> copy() {
        final CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(final String input) {
        // Unlike Brigadier, which hands its live collections to the context, this snapshots them:
        // later builder changes don't show, the arguments' insertion order is lost, and a null
        // argument or node makes this throw.
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, List.copyOf(nodes));
    }
}
