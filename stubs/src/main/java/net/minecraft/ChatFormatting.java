/* Stand-in skeleton for net.minecraft.ChatFormatting: not yet written. */
package net.minecraft;

public enum ChatFormatting {
}
