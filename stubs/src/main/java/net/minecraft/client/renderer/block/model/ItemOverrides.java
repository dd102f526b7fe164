/* Stand-in skeleton for net.minecraft.client.renderer.block.model.ItemOverrides: not yet written. */
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
