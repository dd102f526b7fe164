/* Stand-in skeleton for net.minecraft.SharedConstants: not yet written. */
package net.minecraft;

public class SharedConstants {
}
