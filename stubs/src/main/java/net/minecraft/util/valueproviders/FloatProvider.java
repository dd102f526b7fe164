/* Stand-in for Minecraft 1.21.1's net.minecraft.util.valueproviders.FloatProvider: a SampledFloat with known bounds. */
package net.minecraft.util.valueproviders;

public abstract class FloatProvider implements SampledFloat {
    public abstract float getMinValue();

    public abstract float getMaxValue();
}
