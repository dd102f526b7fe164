/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder: a VertexConsumer that records every vertex
   (position, colour, uv, overlay, light, normal) in a list that tests can read through recorded(). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<RecordedVertex> vertices = new ArrayList<>();
    @Nullable
    private RecordedVertex current;

    /**
     * The byte buffer is ignored and vertices live only in the Java list, so the MeshData from
     * build carries no vertex bytes, unlike the real builder, which writes into this buffer.
     */
    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** Stand-in only: every vertex emitted so far, in order. */
    public List<RecordedVertex> recorded() {
        return Collections.unmodifiableList(vertices);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new RecordedVertex(x, y, z);
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Every attribute is recorded whatever the format holds, and a setter called before any
        // addVertex is ignored; the real builder skips elements its format lacks and throws when
        // no vertex is under way.
        if (current != null) current.color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (current != null) {
            current.u = u;
            current.v = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (current != null) current.overlay = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (current != null) current.light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (current != null) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
        }
        return this;
    }

    /** Null when no vertex was added. */
    @Nullable
    public MeshData build() {
        if (vertices.isEmpty()) return null;
        int count = vertices.size();
        return new MeshData(null, new MeshData.DrawState(format, count, mode.indexCount(count), mode,
                VertexFormat.IndexType.least(count)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    /** Stand-in only: one recorded vertex; colour is packed ARGB, overlay and light are packed u | v << 16. */
    public static final class RecordedVertex {
        public final float x;
        public final float y;
        public final float z;
        public int color = 0xFFFFFFFF;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float nx;
        public float ny;
        public float nz;

        RecordedVertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return String.format("(%.3f, %.3f, %.3f) #%08X uv(%.3f, %.3f) ov %08X light %08X n(%.2f, %.2f, %.2f)",
                    x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }
    }
}
