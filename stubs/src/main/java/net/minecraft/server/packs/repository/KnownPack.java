/* Stand-in skeleton for net.minecraft.server.packs.repository.KnownPack: not yet written. */
package net.minecraft.server.packs.repository;

public class KnownPack {
}
