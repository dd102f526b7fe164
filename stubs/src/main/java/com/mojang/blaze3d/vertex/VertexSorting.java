/* Stand-in skeleton for com.mojang.blaze3d.vertex.VertexSorting: not yet written. */
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
