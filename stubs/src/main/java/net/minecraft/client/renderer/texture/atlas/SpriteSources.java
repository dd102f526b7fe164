/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.atlas.SpriteSources: the registry of sprite
   source types by id. register (private, the target of the mod's SpriteSourcesInvoker; the mod never calls it) takes
   the plain Codec the invoker names; a plain Codec is not a MapCodec, so the new type carries a null MapCodec and the
   Codec is kept in this registry beside it. */
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class SpriteSources {
    private static final Map<ResourceLocation, SpriteSourceType> TYPES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Codec<? extends SpriteSource>> CODECS = new ConcurrentHashMap<>();

    private SpriteSources() {
    }

    private static SpriteSourceType register(String id, Codec<? extends SpriteSource> codec) {
        SpriteSourceType type = new SpriteSourceType(null);
        ResourceLocation key = ResourceLocation.withDefaultNamespace(id);
        if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate registration " + key);
        CODECS.put(key, codec);
        return type;
    }
}
