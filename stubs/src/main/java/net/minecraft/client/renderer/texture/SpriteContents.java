/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name, size and
   image; increaseMipLevel builds real half-size mip images by 2x2 averaging. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    final int width;
    final int height;
    private final NativeImage originalImage;
    public NativeImage[] byMipLevel;
    private final ResourceMetadata metadata;

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, ResourceMetadata metadata) {
        this.name = name;
        this.width = size.width();
        this.height = size.height();
        this.originalImage = image;
        this.byMipLevel = new NativeImage[] {image};
        // The metadata is only stored here, unlike Minecraft, which builds the sprite's animation
        // frames from it.
        this.metadata = metadata;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    NativeImage originalImage() {
        return originalImage;
    }

    /**
     * Each channel of a 2x2 block is averaged linearly here, unlike Minecraft's MipmapGenerator,
     * which blends in gamma space.
     */
    public void increaseMipLevel(int levels) {
        NativeImage[] mips = new NativeImage[levels + 1];
        mips[0] = originalImage;
        for (int level = 1; level <= levels; level++) {
            NativeImage src = mips[level - 1];
            NativeImage dst = new NativeImage(Math.max(1, src.getWidth() >> 1), Math.max(1, src.getHeight() >> 1), false);
            for (int y = 0; y < dst.getHeight(); y++) {
                for (int x = 0; x < dst.getWidth(); x++) {
                    int[] sum = new int[4];
                    for (int k = 0; k < 4; k++) {
                        int c = src.getPixelRGBA(Math.min(src.getWidth() - 1, 2 * x + (k & 1)),
                                Math.min(src.getHeight() - 1, 2 * y + (k >> 1)));
                        for (int j = 0; j < 4; j++) sum[j] += c >>> (8 * j) & 0xFF;
                    }
                    int out = 0;
                    for (int j = 0; j < 4; j++) out |= (sum[j] / 4) << (8 * j);
                    dst.setPixelRGBA(x, y, out);
                }
            }
            mips[level] = dst;
        }
        for (int i = 1; i < byMipLevel.length; i++) {
            if (byMipLevel[i] != null) byMipLevel[i].close();
        }
        byMipLevel = mips;
    }

    @Override
    public void close() {
        for (NativeImage image : byMipLevel) {
            if (image != null) image.close();
        }
    }

    @Override
    public String toString() {
        return "SpriteContents{name=" + name + ", size=" + width + "x" + height + "}";
    }
}
