/* Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: a command tree that registered literals merge
   into, a parser that walks it word by word (literals before arguments, requirements checked per source) and
   an executor that runs the command of the last node reached. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    static final SimpleCommandExceptionType UNKNOWN_COMMAND =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
        new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
        new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher(final RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(final LiteralArgumentBuilder<S> command) {
        final LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(final StringReader input, final S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs just the one command of the built context; Brigadier's executor also follows redirects
     * and forks and reports each result to a result consumer, none of which happens in this stub.
     */
    public int execute(final ParseResults<S> parse) throws CommandSyntaxException {
        final StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw UNKNOWN_COMMAND.createWithContext(reader);
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        final CommandContext<S> context = parse.getContext().build(reader.getString());
        final Command<S> command = context.getCommand();
        if (command == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return command.run(context);
    }

    public ParseResults<S> parse(final String command, final S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(final StringReader command, final S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(final CommandNode<S> node, final StringReader original,
                                       final CommandContextBuilder<S> soFar) {
        final Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        final List<ParseResults<S>> found = new ArrayList<>();
        for (final CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue;
            final CommandContextBuilder<S> context = soFar.copy();
            final StringReader reader = new StringReader(original);
            try {
                // An unchecked exception thrown by a child's parse escapes from here, whereas
                // Brigadier turns it into a CommandSyntaxException recorded against that child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (final CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // Brigadier asks for only one more character when the child has a redirect and then
            // parses from the redirect target; this stub ignores redirects.
            if (reader.canRead(2)) {
                reader.skip();
                found.add(parseNodes(child, reader, context));
            } else {
                found.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (found.isEmpty()) return new ParseResults<>(soFar, original, errors);
        // Prefer a parse that read the whole line, then one without errors.
        found.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
            .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
        return found.get(0);
    }
}
