/* Stand-in skeleton for com.mojang.blaze3d.vertex.VertexBuffer: not yet written. */
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
}
