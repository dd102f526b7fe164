/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader: drawing accepts the mesh and does nothing. */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
