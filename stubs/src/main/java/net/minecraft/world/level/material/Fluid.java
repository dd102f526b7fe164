/* Stand-in skeleton for net.minecraft.world.level.material.Fluid: not yet written. */
package net.minecraft.world.level.material;

public abstract class Fluid {
}
