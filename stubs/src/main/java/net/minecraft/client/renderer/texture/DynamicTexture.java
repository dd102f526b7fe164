/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture: a texture over a NativeImage
   it owns; upload does nothing, close frees the image. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    @Override
    public void load(ResourceManager resources) {
    }

    /**
     * Empty here, unlike Minecraft, where upload binds the texture and copies the image's pixels
     * to the GPU.
     */
    public void upload() {
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
