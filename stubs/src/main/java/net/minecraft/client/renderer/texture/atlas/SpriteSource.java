/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.atlas.SpriteSource: lists sprites for an
   atlas into an Output, each as a supplier of its contents. */
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    void run(ResourceManager resources, Output output);

    SpriteSourceType type();

    interface SpriteSupplier extends Function<SpriteResourceLoader, SpriteContents> {
        default void discard() {
        }
    }

    interface Output {
        default void add(ResourceLocation id, Resource resource) {
            add(id, loader -> loader.loadSprite(id, resource));
        }

        void add(ResourceLocation id, SpriteSupplier sprite);
    }
}
