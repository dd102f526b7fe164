/* Stand-in skeleton for com.mojang.blaze3d.vertex.DefaultVertexFormat: not yet written. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
