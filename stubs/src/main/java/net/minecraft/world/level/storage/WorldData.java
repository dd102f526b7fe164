/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.WorldData: the server-wide world settings the mod reads (difficulty). */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);
}
