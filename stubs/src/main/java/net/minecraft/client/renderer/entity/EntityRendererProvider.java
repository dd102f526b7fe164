/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRendererProvider: a factory making an
   entity renderer from a Context that carries the dispatchers and model set. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Minecraft's Context also offers the resource and model managers, a font, the item-in-hand
     * renderer and bakeLayer; this one keeps only these four.
     */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final EntityModelSet modelSet;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                       BlockRenderDispatcher blockRenderDispatcher, EntityModelSet modelSet) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.modelSet = modelSet;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        public EntityModelSet getModelSet() {
            return modelSet;
        }
    }
}
