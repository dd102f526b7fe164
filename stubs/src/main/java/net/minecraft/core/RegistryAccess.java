/* Stand-in skeleton for net.minecraft.core.RegistryAccess: not yet written. */
package net.minecraft.core;

public interface RegistryAccess {
}
