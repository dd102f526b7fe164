/* Stand-in skeleton for com.mojang.blaze3d.pipeline.RenderTarget: not yet written. */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
