/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.ItemRenderer: item drawing is accepted and
   draws nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {
    }
}
