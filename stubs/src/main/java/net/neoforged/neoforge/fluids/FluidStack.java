/* Stand-in skeleton for net.neoforged.neoforge.fluids.FluidStack: not yet written. */
package net.neoforged.neoforge.fluids;

public class FluidStack {
}
