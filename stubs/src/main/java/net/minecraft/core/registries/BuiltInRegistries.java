/* Stand-in skeleton for net.minecraft.core.registries.BuiltInRegistries: not yet written. */
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
