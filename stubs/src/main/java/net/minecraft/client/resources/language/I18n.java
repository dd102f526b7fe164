/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.I18n: there are no language
   files, so a translation is the key itself, followed by its arguments. */
package net.minecraft.client.resources.language;

public class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        if (args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a);
        return sb.toString();
    }

    public static boolean exists(String key) {
        return false;
    }
}
