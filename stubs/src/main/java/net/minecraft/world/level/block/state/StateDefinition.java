/* Stand-in skeleton for net.minecraft.world.level.block.state.StateDefinition: not yet written. */
package net.minecraft.world.level.block.state;

public class StateDefinition {
}
