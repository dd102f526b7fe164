/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: the missing
   texture's name and a 16x16 contents for it. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }

    public static SpriteContents create() {
        // The image's pixels are never set here, unlike Minecraft, whose missing sprite is a black
        // and magenta checkerboard.
        return new SpriteContents(MISSING_TEXTURE_LOCATION, new FrameSize(16, 16), new NativeImage(16, 16, false),
                ResourceMetadata.EMPTY);
    }
}
