/* Stand-in skeleton for net.minecraft.world.level.storage.loot.LootParams: not yet written. */
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
