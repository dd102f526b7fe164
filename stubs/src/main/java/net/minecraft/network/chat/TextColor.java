/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.TextColor: an RGB text colour. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;

    private TextColor(final int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(final int rgb) { return new TextColor(rgb); }

    @Nullable
    public static TextColor fromLegacyFormat(final ChatFormatting f) { return f.getColor() == null ? null : new TextColor(f.getColor()); }

    public int getValue() { return value; }

    @Override public boolean equals(final Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always the hex form here, whereas Minecraft's TextColor prints a legacy colour by its name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
