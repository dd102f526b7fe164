/* Stand-in for Minecraft 1.21.1's net.minecraft.util.StringRepresentable: something with a stable serialized name. */
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
