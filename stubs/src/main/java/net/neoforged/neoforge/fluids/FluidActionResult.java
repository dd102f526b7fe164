/* Stand-in skeleton for net.neoforged.neoforge.fluids.FluidActionResult: not yet written. */
package net.neoforged.neoforge.fluids;

public class FluidActionResult {
}
