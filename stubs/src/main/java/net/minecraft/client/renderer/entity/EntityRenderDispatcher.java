/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: finds an entity's
   renderer (made once from EntityRenderers' factories; the game's own entity types, whose renderers are not written
   here, get one that draws nothing; players get a wide or slim PlayerRenderer by skin model) and renders it at an
   offset through the PoseStack, after its shadow (when shadows are on and the entity is near enough for one), which
   draws nothing; an entity's packed light is its renderer's. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;

import org.jetbrains.annotations.Nullable;

public class EntityRenderDispatcher {
    @Nullable
    public Camera camera;
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers =
            new EnumMap<>(PlayerSkin.Model.class);
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
                                  EntityModelSet modelSet) {
        this.context = new EntityRendererProvider.Context(this, itemRenderer, blockRenderDispatcher, modelSet);
    }

    /**
     * The skin map is filled on the first call, not on resource reload as in Minecraft.
     */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        if (playerRenderers.isEmpty()) {
            playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
            playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        }
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) getSkinMap().get(player.getSkin().model());
        }
        EntityType<?> type = entity.getType();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.PROVIDERS.get(type);
            renderer = provider != null ? provider.create(context) : new EntityRenderer<>(context) {
                @Override
                public ResourceLocation getTextureLocation(Entity entity) {
                    return TextureAtlas.LOCATION_BLOCKS;
                }
            };
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    private static void renderShadow(PoseStack pose, MultiBufferSource buffers, Entity entity, float weight,
                                     float partialTick, LevelReader level, float size) {
    }

    /**
     * With no camera set, distance is measured from the world origin, whereas Minecraft reads the
     * camera unconditionally.
     */
    public double distanceToSqr(Entity entity) {
        return camera == null ? entity.distanceToSqr(0.0, 0.0, 0.0)
                : camera.getPosition().distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return getRenderer(entity).getPackedLightCoords(entity, partialTick);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, packedLight);
        // Unlike Minecraft, no render offset, fire on burning entities or hitbox debug lines are
        // drawn here, only the model and the shadow step.
        if (shouldRenderShadow && renderer.shadowRadius > 0.0F && !entity.isInvisible()) {
            float weight = (float) ((1.0 - distanceToSqr(entity) / 256.0) * renderer.shadowStrength);
            if (weight > 0.0F) {
                renderShadow(pose, buffers, entity, weight, partialTick, entity.level(), Math.min(renderer.shadowRadius, 32.0F));
            }
        }
        pose.popPose();
    }
}
