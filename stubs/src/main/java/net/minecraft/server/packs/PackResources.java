/* Stand-in skeleton for net.minecraft.server.packs.PackResources: not yet written. */
package net.minecraft.server.packs;

public interface PackResources {
}
