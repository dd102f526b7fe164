/* Stand-in for Minecraft 1.21.1's net.minecraft.util.GsonHelper: JSON parsing and typed member reads over gson. */
package net.minecraft.util;

import java.io.Reader;
import java.io.StringReader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** Parses a JSON object leniently; throws JsonParseException when the text is not an object. */
    public static JsonObject parse(final Reader reader) {
        final JsonReader json = new JsonReader(reader);
        // This stub always parses leniently, whereas vanilla GsonHelper.parse reads strictly
        // unless its lenient overload is used, so text vanilla rejects, such as unquoted names,
        // parses here.
        json.setStrictness(Strictness.LENIENT);
        final JsonElement e = JsonParser.parseReader(json);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object, got " + e);
        return e.getAsJsonObject();
    }

    public static JsonObject parse(final String text) { return parse(new StringReader(text)); }

    public static boolean isStringValue(final JsonObject json, final String member) {
        return json.has(member) && json.get(member).isJsonPrimitive() && json.getAsJsonPrimitive(member).isString();
    }

    public static String getAsString(final JsonObject json, final String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a string");
        final JsonElement e = json.get(member);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + member + " to be a string, was " + e);
        return e.getAsString();
    }

    public static String getAsString(final JsonObject json, final String member, final String fallback) {
        return json.has(member) ? getAsString(json, member) : fallback;
    }
}
