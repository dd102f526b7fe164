/*
 * Gives each stack its footprint in grid cells, which GridStorage turns according to rotation; of
 * ignores both the stack and the side and always returns the shared 1×1 size.
 */
package com.ixrebex.vettura.vehicle.cargo;

import net.minecraft.world.item.ItemStack;

/** A stack's footprint inside a trunk, in cells. */
public final class ItemSizes {
    /** A footprint of w×h cells. */
    public record Size(int w, int h) {
        public static final Size ONE = new Size(1, 1);

        /** This footprint with width and height swapped when turned. */
        public Size turned(boolean rotated) {
            // Only non-square sizes swap: turning 2×3 gives 3×2, while a square size returns this
            // same instance.
            return rotated && w != h ? new Size(h, w) : this;
        }

        @Override
        public String toString() {
            return w + "\u00d7" + h;
        }
    }

    /** The footprint of a stack; every stack currently takes a single cell. */
    public static Size of(ItemStack stack, boolean clientSide) {
        return Size.ONE;
    }

    private ItemSizes() {}
}
