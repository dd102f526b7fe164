/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.Sound: one sound file entry of
   a sounds.json event (file id, volume/pitch providers, weight, type, stream/preload flags,
   attenuation distance); getPath maps the id to sounds/<path>.ogg. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    /**
     * Minecraft returns this flag from shouldPreload; this stub has no getter for it.
     */
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
            boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public SampledFloat getVolume() {
        return volume;
    }

    public SampledFloat getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }

    public enum Type {
        FILE("file"), SOUND_EVENT("event");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
