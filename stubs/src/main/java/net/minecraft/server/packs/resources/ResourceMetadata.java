/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceMetadata: the .mcmeta sections of one resource; EMPTY has none. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);
}
