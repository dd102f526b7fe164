/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: the text of the language in use
 * (en_us), read from the assets/<namespace>/lang/en_us.json files of loaded resources, a higher pack's
 * text over a lower one's. TranslatableContents and I18n read it; a key no file holds stands for
 * itself. Until a language is loaded it holds no text.
 */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> text;

    private Language(Map<String, String> text) {
        this.text = text;
    }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** The en_us text of every namespace the resources hold, each pack's file over the packs below it. */
    public static Language loadFrom(ResourceManager resources) {
        Map<String, String> text = new HashMap<>();
        for (String namespace : resources.getNamespaces()) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, "lang/en_us.json");
            for (Resource resource : resources.getResourceStack(file)) {
                try (Reader reader = resource.openAsReader()) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        text.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Skipped language file {}: {}", file, e.toString());
                }
            }
        }
        return new Language(Map.copyOf(text));
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return text.getOrDefault(key, fallback); }

    public boolean has(String key) { return text.containsKey(key); }
}
