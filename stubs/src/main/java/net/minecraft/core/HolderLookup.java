/* Stand-in skeleton for net.minecraft.core.HolderLookup: not yet written. */
package net.minecraft.core;

public interface HolderLookup {
}
