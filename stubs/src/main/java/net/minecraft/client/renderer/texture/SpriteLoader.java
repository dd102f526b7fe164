/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SpriteLoader, with SpriteSourceList's reading
   of an atlas's sources folded into loadAndStitch: every atlases/<name>.json in the packs (the whole stack, as a mod's
   own file adds to vanilla's) lists sources by type; each is decoded through the type NeoForge's
   RegisterSpriteSourceTypesEvent registered (handed in here, as the stand-in has no vanilla SpriteSources registry;
   an unknown type is skipped with a warning; a type's MapCodec gives its default value, as a unit codec decodes to),
   then run; the blocks atlas also takes vanilla's own sources, every PNG under textures/block/ and textures/item/.
   Each listed sprite is loaded (a PNG resource read with NativeImage, or the supplier's own contents; null is left
   out), the missing sprite is added, and stitch lowers the mip level to what the smallest sprite allows,
   places the sprites on shelves in an atlas with power-of-two sides and raises each to the mip level. */
package net.minecraft.client.renderer.texture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpriteLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpriteLoader.class);
    private final ResourceLocation location;

    private SpriteLoader(ResourceLocation location) {
        this.location = location;
    }

    public static SpriteLoader create(TextureAtlas atlas) {
        return new SpriteLoader(atlas.location());
    }

    /** The atlas's sprites as its source list names them, stitched. */
    public Preparations loadAndStitch(ResourceManager resources, ResourceLocation atlasInfo, int mipLevel,
            Map<ResourceLocation, SpriteSourceType> types) {
        Map<ResourceLocation, SpriteSource.SpriteSupplier> listed = new LinkedHashMap<>();
        SpriteSource.Output output = listed::put;
        // Vanilla's own atlases/blocks.json (in its jar, which the stand-in lacks) lists every texture under block/
        // and item/ as directory sources.
        if (atlasInfo.equals(ResourceLocation.withDefaultNamespace("blocks"))) {
            for (String folder : new String[] {"block", "item"}) {
                resources.listResources("textures/" + folder, id -> id.getPath().endsWith(".png")).forEach((id, res) ->
                        output.add(id.withPath(id.getPath().substring("textures/".length(), id.getPath().length() - 4)), res));
            }
        }
        ResourceLocation file = atlasInfo.withPath("atlases/" + atlasInfo.getPath() + ".json");
        for (Resource json : resources.getResourceStack(file)) {
            try (Reader reader = json.openAsReader()) {
                JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("sources")) {
                    ResourceLocation id = ResourceLocation.parse(e.getAsJsonObject().get("type").getAsString());
                    SpriteSourceType type = types.get(id);
                    if (type == null || type.codec() == null) {
                        LOGGER.warn("Atlas {}: sprite source type {} is not known here; skipped", atlasInfo, id);
                        continue;
                    }
                    type.codec().defaultValue().run(resources, output);
                }
            } catch (Exception e) {
                LOGGER.error("Atlas {}: {} does not read: {}", atlasInfo, file, e.toString());
            }
        }
        SpriteResourceLoader loader = SpriteLoader::loadSprite;
        List<SpriteContents> sprites = new ArrayList<>();
        listed.forEach((id, supplier) -> {
            SpriteContents contents = supplier.apply(loader);
            if (contents != null) sprites.add(contents);
        });
        sprites.add(MissingTextureAtlasSprite.create());
        return stitch(sprites, mipLevel);
    }

    /** A sprite read from its PNG, or null (logged) when it does not read. */
    private static SpriteContents loadSprite(ResourceLocation id, Resource resource) {
        try (InputStream in = resource.open()) {
            NativeImage image = NativeImage.read(in);
            return new SpriteContents(id, new FrameSize(image.getWidth(), image.getHeight()), image,
                    ResourceMetadata.EMPTY);
        } catch (Exception e) {
            LOGGER.error("Using missing texture, unable to load {}: {}", id, e.toString());
            return null;
        }
    }

    public Preparations stitch(List<SpriteContents> sprites, int mipLevel) {
        // The mip level is no deeper than the smallest side (and its lowest set bit) allows.
        int most = 1 << mipLevel;
        int smallest = Integer.MAX_VALUE;
        for (SpriteContents s : sprites) {
            smallest = Math.min(smallest, Math.min(s.width(), s.height()));
            most = Math.min(most, Math.min(Integer.lowestOneBit(s.width()), Integer.lowestOneBit(s.height())));
        }
        int level = Math.min(mipLevel, 31 - Integer.numberOfLeadingZeros(Math.max(1, Math.min(smallest, most))));
        // Shelves, tallest first, in a square-ish atlas of power-of-two sides.
        List<SpriteContents> order = new ArrayList<>(sprites);
        order.sort(Comparator.comparingInt(SpriteContents::height).reversed());
        long area = 0;
        int widest = 1;
        for (SpriteContents s : order) {
            area += (long) s.width() * s.height();
            widest = Math.max(widest, s.width());
        }
        int width = Integer.highestOneBit(Math.max(widest, (int) Math.ceil(Math.sqrt(area))) * 2 - 1);
        int x = 0, y = 0, shelf = 0;
        Map<SpriteContents, int[]> at = new LinkedHashMap<>();
        for (SpriteContents s : order) {
            if (x + s.width() > width) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            at.put(s, new int[] {x, y});
            x += s.width();
            shelf = Math.max(shelf, s.height());
        }
        int height = Integer.highestOneBit(Math.max(1, y + shelf) * 2 - 1);
        Map<ResourceLocation, TextureAtlasSprite> regions = new LinkedHashMap<>();
        for (var e : at.entrySet()) {
            regions.put(e.getKey().name(), new TextureAtlasSprite(location, e.getKey(), width, height,
                    e.getValue()[0], e.getValue()[1]));
        }
        if (level > 0) sprites.forEach(s -> s.increaseMipLevel(level));
        return new Preparations(width, height, level, regions.get(MissingTextureAtlasSprite.getLocation()), regions);
    }

    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing,
            Map<ResourceLocation, TextureAtlasSprite> regions) {
    }
}
