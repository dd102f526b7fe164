/* Stand-in skeleton for com.mojang.blaze3d.platform.TextureUtil: not yet written. */
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
