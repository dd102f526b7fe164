/* Stand-in skeleton for com.mojang.blaze3d.platform.InputConstants: not yet written. */
package com.mojang.blaze3d.platform;

public class InputConstants {
}
