/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.Material: an atlas and a texture in it. */
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/**
 * Pairs an atlas with a texture, equal by both; unlike Minecraft's Material it cannot look up its
 * sprite or open a buffer.
 */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Material m && atlasLocation.equals(m.atlasLocation) && texture.equals(m.texture);
    }

    @Override
    public int hashCode() {
        return 31 * atlasLocation.hashCode() + texture.hashCode();
    }

    @Override
    public String toString() {
        return "Material{atlasLocation=" + atlasLocation + ", texture=" + texture + "}";
    }
}
