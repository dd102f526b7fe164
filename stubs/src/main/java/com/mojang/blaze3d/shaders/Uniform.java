/* Stand-in skeleton for com.mojang.blaze3d.shaders.Uniform: not yet written. */
package com.mojang.blaze3d.shaders;

public class Uniform {
}
