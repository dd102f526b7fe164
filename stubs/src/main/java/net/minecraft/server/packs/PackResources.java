/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackResources: the files of one pack, looked up by location or listed under a folder. */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public interface PackResources extends AutoCloseable {
    String METADATA_EXTENSION = ".mcmeta";
    String PACK_META = "pack" + METADATA_EXTENSION;

    @Nullable
    IoSupplier<InputStream> getRootResource(String... elements);

    @Nullable
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    @Nullable
    <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException;

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    default Optional<KnownPack> knownPackInfo() {
        return location().knownPackInfo();
    }

    default boolean isHidden() {
        return false;
    }

    @Override
    void close();

    /** The section of the pack.mcmeta JSON that the serializer names, or null. */
    @Nullable
    static <T> T readMetadataSection(MetadataSectionSerializer<T> serializer, @Nullable IoSupplier<InputStream> packMeta)
            throws IOException {
        if (packMeta == null) return null;
        try (Reader reader = new InputStreamReader(packMeta.get(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return null;
            JsonObject json = root.getAsJsonObject();
            String name = serializer.getMetadataSectionName();
            return json.has(name) && json.get(name).isJsonObject() ? serializer.fromJson(json.getAsJsonObject(name)) : null;
        } catch (JsonParseException | IllegalStateException e) {
            // Malformed JSON gives null here without any log line, whereas the game's own metadata
            // reader logs an error before it returns null.
            return null;
        }
    }

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
