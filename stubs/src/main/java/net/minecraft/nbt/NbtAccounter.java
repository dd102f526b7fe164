/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtAccounter: counts bytes read while loading NBT and fails past a quota. */
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(final long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(final long quota) { return new NbtAccounter(quota); }

    public void accountBytes(final long bytes) {
        if (usage + bytes > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public long getUsage() { return usage; }

    /** Thrown when a read goes past the quota. */
    public static class NbtAccounterException extends RuntimeException {
        public NbtAccounterException(final String message) {
            super(message);
        }
    }
}
