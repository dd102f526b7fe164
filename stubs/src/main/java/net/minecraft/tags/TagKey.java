/* Stand-in for Minecraft 1.21.1's net.minecraft.tags.TagKey: names a tag of a registry, as a plain record. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(final ResourceKey<? extends Registry<T>> registry, final ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(final ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
