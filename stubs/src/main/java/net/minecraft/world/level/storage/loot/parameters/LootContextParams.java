/* Stand-in skeleton for net.minecraft.world.level.storage.loot.parameters.LootContextParams: not yet written. */
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
