/*
 * Holds the mod's render types; it extends RenderType only so it can use the protected shard
 * constants such as NO_CULL and LIGHTMAP. Each type writes colour only, without depth, and draws
 * both faces. They use the NEW_ENTITY vertex format in quads.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class VehicleRenderTypes extends RenderType {
    /**
     * Private and throwing right after super, so no instance ever exists and only the static
     * members are used.
     */
    private VehicleRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                               boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
        throw new UnsupportedOperationException("holder of render types");
    }

    /**
     * Headlight flare with the emissive translucent entity shader and a blurred, non-mipmapped
     * texture. It uses lightning blending with lightmap and overlay, and its quads are sorted (the
     * sort flag is true).
     */
    public static final RenderType HEADLIGHT_GLOW = RenderType.create("vettura_headlight_glow",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/headlight_flare.png"),
                            true, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Memoized per texture, so each texture gets one RenderType that is reused on later calls. It
     * uses the eyes shader with additive blending and no lightmap or overlay state. View-offset
     * layering draws it slightly toward the camera over the surface it covers.
     */
    private static final Function<ResourceLocation, RenderType> LAMP_GLOW =
            Util.memoize(texture -> RenderType.create("vettura_lamp_glow",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    public static RenderType lampGlow(ResourceLocation texture) {
        return LAMP_GLOW.apply(texture);
    }

    /**
     * Like the lamp glow but with a fixed blurred flame texture and no layering offset.
     */
    public static final RenderType BACKFIRE_FLAME = RenderType.create("vettura_backfire_flame",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/backfire_flame.png"),
                            true, false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Unlike the glow types, it has a 65536-byte buffer and no sorting. It uses ordinary
     * translucent blending with lightmap and overlay, and view-offset layering lifts it off the
     * ground it lies on.
     */
    public static final RenderType SKID_MARK = RenderType.create("vettura_skid_mark",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 65536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/skid_mark.png"),
                            true, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}
