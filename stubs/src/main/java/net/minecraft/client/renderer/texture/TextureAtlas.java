/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlas: an atlas texture with a map of
   sprites by name (empty until upload fills it from a SpriteLoader's stitch; nothing goes to a GPU); unknown names
   give the atlas's missing sprite. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resources) {
    }

    /** Takes the stitched sprites in place of any earlier ones. */
    public void upload(SpriteLoader.Preparations preparations) {
        texturesByName.clear();
        texturesByName.putAll(preparations.regions());
        missingSprite = preparations.missing();
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        if (sprite != null) return sprite;
        if (missingSprite == null) {
            missingSprite = new TextureAtlasSprite(location, MissingTextureAtlasSprite.create(), 16, 16, 0, 0);
        }
        return missingSprite;
    }

    public ResourceLocation location() {
        return location;
    }
}
