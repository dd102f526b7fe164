/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.MeshRendering: picks the
 * topology and render types for smooth-shaded parts. No shader pack runs here, so smooth parts
 * use quads like flat ones, and both topologies map to Minecraft's entity render types.
 */
package com.ixrebex.vextris.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class MeshRendering {
    private MeshRendering() {}

    /** The topology smooth parts are drawn with: quads, as no shader pack asks for triangles. */
    public static MeshRenderer.Topology smoothTopology() {
        return MeshRenderer.Topology.QUADS;
    }

    public static RenderType cutoutType(ResourceLocation texture, MeshRenderer.Topology topology) {
        return RenderType.entityCutoutNoCull(texture);
    }

    public static RenderType translucentType(ResourceLocation texture, MeshRenderer.Topology topology) {
        return RenderType.entityTranslucent(texture);
    }
}
