/*
 * Defines one static render type for rain splash quads. It uses the translucent entity shader with
 * the splash texture (no blur, no mipmaps), no culling, lightmap and overlay. It writes colour
 * only, so splashes leave depth untouched. The buffer is 256 bytes, with no crumbling and no
 * sorting on upload. The class extends RenderType only to reach its protected shards in a static
 * initialiser, and SPLASH is built once when the class initialises.
 */
package com.ixrebex.vettura.client.rain;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Holder of the rain splash render type; extends {@link RenderType} only to
 * reach its protected state shards and is never instantiated.
 */
final class RainRenderTypes extends RenderType {
    /** Splash quads: translucent entity shader, no culling, lightmapped,
     *  colour writes only. */
    static final RenderType SPLASH = RenderType.create(
            "apocalypse_firstlight_rain_splash", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath(
                                    "vettura", "textures/effect/rain_splash.png"), false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Required only because a subclass needs a constructor matching the super one. Being private
     * and throwing, it never yields an instance.
     */
    private RainRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload,
                            Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        // The super call must come first, so the throw follows it.
        throw new UnsupportedOperationException("holder of render types");
    }
}
