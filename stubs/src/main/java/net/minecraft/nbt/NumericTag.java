/* Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NumericTag: the base of the number tags, convertible to every primitive. */
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override
    public String getAsString() { return String.valueOf(getAsNumber()); }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    /**
     * Mixes in the id, so IntTag 5 hashes to 158, where Minecraft's IntTag hashes to 5.
     */
    @Override
    public int hashCode() { return getAsNumber().hashCode() * 31 + getId(); }
}
