/* Stand-in skeleton for net.neoforged.neoforge.energy.IEnergyStorage: not yet written. */
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
}
