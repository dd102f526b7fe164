/* Stand-in skeleton for net.neoforged.neoforge.fluids.FluidUtil: not yet written. */
package net.neoforged.neoforge.fluids;

public class FluidUtil {
}
