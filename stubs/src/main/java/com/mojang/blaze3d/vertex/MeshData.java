/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData: a finished batch of vertices with its draw
   state; sorting and closing do nothing here. */
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class MeshData implements AutoCloseable {
    @Nullable
    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;

    public MeshData(@Nullable ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    public void sortQuads(ByteBufferBuilder indexBuffer, VertexSorting sorting) {
    }

    @Override
    public void close() {
        if (vertexBuffer != null) vertexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }
}
