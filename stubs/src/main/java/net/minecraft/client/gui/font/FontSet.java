/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.font.FontSet: a named glyph set; the stand-in
   Font measures text itself, so a set only carries its id. */
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final ResourceLocation name;

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    @Override
    public void close() {
    }
}
