/*
 * Draws a vehicle-part item by scaling the loose part's model so its longest side fills a set
 * share of the item cell. The model is turned to suit the display context. Stacks with no type or
 * no part draw nothing.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.client.vehicle.LooseParts;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehiclePartItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class VehiclePartItemRenderer extends BlockEntityWithoutLevelRenderer {
    public VehiclePartItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        ResourceLocation type = VehiclePartItem.typeOf(stack);
        VehicleDamage.Part part = VehiclePartItem.partOf(stack);
        if (type == null || part == null) {

            return;
        }
        Vector3f half = VehiclePartItem.half(stack);
        // The first four Part constants take the wheel path: outside the GUI they are turned 90°
        // about Y.
        boolean wheel = part.ordinal() < 4;
        boolean gui = context == ItemDisplayContext.GUI;
        // The full length of the longest side, from the half extents. For half extents of (0.3,
        // 0.1, 0.8) it is 1.6, so in the GUI k = 0.92 / 1.6 = 0.575.
        float longest = 2.0f * Math.max(half.x, Math.max(half.y, half.z));
        float fill = gui || context == ItemDisplayContext.FIXED
                ? 0.92f
                : (context.firstPerson() ? 0.3f : 0.45f);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        if (gui) {

            // A part whose y extent is smallest is tilted steeply at 52°. A taller part that is no
            // wider than it is deep is turned 64° about Y, and any other taller part 22°.
            boolean flat = half.y <= half.x && half.y <= half.z;
            boolean across = !flat && half.x <= half.z;
            pose.mulPose(Axis.XP.rotationDegrees(flat ? 52.0f : 14.0f));
            pose.mulPose(Axis.YP.rotationDegrees(flat ? 28.0f : (across ? 64.0f : 22.0f)));
        } else if (wheel) {
            pose.mulPose(Axis.YP.rotationDegrees(90.0f));
        }
        // The 0.1 floor caps the scale for tiny parts: a zero-sized part in the GUI gets k = 9.2
        // rather than infinity.
        float k = fill / Math.max(longest, 0.1f);
        pose.scale(k, k, k);
        LooseParts.render(type, VehiclePartItem.main(stack), VehiclePartItem.second(stack), part.ordinal(),
                pose, buffers, light);
        pose.popPose();
    }
}
