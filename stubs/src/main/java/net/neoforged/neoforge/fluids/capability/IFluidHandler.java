/* Stand-in skeleton for net.neoforged.neoforge.fluids.capability.IFluidHandler: not yet written. */
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
}
