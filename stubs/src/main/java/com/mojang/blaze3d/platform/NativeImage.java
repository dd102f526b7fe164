/* Stand-in skeleton for com.mojang.blaze3d.platform.NativeImage: not yet written. */
package com.mojang.blaze3d.platform;

public class NativeImage {
}
