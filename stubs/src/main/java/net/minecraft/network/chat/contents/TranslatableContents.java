/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.TranslatableContents: a translation key
 * and its arguments. The template is the key's text in the language in use (the fallback, else the key itself,
 * where the language has none): %s and %n$s are filled from the arguments (components by their getString),
 * %% gives %.
 */
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(final String key, @Nullable final String fallback, final Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    @Nullable public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    /** The key's text with its placeholders filled from the arguments. */
    public String resolve() {
        final String key = Language.getInstance().getOrDefault(this.key, fallback != null ? fallback : this.key);
        final StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < key.length(); i++) {
            final char c = key.charAt(i);
            if (c != '%' || i + 1 >= key.length()) {
                out.append(c);
                continue;
            }
            final char d = key.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int j = i + 1;
                while (j < key.length() && Character.isDigit(key.charAt(j))) j++;
                if (j > i + 1 && key.startsWith("$s", j)) {
                    out.append(arg(Integer.parseInt(key.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    // A % before a letter other than s is kept as text here, whereas Minecraft
                    // treats it as a format error and shows the untranslated template.
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(final int index) {
        // An index past the arguments gives an empty string here, whereas Minecraft again falls
        // back to the untranslated template.
        if (index < 0 || index >= args.length) return "";
        final Object a = args[index];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
