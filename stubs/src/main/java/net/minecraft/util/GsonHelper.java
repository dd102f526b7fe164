/* Stand-in skeleton for net.minecraft.util.GsonHelper: not yet written. */
package net.minecraft.util;

public class GsonHelper {
}
