/* Stand-in skeleton for net.minecraft.world.entity.decoration.ArmorStand: not yet written. */
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
