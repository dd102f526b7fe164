/* Stand-in skeleton for net.minecraft.nbt.Tag: not yet written. */
package net.minecraft.nbt;

public interface Tag {
}
