/* Stand-in skeleton for net.neoforged.neoforge.registries.DeferredHolder: not yet written. */
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}
