/* Stand-in skeleton for net.minecraft.server.packs.metadata.MetadataSectionSerializer: not yet written. */
package net.minecraft.server.packs.metadata;

public interface MetadataSectionSerializer {
}
