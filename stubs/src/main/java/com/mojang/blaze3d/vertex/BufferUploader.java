/* Stand-in skeleton for com.mojang.blaze3d.vertex.BufferUploader: not yet written. */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
