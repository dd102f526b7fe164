/* Stand-in skeleton for com.mojang.blaze3d.pipeline.TextureTarget: not yet written. */
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
