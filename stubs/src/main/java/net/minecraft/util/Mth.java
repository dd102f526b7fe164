/* Stand-in skeleton for net.minecraft.util.Mth: not yet written. */
package net.minecraft.util;

public class Mth {
}
