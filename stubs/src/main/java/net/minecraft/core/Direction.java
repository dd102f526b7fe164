/* Stand-in skeleton for net.minecraft.core.Direction: not yet written. */
package net.minecraft.core;

public enum Direction {
}
