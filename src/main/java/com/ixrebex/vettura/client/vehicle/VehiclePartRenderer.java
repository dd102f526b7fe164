/*
 * Renders loose vehicle parts. The pose is turned by the part's interpolated orientation. Then
 * either LooseParts draws the part by its parsed type, or the renderer of the source truck draws
 * it from the live truck. Nothing is drawn when there is no type and the source entity is not a
 * loaded truck with a PickupTruckRenderer.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Draws a loose vehicle part. A part with a type is drawn through {@link LooseParts};
 * otherwise the truck it came from draws it with its own renderer.
 */
public final class VehiclePartRenderer extends EntityRenderer<VehiclePartEntity> {

    public VehiclePartRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(VehiclePartEntity part, float yaw, float partialTick, PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        // An empty type, or one that tryParse rejects, gives null and falls back to the source
        // truck.
        ResourceLocation type = part.type().isEmpty() ? null : ResourceLocation.tryParse(part.type());
        // The push/pop pair keeps the rotation from leaking into the caller's pose.
        pose.pushPose();

        // The part's own rotation, interpolated, rather than the yaw.
        pose.mulPose(new Quaternionf(part.shownO).slerp(part.shown, partialTick));

        if (type != null) {
            LooseParts.render(type, part.mainPaint(), part.secondPaint(), part.part(), pose, buffers, light);
        } else {
            // No type: the source truck's renderer draws the part.
            net.minecraft.world.entity.Entity from = part.level().getEntity(part.source());
            if (from instanceof PickupTruckEntity truck
                    && entityRenderDispatcher.getRenderer(truck) instanceof PickupTruckRenderer renderer) {
                renderer.renderLoose(truck, part.part(), partialTick, pose, buffers, light);
            }
        }

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(VehiclePartEntity part) {
        // The block atlas is returned here; the drawing itself goes through the calls in render.
        return net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS;
    }
}
