/*
 * Gives outside code a ShaderInstance's private blend field by casting the shader to this
 * interface.
 */
package com.ixrebex.vettura.mixin.client;

import com.mojang.blaze3d.shaders.BlendMode;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a shader's BlendMode.
 */
@Mixin(value = ShaderInstance.class)
public interface ShaderInstanceBlendAccessor
{
    @Accessor("blend")
    BlendMode vettura$blend();
}
