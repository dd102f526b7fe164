/* Stand-in skeleton for com.mojang.blaze3d.platform.GlStateManager: not yet written. */
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
