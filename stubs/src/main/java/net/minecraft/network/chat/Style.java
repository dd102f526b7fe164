/* Stand-in skeleton for net.minecraft.network.chat.Style: not yet written. */
package net.minecraft.network.chat;

public class Style {
}
