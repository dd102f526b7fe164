/* Stand-in skeleton for com.mojang.blaze3d.vertex.MeshData: not yet written. */
package com.mojang.blaze3d.vertex;

public class MeshData {
}
