/* Stand-in skeleton for com.mojang.blaze3d.vertex.VertexFormat: not yet written. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
