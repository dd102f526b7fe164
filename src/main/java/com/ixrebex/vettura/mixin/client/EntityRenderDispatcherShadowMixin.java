/*
 * HEAD inject on the static EntityRenderDispatcher.renderShadow. The three conditions are joined
 * with OR, so any one is enough. The config option therefore removes shadows from all entities,
 * not only from vehicles.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips vanilla's blob shadow for the truck and its parts, and for every entity when
// the client config turns entity shadows off.
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherShadowMixin {
    @Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
    private static void vettura$noShadow(PoseStack pose, MultiBufferSource buffers, Entity entity,
                                         float opacity, float partial, LevelReader level, float radius, CallbackInfo ci) {
        if (entity instanceof PickupTruckEntity
                || entity instanceof PickupTruckEntity.Part
                || VetturaClientConfig.noEntityShadows()) {
            // Cancelling skips only the shadow draw; the entity itself is still rendered.
            ci.cancel();
        }
    }
}
