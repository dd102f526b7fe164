/* Stand-in skeleton for net.neoforged.neoforge.registries.DeferredRegister: not yet written. */
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
