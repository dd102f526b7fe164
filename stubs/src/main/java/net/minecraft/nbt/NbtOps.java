/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtOps: the DynamicOps over NBT tags, used here only as a marker for Dynamic values. */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() { return EndTag.INSTANCE; }
}
