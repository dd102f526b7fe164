/* Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence: styled text handed out code point by code point to a sink. */
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(final String text, final Style style) {
        return sink -> {
            // Unpaired surrogates reach the sink unchanged here, while vanilla forward hands
            // U+FFFD in their place.
            for (int i = 0; i < text.length(); ) {
                final int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(final List<FormattedCharSequence> parts) {
        return sink -> {
            for (final FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }
}
