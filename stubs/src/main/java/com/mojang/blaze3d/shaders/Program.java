/* Stand-in skeleton for com.mojang.blaze3d.shaders.Program: not yet written. */
package com.mojang.blaze3d.shaders;

public class Program {
}
