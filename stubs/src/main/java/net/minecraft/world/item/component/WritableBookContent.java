/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.WritableBookContent: the stack component holding
   the pages of a book and quill; only its type is used here (stacks have it removed before display). */
package net.minecraft.world.item.component;

public final class WritableBookContent {
}
