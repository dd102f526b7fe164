/* Stand-in skeleton for net.minecraft.world.level.LightLayer: not yet written. */
package net.minecraft.world.level;

public enum LightLayer {
}
