/* Stand-in skeleton for com.mojang.blaze3d.shaders.FogShape: not yet written. */
package com.mojang.blaze3d.shaders;

public enum FogShape {
}
