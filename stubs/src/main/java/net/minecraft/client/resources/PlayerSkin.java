/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.PlayerSkin: a player's skin textures
   and arm model. */
package net.minecraft.client.resources;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * A player's skin record; its Model enum lacks Minecraft's byName, which gives SLIM for "slim",
 * else WIDE.
 */
public record PlayerSkin(ResourceLocation texture, @Nullable String textureUrl, @Nullable ResourceLocation capeTexture,
        @Nullable ResourceLocation elytraTexture, Model model, boolean secure) {
    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
