/* Stand-in skeleton for net.minecraft.core.HolderGetter: not yet written. */
package net.minecraft.core;

public interface HolderGetter {
}
