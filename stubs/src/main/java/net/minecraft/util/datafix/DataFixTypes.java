/* Stand-in for Minecraft 1.21.1's net.minecraft.util.datafix.DataFixTypes: the kinds of saved data a fixer can upgrade; the stand-in fixes nothing, so no kind is listed. */
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
