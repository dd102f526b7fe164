/* Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelManager: atlases by location (made on
   first request, with no sprites stitched), the missing model, which has no quads, the solid layer and the
   block atlas's missing sprite, and the block models the launcher's model load baked (BlockModelShaper's part):
   a state takes the model of the first blockstates variant that matches it, else the missing model. */
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private final Map<Block, List<Variant>> blockModels = new ConcurrentHashMap<>();

    private record Variant(Predicate<BlockState> matches, BakedModel model) {}
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public boolean isGui3d() {
            return false;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(MissingTextureAtlasSprite.getLocation());
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    };

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    /** Stand-in only (the model load's result): the model for the states of a block that a variant matches. */
    public void putBlockModel(Block block, Predicate<BlockState> variant, BakedModel model) {
        blockModels.computeIfAbsent(block, b -> new CopyOnWriteArrayList<>()).add(new Variant(variant, model));
    }

    /** The model of a block state, as BlockModelShaper gives it. */
    public BakedModel getBlockModel(BlockState state) {
        for (Variant v : blockModels.getOrDefault(state.getBlock(), List.of())) {
            if (v.matches().test(state)) return v.model();
        }
        return missingModel;
    }
}
