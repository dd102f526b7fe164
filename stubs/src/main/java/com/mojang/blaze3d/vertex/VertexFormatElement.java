/* Stand-in skeleton for com.mojang.blaze3d.vertex.VertexFormatElement: not yet written. */
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
}
