/* Stand-in skeleton for net.minecraft.nbt.ListTag: not yet written. */
package net.minecraft.nbt;

public class ListTag {
}
