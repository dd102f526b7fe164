/* Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamMemberEncoder: a value's own write method, taking the buffer second. */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
