/* Stand-in skeleton for net.neoforged.neoforge.fluids.FluidType: not yet written. */
package net.neoforged.neoforge.fluids;

public class FluidType {
}
