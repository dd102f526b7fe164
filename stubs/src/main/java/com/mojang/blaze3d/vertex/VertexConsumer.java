/* Stand-in skeleton for com.mojang.blaze3d.vertex.VertexConsumer: not yet written. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
