/* Stand-in skeleton for net.minecraft.world.entity.animal.Cow: not yet written. */
package net.minecraft.world.entity.animal;

public class Cow {
}
