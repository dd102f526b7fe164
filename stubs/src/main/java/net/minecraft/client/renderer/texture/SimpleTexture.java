/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SimpleTexture: a texture named by a resource
   location; loading reads nothing here. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resources) throws IOException {
    }
}
