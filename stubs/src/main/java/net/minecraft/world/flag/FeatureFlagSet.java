/* Stand-in skeleton for net.minecraft.world.flag.FeatureFlagSet: not yet written. */
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
