/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent: makes
   and keeps a SpriteSourceType for each codec registered under an id. */
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpriteSourceTypesEvent extends Event implements IModBusEvent {
    /**
     * Types stay only in this event's map, unlike NeoForge, which adds them to the id mapping that
     * atlas sources are decoded with.
     */
    private final Map<ResourceLocation, SpriteSourceType> types = new LinkedHashMap<>();

    public RegisterSpriteSourceTypesEvent() {
    }

    public SpriteSourceType register(ResourceLocation id, MapCodec<? extends SpriteSource> codec) {
        if (types.containsKey(id)) throw new IllegalStateException("Duplicate sprite source type: " + id);
        SpriteSourceType type = new SpriteSourceType(codec);
        types.put(id, type);
        return type;
    }

    public Map<ResourceLocation, SpriteSourceType> getTypes() {
        return types;
    }
}
