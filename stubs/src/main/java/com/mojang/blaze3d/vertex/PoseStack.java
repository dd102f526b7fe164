/* Stand-in skeleton for com.mojang.blaze3d.vertex.PoseStack: not yet written. */
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
