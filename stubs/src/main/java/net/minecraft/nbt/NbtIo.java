/* Stand-in skeleton for net.minecraft.nbt.NbtIo: not yet written. */
package net.minecraft.nbt;

public class NbtIo {
}
