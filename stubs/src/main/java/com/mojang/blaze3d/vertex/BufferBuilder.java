/* Stand-in skeleton for com.mojang.blaze3d.vertex.BufferBuilder: not yet written. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
