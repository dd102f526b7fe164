/* Stand-in skeleton for net.minecraft.world.InteractionResultHolder: not yet written. */
package net.minecraft.world;

public class InteractionResultHolder {
}
