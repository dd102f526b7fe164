/* Stand-in skeleton for net.minecraft.server.packs.repository.Pack: not yet written. */
package net.minecraft.server.packs.repository;

public class Pack {
}
