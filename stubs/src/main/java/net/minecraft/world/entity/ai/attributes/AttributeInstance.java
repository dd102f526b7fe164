/* Stand-in skeleton for net.minecraft.world.entity.ai.attributes.AttributeInstance: not yet written. */
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
