/* Stand-in for Minecraft 1.21.1's net.minecraft.util.valueproviders.ConstantFloat: a FloatProvider that always gives one value. */
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/**
 * Unlike the game's class, this stub has no CODEC and no getType override.
 */
public class ConstantFloat extends FloatProvider {
    public static final ConstantFloat ZERO = new ConstantFloat(0.0F);
    private final float value;

    private ConstantFloat(final float value) {
        this.value = value;
    }

    public static ConstantFloat of(final float value) { return value == 0.0F ? ZERO : new ConstantFloat(value); }

    public float getValue() { return value; }

    @Override public float sample(final RandomSource random) { return value; }
    @Override public float getMinValue() { return value; }
    @Override public float getMaxValue() { return value; }
    @Override public String toString() { return Float.toString(value); }
}
