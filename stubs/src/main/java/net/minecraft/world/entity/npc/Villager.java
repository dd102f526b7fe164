/* Stand-in skeleton for net.minecraft.world.entity.npc.Villager: not yet written. */
package net.minecraft.world.entity.npc;

public class Villager {
}
