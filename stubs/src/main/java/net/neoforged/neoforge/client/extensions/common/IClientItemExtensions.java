/* Stand-in skeleton for net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: not yet written. */
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
