/*
 * Builds the client render types used to draw vehicle and weapon effects, each as a static
 * constant from RenderType.create with its own composite state. Extending RenderType lets the
 * builders name the inherited protected state constants such as NO_CULL, LIGHTMAP and the shader
 * states without qualification. The headlight glow and skid marks are lightmapped with overlay, so
 * they darken with world light. The lamp, flame and bullet types use the eyes shader with additive
 * blending and no lightmap, so they stay bright in the dark. Every type disables culling so quads
 * show from both sides, and writes colour only, so it never hides what is drawn behind it. Skid
 * marks get a 65536-byte buffer without upload sorting, while the rest use 256 bytes with sorting.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Custom render types for vehicle and weapon effects. Only holds constants; it is never instantiated. */
public final class VehicleRenderTypes extends RenderType {
    /**
     * A subclass must declare a constructor that reaches RenderType's, because RenderType has no
     * no-argument one.
     */
    private VehicleRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufSize,
                               boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufSize, affectsCrumbling, sortOnUpload, setup, clear);
        // Placed after super so that any attempt to construct this class fails; all use goes
        // through the static constants and methods.
        throw new UnsupportedOperationException("holder of render types");
    }

    /** Translucent emissive glow for headlights, lightmapped and with overlay. */
    public static final RenderType HEADLIGHT_GLOW = RenderType.create("vettura_headlight_glow",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/headlight_flare.png"),
                            true, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // Additive glow for lamps, one render type per texture, memoized.
    private static final Function<ResourceLocation, RenderType> LAMP_GLOW =
            Util.memoize(texture -> RenderType.create("vettura_lamp_glow",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Returns the additive lamp glow for a texture. The first call with a given ResourceLocation
     * builds the render type, and later calls with an equal location return that same instance
     * rather than a new one. Unlike the other constants, its texture shard turns blur off, and it
     * adds view-offset layering.
     */
    public static RenderType lampGlow(ResourceLocation texture) {
        return LAMP_GLOW.apply(texture);
    }

    /** Backfire flame, drawn as an additive glow. */
    public static final RenderType BACKFIRE_FLAME = RenderType.create("vettura_backfire_flame",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/backfire_flame.png"),
                            true, false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** Tire skid marks: translucent rather than emissive, lightmapped and with overlay. */
    public static final RenderType SKID_MARK = RenderType.create("vettura_skid_mark",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 65536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("vettura", "textures/effect/skid_mark.png"),
                            true, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // Weapon effect sprites, both drawn with additive blending.
    /** Bullet spark sprite. */
    public static final RenderType BULLET_SPARK = added("vettura_bullet_spark",
            "textures/effect/bullet_spark.png");

    /** Bullet flash sprite. */
    public static final RenderType BULLET_FLASH = added("vettura_bullet_flash",
            "textures/effect/bullet_flash.png");

    /** An additive sprite-glow render type for the given texture. */
    private static RenderType added(String name, String texturePath) {
        // The setup matches BACKFIRE_FLAME except for the texture path. Because this is a static
        // method rather than a field, the BULLET_SPARK and BULLET_FLASH initializers can call it
        // regardless of where it sits in the class.
        return RenderType.create(name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_EYES_SHADER)
                        .setTextureState(new TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath("vettura", texturePath),
                                true, false))
                        .setTransparencyState(ADDITIVE_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }
}
