/* Stand-in skeleton for net.minecraft.util.profiling.ProfilerFiller: not yet written. */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
