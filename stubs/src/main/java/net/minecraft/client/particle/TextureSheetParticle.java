/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.TextureSheetParticle: a quad particle textured by a
   sprite picked from its SpriteSet (full 0..1 uv while it has none). */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    @Nullable
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(@Nullable TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    /**
     * Vanilla reads the sprite directly in these four getters, so a particle with no sprite fails
     * there instead of getting the default range.
     */
    @Override
    protected float getU0() {
        return sprite == null ? 0.0F : sprite.getU0();
    }

    @Override
    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU1();
    }

    @Override
    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV0();
    }

    @Override
    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV1();
    }
}
