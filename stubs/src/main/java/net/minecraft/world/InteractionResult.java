/* Stand-in skeleton for net.minecraft.world.InteractionResult: not yet written. */
package net.minecraft.world;

public enum InteractionResult {
}
