/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.BlockRenderDispatcher: block models come from
   the ModelManager (the models the launcher baked, else its missing model); renderBatched emits the model's quads
   for the asked layer through putBulkData with the block's light; fluids draw nothing. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;

    public BlockRenderDispatcher(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        return modelManager.getBlockModel(state);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
                              VertexConsumer out, boolean checkSides, RandomSource random, ModelData data,
                              @Nullable RenderType renderType) {
        BakedModel model = getBlockModel(state);
        int light = LevelRenderer.getLightColor(level, pos);
        // The checkSides argument is ignored, so every side's quads are emitted even against a
        // solid neighbour, which Minecraft's model renderer would cull. Colour is fixed white, so
        // tinted quads lose their tint, and no ambient occlusion is applied.
        for (Direction side : Direction.values()) emit(model, state, side, random, data, renderType, pose, out, light);
        emit(model, state, null, random, data, renderType, pose, out, light);
    }

    private static void emit(BakedModel model, BlockState state, @Nullable Direction side, RandomSource random,
                             ModelData data, @Nullable RenderType renderType, PoseStack pose, VertexConsumer out,
                             int light) {
        for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
            out.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY, true);
        }
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer out, BlockState state,
                             FluidState fluid) {
    }
}
