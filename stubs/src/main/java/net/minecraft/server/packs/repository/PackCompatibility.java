/* Stand-in skeleton for net.minecraft.server.packs.repository.PackCompatibility: not yet written. */
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
}
