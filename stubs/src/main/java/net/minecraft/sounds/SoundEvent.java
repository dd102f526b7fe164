/* Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvent: a sound id with an optional fixed hearing range, as plain data. */
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(final ResourceLocation location, final Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(final ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public static SoundEvent createFixedRangeEvent(final ResourceLocation location, final float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public ResourceLocation getLocation() { return location; }

    /** How far the sound carries: the fixed range, or 16 blocks scaled by volumes above 1. */
    public float getRange(final float volume) { return fixedRange.orElse(volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE); }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
