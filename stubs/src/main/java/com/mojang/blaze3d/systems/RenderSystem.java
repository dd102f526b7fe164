/* Stand-in skeleton for com.mojang.blaze3d.systems.RenderSystem: not yet written. */
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
