/* Stand-in for Minecraft 1.21.1's net.minecraft.core.DefaultedRegistry: a registry whose lookups fall back to a default entry (such as air) instead of null. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
