/* Stand-in skeleton for net.minecraft.server.packs.resources.IoSupplier: not yet written. */
package net.minecraft.server.packs.resources;

public interface IoSupplier {
}
