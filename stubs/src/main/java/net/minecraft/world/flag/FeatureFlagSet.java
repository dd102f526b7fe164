/* Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlagSet: a set of experimental feature flags;
   no flags exist here, so every set is the empty one. */
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return "FeatureFlags[]";
    }
}
