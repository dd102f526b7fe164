/* Stand-in skeleton for com.mojang.blaze3d.platform.GlConst: not yet written. */
package com.mojang.blaze3d.platform;

public class GlConst {
}
