/* Stand-in skeleton for net.minecraft.world.entity.ExperienceOrb: not yet written. */
package net.minecraft.world.entity;

public class ExperienceOrb {
}
