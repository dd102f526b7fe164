/* Stand-in skeleton for net.minecraft.server.packs.PathPackResources: not yet written. */
package net.minecraft.server.packs;

public class PathPackResources {
}
