/* Stand-in skeleton for net.minecraft.server.packs.PackLocationInfo: not yet written. */
package net.minecraft.server.packs;

public class PackLocationInfo {
}
