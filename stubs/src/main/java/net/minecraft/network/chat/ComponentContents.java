/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ComponentContents: what a component says itself, before its siblings (literal text or a translation). */
package net.minecraft.network.chat;

public interface ComponentContents {
}
