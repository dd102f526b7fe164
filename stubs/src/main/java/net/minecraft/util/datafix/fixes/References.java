/* Stand-in skeleton for net.minecraft.util.datafix.fixes.References: not yet written. */
package net.minecraft.util.datafix.fixes;

public class References {
}
