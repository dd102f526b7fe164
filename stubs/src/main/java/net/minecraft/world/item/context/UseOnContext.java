/* Stand-in skeleton for net.minecraft.world.item.context.UseOnContext: not yet written. */
package net.minecraft.world.item.context;

public class UseOnContext {
}
