/* Stand-in skeleton for net.minecraft.world.entity.ai.attributes.AttributeModifier: not yet written. */
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
