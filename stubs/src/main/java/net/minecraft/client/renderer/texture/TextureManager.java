/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: a map of textures by
   location; asking for an unknown location registers an (unloaded) SimpleTexture for it. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation location, @Nullable AbstractTexture defaultTexture) {
        return byPath.getOrDefault(location, defaultTexture);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }
}
