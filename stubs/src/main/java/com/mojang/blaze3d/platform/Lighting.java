/* Stand-in skeleton for com.mojang.blaze3d.platform.Lighting: not yet written. */
package com.mojang.blaze3d.platform;

public class Lighting {
}
