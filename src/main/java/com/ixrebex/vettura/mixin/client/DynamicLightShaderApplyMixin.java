/*
 * TAIL inject on ShaderInstance.apply; once vanilla has bound the program, DynamicLights.bind gets
 * its program id, so the light data goes to the program just made active.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.light.DynamicLights;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Binds the dynamic light data after vanilla has applied a shader.
@Mixin(ShaderInstance.class)
public abstract class DynamicLightShaderApplyMixin {
    @Inject(method = "apply", at = @At("TAIL"))
    private void vettura$lights(CallbackInfo ci) {
        DynamicLights.bind(((ShaderInstance) (Object) this).getId());
    }
}
