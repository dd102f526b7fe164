/* Stand-in skeleton for net.neoforged.neoforge.common.extensions.IMenuTypeExtension: not yet written. */
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
}
