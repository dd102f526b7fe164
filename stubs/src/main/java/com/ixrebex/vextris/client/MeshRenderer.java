/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.MeshRenderer: immediate-mode
 * emission of mesh parts. Every corner goes into the VertexConsumer through the PoseStack's
 * current pose and normal matrices, tinted by the colour given. With QUADS a four-corner face is
 * written as it is and any other face as a fan of triangles, each a quad whose last corner
 * repeats; with TRIANGLES every face is written as a fan of triangles. A mirroring pose (negative
 * determinant) reverses the corner order so faces keep facing out.
 */
package com.ixrebex.vextris.client;

import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

public final class MeshRenderer {
    private MeshRenderer() {}

    /** Which parts a call draws, by {@link MeshPart#smooth()}. */
    public enum PartFilter {
        ALL,
        FLAT,
        SMOOTH
    }

    /** The primitive the target buffer takes. */
    public enum Topology {
        QUADS,
        TRIANGLES
    }

    /**
     * Writes the parts' faces. {@code sprite}, when given, maps the parts' 0..1 UVs into that
     * atlas sprite; null keeps them as they are.
     */
    public static void renderParts(List<MeshPart> parts, PartFilter filter, Topology topology, PoseStack pose,
                                   VertexConsumer out, int light, int overlay, float r, float g, float b, float a,
                                   @Nullable TextureAtlasSprite sprite) {
        PoseStack.Pose last = pose.last();
        boolean mirrored = last.pose().determinant3x3() < 0f;
        float u0 = 0f, du = 1f, v0 = 0f, dv = 1f;
        if (sprite != null) {
            u0 = sprite.getU0();
            du = sprite.getU1() - u0;
            v0 = sprite.getV0();
            dv = sprite.getV1() - v0;
        }
        Corner put = new Corner(out, last, light, overlay, r, g, b, a, u0, du, v0, dv);
        for (MeshPart part : parts) {
            if (filter == PartFilter.FLAT && part.smooth() || filter == PartFilter.SMOOTH && !part.smooth()) continue;
            for (int f = 0; f < part.faceCount(); f++) {
                int s = part.faceStart(f);
                int n = part.faceSize(f);
                if (topology == Topology.QUADS && n == 4) {
                    if (mirrored) put.quad(part, s, s + 3, s + 2, s + 1);
                    else put.quad(part, s, s + 1, s + 2, s + 3);
                    continue;
                }
                for (int k = 1; k + 1 < n; k++) {
                    int p = s + (mirrored ? k + 1 : k);
                    int q = s + (mirrored ? k : k + 1);
                    if (topology == Topology.QUADS) put.quad(part, s, p, q, q);
                    else put.triangle(part, s, p, q);
                }
            }
        }
    }

    /** Writes single corners with the call's shared light, overlay, colour and UV mapping. */
    private record Corner(VertexConsumer out, PoseStack.Pose pose, int light, int overlay,
                          float r, float g, float b, float a, float u0, float du, float v0, float dv) {
        void quad(MeshPart part, int c0, int c1, int c2, int c3) {
            corner(part, c0);
            corner(part, c1);
            corner(part, c2);
            corner(part, c3);
        }

        void triangle(MeshPart part, int c0, int c1, int c2) {
            corner(part, c0);
            corner(part, c1);
            corner(part, c2);
        }

        void corner(MeshPart part, int c) {
            out.addVertex(pose, part.value(c, 0), part.value(c, 1), part.value(c, 2))
                    .setColor(r, g, b, a)
                    .setUv(u0 + du * part.value(c, 3), v0 + dv * part.value(c, 4))
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, part.value(c, 5), part.value(c, 6), part.value(c, 7));
        }
    }
}
