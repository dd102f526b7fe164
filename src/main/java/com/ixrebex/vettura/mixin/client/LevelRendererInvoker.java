/*
 * Mixin invoker: casting a LevelRenderer to this interface calls its own renderSnowAndRain with a
 * light texture, a partial tick and the camera position, outside vanilla's usual render order.
 */
package com.ixrebex.vettura.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Lets vanilla's rain and snow rendering be called directly.
@Mixin(LevelRenderer.class)
public interface LevelRendererInvoker {
    @Invoker("renderSnowAndRain")
    void vettura$renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ);
}
