/* Stand-in skeleton for net.minecraft.util.datafix.DataFixers: not yet written. */
package net.minecraft.util.datafix;

public class DataFixers {
}
