/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: finds a
   block entity's renderer (made once from BlockEntityRenderers' factories) and calls it with the block's light. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final BlockEntityRendererProvider.Context context;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(BlockRenderDispatcher blockRenderDispatcher,
                                      EntityRenderDispatcher entityRenderer, EntityModelSet modelSet) {
        this.context = new BlockEntityRendererProvider.Context(this, blockRenderDispatcher, entityRenderer, modelSet);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?> renderer = renderers.get(type);
        // Renderers are made on the first lookup and cached per type, where Minecraft builds them
        // all on resource reload. A type with no factory gives null each time.
        if (renderer == null) {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.PROVIDERS.get(type);
            if (provider == null) return null;
            renderer = provider.create(context);
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E>) renderer;
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose,
                                               MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        // Unlike Minecraft, there is no view-distance (shouldRender) or block-state validity
        // check; only a missing renderer or level skips drawing.
        if (renderer == null || blockEntity.getLevel() == null) return;
        int light = LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        renderer.render(blockEntity, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }
}
