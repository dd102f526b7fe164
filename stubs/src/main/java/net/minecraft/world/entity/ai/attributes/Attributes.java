/* Stand-in skeleton for net.minecraft.world.entity.ai.attributes.Attributes: not yet written. */
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
