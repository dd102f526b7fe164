/* Stand-in skeleton for net.minecraft.nbt.NbtOps: not yet written. */
package net.minecraft.nbt;

public class NbtOps {
}
