/* Stand-in for Brigadier's com.mojang.brigadier.LiteralMessage: a Message holding a plain string. */
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(final String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
