/* Stand-in skeleton for net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: not yet written. */
package net.neoforged.neoforge.client.extensions.common;

public interface IClientFluidTypeExtensions {
}
