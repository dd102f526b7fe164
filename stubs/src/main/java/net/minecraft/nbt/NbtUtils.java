/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtUtils: UUIDs as 4-int arrays and block states as {Name, Properties} compounds, for real. */
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(final UUID id) {
        final long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID loadUUID(final Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4, but found " + tag);
        }
        final int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag writeBlockState(final BlockState state) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        final Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            final CompoundTag props = new CompoundTag();
            for (final Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    /** The state named by tag, with the properties it lists; air when the block is unknown. */
    public static BlockState readBlockState(final HolderGetter<Block> blocks, final CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // An unparsable name gives air here, whereas Minecraft's NbtUtils uses
        // ResourceLocation.parse, which throws on a malformed name.
        final ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return Blocks.AIR.defaultBlockState();
        final Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        final Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            final CompoundTag props = tag.getCompound("Properties");
            for (final String key : props.getAllKeys()) {
                final Property<?> p = block.getStateDefinition().getProperty(key);
                if (p != null) state = withValue(state, p, props.getString(key));
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(final Property<T> property, final Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(final BlockState state, final Property<T> property, final String name) {
        final Optional<T> v = property.getValue(name);
        // A value the property does not know is skipped silently, whereas Minecraft logs a warning
        // before keeping the state.
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }
}
