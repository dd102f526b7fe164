/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.saveddata.SavedData: world data kept by a DimensionDataStorage and written to NBT when dirty. */
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

import org.jetbrains.annotations.Nullable;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(final boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** How to make a fresh instance and how to read one back; the data-fix type is not used here. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               @Nullable DataFixTypes type) {
    }
}
