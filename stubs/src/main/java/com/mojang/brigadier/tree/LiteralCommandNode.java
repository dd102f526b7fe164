/* Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a node matching one fixed word. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * Uses its own exception type, unlike Brigadier, which throws
     * BUILT_IN_EXCEPTIONS.literalIncorrect().
     */
    private static final DynamicCommandExceptionType EXPECTED_LITERAL =
        new DynamicCommandExceptionType(literal -> new LiteralMessage("Expected literal " + literal));

    private final String literal;

    public LiteralCommandNode(final String literal, final Command<S> command, final Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(final StringReader reader, final CommandContextBuilder<S> contextBuilder)
            throws CommandSyntaxException {
        final int start = reader.getCursor();
        final int end = start + literal.length();
        final String text = reader.getString();
        if (text.startsWith(literal, start) && (end == text.length() || text.charAt(end) == ' ')) {
            reader.setCursor(end);
            // Records no range, unlike Brigadier's withNode(this, range).
            contextBuilder.withNode(this);
            return;
        }
        throw EXPECTED_LITERAL.createWithContext(reader, literal);
    }
}
