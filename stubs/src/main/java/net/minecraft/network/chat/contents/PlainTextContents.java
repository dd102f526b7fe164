/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.PlainTextContents: literal text contents. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(final String text) { return text.isEmpty() ? EMPTY : new LiteralContents(text); }

    /** The one implementation: a string. */
    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public String toString() { return "literal{" + text + "}"; }
    }
}
