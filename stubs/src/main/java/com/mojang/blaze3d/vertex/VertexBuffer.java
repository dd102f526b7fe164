/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexBuffer: a GPU buffer that keeps the last uploaded
   mesh; bind, draw and close do nothing. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    @Nullable
    private MeshData uploaded;

    public VertexBuffer(Usage usage) {
    }

    public void upload(MeshData mesh) {
        uploaded = mesh;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
    }

    @Override
    public void close() {
        uploaded = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
