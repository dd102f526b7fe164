/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's place in its
   atlas with real u/v bounds; getU/getV take a 0..1 fraction across the sprite (1.21 style). */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    final int x;
    final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth,
                                 int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    /** The sprite image's pixel (frames are not split here, so the frame index is ignored). */
    public int getPixelRGBA(int frameIndex, int x, int y) {
        return contents.originalImage().getPixelRGBA(x, y);
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1
                + "}";
    }
}
