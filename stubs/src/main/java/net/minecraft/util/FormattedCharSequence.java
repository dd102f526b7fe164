/* Stand-in skeleton for net.minecraft.util.FormattedCharSequence: not yet written. */
package net.minecraft.util;

public interface FormattedCharSequence {
}
