/*
 * Just before the vanilla vignette overlay is drawn, and only when no shader pack is active,
 * re-applies the blend mode stored in the shader that GameRenderer.getPositionTexShader returns. It
 * reads that mode through ShaderInstanceBlendAccessor and compares it with the last applied mode
 * kept by BlendModeAccessor. Only on a mismatch does it clear that cached mode and call apply on
 * the shader's own mode.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.mixin.client.BlendModeAccessor;
import com.ixrebex.vettura.mixin.client.ShaderInstanceBlendAccessor;
import com.mojang.blaze3d.shaders.BlendMode;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Before the vanilla vignette is drawn, makes sure the current shader's own blend mode is the
 * one actually applied, so the vignette does not draw with a stale blend state.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VignetteBlendFix {

    private VignetteBlendFix() {}

    /**
     * HIGHEST priority makes this run before other Pre handlers for the same overlay.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeVignette(RenderGuiLayerEvent.Pre event) {
        // Every other layer id returns here untouched; NeoForge draws the vignette in the camera
        // overlays layer.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) return;
        // A shader pack manages the blend state itself; leave it alone.
        if (ShaderCompat.shaderPackInUse()) return;
        ShaderInstance shader = GameRenderer.getPositionTexShader();
        if (shader == null) return;
        BlendMode own = ((ShaderInstanceBlendAccessor) shader).vettura$blend();
        // Already the applied mode: nothing to do.
        if (own.equals(BlendModeAccessor.vettura$lastApplied())) return;
        // Forget the cached mode so applying the shader's own one is not skipped.
        BlendModeAccessor.vettura$setLastApplied(null);
        own.apply();
    }
}
