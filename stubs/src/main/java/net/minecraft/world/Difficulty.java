/* Stand-in skeleton for net.minecraft.world.Difficulty: not yet written. */
package net.minecraft.world;

public enum Difficulty {
}
