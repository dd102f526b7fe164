/* Stand-in skeleton for com.mojang.blaze3d.vertex.ByteBufferBuilder: not yet written. */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
