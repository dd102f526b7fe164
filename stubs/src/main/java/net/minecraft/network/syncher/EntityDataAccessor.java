/* Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataAccessor: the id and serializer of one synced entity value. */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override
    public boolean equals(final Object o) { return this == o || o instanceof EntityDataAccessor<?> a && a.id == id; }

    @Override
    public int hashCode() { return id; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
