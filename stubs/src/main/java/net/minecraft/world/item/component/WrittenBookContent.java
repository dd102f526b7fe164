/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.WrittenBookContent: the stack component holding
   the title, author and pages of a written book; only its type is used here (stacks have it removed before display). */
package net.minecraft.world.item.component;

public final class WrittenBookContent {
}
