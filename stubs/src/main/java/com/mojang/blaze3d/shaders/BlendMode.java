/* Stand-in skeleton for com.mojang.blaze3d.shaders.BlendMode: not yet written. */
package com.mojang.blaze3d.shaders;

public class BlendMode {
}
