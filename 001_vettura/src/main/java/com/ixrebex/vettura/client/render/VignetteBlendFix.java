/*
 * Just before the vanilla vignette overlay is drawn, and only when no shader pack is active,
 * re-applies the blend mode stored in the shader that GameRenderer.m_172817_ returns. It reads
 * that mode through ShaderInstanceBlendAccessor and compares it with the last applied mode kept by
 * BlendModeAccessor. Only on a mismatch does it clear that cached mode and call m_85526_ on the
 * shader's own mode.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.mixin.client.BlendModeAccessor;
import com.ixrebex.vettura.mixin.client.ShaderInstanceBlendAccessor;
import com.mojang.blaze3d.shaders.BlendMode;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Before the vanilla vignette is drawn, makes sure the current shader's own blend mode is the
 * one actually applied, so the vignette does not draw with a stale blend state.
 */
@Mod.EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VignetteBlendFix {

    private VignetteBlendFix() {}

    /**
     * HIGHEST priority makes this run before other Pre handlers for the same overlay.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeVignette(RenderGuiOverlayEvent.Pre event) {
        // Every other overlay id returns here untouched.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.VIGNETTE.id())) return;
        // A shader pack manages the blend state itself; leave it alone.
        if (ShaderCompat.shaderPackInUse()) return;
        ShaderInstance shader = GameRenderer.m_172817_();
        if (shader == null) return;
        BlendMode own = ((ShaderInstanceBlendAccessor) shader).vettura$blend();
        // Already the applied mode: nothing to do.
        if (own.equals(BlendModeAccessor.vettura$lastApplied())) return;
        // Forget the cached mode so applying the shader's own one is not skipped.
        BlendModeAccessor.vettura$setLastApplied(null);
        own.m_85526_();
    }
}
