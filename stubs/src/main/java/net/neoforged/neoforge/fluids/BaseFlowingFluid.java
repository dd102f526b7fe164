/* Stand-in skeleton for net.neoforged.neoforge.fluids.BaseFlowingFluid: not yet written. */
package net.neoforged.neoforge.fluids;

public abstract class BaseFlowingFluid {
}
