/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.DataSlot: one int a menu keeps in step between
   server and client. */
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(final int value) {
                this.value = value;
            }
        };
    }

    public abstract int get();

    public abstract void set(int value);
}
