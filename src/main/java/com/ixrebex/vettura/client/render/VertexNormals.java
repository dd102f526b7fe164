/*
 * Multiplies a normal by m, giving row i of m dotted with (x, y, z), and sets it on the vertex
 * without normalising, so a scaling m yields non-unit normals.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;

public final class VertexNormals {
    private VertexNormals() {}

    public static VertexConsumer put(VertexConsumer out, Matrix3f m,
                                     float x, float y, float z) {
        float nx = m.m00() * x + m.m10() * y + m.m20() * z;
        float ny = m.m01() * x + m.m11() * y + m.m21() * z;
        float nz = m.m02() * x + m.m12() * y + m.m22() * z;
        return out.setNormal(nx, ny, nz);
    }
}
