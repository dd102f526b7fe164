/* Stand-in skeleton for net.minecraft.network.chat.contents.TranslatableContents: not yet written. */
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
