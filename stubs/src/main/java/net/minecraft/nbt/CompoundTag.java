/* Stand-in skeleton for net.minecraft.nbt.CompoundTag: not yet written. */
package net.minecraft.nbt;

public class CompoundTag {
}
