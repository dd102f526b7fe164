/* Stand-in skeleton for net.minecraft.core.component.DataComponents: not yet written. */
package net.minecraft.core.component;

public class DataComponents {
}
