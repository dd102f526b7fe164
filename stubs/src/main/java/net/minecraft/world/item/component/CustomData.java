/* Stand-in skeleton for net.minecraft.world.item.component.CustomData: not yet written. */
package net.minecraft.world.item.component;

public class CustomData {
}
