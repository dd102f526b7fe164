/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.ItemRenderer: an item whose client extensions
   (Item.initializeClient, asked once per item as NeoForge's ClientExtensionsManager does) give a custom renderer is
   drawn by that renderer, after the -0.5 block offset vanilla applies before a builtin/entity model (the mod's item
   models name builtin/entity for exactly those items); every other item draws nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    private static final IClientItemExtensions NONE = new IClientItemExtensions() {};
    private final Map<Item, IClientItemExtensions> extensions = new HashMap<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {
        if (stack.isEmpty()) return;
        BlockEntityWithoutLevelRenderer custom = extensions.computeIfAbsent(stack.getItem(), item -> {
            IClientItemExtensions[] given = {NONE};
            item.initializeClient(e -> given[0] = e);
            return given[0];
        }).getCustomRenderer();
        if (custom == null) return;
        pose.pushPose();
        pose.translate(-0.5F, -0.5F, -0.5F);
        custom.renderByItem(stack, context, pose, buffers, packedLight, packedOverlay);
        pose.popPose();
    }
}
