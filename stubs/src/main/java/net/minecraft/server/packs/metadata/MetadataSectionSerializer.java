/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.metadata.MetadataSectionSerializer: reads one named section of a pack's metadata JSON. */
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}
