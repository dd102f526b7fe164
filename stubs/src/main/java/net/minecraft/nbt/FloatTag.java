/* Stand-in skeleton for net.minecraft.nbt.FloatTag: not yet written. */
package net.minecraft.nbt;

public class FloatTag {
}
