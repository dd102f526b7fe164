/* Stand-in skeleton for com.mojang.blaze3d.vertex.Tesselator: not yet written. */
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
