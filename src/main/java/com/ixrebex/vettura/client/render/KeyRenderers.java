/*
 * Hands out one shared key item renderer per vehicle model. of() maps any vehicle id to its model
 * id, then builds or reuses a MeshItemRenderer whose geometry and texture paths are derived from
 * that id, falling back to the T15 key assets when the model has no key geometry resource.
 * PerStack resolves the id from each stack through a supplied function and delegates to of().
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** 按车型的钥匙物品渲染器,以模型 id 为键(每个模型只创建一次)。 */
public final class KeyRenderers {
    private KeyRenderers() {
    }

    private static final Map<ResourceLocation, BlockEntityWithoutLevelRenderer> BY_MODEL = new HashMap<>();
    private static final ResourceLocation T15 = Vettura.id("pickup_t15");

    public static BlockEntityWithoutLevelRenderer of(@Nullable ResourceLocation model) {
        // A null id, for example from PerStack's function, means the T15 key.
        ResourceLocation m = model != null ? model : T15;
        // 车型 id 换成它的模型 id,使同一车型的任一 id 都映射到同一钥匙模型。
        VehicleType t = VehicleType.byId(m);
        // Ids that are not vehicle types are used as model ids as they are.
        if (t != null) m = t.modelId();
        // 没有钥匙模型资源的车型退回 T15 的钥匙。
        return BY_MODEL.computeIfAbsent(m, k -> {
            ResourceLocation geo = ResourceLocation.fromNamespaceAndPath(
                    k.getNamespace(), "geo/" + k.getPath() + "_key.geo.json");
            // Checked only once per model id, when the entry is first created; later resource
            // changes do not update the cached renderer.
            boolean has = Minecraft.getInstance().getResourceManager().getResource(geo).isPresent();
            // Example: a model id with no geo/<path>_key.geo.json resource gets a renderer for the
            // T15 key files, cached under its own id.
            ResourceLocation use = has ? k : T15;
            return new MeshItemRenderer(
                    ResourceLocation.fromNamespaceAndPath(use.getNamespace(),
                            "geo/" + use.getPath() + "_key.geo.json"),
                    ResourceLocation.fromNamespaceAndPath(use.getNamespace(),
                            "textures/item/" + use.getPath() + "_key_mesh.png"),
                    0f, 0.10375f, 0f, 225f, 1.1f);
        });
    }

    /** 按物品堆栈挑选钥匙模型的渲染器。 */
    public static final class PerStack extends BlockEntityWithoutLevelRenderer {
        private final Function<ItemStack, ResourceLocation> model;
        public PerStack(Function<ItemStack, ResourceLocation> model) {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
            this.model = model;
        }
        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            KeyRenderers.of(model.apply(stack)).renderByItem(stack, ctx, pose, buffers, light, overlay);
        }
    }
}
