/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderer: the base entity renderer with
   its dispatcher, shadow settings, frustum check, and the packed light an entity is lit by (the level's block and
   sky light at its block); the base render draws nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return LightTexture.pack(getBlockLightLevel(entity, pos), entity.level().getBrightness(LightLayer.SKY, pos));
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
