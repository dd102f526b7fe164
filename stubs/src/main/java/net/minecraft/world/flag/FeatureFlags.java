/* Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlags: the default (empty) flag sets. */
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();

    private FeatureFlags() {
    }
}
