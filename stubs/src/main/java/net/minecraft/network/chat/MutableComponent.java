/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent: the buildable Component, with append and withStyle. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(final ComponentContents contents, final List<Component> siblings, final Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(final ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(final Style s) {
        style = s;
        return this;
    }

    public MutableComponent append(final String text) { return append(Component.literal(text)); }

    public MutableComponent append(final Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(final UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(final Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(final ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(final ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withColor(final int rgb) { return setStyle(style.withColor(rgb)); }

    /** The text as styled code points: own contents in this style, then each sibling in its style over this one. */
    @Override
    public FormattedCharSequence getVisualOrderText() {
        // The parts always run left to right in this stub, whereas Minecraft's MutableComponent
        // gets this sequence from the language in use, which can reorder bidirectional text, and
        // caches it.
        final List<FormattedCharSequence> parts = new ArrayList<>();
        final String own = contents instanceof PlainTextContents p ? p.text()
                : contents instanceof TranslatableContents t ? t.resolve() : "";
        parts.add(FormattedCharSequence.forward(own, style));
        for (final Component s : siblings) {
            final Style sibling = s.getStyle().applyTo(style);
            parts.add(sink -> s.getVisualOrderText().accept((i, st, cp) -> sink.accept(i, st.applyTo(sibling), cp)));
        }
        return FormattedCharSequence.composite(parts);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style)
                && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, style, siblings); }

    @Override
    public String toString() { return contents + (style.isEmpty() ? "" : " " + style) + (siblings.isEmpty() ? "" : " siblings=" + siblings); }
}
