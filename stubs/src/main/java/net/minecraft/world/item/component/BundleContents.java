/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.BundleContents: the stack component holding
   the items held in a bundle; only its type is used here (stacks have it removed before display). */
package net.minecraft.world.item.component;

public final class BundleContents {
}
