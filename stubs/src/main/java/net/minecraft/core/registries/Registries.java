/* Stand-in skeleton for net.minecraft.core.registries.Registries: not yet written. */
package net.minecraft.core.registries;

public class Registries {
}
