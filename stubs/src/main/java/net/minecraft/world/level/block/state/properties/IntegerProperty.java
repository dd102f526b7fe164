/* Stand-in skeleton for net.minecraft.world.level.block.state.properties.IntegerProperty: not yet written. */
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
