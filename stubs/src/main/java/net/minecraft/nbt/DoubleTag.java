/* Stand-in skeleton for net.minecraft.nbt.DoubleTag: not yet written. */
package net.minecraft.nbt;

public class DoubleTag {
}
