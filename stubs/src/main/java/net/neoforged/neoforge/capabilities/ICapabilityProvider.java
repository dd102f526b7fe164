/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.ICapabilityProvider: gives a capability for an object and a context, or null. */
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
