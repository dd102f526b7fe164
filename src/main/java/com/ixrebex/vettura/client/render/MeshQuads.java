/*
 * Turns Vextris mesh parts into vanilla BakedQuads for baked block models. atlasSprite finds a
 * mesh texture in the block atlas, accepting either the texture's file id
 * (ns:textures/block/x.png) or its sprite id (ns:block/x). emit places every corner with the pose,
 * maps its 0..1 UV onto the sprite and packs it in DefaultVertexFormat.BLOCK's eight ints:
 * x, y, z as float bits, colour, u, v as float bits, light, packed normal. Faces of more than four
 * corners are cut into a fan of quads with a triangle at the end, a triangle repeating its last
 * corner. The shading mode decides the vertex colour: smooth directional shade from each corner's
 * own normal, or white for a shader pack that lights the normals itself.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vextris.mesh.MeshPart;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bakes Vextris mesh parts into block-atlas quads, and looks up the atlas sprites they use.
 */
public final class MeshQuads {
    /** Ints per vertex in DefaultVertexFormat.BLOCK. */
    private static final int STRIDE = 8;
    /** UVs may stray this far past 0..1 before the part is reported. */
    private static final float UV_SLACK = 1.0e-3f;

    private MeshQuads() {}

    /** The block atlas sprite for a texture, or null when the atlas does not hold it. */
    public static @Nullable TextureAtlasSprite atlasSprite(ResourceLocation texture) {
        // ns:textures/block/x.png is stitched as ns:block/x.
        String path = texture.getPath();
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - ".png".length());
        }
        // getSprite hands back the missing-texture sprite for a name it lacks, so the result is
        // checked by name, as RoadMarkings does.
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(texture.withPath(path));
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }

    /**
     * Adds one quad per face of up to four corners, and a fan of quads for larger faces, to
     * {@code out}. {@code shading} is 0 with a shader pack (white corners), 1 for normal
     * directional shade and 2 for a level with constant ambient light. {@code ambientOcclusion}
     * is handed to every quad, matching the model's own setting.
     *
     * @return what was wrong with the parts, or null; faces that cannot be baked are left out and
     *         the rest is still emitted
     */
    public static @Nullable String emit(List<MeshPart> parts, Matrix4f pose, TextureAtlasSprite sprite,
                                        int shading, boolean ambientOcclusion, List<BakedQuad> out) {
        Matrix3f normals = pose.normal(new Matrix3f());
        // A mirroring pose turns the winding around, so the corners are then taken backwards.
        boolean mirrored = pose.determinant3x3() < 0.0f;
        int degenerate = 0;
        boolean uvOutside = false;
        int[] corners = new int[4];
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        Vector3f sum = new Vector3f();
        for (MeshPart part : parts) {
            for (int face = 0; face < part.faceCount(); face++) {
                int start = part.faceStart(face);
                int size = part.faceSize(face);
                if (size < 3) {
                    degenerate++;
                    continue;
                }
                // A fan from the first corner: (0 1 2 3), (0 3 4 5) ... and a last triangle
                // (0 k k+1) when one corner is left over.
                for (int k = 1; k + 1 < size; k += 2) {
                    corners[0] = 0;
                    corners[1] = k;
                    corners[2] = k + 1;
                    corners[3] = k + 2 < size ? k + 2 : k + 1;
                    int[] data = new int[4 * STRIDE];
                    sum.zero();
                    for (int i = 0; i < 4; i++) {
                        int c = start + corners[mirrored ? 3 - i : i];
                        pose.transformPosition(p.set(part.value(c, 0), part.value(c, 1), part.value(c, 2)));
                        normals.transform(n.set(part.value(c, 5), part.value(c, 6), part.value(c, 7)));
                        if (n.lengthSquared() > 1.0e-12f) {
                            n.normalize();
                        }
                        sum.add(n);
                        float u = part.value(c, 3);
                        float v = part.value(c, 4);
                        uvOutside |= u < -UV_SLACK || u > 1.0f + UV_SLACK || v < -UV_SLACK || v > 1.0f + UV_SLACK;
                        int o = i * STRIDE;
                        data[o] = Float.floatToRawIntBits(p.x);
                        data[o + 1] = Float.floatToRawIntBits(p.y);
                        data[o + 2] = Float.floatToRawIntBits(p.z);
                        data[o + 3] = colour(shade(n, shading));
                        data[o + 4] = Float.floatToRawIntBits(sprite.getU(clamp01(u)));
                        data[o + 5] = Float.floatToRawIntBits(sprite.getV(clamp01(v)));
                        // Light stays 0: the world's light is the renderer's job.
                        data[o + 6] = 0;
                        data[o + 7] = packNormal(n);
                    }
                    // The face points where its corners' normals agree; NaN bits mean a broken
                    // mesh, which is counted and left out.
                    if (!Float.isFinite(sum.x + sum.y + sum.z) || !finite(data)) {
                        degenerate++;
                        continue;
                    }
                    Direction dir = Direction.getNearest(sum.x, sum.y, sum.z);
                    // The shade is baked into the colours, so the quad asks for no more.
                    out.add(new BakedQuad(data, -1, dir, sprite, false, ambientOcclusion));
                }
            }
        }
        if (degenerate > 0) {
            return "has " + degenerate + " faces that could not be baked; they are left out";
        }
        return uvOutside ? "has UVs outside 0..1; they were clamped to the sprite" : null;
    }

    /**
     * Directional shade from a unit normal, as NeoForge's quad lighter works it out: 0.5 facing
     * down, 1 up, 0.8 north or south, 0.6 east or west, blended by the squared components. With
     * constant ambient light up and down both get 0.9, and the result is divided by the 0.9 the
     * renderer applies to unshaded quads in such a level, so it comes out as vanilla's.
     */
    private static float shade(Vector3f n, int shading) {
        if (shading == 0) {
            return 1.0f;
        }
        boolean constant = shading == 2;
        float y = constant ? 0.9f : (3.0f + n.y) / 4.0f;
        float s = Math.min(1.0f, n.x * n.x * 0.6f + n.y * n.y * y + n.z * n.z * 0.8f);
        return constant ? Math.min(1.0f, s / 0.9f) : s;
    }

    /** A grey of the given brightness, opaque; grey reads the same in RGBA and ABGR order. */
    private static int colour(float shade) {
        int c = Math.round(Math.max(0.0f, Math.min(1.0f, shade)) * 255.0f);
        return 0xFF000000 | c << 16 | c << 8 | c;
    }

    /** Three signed bytes, x in the low byte, as BLOCK's normal element stores them. */
    private static int packNormal(Vector3f n) {
        int x = (byte) Math.round(n.x * 127.0f) & 0xFF;
        int y = (byte) Math.round(n.y * 127.0f) & 0xFF;
        int z = (byte) Math.round(n.z * 127.0f) & 0xFF;
        return x | y << 8 | z << 16;
    }

    private static boolean finite(int[] data) {
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 3; k++) {
                if (!Float.isFinite(Float.intBitsToFloat(data[i * STRIDE + k]))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static float clamp01(float x) {
        return Math.max(0.0f, Math.min(1.0f, x));
    }
}
