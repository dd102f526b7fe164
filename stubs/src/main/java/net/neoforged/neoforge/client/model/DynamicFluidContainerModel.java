/* Stand-in skeleton for net.neoforged.neoforge.client.model.DynamicFluidContainerModel: not yet written. */
package net.neoforged.neoforge.client.model;

public class DynamicFluidContainerModel {
}
