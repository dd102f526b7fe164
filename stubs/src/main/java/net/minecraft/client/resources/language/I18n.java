/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.I18n: a key's text in the
   language in use, formatted with its arguments; a key the language lacks stands for itself. */
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
