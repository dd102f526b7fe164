/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.ItemContainerContents: the stack component holding
   the items a container item (a shulker box) carries; only its type is used here (stacks have it removed before display). */
package net.minecraft.world.item.component;

public final class ItemContainerContents {
}
