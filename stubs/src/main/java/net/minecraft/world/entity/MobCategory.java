/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.MobCategory: the spawn group of an
   entity type. */
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    MISC
}
