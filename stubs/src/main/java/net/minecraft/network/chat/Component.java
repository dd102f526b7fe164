/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: styled chat text made of contents plus sibling components; getString gives the plain text. */
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Only literal and translatable contents give text here, and any other kind of contents adds
 * nothing, whereas Minecraft's Component has each kind of contents supply its own text.
 */
public interface Component extends Message, FormattedText {
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(final String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static Component nullToEmpty(@Nullable final String text) { return text != null ? literal(text) : empty(); }

    static MutableComponent translatable(final String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(final String key, final Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text of the contents followed by every sibling's. */
    @Override
    default String getString() {
        final StringBuilder b = new StringBuilder();
        final ComponentContents c = getContents();
        if (c instanceof PlainTextContents p) b.append(p.text());
        else if (c instanceof TranslatableContents t) b.append(t.resolve());
        for (final Component s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        final MutableComponent m = plainCopy().setStyle(getStyle());
        for (final Component s : getSiblings()) m.append(s);
        return m;
    }

    FormattedCharSequence getVisualOrderText();
}
