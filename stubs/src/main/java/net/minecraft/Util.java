/* Stand-in skeleton for net.minecraft.Util: not yet written. */
package net.minecraft;

public class Util {
}
