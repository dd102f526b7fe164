/*
 * Adds bent legs to third-person player rendering when VanillaRiderPose.BENT holds a pose for this
 * layer's parent model. Both legs are drawn through FirstPersonDriverArms.leg with the shared leg
 * boxes. Bike poses push the knees straight forward, and other poses bend them along the recline
 * and spread.
 */
package com.ixrebex.vettura.client.seat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** Player layer that draws bent legs when {@link VanillaRiderPose} has a bent pose for the parent model. */
public final class RiderLegs extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public RiderLegs(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The lookup is keyed by the parent model; no entry, or an invisible player, draws
        // nothing.
        VanillaRiderPose.Bent bent = VanillaRiderPose.BENT.get(getParentModel());
        if (bent == null || player.isInvisible()) return;
        // Translucent with the entity's overlay, so hurt tinting shows, unlike the cutout
        // first-person draw.
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player)));
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0);
        ModelPart[] parts = FirstPersonDriverArms.legs();
        // on a bike the knees bend forward; otherwise along the recline and spread
        double up = bent.bike() ? 1 : Math.cos(bent.kneesOut());
        double kx = bent.bike() ? 0 : Math.sin(bent.kneesOut());
        double ky = bent.bike() ? 0 : -Math.cos(bent.recline()) * up;
        double kz = bent.bike() ? -1 : -Math.sin(bent.recline()) * up;
        // The right hip is at x -1.9, so its sideways part is negated to spread both knees
        // outward.
        FirstPersonDriverArms.leg(pose, out, light, overlay, parts, 0, -1.9, 12, 0, bent.footRight(), -kx, ky, kz, bent.rightTrousers());
        FirstPersonDriverArms.leg(pose, out, light, overlay, parts, 2, 1.9, 12, 0, bent.footLeft(), kx, ky, kz, bent.leftTrousers());
    }
}
