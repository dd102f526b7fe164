/* Stand-in skeleton for net.minecraft.nbt.NbtUtils: not yet written. */
package net.minecraft.nbt;

public class NbtUtils {
}
