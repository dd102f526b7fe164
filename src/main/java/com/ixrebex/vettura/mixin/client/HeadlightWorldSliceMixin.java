/*
 * @Pseudo lets the mixin name a class that may be absent at runtime. remap = false keeps Sodium's
 * class and method names exactly as written.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.vehicle.HeadlightField;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Applies the headlight field to Sodium's block light reads; optional, so it only
// takes effect when Sodium is present (require = 0).
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class HeadlightWorldSliceMixin {
    @Inject(method = "getBrightness", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void afl$headlights(LightLayer type, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Sky light reads pass through unchanged.
        if (type != LightLayer.BLOCK) return;
        int d = HeadlightField.level(pos);
        // Same max rule as the entity hook, so slice 3 and field 10 give 10. Unlike that hook,
        // only the queried block is sampled, not the one below it.
        if (d > cir.getReturnValueI()) cir.setReturnValue(d);
    }
}
