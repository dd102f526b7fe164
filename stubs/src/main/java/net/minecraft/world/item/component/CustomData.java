/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.CustomData: an immutable wrapper around a
   compound tag stored as a stack component; edits go through copies. */
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(final CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(final CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Applies the change to a copy of the stack's tag and stores it back; an emptied tag removes the component. */
    public static void update(final DataComponentType<CustomData> type, final ItemStack stack,
                              final Consumer<CompoundTag> updater) {
        final CompoundTag edited = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(edited);
        if (edited.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(edited));
    }

    public static void set(final DataComponentType<CustomData> type, final ItemStack stack, final CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(final Object other) {
        return other == this || other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
