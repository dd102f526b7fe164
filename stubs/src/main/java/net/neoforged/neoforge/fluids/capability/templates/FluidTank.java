/* Stand-in skeleton for net.neoforged.neoforge.fluids.capability.templates.FluidTank: not yet written. */
package net.neoforged.neoforge.fluids.capability.templates;

public class FluidTank {
}
