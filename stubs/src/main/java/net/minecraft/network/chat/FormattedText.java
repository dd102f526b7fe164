/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.FormattedText: text that can be read back as a plain string. */
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
