/*
 * RETURN inject on EntityRenderer.getBlockLightLevel. After vanilla computes the entity's block
 * light, the headlight field is sampled, and the larger value replaces vanilla's.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.vehicle.HeadlightField;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Raises an entity's block light to the headlight field's level where that is brighter.
@Mixin(EntityRenderer.class)
public abstract class HeadlightEntityLightMixin {
    @Inject(method = "getBlockLightLevel", at = @At("RETURN"), cancellable = true)
    private void afl$headlights(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // the brighter of the entity's block and the block below it
        int d = Math.max(HeadlightField.level(pos), HeadlightField.level(pos.below()));
        // Light is only ever raised: vanilla 4 with headlight levels 9 and 12 gives 12, while
        // vanilla 14 stays 14.
        if (d > cir.getReturnValueI()) cir.setReturnValue(d);
    }
}
