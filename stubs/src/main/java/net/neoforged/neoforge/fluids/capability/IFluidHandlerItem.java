/* Stand-in skeleton for net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: not yet written. */
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandlerItem {
}
