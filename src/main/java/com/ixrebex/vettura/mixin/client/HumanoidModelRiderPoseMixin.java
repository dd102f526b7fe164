/*
 * TAIL inject on HumanoidModel.setupAnim: once vanilla has posed a humanoid model for the entity
 * about to be drawn, VanillaRiderPose bends it for a seated rider (hands and feet on the seat's
 * anchors), the get-in move, the dive or a door push, and undoes its previous bend of the shared
 * model. PlayerModel's layers copy the legs and arms after this, so they follow the bend.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.seat.VanillaRiderPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelRiderPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void vettura$riderPose(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                   float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        VanillaRiderPose.apply((HumanoidModel<?>) (Object) this, entity);
    }
}
