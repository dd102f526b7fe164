/* Stand-in skeleton for net.minecraft.util.RandomSource: not yet written. */
package net.minecraft.util;

public interface RandomSource {
}
