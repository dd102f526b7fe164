/* Stand-in skeleton for net.neoforged.neoforge.registries.NeoForgeRegistries: not yet written. */
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
