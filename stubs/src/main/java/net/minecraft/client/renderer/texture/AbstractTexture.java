/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.AbstractTexture: a texture with a lazily
   assigned id from GlStateManager's counter and its filter flags; binding and releasing touch no GL. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager resources) throws IOException;

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
