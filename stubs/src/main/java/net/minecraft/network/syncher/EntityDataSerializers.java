/* Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializers: the serializers the mod's entities sync, each with a wire id. */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    /**
     * Wire ids come from registration order, so BYTE is 0 and QUATERNION 9 here; the game
     * registers more serializers, such as COMPONENT, before BOOLEAN, so ids from BOOLEAN on do not
     * match the game's.
     */
    private static final List<EntityDataSerializer<?>> BY_ID = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Byte>of((b, v) -> b.writeByte(v), b -> b.readByte())));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Integer>of((b, v) -> b.writeVarInt(v), b -> b.readVarInt())));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Long>of((b, v) -> b.writeVarLong(v), b -> b.readVarLong())));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Float>of((b, v) -> b.writeFloat(v), b -> b.readFloat())));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, String>of((b, v) -> b.writeUtf(v), b -> b.readUtf())));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Boolean>of((b, v) -> b.writeBoolean(v), b -> b.readBoolean())));
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, CompoundTag>of((b, v) -> b.writeNbt(v), b -> {
                final CompoundTag t = b.readNbt();
                // A missing tag reads as an empty CompoundTag in this stub, whereas the game's
                // codec throws on any tag that is not a compound.
                return t != null ? t : new CompoundTag();
            }), CompoundTag::copy));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = register(EntityDataSerializer.forValueType(
            ItemStack.OPTIONAL_STREAM_CODEC, ItemStack::copy));
    public static final EntityDataSerializer<Vector3f> VECTOR3 = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Vector3f>of((b, v) -> b.writeFloat(v.x()).writeFloat(v.y()).writeFloat(v.z()),
                    b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat())), Vector3f::new));
    public static final EntityDataSerializer<Quaternionf> QUATERNION = register(EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Quaternionf>of(
                    (b, v) -> b.writeFloat(v.x()).writeFloat(v.y()).writeFloat(v.z()).writeFloat(v.w()),
                    b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat())), Quaternionf::new));

    private EntityDataSerializers() {
    }

    public static <T> EntityDataSerializer<T> register(final EntityDataSerializer<T> serializer) {
        BY_ID.add(serializer);
        return serializer;
    }

    @Nullable
    public static EntityDataSerializer<?> getSerializer(final int id) { return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null; }

    public static int getSerializedId(final EntityDataSerializer<?> serializer) { return BY_ID.indexOf(serializer); }
}
