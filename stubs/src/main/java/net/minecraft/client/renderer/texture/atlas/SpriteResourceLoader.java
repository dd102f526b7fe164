/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader: turns a sprite
   resource into its contents (null when it cannot be read). */
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface SpriteResourceLoader {
    @Nullable
    SpriteContents loadSprite(ResourceLocation id, Resource resource);
}
