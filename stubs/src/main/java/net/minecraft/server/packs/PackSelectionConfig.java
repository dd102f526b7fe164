/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackSelectionConfig: whether a pack is required, where it goes, and whether it stays there. */
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
