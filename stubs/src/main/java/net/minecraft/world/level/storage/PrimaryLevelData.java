/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.PrimaryLevelData: the world settings of one save, held in memory. */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class PrimaryLevelData implements WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;

    @Override
    public Difficulty getDifficulty() { return difficulty; }

    @Override
    public void setDifficulty(final Difficulty difficulty) { this.difficulty = difficulty; }
}
