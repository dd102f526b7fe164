/* Stand-in skeleton for net.minecraft.world.level.GameType: not yet written. */
package net.minecraft.world.level;

public enum GameType {
}
