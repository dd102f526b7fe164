/* Stand-in skeleton for net.minecraft.nbt.NbtAccounter: not yet written. */
package net.minecraft.nbt;

public class NbtAccounter {
}
