/* Stand-in skeleton for net.minecraft.server.packs.PackType: not yet written. */
package net.minecraft.server.packs;

public enum PackType {
}
