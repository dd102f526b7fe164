/* Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting: the legacy chat colours and formats with their codes and RGB values. */
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(final char code, @Nullable final Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() { return code; }

    /** True for the style formats (bold, italic ...), false for colours and RESET. */
    public boolean isFormat() { return color == null && this != RESET; }

    public boolean isColor() { return color != null; }

    @Nullable public Integer getColor() { return color; }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Nullable
    public static ChatFormatting getByName(@Nullable final String name) {
        if (name == null) return null;
        // Needs the exact lower-cased name, so "darkblue" gives null here, unlike the game, which
        // drops all non-letters before matching.
        for (final ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }

    @Override
    public String toString() { return "" + PREFIX_CODE + code; }
}
