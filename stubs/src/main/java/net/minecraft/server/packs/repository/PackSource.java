/* Stand-in skeleton for net.minecraft.server.packs.repository.PackSource: not yet written. */
package net.minecraft.server.packs.repository;

public class PackSource {
}
