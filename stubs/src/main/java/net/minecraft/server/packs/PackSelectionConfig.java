/* Stand-in skeleton for net.minecraft.server.packs.PackSelectionConfig: not yet written. */
package net.minecraft.server.packs;

public class PackSelectionConfig {
}
