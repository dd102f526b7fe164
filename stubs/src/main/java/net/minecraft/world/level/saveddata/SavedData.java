/* Stand-in skeleton for net.minecraft.world.level.saveddata.SavedData: not yet written. */
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
