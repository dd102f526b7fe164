/* Stand-in skeleton for net.minecraft.world.InteractionHand: not yet written. */
package net.minecraft.world;

public enum InteractionHand {
}
