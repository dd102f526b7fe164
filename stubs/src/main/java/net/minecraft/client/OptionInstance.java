/* Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance: one option's current value
   with get/set. */
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
